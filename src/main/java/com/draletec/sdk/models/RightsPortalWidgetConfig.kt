/*
 * Holds a rights portal widget's settings, read from and written to JSON through
 * kotlinx.serialization, with each property tied to the JSON key named in its SerialName. Only
 * enabled and tenantSlug have no default, so decoding fails when either key is missing.
 */
package com.draletec.sdk.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When decoding, identifiers and rights become empty lists if their keys are absent, so callers
 * cannot tell an absent key from an empty array. supportedRegulations and languages become null
 * instead, which keeps that difference.
 */
@Serializable
data class RightsPortalWidgetConfig(
    @SerialName("enabled")
    val enabled: Boolean,
    @SerialName("version")
    val version: String? = null,
    @SerialName("tenantSlug")
    val tenantSlug: String,
    @SerialName("tenantName")
    val tenantName: String? = null,
    @SerialName("title")
    val title: String? = null,
    @SerialName("subtitle")
    val subtitle: String? = null,
    @SerialName("identifiers")
    val identifiers: List<RightsPortalIdentifier> = emptyList(),
    @SerialName("rights")
    val rights: List<String> = emptyList(),
    @SerialName("primaryRegulation")
    val primaryRegulation: Regulation? = null,
    @SerialName("supportedRegulations")
    val supportedRegulations: List<Regulation>? = null,
    @SerialName("languages")
    val languages: List<String>? = null,
    @SerialName("primaryColor")
    val primaryColor: String? = null,
    @SerialName("position")
    val position: String? = null,
    @SerialName("contactEmail")
    val contactEmail: String? = null,
    @SerialName("isSdf")
    val isSdf: Boolean? = null,
    @SerialName("hasPrincipalLookupConnector")
    val hasPrincipalLookupConnector: Boolean? = null,
    @SerialName("guardianFiling")
    val guardianFiling: RightsPortalGuardianFiling? = null
)
