package com.draletec.sdk.network

import kotlinx.serialization.serializer

// Encodes a request body using the client's Json configuration.
internal inline fun <reified T> ApiClient.encodeBody(value: T): String =
    json.encodeToString(json.serializersModule.serializer<T>(), value)
