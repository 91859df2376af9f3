/*
 * Serializable data model for one purpose, with optional description and two flags.
 */
package com.draletec.sdk.models

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be omitted when decoding; null and false then apply.
 */
@Serializable
data class Purpose(
    val id: String,
    val label: String,
    val description: String? = null,
    val required: Boolean = false,
    val defaultOn: Boolean = false,
)
