package com.draletec.sdk.network

/** Typed exception hierarchy for SDK-surfaced failures. */
sealed class DraletecException(message: String, cause: Throwable? = null) : Exception(message, cause) {

    /** Non-retryable error response; [problemDetail] holds the parsed body when available. */
    class ApiException(
        val status: Int,
        val problemDetail: ProblemDetail?,
        message: String,
    ) : DraletecException(message)

    /** A retryable 5xx or 429 response was seen. */
    class ServerException(val status: Int, val attemptCount: Int, message: String, cause: Throwable? = null) :
        DraletecException(message, cause)

    /** Transport error (DNS failure, connection refused, read timeout). */
    class NetworkException(val attemptCount: Int, message: String, cause: Throwable?) :
        DraletecException(message, cause)

    /**
     * Thrown when the user calls an SDK entry point before [com.draletec.sdk.DRALETEC.configure]
     * has been used.
     */
    class NotConfiguredException : DraletecException(
        "DRALETEC.configure(...) must be called before any SDK API.",
    )

    /** Thrown client-side when an SDK input fails local validation. */
    class ValidationException(message: String) : DraletecException(message)
}
