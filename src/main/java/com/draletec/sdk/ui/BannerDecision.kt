package com.draletec.sdk.ui

/**
 * Outcome of [BannerActivity], delivered as the Activity result code.
 */
enum class BannerDecision(val resultCode: Int) {
    AcceptAll(100),
    RejectAll(101),
    Customize(102),
    /**
     * 0 equals Activity.RESULT_CANCELED, so a back press maps here, as does any unmatched code.
     */
    Dismissed(0);

    companion object {
        fun fromResultCode(code: Int): BannerDecision =
            entries.firstOrNull { it.resultCode == code } ?: Dismissed
    }
}
