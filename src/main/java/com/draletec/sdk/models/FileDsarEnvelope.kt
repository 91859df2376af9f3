package com.draletec.sdk.models

import kotlinx.serialization.Serializable

/** API returns the DSAR resource under `data`, plus a sibling `receipt`. */
@Serializable
data class FileDsarEnvelope(
    val data: DsarRequestResponse,
    val receipt: ComplianceReceipt? = null
)
