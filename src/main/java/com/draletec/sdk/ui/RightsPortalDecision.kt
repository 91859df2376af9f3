package com.draletec.sdk.ui

import android.app.Activity

/**
 * Cancelled is Activity.RESULT_CANCELED, which a back press returns.
 */
enum class RightsPortalDecision(val resultCode: Int) {
    Submitted(200),
    Cancelled(Activity.RESULT_CANCELED),
    ;

    companion object {
        // Unknown result codes are treated as a cancellation.
        fun fromResultCode(code: Int): RightsPortalDecision =
            entries.firstOrNull { it.resultCode == code } ?: Cancelled
    }
}
