package com.draletec.sdk.models

import kotlinx.serialization.Serializable

/**
 * Request body to record a visitor consent event.
 */
@Serializable
data class RecordConsentLogRequest(
    val tenantId: String,
    val domain: String,
    val visitorId: String? = null,
    val consentAction: ConsentAction,
    val categoriesAccepted: List<String> = emptyList(),
    val categoriesRejected: List<String> = emptyList(),
    val regulation: Regulation? = null,
    val userAgent: String? = null,
    val bannerConfigId: String? = null,
)
