/*
 * Sends JSON HTTP requests through OkHttp and decodes the replies with kotlinx.serialization. The
 * public entry points move work onto the IO dispatcher and hand it to a retry loop, which sends
 * the request and then classifies the response. A 429 or 5xx becomes a ServerException, which the
 * loop catches and retries; transport failures are retried the same way. Any other non-success
 * status becomes an ApiException that escapes at once. All calls share one OkHttpClient and one
 * Json instance.
 */
package com.draletec.sdk.network

import com.draletec.sdk.Configuration
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.json.Json
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor

/**
 * Internal HTTP client wrapping OkHttp + Kotlinx Serialization.
 *
 * Implements retry with growing delays (1s/2s/4s) for 429/5xx responses and transport errors,
 * bounded by [Configuration.maxRetries]. Other non-success responses throw
 * [DraletecException.ApiException] immediately.
 */
internal class ApiClient(
    private val configuration: Configuration,
    okHttpClient: OkHttpClient? = null,
) {

    /**
     * Unknown response fields are skipped, so added server fields do not break decoding; null and
     * default-valued properties are left out when encodeBody writes a request body.
     */
    internal val json: Json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
        encodeDefaults = false
    }

    /**
     * A supplied client is used as is, so the configured timeouts and logging are applied only to
     * the default one.
     */
    private val client: OkHttpClient = okHttpClient ?: defaultOkHttp(configuration)

    /**
     * Inline and reified so that T's class is captured at the call site; the IO dispatcher is
     * needed because execute() blocks the thread.
     */
    suspend inline fun <reified T : Any> request(spec: RequestSpec): T = withContext(Dispatchers.IO) {
        executeWithRetry(spec, T::class.java)
    }

    suspend fun requestEmpty(spec: RequestSpec) {
        withContext(Dispatchers.IO) {
            executeWithRetry(spec, Unit::class.java)
        }
    }

    @PublishedApi
    internal suspend fun <T> executeWithRetry(spec: RequestSpec, type: Class<T>): T {
        var attempt = 0
        var lastException: DraletecException? = null
        // Up to maxRetries + 1 sends are made; with maxRetries = 3 there are four sends, with
        // waits of 1s, 2s and 4s between them.
        while (attempt <= configuration.maxRetries) {
            try {
                val response = sendOnce(spec)
                return handleResponse(response, type, spec)
            } catch (e: DraletecException.ApiException) {
                throw e
            } catch (e: DraletecException.ServerException) {
                // Rewraps the exception so the -1 marker from handleResponse becomes the 1-based
                // number of this attempt.
                lastException = DraletecException.ServerException(e.status, attempt + 1, e.message.orEmpty())
            } catch (e: IOException) {
                lastException = DraletecException.NetworkException(
                    attempt + 1,
                    "Network error: ${e.message ?: e.javaClass.simpleName}",
                    e,
                )
            }
            attempt++
            if (attempt <= configuration.maxRetries) {
                // There is no wait after the final attempt.
                delay(retryDelayMs(attempt))
            }
        }
        // The fallback is reached only if the loop never runs, for example when maxRetries is
        // negative, and it then reports 0 attempts.
        throw lastException ?: DraletecException.NetworkException(
            attempt,
            "Exhausted retries without a typed failure.",
            null,
        )
    }

    private fun sendOnce(spec: RequestSpec): Response {
        val builder = Request.Builder()
            .url(buildUrl(spec))
            .header("Accept", "application/json")
            .header("User-Agent", configuration.userAgent)
        // Spec headers are applied after the defaults, and header() replaces existing values, so a
        // spec can override Accept or User-Agent.
        spec.headers.forEach { (k, v) -> builder.header(k, v) }
        spec.idempotencyKey?.let { builder.header("Idempotency-Key", it) }

        when (spec.method) {
            HttpMethod.GET -> builder.get()
            HttpMethod.DELETE -> if (spec.body != null) {
                builder.delete(spec.body.toRequestBody(JSON_MEDIA))
            } else {
                builder.delete()
            }
            // OkHttp requires a body for POST, PATCH and PUT, so a null body is sent as an empty
            // JSON body.
            HttpMethod.POST -> builder.post((spec.body ?: "").toRequestBody(JSON_MEDIA))
            HttpMethod.PATCH -> builder.patch((spec.body ?: "").toRequestBody(JSON_MEDIA))
            HttpMethod.PUT -> builder.put((spec.body ?: "").toRequestBody(JSON_MEDIA))
        }
        // An IOException from this synchronous call is caught and retried by executeWithRetry.
        return client.newCall(builder.build()).execute()
    }

    private fun buildUrl(spec: RequestSpec): String {
        val base = configuration.resolvedBaseUrl
        // A path of "users" becomes "/users" before it is appended to the base URL.
        val path = if (spec.path.startsWith('/')) spec.path else "/${spec.path}"
        return base + path
    }

    private fun <T> handleResponse(response: Response, type: Class<T>, spec: RequestSpec): T {
        // use() closes the response on every path, including the throws.
        response.use { resp ->
            val rawBody = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                val status = resp.code
                if (status == 429 || status in 500..599) {
                    throw DraletecException.ServerException(
                        status = status,
                        attemptCount = -1, // signaled retryable
                        message = "Retryable failure $status on ${spec.method} ${spec.path}",
                    )
                }
                // A body that does not parse as a ProblemDetail yields null, and the message then
                // falls back to the status code and path.
                val problem = runCatching {
                    json.decodeFromString(ProblemDetail.serializer(), rawBody)
                }.getOrNull()
                throw DraletecException.ApiException(
                    status = status,
                    problemDetail = problem,
                    message = problem?.detail ?: problem?.title ?: "API error $status on ${spec.method} ${spec.path}",
                )
            }

            // Unit specialisation
            if (type == Unit::class.java) {
                @Suppress("UNCHECKED_CAST")
                return Unit as T
            }
            // A blank 204 reply returns Unit without decoding, whatever T is.
            if (rawBody.isBlank() && resp.code == 204) {
                @Suppress("UNCHECKED_CAST")
                return Unit as T
            }
            return decode(rawBody, type, spec)
        }
    }

    private fun <T> decode(rawBody: String, type: Class<T>, spec: RequestSpec): T {
        // Decoding relies only on the spec's serializer; the type argument is used only in the
        // error message.
        val serializer = spec.responseSerializer
            ?: error("ApiClient.decode called without a responseSerializer for ${type.name}")
        @Suppress("UNCHECKED_CAST")
        return json.decodeFromString(serializer as DeserializationStrategy<T>, rawBody)
    }

    /**
     * Attempt 3 and every later attempt all wait 4 seconds.
     */
    private fun retryDelayMs(attempt: Int): Long = when (attempt) {
        1 -> 1_000L
        2 -> 2_000L
        else -> 4_000L
    }

    private companion object {
        val JSON_MEDIA: MediaType = "application/json; charset=utf-8".toMediaType()

        fun defaultOkHttp(configuration: Configuration): OkHttpClient {
            val builder = OkHttpClient.Builder()
                .connectTimeout(configuration.timeoutMs, TimeUnit.MILLISECONDS)
                .readTimeout(configuration.timeoutMs, TimeUnit.MILLISECONDS)
                .writeTimeout(configuration.timeoutMs, TimeUnit.MILLISECONDS)
            if (configuration.enableLogging) {
                builder.addInterceptor(
                    HttpLoggingInterceptor().apply {
                        // HEADERS logs request and response headers but not bodies, with the
                        // Authorization value masked.
                        level = HttpLoggingInterceptor.Level.HEADERS
                        redactHeader("Authorization")
                    },
                )
            }
            return builder.build()
        }
    }
}
