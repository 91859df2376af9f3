package com.draletec.sdk.models

import kotlinx.serialization.Serializable

/** Identifier field in the form. */
@Serializable
data class RightsPortalIdentifier(
    val key: String,
    val label: String,
    val helpText: String? = null,
    val required: Boolean = false,
    val category: String? = null
)
