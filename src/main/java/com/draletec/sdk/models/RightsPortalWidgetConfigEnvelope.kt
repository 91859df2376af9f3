package com.draletec.sdk.models

import kotlinx.serialization.Serializable

/**
 * Wrapper of the shape `{ data: RightsPortalWidgetConfig }`.
 */
@Serializable
data class RightsPortalWidgetConfigEnvelope(
    val data: RightsPortalWidgetConfig
)
