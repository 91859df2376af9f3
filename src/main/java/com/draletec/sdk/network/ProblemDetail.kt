package com.draletec.sdk.network

import kotlinx.serialization.Serializable

/** Error body of a non-success API response. */
@Serializable
data class ProblemDetail(
    val title: String? = null,
    val detail: String? = null,
)
