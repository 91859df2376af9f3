package com.draletec.sdk.services

import com.draletec.sdk.models.ComplianceReceipt
import com.draletec.sdk.models.DsarRequestResponse

/** Result of filing a DSAR, with its receipt when there is one. */
data class DsarFilingResult(
    val dsar: DsarRequestResponse,
    val receipt: ComplianceReceipt?,
)
