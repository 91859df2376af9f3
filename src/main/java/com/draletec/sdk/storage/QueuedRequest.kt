package com.draletec.sdk.storage

import kotlinx.serialization.Serializable

/**
 * A deferred request, including its idempotency key.
 */
@Serializable
data class QueuedRequest(
    val id: String,
    val operation: String,
    val method: String,
    val path: String,
    val body: String? = null,
    val idempotencyKey: String,
    val queuedAt: Long,
    val attempts: Int,
)
