/*
 * Launches each SDK screen for a result as a host app does, against a new BackendStub per test.
 * Each test checks both what the screen shows and what it sends. resultOf runs the test's actions,
 * then waits until the activity is finishing before reading its result. sentBodies skips the
 * config load and any other requests until it reaches each wanted path. Texts such as "Allow all"
 * and "Offers" come from BackendStub's data, while the SDK's own texts are looked up through
 * R.string.
 */
package com.draletec.sdk.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.draletec.sdk.DOMAIN
import com.draletec.sdk.R
import com.draletec.sdk.startBackend
import kotlinx.coroutines.test.StandardTestDispatcher
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Generous: the first screen in a JVM spends seconds loading classes. */
private const val WAIT_MS = 60_000L

/** Each screen launched for a result as a host app launches it, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ScreensTest {
    // A dispatching effect context resumes the screens' coroutines on the main thread, as on a
    // device, rather than on the network thread that finished the call.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createEmptyComposeRule(StandardTestDispatcher())
    private val app: Context = ApplicationProvider.getApplicationContext()
    private lateinit var server: MockWebServer

    @Before fun setUp() {
        server = startBackend()
    }

    @After fun tearDown() = server.shutdown()

    /**
     * Screens load asynchronously, so tests wait until at least one node shows a text from the
     * loaded data before acting on it.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(WAIT_MS) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** Launches [intent], lets [act] drive it and returns the finished activity's result. */
    private fun resultOf(intent: Intent, act: () -> Unit) =
        ActivityScenario.launchActivityForResult<Activity>(intent).use { scenario ->
            act()
            // Polls isFinishing on the activity's thread. scenario.result is read only after the
            // activity has begun to finish.
            compose.waitUntil(WAIT_MS) { var finishing = true; scenario.onActivity { finishing = it.isFinishing }; finishing }
            scenario.result
        }

    /** The requests after the config load, whose paths are [paths]. */
    private fun sentBodies(vararg paths: String) = paths.map { path ->
        generateSequence { server.takeRequest() }.first { it.path == path }.body.readUtf8()
    }

    /**
     * The banner must show the minor-audience notice and the "Choose purposes" button. "Allow all"
     * must return AcceptAll and send accept_all with all four categories, in this order.
     */
    @Test fun bannerAcceptAllRecordsEveryCategory() {
        val result = resultOf(BannerActivity.newIntent(app, DOMAIN, "v1")) {
            waitForText("Your privacy at Demo Shop")
            compose.onNodeWithText(app.getString(R.string.draletec_audience_minor)).assertIsDisplayed()
            compose.onNodeWithText("Choose purposes").assertIsDisplayed()
            compose.onNodeWithText("Allow all").performClick()
        }
        assertEquals(BannerDecision.AcceptAll, BannerDecision.fromResultCode(result.resultCode))
        val body = sentBodies("/cookie-consent-logs").single()
        assertTrue(body, body.contains("\"consentAction\":\"accept_all\",\"categoriesAccepted\":[\"essential\",\"analytics\",\"marketing\",\"functional\"]"))
    }

    /**
     * BackendStub has no banner for unknown.example and answers 404 with that detail. The screen
     * must show the offline message and the detail, and Close must finish with 0, which is
     * RESULT_CANCELED.
     */
    @Test fun bannerLoadFailureOffersClose() {
        val result = resultOf(BannerActivity.newIntent(app, "unknown.example", "v1")) {
            waitForText(app.getString(R.string.draletec_error_offline_will_retry))
            compose.onNodeWithText("No banner for unknown.example").assertIsDisplayed()
            compose.onNodeWithText(app.getString(R.string.draletec_button_close)).performClick()
        }
        assertEquals(0, result.resultCode)
    }

    /**
     * commit writes the minor flag synchronously before launch, so the screen sees it. Three
     * categories must then show as blocked. Saving unchanged sends custom, accepting only
     * essential and rejecting the other three.
     */
    @Test fun preferenceCenterSavesMinorChoices() {
        app.getSharedPreferences("draletec_sdk", Context.MODE_PRIVATE).edit().putBoolean("audience_is_minor", true).commit()
        val result = resultOf(PreferenceCenterActivity.newIntent(app, DOMAIN, "v1")) {
            waitForText("Offers")
            assertEquals(3, compose.onAllNodesWithText(app.getString(R.string.draletec_s9_blocked)).fetchSemanticsNodes().size)
            compose.onNodeWithText(app.getString(R.string.draletec_button_save)).performClick()
        }
        assertEquals(PreferenceCenterDecision.Saved, PreferenceCenterDecision.fromResultCode(result.resultCode))
        val body = sentBodies("/cookie-consent-logs").single()
        assertTrue(body, body.contains("\"consentAction\":\"custom\",\"categoriesAccepted\":[\"essential\"],\"categoriesRejected\":[\"analytics\",\"marketing\",\"functional\"]"))
    }

    /**
     * The email from the intent must be shown prefilled. Filing must send an erasure with only
     * that email. Each test has a new BackendStub, so the reference returned in the extras is the
     * first of the year, DSAR-<year>-00001.
     */
    @Test fun rightsPortalFilesTheRequestAndReturnsItsReference() {
        val result = resultOf(RightsPortalActivity.newIntent(app, DOMAIN, "ana@example.com")) {
            waitForText("Order number")
            compose.onNodeWithText("ana@example.com").assertIsDisplayed()
            compose.onNodeWithText("File this request").performScrollTo().performClick()
        }
        assertEquals(RightsPortalDecision.Submitted, RightsPortalDecision.fromResultCode(result.resultCode))
        val reference = result.resultData.getStringExtra(RightsPortalActivity.EXTRA_REFERENCE_NUMBER)!!
        assertTrue(reference, reference.matches(Regex("DSAR-\\d{4}-00001")))
        val body = sentBodies("/dsar-requests/public/demo").single()
        assertTrue(body, body.contains("\"requestType\":\"erasure\",\"identifiers\":{\"email\":\"ana@example.com\"}"))
    }
}
