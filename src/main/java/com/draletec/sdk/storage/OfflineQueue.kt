/*
 * Keeps a list of deferred requests in memory as a StateFlow and mirrors every change to a JSON
 * file in app storage. The list is read from disk once, at construction. Each of enqueue, remove
 * and bumpAttempt builds a new list under one lock, writes it to the file and only then publishes
 * it. Appending past MAX_ENTRIES drops the oldest entries first.
 */
package com.draletec.sdk.storage

import android.content.Context
import android.util.Log
import java.io.File
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Persistent offline queue (at most [MAX_ENTRIES] entries, FIFO, oldest dropped on overflow).
 *
 * Kept as a JSON file in internal storage.
 */
class OfflineQueue(context: Context) {
    private val file = File(context.filesDir, "draletec_offline_queue.json")
    private val json = Json { ignoreUnknownKeys = true }
    private val mutex = Any()
    /**
     * load() runs during construction, so file and json must be declared above this line to be
     * initialized when it reads them.
     */
    private val _state = MutableStateFlow(load())

    fun observe(): StateFlow<List<QueuedRequest>> = _state.asStateFlow()

    /** Adds an entry; on overflow the oldest entry is dropped. */
    fun enqueue(operation: String, method: String, path: String, body: String?, idempotencyKey: String): String {
        val entry = QueuedRequest(
            id = UUID.randomUUID().toString(),
            operation = operation,
            method = method,
            path = path,
            body = body,
            idempotencyKey = idempotencyKey,
            queuedAt = System.currentTimeMillis(),
            attempts = 0,
        )
        synchronized(mutex) {
            val current = _state.value
            // takeLast keeps the newest entries: with 100 queued, adding one gives 101, index 0 is
            // dropped, and the size check (100 vs 101) logs the warning.
            val next = (current + entry).takeLast(MAX_ENTRIES).let { list ->
                if (list.size != current.size + 1) {
                    Log.w(TAG, "Offline queue full ($MAX_ENTRIES). Dropped oldest.")
                }
                list
            }
            // Writing before assigning _state means observers are only shown a list that has
            // already been written.
            persist(next)
            _state.value = next
        }
        return entry.id
    }

    /** Removes an entry. */
    fun remove(id: String) {
        synchronized(mutex) {
            // An unknown id leaves the list unchanged, yet it is still rewritten and republished.
            val next = _state.value.filterNot { it.id == id }
            persist(next)
            _state.value = next
        }
    }

    /** Increments the attempt count. */
    fun bumpAttempt(id: String) {
        synchronized(mutex) {
            val next = _state.value.map { if (it.id == id) it.copy(attempts = it.attempts + 1) else it }
            persist(next)
            _state.value = next
        }
    }

    /** Snapshot of the current contents. */
    fun snapshot(): List<QueuedRequest> = _state.value

    private fun load(): List<QueuedRequest> {
        if (!file.exists()) return emptyList()
        // Any read or parse failure deletes the file and starts with an empty queue, losing its
        // entries.
        return try {
            val text = file.readText()
            if (text.isBlank()) emptyList()
            else json.decodeFromString(ListSerializer(QueuedRequest.serializer()), text)
        } catch (_: Throwable) {
            file.delete()
            emptyList()
        }
    }

    private fun persist(items: List<QueuedRequest>) {
        // The full list is written to a sibling temp file, then the old file is deleted and the
        // temp file renamed over it.
        val tmp = File(file.parentFile, file.name + ".tmp")
        tmp.writeText(json.encodeToString(ListSerializer(QueuedRequest.serializer()), items))
        if (file.exists()) file.delete()
        tmp.renameTo(file)
    }

    private companion object {
        const val TAG = "DRALETEC.OfflineQueue"
        const val MAX_ENTRIES: Int = 100
    }
}
