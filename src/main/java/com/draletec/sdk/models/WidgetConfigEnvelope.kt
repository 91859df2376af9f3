package com.draletec.sdk.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Server wraps widget config in a `data` envelope.
 */
@Serializable
data class WidgetConfigEnvelope(@SerialName("data") val data: WidgetConfig)
