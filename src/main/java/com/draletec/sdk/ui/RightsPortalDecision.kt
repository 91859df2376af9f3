package com.draletec.sdk.ui

/**
 * Cancelled's 0 equals Activity.RESULT_CANCELED, which a back press returns.
 */
enum class RightsPortalDecision(val resultCode: Int) {
    Submitted(200),
    Cancelled(0),
    ;

    companion object {
        // Unknown result codes are treated as a cancellation.
        fun fromResultCode(code: Int): RightsPortalDecision =
            entries.firstOrNull { it.resultCode == code } ?: Cancelled
    }
}
