package com.draletec.sdk.models

import kotlinx.serialization.Serializable

/**
 * Consent audit log record.
 */
@Serializable
data class ConsentLogRecord(
    val id: String,
    val tenantId: String,
    val domain: String,
    val visitorId: String? = null,
    val consentAction: ConsentAction,
    val categoriesAccepted: List<String> = emptyList(),
    val categoriesRejected: List<String> = emptyList(),
    val regulation: Regulation? = null,
    val createdAt: String,
)
