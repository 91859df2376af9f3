/*
 * Drives each SDK job through DRALETEC against BackendStub, under Robolectric for the Context that
 * the stores need. The top-level helpers are shared with the other test files. configureSdk
 * re-runs DRALETEC.configure with maxRetries = 0, so a test can switch backends partway through by
 * configuring again, and a failing call makes one attempt only. deadUrl gives a URL where
 * connections fail. setUp starts a new BackendStub for every test, so its consent logs, DSAR count
 * and receipt chains start empty. Tests read the server's recorded requests in arrival order with
 * takeRequest.
 */
package com.draletec.sdk

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.draletec.sdk.models.ComplianceReceipt
import com.draletec.sdk.models.ConsentAction
import com.draletec.sdk.network.DraletecException
import com.draletec.sdk.services.ChainBreak
import com.draletec.sdk.services.ValidationResult
import com.draletec.sdk.storage.OfflineQueue
import com.draletec.sdk.storage.ReceiptStore
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.BackendStub
import stubs.FakeGooglePlayServices

const val DOMAIN = "shop.example.com"

/** Points DRALETEC at [baseUrl] as a host app does, with no retry waits. */
fun configureSdk(baseUrl: String) = DRALETEC.configure(
    ApplicationProvider.getApplicationContext(),
    Configuration(baseUrl, tenantId = "demo-tenant", tenantSlug = "demo", maxRetries = 0),
)

/** Starts the backend stand-in and points DRALETEC at it. */
fun startBackend(): MockWebServer = BackendStub().start().also { configureSdk(it.url("/").toString()) }

/** A base URL where nothing listens. */
fun deadUrl(): String = MockWebServer().run { start(); val url = url("/").toString(); shutdown(); url }

/** One test a job, each through DRALETEC against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class SdkJobsTest {
    private val app: Context = ApplicationProvider.getApplicationContext()
    private lateinit var server: MockWebServer

    @Before fun setUp() {
        server = startBackend()
    }

    @After fun tearDown() = server.shutdown()

    /**
     * readUtf8 consumes the recorded body's buffer, so each request's text can be read only once.
     */
    private fun RecordedRequest.text() = body.readUtf8()

    /**
     * Clears the private state field by reflection, so the object looks unconfigured and the
     * getters throw from requireState. setUp configures the SDK again before the next test.
     */
    @Test fun callsBeforeConfigureThrow() {
        DRALETEC::class.java.getDeclaredField("state").apply { isAccessible = true }.set(DRALETEC, null)
        assertThrows(DraletecException.NotConfiguredException::class.java) { DRALETEC.consent }
        assertThrows(DraletecException.NotConfiguredException::class.java) { DRALETEC.audit }
    }

    /**
     * acceptAll is expected to POST to /cookie-consent-logs with an Idempotency-Key. The receipt
     * from the response must land in the local history with eventType consent.recorded and the
     * log's id as entityId.
     */
    @Test fun recordPostsWithKeyAndStoresReceipt() = runBlocking {
        val result = DRALETEC.consent.acceptAll(DOMAIN, "v1", listOf("essential", "analytics"))
        val sent = server.takeRequest()
        assertEquals("/cookie-consent-logs", sent.path)
        assertNotNull(sent.getHeader("Idempotency-Key"))
        assertTrue(sent.text().contains("\"consentAction\":\"accept_all\""))
        assertEquals(ConsentAction.ACCEPT_ALL, result.log.consentAction)
        val stored = DRALETEC.audit.history().single()
        assertEquals("consent.recorded" to result.log.id, stored.eventType to stored.entityId)
    }

    /**
     * Against the dead URL the record fails after a single attempt, is kept in the offline queue,
     * and still throws NetworkException to the caller. After reconfiguring against the live
     * server, the flush must send the queued body under the queued key, empty the queue and store
     * the receipt. The last rejectAll, with another category list, must go out as its own request.
     */
    @Test fun failedRecordIsQueuedRethrownAndReplayed() = runBlocking {
        configureSdk(deadUrl())
        assertThrows(DraletecException.NetworkException::class.java) {
            runBlocking { DRALETEC.consent.rejectAll(DOMAIN, "v1", listOf("analytics")) }
        }
        // A new OfflineQueue reads what the failed call left on disk.
        val queued = OfflineQueue(app).snapshot().single()
        configureSdk(server.url("/").toString())
        DRALETEC.consent.flushOfflineQueue()
        val sent = server.takeRequest()
        assertEquals(queued.idempotencyKey, sent.getHeader("Idempotency-Key"))
        assertEquals(queued.body, sent.text())
        assertTrue(OfflineQueue(app).snapshot().isEmpty())
        assertEquals("consent.recorded", DRALETEC.audit.history().single().eventType)
        val changed = DRALETEC.consent.rejectAll(DOMAIN, "v1", listOf("analytics", "marketing"))
        assertEquals(listOf("analytics", "marketing"), changed.log.categoriesRejected)
    }

    /**
     * The first recorded request is the record and the second is the check, which must name the
     * purpose. BackendStub answers from the latest log for the same tenant, domain and visitor, so
     * analytics counts as consented under accept_all.
     */
    @Test fun checkAnswersFromLatestDecision() = runBlocking {
        DRALETEC.consent.acceptAll(DOMAIN, "v1", listOf("essential", "analytics"))
        val result = DRALETEC.consent.check(DOMAIN, "v1", "analytics")
        server.takeRequest()
        assertTrue(server.takeRequest().text().contains("\"purpose\":\"analytics\""))
        assertTrue(result.hasConsent)
        assertEquals(ConsentAction.ACCEPT_ALL, result.consentAction)
    }

    /**
     * The second get must be served from cache, leaving one request; forceRefresh fetches again.
     * takeRequest returns the earliest request, whose path carries the tenant id, not the slug.
     */
    @Test fun bannerConfigIsCachedUntilRefreshed() = runBlocking {
        val config = DRALETEC.config.get(DOMAIN)
        assertEquals(config, DRALETEC.config.get(DOMAIN))
        assertEquals(1, server.requestCount)
        DRALETEC.config.get(DOMAIN, forceRefresh = true)
        assertEquals(2, server.requestCount)
        assertEquals("/cookie-banners/public/demo-tenant/$DOMAIN", server.takeRequest().path)
        assertEquals(4, config.categories.size)
    }

    /**
     * The failed attempt must leave exactly one key in the idempotency prefs file. The later call,
     * with its reason text edited, is expected to send a different key from that stored one. Its
     * reference comes from BackendStub's DSAR-<year>-<count> format.
     */
    @Test fun erasureRequestIsFiledWithReceipt() = runBlocking {
        configureSdk(deadUrl())
        assertThrows(DraletecException.NetworkException::class.java) {
            runBlocking { DRALETEC.rights.requestErasure(mapOf("email" to "ana@example.com"), "close my acount") }
        }
        val failedKey = app.getSharedPreferences("draletec_idempotency.prefs", 0).all.values.single()
        configureSdk(server.url("/").toString())
        val filed = DRALETEC.rights.requestErasure(mapOf("email" to "ana@example.com"), "close my account")
        val sent = server.takeRequest()
        assertEquals("/dsar-requests/public/demo", sent.path)
        assertNotEquals(failedKey, sent.getHeader("Idempotency-Key"))
        assertTrue(sent.text().contains("\"requestType\":\"erasure\""))
        assertTrue(filed.dsar.referenceNumber.startsWith("DSAR-"))
        val stored = DRALETEC.audit.history().single()
        assertEquals("dsar.filed" to filed.dsar.id, stored.eventType to stored.entityId)
    }

    /**
     * This path uses the tenant slug "demo", unlike the banner path, which uses the tenant id. The
     * identifiers must keep the order they have in the response.
     */
    @Test fun rightsPortalConfigIsFetched() = runBlocking {
        val portal = DRALETEC.rights.getRightsPortalConfig()
        assertEquals("/dsar-requests/public/demo/widget-config", server.takeRequest().path)
        assertEquals(listOf("email", "orderNumber", "mobile"), portal.identifiers.map { it.key })
    }

    /**
     * BackendStub hashes the entity id, a newline and the request body as received. Rebuilding the
     * payload the same way must validate as Valid, and any other bytes as Invalid. The forged
     * receipt at position 2 names sha256:ff as its previous hash instead of the stored receipt's
     * eventHash, so validateChain must report one break holding both hashes. configureSdk runs
     * first so that the audit service works on a ReceiptStore created after the append.
     */
    @Test fun auditValidatesPayloadsAndFindsChainBreaks() = runBlocking {
        DRALETEC.consent.acceptAll(DOMAIN, "v1", listOf("essential"))
        val stored = DRALETEC.audit.history().single()
        val payload = "${stored.entityId}\n${server.takeRequest().text()}".toByteArray()
        assertEquals(ValidationResult.Valid, DRALETEC.audit.validate(stored, payload))
        assertTrue(DRALETEC.audit.validate(stored, "tampered".toByteArray()) is ValidationResult.Invalid)

        ReceiptStore(app).append(ComplianceReceipt("forged", "consent.recorded", "sha256:00", "sha256:ff", 2, null, stored.timestamp), "consent.recorded", "x")
        configureSdk(server.url("/").toString())
        val chain = DRALETEC.audit.validateChain()
        assertFalse(chain.intact)
        assertEquals(listOf(ChainBreak(2, stored.eventHash, "sha256:ff")), chain.breaks)
    }

    /**
     * With no FakeGooglePlayServices installed, the ID is unavailable, nothing is sent and the
     * server records no request. Once installed with tracking allowed, the ID itself becomes the
     * visitorId. With limitAdTracking set to true, the caller's "v1" is sent instead.
     */
    @Test fun consentFollowsTheAdvertisingId() = runBlocking {
        assertEquals(GAIDConsentResult.Unavailable, DRALETEC.recordConsentWithGAID(DOMAIN, "v1", ConsentAction.ACCEPT_ALL))
        assertEquals(0, server.requestCount)

        val service = FakeGooglePlayServices.install("ad-id-1", limitAdTracking = false)
        val recorded = DRALETEC.recordConsentWithGAID(DOMAIN, "v1", ConsentAction.ACCEPT_ALL) as GAIDConsentResult.Recorded
        assertEquals("ad-id-1", recorded.gaid.id)
        assertTrue(server.takeRequest().text().contains("\"visitorId\":\"ad-id-1\""))

        service.limitAdTracking = true
        val restricted = DRALETEC.recordConsentWithGAID(DOMAIN, "v1", ConsentAction.REJECT_ALL)
        assertTrue(restricted is GAIDConsentResult.RestrictedRecorded)
        assertTrue(server.takeRequest().text().contains("\"visitorId\":\"v1\""))
    }
}
