/*
 * Holds a widget's settings as a serializable data class, mostly nullable strings and
 * string-to-string maps.
 */
package com.draletec.sdk.models

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so input that lacks any key still decodes; missing keys become
 * null, or an empty categories list.
 */
@Serializable
data class WidgetConfig(
    val layout: String? = null,
    val position: String? = null,
    val theme: String? = null,
    val colors: Map<String, String>? = null,
    val content: Map<String, String>? = null,
    val buttons: Map<String, String>? = null,
    val categories: List<Purpose> = emptyList(),
    val behavior: Map<String, String>? = null,
    val regulation: Regulation? = null,
    val scriptRules: Map<String, String>? = null,
)
