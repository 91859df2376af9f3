/*
 * Checks, without an Android host, the rules under the SDK's jobs: ApiClient against a local
 * MockWebServer, BannerTheme.hexColor parsing, and the fromResultCode mapping of each screen. Each
 * HTTP test builds its client with maxRetries = 1, so at most one retry follows the first attempt.
 * All of them send the same POST spec, so the assertions can compare its idempotency key and
 * decode with its ProblemDetail serializer. The server is shut down after each test.
 */
package com.draletec.sdk

import androidx.compose.ui.graphics.Color
import com.draletec.sdk.network.ApiClient
import com.draletec.sdk.network.DraletecException
import com.draletec.sdk.network.HttpMethod
import com.draletec.sdk.network.ProblemDetail
import com.draletec.sdk.network.RequestSpec
import com.draletec.sdk.ui.BannerDecision
import com.draletec.sdk.ui.BannerTheme
import com.draletec.sdk.ui.PreferenceCenterDecision
import com.draletec.sdk.ui.RightsPortalDecision
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

/** Rules under the jobs that need no Android host: the HTTP client, colours and result codes. */
class RulesTest {
    /**
     * JUnit builds a new instance for each test, so every test gets its own server and its own
     * queue of responses.
     */
    private val server = MockWebServer()
    private val spec = RequestSpec(HttpMethod.POST, "/x", "{}", idempotencyKey = "key-1", responseSerializer = ProblemDetail.serializer())

    @After fun tearDown() = server.shutdown()

    /**
     * maxRetries = 1 allows two attempts in all. The 503 test needs exactly one retry, and the
     * transport test counts both attempts.
     */
    private fun client(baseUrl: String = server.url("/").toString()) =
        ApiClient(Configuration(baseUrl, tenantId = "t", tenantSlug = "s", maxRetries = 1))

    /**
     * The first attempt gets 503 and the retry gets 200 with a body, so request returns the
     * decoded ProblemDetail. Both recorded requests must carry the same key, "key-1".
     */
    @Test fun serverErrorsAreRetriedWithTheSameIdempotencyKey() = runBlocking {
        server.enqueue(MockResponse().setResponseCode(503))
        server.enqueue(MockResponse().setBody("""{"title":"ok"}"""))
        assertEquals(ProblemDetail(title = "ok"), client().request<ProblemDetail>(spec))
        assertEquals(listOf("key-1", "key-1"), List(2) { server.takeRequest().getHeader("Idempotency-Key") })
    }

    /**
     * A 422 is expected to fail at once, with no retry. The exception carries the status and the
     * body's detail as its message, and the server sees exactly one request.
     */
    @Test fun clientErrorsFailAtOnceWithTheProblemDetail() {
        server.enqueue(MockResponse().setResponseCode(422).setBody("""{"title":"Invalid","detail":"domain is required"}"""))
        val error = assertThrows(DraletecException.ApiException::class.java) { runBlocking { client().request<ProblemDetail>(spec) } }
        assertEquals(422 to "domain is required", error.status to error.message)
        assertEquals(1, server.requestCount)
    }

    /**
     * deadUrl names a port whose server was already shut down, so every attempt fails in
     * transport. With maxRetries = 1 the exception reports 2 attempts.
     */
    @Test fun transportFailuresBecomeNetworkExceptionAfterTheRetries() {
        val error = assertThrows(DraletecException.NetworkException::class.java) {
            runBlocking { client(deadUrl()).request<ProblemDetail>(spec) }
        }
        assertEquals(2, error.attemptCount)
    }

    /**
     * Six hex digits give an opaque colour, and eight put alpha last: #FF000080 is red with alpha
     * 0x80/255, about 0.5. A null, a missing '#', three digits or non-hex digits give null. Each
     * bad input doubles as the assertion message.
     */
    @Test fun hexColorsAreRgbOrRgbaWithAlphaLast() {
        assertEquals(Color(0xFF1A56DB), BannerTheme.hexColor("#1A56DB"))
        assertEquals(Color(red = 1f, green = 0f, blue = 0f, alpha = 0x80 / 255f), BannerTheme.hexColor("#FF000080"))
        for (bad in listOf(null, "1A56DB", "#FFF", "#GG0000")) assertNull(bad, BannerTheme.hexColor(bad))
    }

    /**
     * -1 and 0 are Activity.RESULT_OK and RESULT_CANCELED, which carry no decision of their own.
     * They are expected to map to Dismissed or Cancelled.
     */
    @Test fun unknownResultCodesMapToDismissedOrCancelled() {
        assertEquals(BannerDecision.Dismissed, BannerDecision.fromResultCode(-1))
        assertEquals(PreferenceCenterDecision.Cancelled, PreferenceCenterDecision.fromResultCode(0))
        assertEquals(RightsPortalDecision.Cancelled, RightsPortalDecision.fromResultCode(-1))
    }
}
