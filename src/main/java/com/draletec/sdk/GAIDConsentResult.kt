package com.draletec.sdk

import com.draletec.sdk.models.ComplianceReceipt
import com.draletec.sdk.platform.GAIDResult

/**
 * Outcome of recording consent against the advertising identifier.
 */
sealed class GAIDConsentResult {

    /**
     * Consent was recorded against the captured advertising identifier.
     *
     * @property gaid The captured advertising identifier.
     * @property receipt Compliance receipt for the recorded consent.
     */
    data class Recorded(val gaid: GAIDResult.Value, val receipt: ComplianceReceipt) : GAIDConsentResult()

    /**
     * Consent was recorded while the advertising identifier was restricted.
     *
     * @property receipt Compliance receipt for the recorded consent.
     */
    data class RestrictedRecorded(val receipt: ComplianceReceipt) : GAIDConsentResult()

    /**
     * No advertising identifier was available.
     */
    object Unavailable : GAIDConsentResult()
}
