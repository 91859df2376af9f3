package com.draletec.sdk.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier

/**
 * Standalone Activity-hosted preference center. The screen surface is a Compose
 * function (`PreferenceCenterScreen`); this Activity is just the result-plumbing
 * wrapper.
 *
 * Lifecycle:
 *   1. Launcher starts this Activity with `EXTRA_DOMAIN` + `EXTRA_VISITOR_ID`
 *      (see [newIntent]).
 *   2. The user makes a decision inside the Compose UI.
 *   3. The Activity sets the decision's [PreferenceCenterDecision.resultCode] as
 *      its result and calls `finish()`.
 *
 * The launching Activity can map the result code back with
 * [PreferenceCenterDecision.Companion.fromResultCode].
 */
class PreferenceCenterActivity : ComponentActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // A missing extra throws IllegalStateException and crashes the launch, so callers must build
    // the Intent with newIntent().
    val domain = intent.getStringExtra(EXTRA_DOMAIN)
      ?: error("PreferenceCenterActivity requires EXTRA_DOMAIN — use newIntent().")
    val visitorId = intent.getStringExtra(EXTRA_VISITOR_ID)
      ?: error("PreferenceCenterActivity requires EXTRA_VISITOR_ID — use newIntent().")
    // Audience flag persisted by the SDK; re-read it from prefs here.
    val isMinor = getSharedPreferences("draletec_sdk", Context.MODE_PRIVATE)
      .getBoolean("audience_is_minor", false)

    setContent {
      MaterialTheme {
        Surface(modifier = Modifier.fillMaxSize()) {
          // The result is set before finish() so the launcher receives it. Leaving without a
          // decision, such as by pressing back, returns RESULT_CANCELED (0), which fromResultCode
          // maps to Cancelled.
          PreferenceCenterScreen(
            domain = domain,
            visitorId = visitorId,
            audienceIsMinor = isMinor,
            onDecision = { decision -> setResult(decision.resultCode); finish() },
          )
        }
      }
    }
  }

  companion object {
    const val EXTRA_DOMAIN = "com.draletec.sdk.prefcenter.DOMAIN"
    const val EXTRA_VISITOR_ID = "com.draletec.sdk.prefcenter.VISITOR_ID"

    fun newIntent(context: Context, domain: String, visitorId: String): Intent =
      Intent(context, PreferenceCenterActivity::class.java)
        .putExtra(EXTRA_DOMAIN, domain)
        .putExtra(EXTRA_VISITOR_ID, visitorId)
  }
}
