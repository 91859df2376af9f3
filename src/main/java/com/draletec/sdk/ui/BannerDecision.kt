package com.draletec.sdk.ui

import android.app.Activity

/**
 * Outcome of [BannerActivity], delivered as the Activity result code.
 */
enum class BannerDecision(val resultCode: Int) {
    AcceptAll(100),
    RejectAll(101),
    Customize(102),
    /**
     * A back press returns Activity.RESULT_CANCELED, so it maps here, as does any unmatched code.
     */
    Dismissed(Activity.RESULT_CANCELED);

    companion object {
        fun fromResultCode(code: Int): BannerDecision =
            entries.firstOrNull { it.resultCode == code } ?: Dismissed
    }
}
