package com.draletec.sdk.network

/** HTTP verbs the [ApiClient] sends. */
internal enum class HttpMethod { GET, POST, PUT, PATCH, DELETE }
