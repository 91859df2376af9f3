package com.draletec.sdk.ui

/** Result code returned from [PreferenceCenterActivity] to the launching Activity. */
enum class PreferenceCenterDecision(val resultCode: Int) {
  Saved(200),
  Cancelled(201);

  companion object {
    /**
     * Any unmatched code, including RESULT_CANCELED, falls back to Cancelled.
     */
    fun fromResultCode(code: Int): PreferenceCenterDecision =
      values().firstOrNull { it.resultCode == code } ?: Cancelled
  }
}
