/*
 * Serializable request naming one tenant, domain, visitor and purpose to check.
 */
package com.draletec.sdk.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No field has a default, so decoding fails unless all four keys are present.
 */
@Serializable
internal data class CheckConsentLogRequest(
    @SerialName("tenantId") val tenantId: String,
    @SerialName("domain") val domain: String,
    @SerialName("visitorId") val visitorId: String,
    @SerialName("purpose") val purpose: String
)
