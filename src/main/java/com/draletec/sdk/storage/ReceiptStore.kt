/*
 * Keeps a local cache of compliance receipts as a JSON array in the app's files directory and
 * exposes it as a state flow. The list is read from disk once, when the store is built, and after
 * that the flow's value is the in-memory copy. Each write runs under one lock: it builds a pruned
 * list, writes it to disk and only then publishes it to observers.
 */
package com.draletec.sdk.storage

import android.content.Context
import com.draletec.sdk.models.ComplianceReceipt
import java.io.File
import java.time.Instant
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

class ReceiptStore(context: Context) {

    private val file = File(context.filesDir, "draletec_receipts.json")
    private val json = Json {
        ignoreUnknownKeys = true
        prettyPrint = false
    }
    private val mutex = Any()

    /**
     * This must come after file and json, because load() reads them during construction and
     * property initializers run in order.
     */
    private val _flow = MutableStateFlow(load())

    fun observe(): Flow<List<StoredReceipt>> = _flow.asStateFlow()

    /**
     * Returns the in-memory list without reading the file.
     */
    fun all(): List<StoredReceipt> = _flow.value

    fun append(receipt: ComplianceReceipt, eventType: String, entityId: String) {
        val stored = StoredReceipt(
            receiptId    = receipt.receiptId,
            eventType    = eventType,
            entityId     = entityId,
            chainPosition = receipt.chainPosition,
            eventHash    = receipt.eventHash,
            previousHash = receipt.previousHash,
            signature    = receipt.signature,
            timestamp    = receipt.timestamp,
        )
        synchronized(mutex) {
            val current = _flow.value
            // A receipt whose receiptId is already cached causes a return without pruning or
            // writing.
            if (current.any { it.receiptId == stored.receiptId }) return
            val pruned = prune(current + stored)
            persist(pruned)
            _flow.value = pruned
        }
    }

    /** Evicts receipts older than 90 days and trims the cache to [MAX_CACHED] entries. */
    internal fun pruneExpired() {
        synchronized(mutex) {
            val pruned = prune(_flow.value)
            persist(pruned)
            _flow.value = pruned
        }
    }

    // MARK: - Private

    private fun load(): List<StoredReceipt> {
        if (!file.exists()) return emptyList()
        return runCatching {
            val raw = file.readText()
            if (raw.isBlank()) {
                emptyList()
            } else {
                json.decodeFromString(ListSerializer(StoredReceipt.serializer()), raw)
            }
        }.getOrElse {
            // Unreadable or corrupt cache: discard it
            file.delete()
            emptyList()
        }
    }

    private fun persist(receipts: List<StoredReceipt>) {
        // The list is written to a sibling .tmp file first, and that file then takes the target's
        // name.
        val tmp = File(file.parentFile, "${file.name}.tmp")
        tmp.writeText(json.encodeToString(ListSerializer(StoredReceipt.serializer()), receipts))
        if (file.exists()) file.delete()
        tmp.renameTo(file)
    }

    private fun prune(receipts: List<StoredReceipt>): List<StoredReceipt> {
        val cutoff = System.currentTimeMillis() - TTL_MS
        // Expired entries go first, then the newest chain positions are kept: 1001 fresh receipts
        // at positions 1 to 1001 leave positions 1001 down to 2.
        return receipts
            .filter { parseEpochMillis(it.timestamp) > cutoff }
            .sortedByDescending { it.chainPosition }
            .take(MAX_CACHED)
    }

    // Unparseable timestamps count as "now" so they are kept
    private fun parseEpochMillis(iso: String): Long = runCatching {
        Instant.parse(iso).toEpochMilli()
    }.getOrDefault(System.currentTimeMillis())

    private companion object {
        const val TTL_MS = 90L * 24 * 60 * 60 * 1000  // 90 days
        const val MAX_CACHED = 1000
    }
}
