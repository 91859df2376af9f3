/*
 * Carries one event receipt in JSON form, linking the event's hash to the previous hash at a
 * numbered chain position.
 */
package com.draletec.sdk.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The JSON key id fills receiptId, and an absent previousHash or signature decodes as null.
 */
@Serializable
data class ComplianceReceipt(
    @SerialName("id") val receiptId: String,
    @SerialName("eventType") val eventType: String,
    @SerialName("eventHash") val eventHash: String,
    @SerialName("previousHash") val previousHash: String? = null,
    @SerialName("chainPosition") val chainPosition: Long,
    @SerialName("signature") val signature: String? = null,
    @SerialName("timestamp") val timestamp: String
)
