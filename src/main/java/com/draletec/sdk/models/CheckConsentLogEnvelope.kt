package com.draletec.sdk.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Envelope wrapping a consent check result. */
@Serializable
data class CheckConsentLogEnvelope(@SerialName("data") val data: CheckConsentResult)
