package com.draletec.sdk.services

import com.draletec.sdk.Configuration
import com.draletec.sdk.models.CheckConsentLogEnvelope
import com.draletec.sdk.models.CheckConsentLogRequest
import com.draletec.sdk.models.CheckConsentResult
import com.draletec.sdk.models.ConsentAction
import com.draletec.sdk.models.RecordConsentLogEnvelope
import com.draletec.sdk.models.RecordConsentLogRequest
import com.draletec.sdk.models.Regulation
import com.draletec.sdk.network.ApiClient
import com.draletec.sdk.network.DraletecException
import com.draletec.sdk.network.Endpoints
import com.draletec.sdk.network.HttpMethod
import com.draletec.sdk.network.RequestSpec
import com.draletec.sdk.storage.IdempotencyStore
import com.draletec.sdk.storage.OfflineQueue
import com.draletec.sdk.storage.ReceiptStore

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString

/**
 * Consent management: idempotent consent records, receipts, and pre-flight purpose checks.
 */
class ConsentService internal constructor(
    private val configuration: Configuration,
    private val apiClient: ApiClient,
    private val idempotencyStore: IdempotencyStore,
    private val offlineQueue: OfflineQueue,
    private val receiptStore: ReceiptStore,
) {

    /**
     * Records a consent decision. On a network failure the encoded body is put on the offline
     * queue under the same idempotency key and the error is rethrown.
     */
    suspend fun record(
        domain: String,
        visitorId: String,
        action: ConsentAction,
        categoriesAccepted: List<String> = emptyList(),
        categoriesRejected: List<String> = emptyList(),
        regulation: Regulation = Regulation.DPDPA,
        bannerConfigId: String? = null,
    ): ConsentMutationResult {
        val body = RecordConsentLogRequest(
            tenantId = configuration.tenantId,
            domain = domain,
            visitorId = visitorId,
            consentAction = action,
            categoriesAccepted = categoriesAccepted,
            categoriesRejected = categoriesRejected,
            regulation = regulation,
            userAgent = configuration.userAgent,
            bannerConfigId = bannerConfigId,
        )
        // Visitor, domain, action, categories, regulation and banner config form the key, e.g.
        // "consent.record:v1:example.com:ACCEPT_ALL:[a]:[]:DPDPA:null", so a changed decision
        // never shares the key of an earlier one.
        val operationKey = "consent.record:$visitorId:$domain:${action.name}:$categoriesAccepted:$categoriesRejected:${regulation.name}:$bannerConfigId"
        // The key is cleared only after success, so a call following a failed one with the same
        // operation key reuses the earlier idempotency key.
        val idempotencyKey = idempotencyStore.getOrCreate(operationKey)
        // Encoded once so the queued body is byte-for-byte the body that was sent.
        val bodyJson = apiClient.json.encodeToString(body)

        val envelope = try {
            withContext(Dispatchers.IO) {
                apiClient.executeWithRetry(
                    RequestSpec(
                        method = HttpMethod.POST,
                        path = Endpoints.CONSENT_LOG_RECORD,
                        body = bodyJson,
                        idempotencyKey = idempotencyKey,
                        responseSerializer = RecordConsentLogEnvelope.serializer(),
                    ),
                    RecordConsentLogEnvelope::class.java,
                )
            }
        } catch (error: DraletecException.NetworkException) {
            // Only network failures are queued; any other DraletecException propagates unqueued and
            // leaves the idempotency key stored.
            offlineQueue.enqueue("consent.record", "POST", Endpoints.CONSENT_LOG_RECORD, bodyJson, idempotencyKey)
            // Rethrown even though queued, so the caller still sees the failure.
            throw error
        }

        // Cleared only after a successful response, so the next decision for this visitor, domain
        // and action gets a fresh key.
        idempotencyStore.clear(operationKey)
        // The receipt is stored against the returned log id.
        receiptStore.append(envelope.receipt, "consent.recorded", envelope.data.id)
        return ConsentMutationResult(envelope.data, envelope.receipt)
    }

    /**
     * Resends the decisions that [record] queued on a network failure, oldest first, each with its
     * own method, path, body and idempotency key. Call it when the device is back online. A sent
     * entry leaves the queue and its receipt is stored as [record] stores it; a failed one stays
     * with its attempt count bumped.
     */
    suspend fun flushOfflineQueue() {
        for (queued in offlineQueue.snapshot()) {
            val envelope = try {
                withContext(Dispatchers.IO) {
                    apiClient.executeWithRetry(
                        RequestSpec(
                            method = HttpMethod.valueOf(queued.method),
                            path = queued.path,
                            body = queued.body,
                            idempotencyKey = queued.idempotencyKey,
                            responseSerializer = RecordConsentLogEnvelope.serializer(),
                        ),
                        RecordConsentLogEnvelope::class.java,
                    )
                }
            } catch (_: DraletecException) {
                offlineQueue.bumpAttempt(queued.id)
                continue
            }
            offlineQueue.remove(queued.id)
            receiptStore.append(envelope.receipt, "consent.recorded", envelope.data.id)
        }
    }

    /** Accepts every supplied category id. */
    suspend fun acceptAll(
        domain: String,
        visitorId: String,
        availableCategories: List<String>,
        regulation: Regulation = Regulation.DPDPA,
    ): ConsentMutationResult =
        record(domain, visitorId, ConsentAction.ACCEPT_ALL, categoriesAccepted = availableCategories,
            categoriesRejected = emptyList(), regulation = regulation)

    /** Rejects every supplied category id. */
    suspend fun rejectAll(
        domain: String,
        visitorId: String,
        availableCategories: List<String>,
        regulation: Regulation = Regulation.DPDPA,
    ): ConsentMutationResult =
        record(domain, visitorId, ConsentAction.REJECT_ALL, categoriesAccepted = emptyList(),
            categoriesRejected = availableCategories, regulation = regulation)

    /** Pre-flight purpose check. */
    suspend fun check(domain: String, visitorId: String, purpose: String): CheckConsentResult =
        withContext(Dispatchers.IO) {
            // No idempotency key and no offline queuing here; a network failure reaches the caller
            // directly.
            apiClient.executeWithRetry(
                RequestSpec(
                    method = HttpMethod.POST,
                    path = Endpoints.CONSENT_LOG_CHECK,
                    body = apiClient.json.encodeToString(
                        CheckConsentLogRequest(configuration.tenantId, domain, visitorId, purpose),
                    ),
                    idempotencyKey = null,
                    responseSerializer = CheckConsentLogEnvelope.serializer(),
                ),
                CheckConsentLogEnvelope::class.java,
            )
        }.data
}
