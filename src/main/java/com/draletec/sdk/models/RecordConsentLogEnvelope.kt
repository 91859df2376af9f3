package com.draletec.sdk.models

import kotlinx.serialization.Serializable

/** A consent log record together with its compliance receipt. */
@Serializable
data class RecordConsentLogEnvelope(
    val data: ConsentLogRecord,
    val receipt: ComplianceReceipt,
)
