/*
 * Checks the local stores and the config cache that the jobs rely on. Most tests read back through
 * a new instance on the same application context, so the assertions see what was persisted rather
 * than one object's memory. It covers idempotency keys kept per tag, the offline queue's cap and
 * its handling of an unreadable file, and the receipt store's rules on repeats and age. It also
 * checks that the banner config cache holds a single domain for a day.
 */
package com.draletec.sdk

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.draletec.sdk.models.ComplianceReceipt
import com.draletec.sdk.storage.IdempotencyStore
import com.draletec.sdk.storage.OfflineQueue
import com.draletec.sdk.storage.ReceiptStore
import java.io.File
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The local stores and the config cache that the jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class StoresTest {
    private val app: Context = ApplicationProvider.getApplicationContext()

    /**
     * Each call uses a new store, so an equal key proves the key was persisted. After clear, the
     * same tag must yield a new key.
     */
    @Test fun idempotencyKeyIsKeptPerTagUntilCleared() {
        val key = IdempotencyStore(app).getOrCreate("tag")
        assertEquals(key, IdempotencyStore(app).getOrCreate("tag"))
        IdempotencyStore(app).clear("tag")
        assertNotEquals(key, IdempotencyStore(app).getOrCreate("tag"))
    }

    /**
     * 101 entries exceed the cap of 100 by one. The first entry, "/0", is dropped, so the oldest
     * one reloaded is "/1".
     */
    @Test fun offlineQueueDropsTheOldestPastOneHundred() {
        val queue = OfflineQueue(app)
        repeat(101) { queue.enqueue("consent.record", "POST", "/$it", null, "key-$it") }
        val reloaded = OfflineQueue(app).snapshot()
        assertEquals(100, reloaded.size)
        assertEquals("/1", reloaded.first().path)
    }

    /**
     * Writes a truncated JSON array into the queue's file. Loading must give an empty queue rather
     * than throw.
     */
    @Test fun corruptOfflineQueueLoadsEmpty() {
        File(app.filesDir, "draletec_offline_queue.json").writeText("[{not json")
        assertTrue(OfflineQueue(app).snapshot().isEmpty())
    }

    /**
     * The repeat of r1 is ignored, so log-2 never appears. The receipt stamped 91 days ago is
     * dropped as past ninety days, which leaves only log-1.
     */
    @Test fun receiptStoreIgnoresRepeatsAndDropsReceiptsPastNinetyDays() {
        val store = ReceiptStore(app)
        val now = Instant.ofEpochMilli(System.currentTimeMillis())
        fun receipt(id: String, at: Instant) = ComplianceReceipt(id, "consent.recorded", "sha256:$id", null, 1, null, at.toString())
        store.append(receipt("r1", now), "consent.recorded", "log-1")
        store.append(receipt("r1", now), "consent.recorded", "log-2")
        store.append(receipt("old", now.minus(Duration.ofDays(91))), "consent.recorded", "log-3")
        assertEquals(listOf("log-1"), ReceiptStore(app).all().map { it.entityId })
    }

    /**
     * Four responses are queued, one for each fetch expected. The sequence a, a, b, a makes three
     * requests: the second a is a cache hit, b replaces the cached entry, and the last a fetches
     * again. Rewriting cachedAt to 25 hours ago makes the entry older than a day, so the next get
     * is the fourth request.
     */
    @Test fun configCacheHoldsOneDomainForADay() = runBlocking {
        val server = MockWebServer()
        repeat(4) { server.enqueue(MockResponse().setBody("""{"data":{}}""")) }
        configureSdk(server.url("/").toString())
        DRALETEC.config.get("a.example")
        DRALETEC.config.get("a.example")
        DRALETEC.config.get("b.example")
        DRALETEC.config.get("a.example")
        assertEquals(3, server.requestCount)
        val cache = File(app.filesDir, "draletec_widget_config.json")
        val dayAgo = System.currentTimeMillis() - Duration.ofHours(25).toMillis()
        cache.writeText(cache.readText().replace(Regex("\"cachedAt\":\\d+"), "\"cachedAt\":$dayAgo"))
        DRALETEC.config.get("a.example")
        assertEquals(4, server.requestCount)
        server.shutdown()
    }
}
