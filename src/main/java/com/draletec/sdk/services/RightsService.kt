/*
 * Files data-subject rights requests and reads rights-portal settings through the API client.
 * Every filing helper, including the grievance one, which files an OBJECTION, ends in fileDsar.
 * fileDsar derives a tag from the request fields, gets an idempotency key for it, posts the
 * request on the IO dispatcher, clears the key, and stores any returned receipt. The portal-config
 * read is a plain GET that never touches the idempotency or receipt stores.
 */
package com.draletec.sdk.services

import com.draletec.sdk.Configuration
import com.draletec.sdk.models.FileDsarEnvelope
import com.draletec.sdk.models.FileDsarRequest
import com.draletec.sdk.models.Regulation
import com.draletec.sdk.models.RequestType
import com.draletec.sdk.models.RightsPortalWidgetConfig
import com.draletec.sdk.models.RightsPortalWidgetConfigEnvelope
import com.draletec.sdk.network.ApiClient
import com.draletec.sdk.network.Endpoints
import com.draletec.sdk.network.HttpMethod
import com.draletec.sdk.network.RequestSpec
import com.draletec.sdk.storage.IdempotencyStore
import com.draletec.sdk.storage.ReceiptStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * RightsService — file DSARs, manage erasure requests, access reports.
 */
public class RightsService internal constructor(
    private val configuration: Configuration,
    private val apiClient: ApiClient,
    private val idempotencyStore: IdempotencyStore,
    private val receiptStore: ReceiptStore,
) {
    // -- fileDsar ----------------------------------------------------------------

    public suspend fun fileDsar(
        requestType: RequestType,
        identifiers: Map<String, String> = emptyMap(),
        regulation: Regulation = Regulation.DPDPA,
        description: String? = null,
        contactEmail: String? = null,
        contactMobile: String? = null,
        language: String? = null,
    ): DsarFilingResult {
        // Every field of the request feeds the tag below, and {b=2, a=1} and {a=1, b=2} both
        // join to "a=1,b=2". Filings that differ in description, contacts, language or
        // regulation therefore get their own key.
        val request = FileDsarRequest(
            requestType = requestType,
            regulation = regulation,
            identifiers = identifiers,
            description = description,
            contactEmail = contactEmail,
            contactMobile = contactMobile,
            language = language,
        )
        // Stable tag per request, so retries of the same filing reuse the same idempotency key.
        val opTag = "dsar.file:${requestType.name}:${listOf(identifiers.entries.sortedBy { it.key }.joinToString(",") { "${it.key}=${it.value}" }, regulation.name, description, contactEmail, contactMobile, language).hashCode()}"
        // The key is fetched before the call and cleared only after a response comes back, so an
        // identical retry after a thrown failure looks up the same tag again.
        val key = idempotencyStore.getOrCreate(opTag)

        // The retrying network call runs on the IO dispatcher, so the caller's coroutine context
        // is not blocked while it waits.
        val envelope: FileDsarEnvelope = withContext(Dispatchers.IO) {
            apiClient.executeWithRetry(
                RequestSpec(
                    method = HttpMethod.POST,
                    path = Endpoints.dsarSubmit(configuration.tenantSlug),
                    body = apiClient.json.encodeToString(
                        FileDsarRequest.serializer(),
                        request,
                    ),
                    idempotencyKey = key,
                    responseSerializer = FileDsarEnvelope.serializer(),
                ),
                FileDsarEnvelope::class.java,
            )
        }
        // If executeWithRetry throws, this line is skipped and the tag's key is left in the store.
        // After success, the next identical filing starts with a fresh key.
        idempotencyStore.clear(opTag)
        // A receipt is optional in the response and is logged only when present, tied to the new
        // request's id. The key is already cleared by then, so a failing append does not bring it
        // back.
        envelope.receipt?.let { receiptStore.append(it, eventType = "dsar.filed", entityId = envelope.data.id) }
        // The receipt is passed back as well and may be null.
        return DsarFilingResult(envelope.data, envelope.receipt)
    }

    // -- Convenience wrappers ----------------------------------------------------

    public suspend fun requestErasure(
        identifiers: Map<String, String>,
        reason: String? = null,
    ): DsarFilingResult = fileDsar(
        requestType = RequestType.ERASURE,
        identifiers = identifiers,
        description = reason,
    )

    /**
     * Access filings keep the default DPDPA regulation and send no description. Differing contact
     * details give different tags, so they do not share an idempotency key.
     */
    public suspend fun requestAccess(
        identifiers: Map<String, String>,
        contactEmail: String? = null,
        contactMobile: String? = null,
    ): DsarFilingResult = fileDsar(
        requestType = RequestType.ACCESS,
        identifiers = identifiers,
        contactEmail = contactEmail,
        contactMobile = contactMobile,
    )

    /**
     * Unlike erasure, a correction must carry a description, which is sent as the request's
     * description field.
     */
    public suspend fun requestCorrection(
        identifiers: Map<String, String>,
        description: String,
    ): DsarFilingResult = fileDsar(
        requestType = RequestType.CORRECTION,
        identifiers = identifiers,
        description = description,
    )

    // -- fileGrievance -----------------------------------------------------------

    public suspend fun fileGrievance(
        identifiers: Map<String, String>,
        description: String,
        contactEmail: String? = null,
    ): DsarFilingResult = fileDsar(
        requestType = RequestType.OBJECTION,
        identifiers = identifiers,
        description = description,
        contactEmail = contactEmail,
    )

    // -- getRightsPortalConfig ---------------------------------------------------

    public suspend fun getRightsPortalConfig(
        tenantSlug: String? = null,
    ): RightsPortalWidgetConfig {
        // An explicit slug, even an empty one, overrides the configured tenant.
        val slug = tenantSlug ?: configuration.tenantSlug
        // This is a read, so no idempotency key is sent and neither store is used.
        val envelope: RightsPortalWidgetConfigEnvelope = withContext(Dispatchers.IO) {
            apiClient.executeWithRetry(
                RequestSpec(
                    method = HttpMethod.GET,
                    path = Endpoints.rightsPortalConfig(slug),
                    responseSerializer = RightsPortalWidgetConfigEnvelope.serializer(),
                ),
                RightsPortalWidgetConfigEnvelope::class.java,
            )
        }
        // Only the config payload is returned, and the rest of the envelope is dropped.
        return envelope.data
    }
}
