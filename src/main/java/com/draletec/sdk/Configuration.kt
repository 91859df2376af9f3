package com.draletec.sdk

/**
 * Settings the host app passes to [DRALETEC.configure].
 *
 * @property baseUrl the backend's base URL, e.g. "https://api.example.com/v1"; a trailing slash
 * is dropped, since every endpoint path starts with one.
 * @property tenantId tenant whose banner config and consent logs are used.
 * @property tenantSlug tenant slug of the public rights portal and DSAR endpoints.
 * @property maxRetries retries after the first attempt for 429/5xx responses and transport errors.
 */
data class Configuration(
    val baseUrl: String,
    val tenantId: String,
    val tenantSlug: String,
    val userAgent: String = "DRALETEC-Android-SDK/1.0",
    val maxRetries: Int = 3,
    val timeoutMs: Long = 30_000L,
    val enableLogging: Boolean = false,
) {
    val resolvedBaseUrl: String get() = baseUrl.trimEnd('/')
}
