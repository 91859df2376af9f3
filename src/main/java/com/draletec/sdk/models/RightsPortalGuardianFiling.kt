/*
 * Holds guardian-filing settings decoded from serialized data, where only enabled is required and
 * every other field takes null when its key is absent.
 */
package com.draletec.sdk.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each SerialName here matches its property name, so the serialized keys equal the Kotlin names.
 */
@Serializable
data class RightsPortalGuardianFiling(
    @SerialName("enabled")
    val enabled: Boolean,
    @SerialName("acceptedVerificationMethods")
    val acceptedVerificationMethods: List<String>? = null,
    @SerialName("acceptedRelationships")
    val acceptedRelationships: List<String>? = null,
    @SerialName("requireMobile")
    val requireMobile: Boolean? = null,
    @SerialName("requireDisabilityProof")
    val requireDisabilityProof: Boolean? = null,
    @SerialName("behaviouralMonitoringDisabled")
    val behaviouralMonitoringDisabled: Boolean? = null,
    @SerialName("childAgeThreshold")
    val childAgeThreshold: Int? = null
)
