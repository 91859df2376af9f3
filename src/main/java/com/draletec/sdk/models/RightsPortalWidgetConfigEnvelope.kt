package com.draletec.sdk.models

import kotlinx.serialization.Serializable

/**
 * Wrapper ve tvaru `{ data: RightsPortalWidgetConfig }`.
 */
@Serializable
data class RightsPortalWidgetConfigEnvelope(
    val data: RightsPortalWidgetConfig
)
