package com.draletec.sdk.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Request body for filing a DSAR.
 *
 * @property requestType see [RequestType].
 * @property regulation DPDPA / GDPR / CCPA.
 * @property identifiers identifier values keyed by name.
 * @property description free-text description of the request.
 * @property contactEmail optional requester contact email.
 * @property contactMobile optional requester contact mobile.
 * @property language optional language tag.
 */
@Serializable
public data class FileDsarRequest(
    val requestType: RequestType,
    val regulation: Regulation = Regulation.DPDPA,
    val identifiers: Map<String, String> = emptyMap(),
    val description: String? = null,
    @SerialName("requesterContactEmail") val contactEmail: String? = null,
    @SerialName("requesterContactMobile") val contactMobile: String? = null,
    val language: String? = null,
)
