package com.draletec.sdk.platform

/**
 * Sealed, so a when over a result must handle all three outcomes.
 */
sealed class GAIDResult {
    /** The advertising ID is not present on this device or GMS is unavailable. */
    object Unavailable : GAIDResult()

    /** Collection is restricted (limit_ad_tracking is enabled by the user). */
    object Restricted : GAIDResult()

    /** The raw advertising ID. */
    data class Value(val id: String) : GAIDResult()
}
