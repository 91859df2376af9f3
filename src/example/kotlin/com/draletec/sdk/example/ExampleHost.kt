package com.draletec.sdk.example

import android.app.Activity
import android.content.Context
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.draletec.sdk.Configuration
import com.draletec.sdk.DRALETEC
import com.draletec.sdk.ui.BannerActivity
import com.draletec.sdk.ui.PreferenceCenterActivity
import com.draletec.sdk.ui.RightsPortalActivity
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.BackendStub

/**
 * Example host app, with Robolectric as the Android host: starts the backend stand-in on
 * 127.0.0.1, configures DRALETEC with its URL, launches the screen that -Dscreen names
 * (banner, preferences or rights), prints its text once loaded, optionally presses the button
 * that -Dpress names, and prints the result code when the screen finishes.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ExampleHost {
    // A dispatching effect context resumes the screens' coroutines on the main thread, as on a device.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createEmptyComposeRule(StandardTestDispatcher())

    @Test fun run() = BackendStub().start().use { server ->
        val app = ApplicationProvider.getApplicationContext<Context>()
        DRALETEC.configure(app, Configuration(server.url("/").toString(), tenantId = "demo-tenant", tenantSlug = "demo"))
        val domain = "shop.example.com"
        // Each screen is loaded once a text from the stand-in's data shows.
        val (intent, loadedText) = when (val screen = System.getProperty("screen", "banner")) {
            "banner" -> BannerActivity.newIntent(app, domain, "visitor-1") to "Allow all"
            "preferences" -> PreferenceCenterActivity.newIntent(app, domain, "visitor-1") to "Offers"
            "rights" -> RightsPortalActivity.newIntent(app, domain, "ana@example.com") to "Order number"
            else -> error("unknown -Dscreen=$screen: use banner, preferences or rights")
        }
        ActivityScenario.launchActivityForResult<Activity>(intent).use { scenario ->
            compose.waitUntil(WAIT_MS) { compose.onAllNodesWithText(loadedText).fetchSemanticsNodes().isNotEmpty() }
            println(compose.onRoot().printToString(maxDepth = Int.MAX_VALUE))
            val press = System.getProperty("press") ?: return
            compose.onNodeWithText(press).apply { runCatching { performScrollTo() } }.performClick()
            val finished = runCatching {
                compose.waitUntil(WAIT_MS) { var finishing = true; scenario.onActivity { finishing = it.isFinishing }; finishing }
            }.isSuccess
            if (!finished) return println("still open after pressing $press")
            println("result code: ${scenario.result.resultCode} ${scenario.result.resultData?.extras?.let { b -> b.keySet().associateWith { b.getString(it) } } ?: ""}")
        }
    }
}

/** Generous: the first screen in a JVM spends seconds loading classes. */
private const val WAIT_MS = 60_000L
