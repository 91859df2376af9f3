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
 * Consent-banner Activity. Reports the chosen [BannerDecision] via
 * [android.app.Activity.setResult]; every decision except Customize also finishes it.
 */
class BannerActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without the extra, the banner uses this app's own package name as the domain.
        val domain = intent.getStringExtra(EXTRA_DOMAIN) ?: packageName
        // Required; unlike the domain there is no fallback value.
        val visitorId = checkNotNull(intent.getStringExtra(EXTRA_VISITOR_ID)) {
            "BannerActivity requires EXTRA_VISITOR_ID — call BannerActivity.newIntent() instead of constructing the Intent by hand."
        }

        setContent {
            MaterialTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    // Customize sets its result code but keeps the banner open, so a later
                    // decision overwrites it. Leaving before any decision returns the default
                    // cancelled result, which reads as Dismissed.
                    BannerScreen(
                        domain = domain,
                        visitorId = visitorId,
                        onDecision = { decision ->
                            setResult(decision.resultCode)
                            if (decision != BannerDecision.Customize) finish()
                        }
                    )
                }
            }
        }
    }

    companion object {
        /**
         * Extra keys carry the SDK package prefix, keeping them apart from the host app's own
         * extras.
         */
        const val EXTRA_DOMAIN = "com.draletec.sdk.banner.DOMAIN"
        const val EXTRA_VISITOR_ID = "com.draletec.sdk.banner.VISITOR_ID"

        /**
         * Build a launch Intent carrying [domain] and [visitorId].
         */
        fun newIntent(context: Context, domain: String, visitorId: String): Intent =
            Intent(context, BannerActivity::class.java)
                .putExtra(EXTRA_DOMAIN, domain)
                .putExtra(EXTRA_VISITOR_ID, visitorId)
    }
}
