package com.draletec.sdk.services

import com.draletec.sdk.models.ComplianceReceipt
import com.draletec.sdk.models.ConsentLogRecord

/** Typed result of a consent mutation — the log plus its receipt. */
data class ConsentMutationResult(
    val log: ConsentLogRecord,
    val receipt: ComplianceReceipt,
)
