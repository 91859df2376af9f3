/*
 * Consent check result: a required flag plus three optional details.
 */
package com.draletec.sdk.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only hasConsent is required; the other fields become null when their keys are missing.
 */
@Serializable
data class CheckConsentResult(
    @SerialName("hasConsent") val hasConsent: Boolean,
    @SerialName("lastDecisionAt") val lastDecisionAt: String? = null,
    @SerialName("consentAction") val consentAction: ConsentAction? = null,
    @SerialName("regulation") val regulation: Regulation? = null
)
