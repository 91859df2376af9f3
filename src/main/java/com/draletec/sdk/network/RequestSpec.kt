package com.draletec.sdk.network

import kotlinx.serialization.DeserializationStrategy

/**
 * One request for [ApiClient]: [path] is relative to the configured base URL, [body] is encoded
 * JSON, and [responseSerializer] decodes a successful response body.
 */
internal data class RequestSpec(
    val method: HttpMethod,
    val path: String,
    val body: String? = null,
    val headers: Map<String, String> = emptyMap(),
    val idempotencyKey: String? = null,
    val responseSerializer: DeserializationStrategy<*>? = null,
)
