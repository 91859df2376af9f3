/*
 * Returns a domain's widget config, using the cached file only when it holds that same domain and
 * is still fresh, and otherwise fetching it over the network. get checks the cache first, while
 * refresh always calls the API and then overwrites the file. One file holds only the last domain
 * fetched. A cache file that is missing, blank or fails to decode counts as a miss.
 */
package com.draletec.sdk.services

import android.content.Context
import com.draletec.sdk.Configuration
import com.draletec.sdk.models.WidgetConfig
import com.draletec.sdk.models.WidgetConfigEnvelope
import com.draletec.sdk.network.ApiClient
import com.draletec.sdk.network.Endpoints
import com.draletec.sdk.network.HttpMethod
import com.draletec.sdk.network.RequestSpec
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Fetches the banner widget config from the backend and caches it to
 * a plain file in filesDir (24h TTL).
 */
class ConfigService internal constructor(
    private val configuration: Configuration,
    private val apiClient: ApiClient,
    context: Context,
) {
    private val cacheFile = File(context.filesDir, "draletec_widget_config.json")
    private val json = Json { ignoreUnknownKeys = true }

    suspend fun get(domain: String, forceRefresh: Boolean = false): WidgetConfig {
        // A null from loadCached (missing, other domain or expired) falls through to refresh;
        // forceRefresh skips the cache.
        if (!forceRefresh) loadCached(domain)?.let { return it.config }
        return refresh(domain)
    }

    suspend fun refresh(domain: String): WidgetConfig {
        val spec = RequestSpec(
            method = HttpMethod.GET,
            path = Endpoints.bannerConfig(configuration.tenantId, domain),
            responseSerializer = WidgetConfigEnvelope.serializer(),
        )
        // If executeWithRetry throws, the exception propagates and the cache file is left
        // unchanged.
        val envelope = withContext(Dispatchers.IO) {
            apiClient.executeWithRetry(
                spec = spec,
                type = WidgetConfigEnvelope::class.java,
            )
        }
        persistCached(domain, envelope.data)
        return envelope.data
    }

    private fun loadCached(domain: String): CachedEntry? {
        if (!cacheFile.exists()) return null
        return runCatching {
            val raw = cacheFile.readText()
            if (raw.isBlank()) return null
            val entry = json.decodeFromString(CachedEntry.serializer(), raw)
            // A lookup for another domain misses even when the stored entry is fresh.
            if (entry.domain != domain) return null
            val age = System.currentTimeMillis() - entry.cachedAt
            // An entry cached 25 hours ago has age 90,000,000 ms, above TTL_MS (86,400,000), so it
            // is dropped.
            if (age > TTL_MS) null else entry
        }.getOrNull()
    }

    private fun persistCached(domain: String, config: WidgetConfig) {
        val entry = CachedEntry(domain, System.currentTimeMillis(), config)
        // The old file is deleted only after the .tmp write completes, then the .tmp file is
        // renamed into place.
        val tmp = File(cacheFile.parentFile, cacheFile.name + ".tmp")
        tmp.writeText(json.encodeToString(CachedEntry.serializer(), entry))
        if (cacheFile.exists()) cacheFile.delete()
        tmp.renameTo(cacheFile)
    }

    private companion object {
        const val TTL_MS = 24L * 60 * 60 * 1000
    }
}

/**
 * cachedAt is epoch milliseconds, compared against TTL_MS on read.
 */
@Serializable
private data class CachedEntry(
    val domain: String,
    val cachedAt: Long,
    val config: WidgetConfig,
)
