package com.draletec.sdk.models

import kotlinx.serialization.Serializable

/** Identifikátor ve formuláři. */
@Serializable
data class RightsPortalIdentifier(
    val key: String,
    val label: String,
    val helpText: String? = null,
    val required: Boolean = false,
    val category: String? = null
)
