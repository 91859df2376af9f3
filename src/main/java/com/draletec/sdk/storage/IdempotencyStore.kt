package com.draletec.sdk.storage

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

/**
 * Persists one idempotency key per operation tag.
 */
class IdempotencyStore(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** Reads the key for `operationTag`, or creates one. */
    fun getOrCreate(operationTag: String): String {
        // Reusing a stored key keeps every retry of the same tag under one key until clear()
        // removes it.
        prefs.getString(operationTag, null)?.let { return it }
        val key = UUID.randomUUID().toString()
        // apply() updates the in-memory map at once and writes to disk in the background.
        prefs.edit().putString(operationTag, key).apply()
        return key
    }

    /** Deletes the key for `operationTag`. */
    fun clear(operationTag: String) {
        prefs.edit().remove(operationTag).apply()
    }

    internal fun clearAll() {
        prefs.edit().clear().apply()
    }

    private companion object {
        const val PREFS_NAME = "draletec_idempotency.prefs"
    }
}
