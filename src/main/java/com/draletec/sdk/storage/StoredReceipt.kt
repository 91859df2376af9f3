package com.draletec.sdk.storage

import kotlinx.serialization.Serializable

/**
 * A stored receipt entry.
 */
@Serializable
data class StoredReceipt(
    val receiptId: String,
    val eventType: String,
    val entityId: String,
    val chainPosition: Long,
    val eventHash: String,
    val previousHash: String? = null,
    val signature: String? = null,
    val timestamp: String
)
