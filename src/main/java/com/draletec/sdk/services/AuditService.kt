/*
 * Checks locally stored receipts offline: validate compares a fresh SHA-256 of caller-supplied
 * bytes against a receipt's stored hash, and validateChain checks that each receipt's previousHash
 * matches its predecessor's eventHash. Both only read from ReceiptStore, and the server fetch
 * always throws.
 */
package com.draletec.sdk.services

import com.draletec.sdk.models.ComplianceReceipt
import com.draletec.sdk.network.ApiClient
import com.draletec.sdk.storage.ReceiptStore
import com.draletec.sdk.storage.StoredReceipt
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import java.security.MessageDigest

/**
 * Local audit history store + validation service.
 * Receipts are read from the local store and verified offline
 * (see [fetchFromServer]).
 */
class AuditService internal constructor(
    private val apiClient: ApiClient,
    private val receiptStore: ReceiptStore,
) {

    fun history(): List<StoredReceipt> = receiptStore.all()

    fun observeHistory(): Flow<List<StoredReceipt>> = receiptStore.observe()

    /**
     * The caller must pass the exact canonical bytes that were hashed; any byte difference gives
     * Invalid. The stored hash may carry the sha256: prefix or not, and case is ignored.
     */
    fun validate(receipt: StoredReceipt, canonicalPayload: ByteArray): ValidationResult {
        val recomputed = sha256Hex(canonicalPayload)
        val expected = stripPrefix(receipt.eventHash)
        return if (recomputed.equals(expected, ignoreCase = true)) {
            ValidationResult.Valid
        } else {
            // The stored hash is reported as kept, and the recomputed one gains the prefix so both
            // read alike.
            ValidationResult.Invalid(receipt.eventHash, "sha256:$recomputed")
        }
    }

    fun validateChain(): ChainValidationResult {
        val receipts = receiptStore.all().sortedBy { it.chainPosition }
        // Zero or one receipt has no link to break, so the chain counts as intact.
        if (receipts.size < 2) return ChainValidationResult(intact = true, breaks = emptyList())
        val breaks = mutableListOf<ChainBreak>()
        for (i in 1 until receipts.size) {
            val prev = receipts[i - 1]
            val curr = receipts[i]
            // Scanning continues past a mismatch, so a changed eventHash shows as a break at the
            // following receipt's position.
            if (curr.previousHash != prev.eventHash) {
                breaks += ChainBreak(
                    position = curr.chainPosition,
                    expected = prev.eventHash,
                    actual = curr.previousHash,
                )
            }
        }
        return ChainValidationResult(intact = breaks.isEmpty(), breaks = breaks)
    }

    /**
     * Always throws: receipts can only be read from the local store,
     * not fetched from the server through the SDK.
     */
    @Suppress("RedundantSuspendModifier")
    suspend fun fetchFromServer(receiptId: String): ComplianceReceipt {
        throw UnsupportedOperationException(
            "AuditService.fetchFromServer is not available in v1.0 — receipts older " +
                "than the 90-day local cache TTL ($receiptId) must be retrieved via the " +
                "DRALETEC admin console, not the SDK."
        )
    }

    fun clearLocalState() {
        receiptStore.pruneExpired()
    }

    private fun sha256Hex(bytes: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        // Each byte becomes two lowercase hex digits, e.g. 0x0a gives 0a, so the result is 64
        // characters long.
        return digest.joinToString("") { "%02x".format(it) }
    }

    private fun stripPrefix(hash: String): String =
        if (hash.startsWith("sha256:")) hash.substring(7) else hash

    @Serializable
    data class AuditEventEnvelope(@SerialName("data") val data: AuditEventData)

    @Serializable
    data class AuditEventData(@SerialName("receipt") val receipt: ComplianceReceipt)
}
