/*
 * Models the DSAR resource that FileDsarEnvelope carries under its data field.
 */
package com.draletec.sdk.models

import kotlinx.serialization.Serializable

/**
 * Only slaDeadline has a default (null); decoding fails when any other field is missing.
 */
@Serializable
data class DsarRequestResponse(
    val id: String,
    val referenceNumber: String,
    val status: String,
    val slaDeadline: String? = null,
    val createdAt: String
)
