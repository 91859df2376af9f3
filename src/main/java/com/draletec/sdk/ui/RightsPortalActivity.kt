package com.draletec.sdk.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

class RightsPortalActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without a domain extra, the host app's own package name is used.
        val domain = intent.getStringExtra(EXTRA_DOMAIN) ?: packageName
        // A missing email becomes an empty string, so the screen never receives null.
        val prefilledEmail = intent.getStringExtra(EXTRA_PREFILLED_EMAIL).orEmpty()

        setContent {
            MaterialTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    // Keyed on the activity, so the same callback instance survives
                    // recompositions.
                    val onDecision = remember(this) {
                        { decision: RightsPortalDecision, referenceNumber: String? ->
                            when (decision) {
                                RightsPortalDecision.Submitted -> {
                                    // The reference number may be null, and is still returned
                                    // under its key.
                                    val result = Intent().putExtra(EXTRA_REFERENCE_NUMBER, referenceNumber)
                                    setResult(decision.resultCode, result)
                                }
                                RightsPortalDecision.Cancelled -> setResult(decision.resultCode)
                            }
                            // The result is set on every path before finishing, so the caller
                            // always gets a code.
                            finish()
                        }
                    }
                    RightsPortalScreen(
                        domain = domain,
                        prefilledEmail = prefilledEmail,
                        onDecision = onDecision,
                    )
                }
            }
        }
    }

    companion object {
        const val EXTRA_DOMAIN = "com.draletec.sdk.rights.DOMAIN"
        const val EXTRA_PREFILLED_EMAIL = "com.draletec.sdk.rights.PREFILLED_EMAIL"
        const val EXTRA_REFERENCE_NUMBER = "com.draletec.sdk.rights.REFERENCE_NUMBER"

        /**
         * The email extra is only added when non-null.
         */
        fun newIntent(context: Context, domain: String, prefilledEmail: String? = null): Intent =
            Intent(context, RightsPortalActivity::class.java)
                .putExtra(EXTRA_DOMAIN, domain)
                .also { intent ->
                    if (prefilledEmail != null) intent.putExtra(EXTRA_PREFILLED_EMAIL, prefilledEmail)
                }
    }
}
