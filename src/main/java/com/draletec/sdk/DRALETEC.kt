package com.draletec.sdk

import android.content.Context
import com.draletec.sdk.models.ConsentAction
import com.draletec.sdk.models.Regulation
import com.draletec.sdk.network.ApiClient
import com.draletec.sdk.network.DraletecException
import com.draletec.sdk.platform.GAIDHelper
import com.draletec.sdk.platform.GAIDResult
import com.draletec.sdk.services.AuditService
import com.draletec.sdk.services.ConfigService
import com.draletec.sdk.services.ConsentService
import com.draletec.sdk.services.RightsService
import com.draletec.sdk.storage.IdempotencyStore
import com.draletec.sdk.storage.OfflineQueue
import com.draletec.sdk.storage.ReceiptStore

/**
 * SDK entry point. Call [configure] once, e.g. in Application.onCreate; every other member
 * throws [DraletecException.NotConfiguredException] before that.
 */
object DRALETEC {
    @Volatile
    private var state: SdkState? = null

    /** Builds every SDK component on the application context, replacing any earlier setup. */
    fun configure(context: Context, configuration: Configuration) {
        val app = context.applicationContext
        val apiClient = ApiClient(configuration)
        val idempotencyStore = IdempotencyStore(app)
        val receiptStore = ReceiptStore(app)
        state = SdkState(
            configuration = configuration,
            apiClient = apiClient,
            consentService = ConsentService(configuration, apiClient, idempotencyStore, OfflineQueue(app), receiptStore),
            rightsService = RightsService(configuration, apiClient, idempotencyStore, receiptStore),
            auditService = AuditService(apiClient, receiptStore),
            configService = ConfigService(configuration, apiClient, app),
            gaidHelper = GAIDHelper(app),
        )
    }

    private fun requireState(): SdkState = state ?: throw DraletecException.NotConfiguredException()

    val consent: ConsentService get() = requireState().consentService
    val rights: RightsService get() = requireState().rightsService
    val audit: AuditService get() = requireState().auditService
    val config: ConfigService get() = requireState().configService

    /**
     * Records consent against the advertising ID: under the ID itself when it can be read, under
     * [visitorId] when the user restricted it, and not at all when it is unavailable.
     */
    suspend fun recordConsentWithGAID(
        domain: String,
        visitorId: String,
        action: ConsentAction,
        categoriesAccepted: List<String> = emptyList(),
        categoriesRejected: List<String> = emptyList(),
        regulation: Regulation = Regulation.DPDPA,
    ): GAIDConsentResult {
        val sdk = requireState()
        suspend fun recordAs(id: String) =
            sdk.consentService.record(domain, id, action, categoriesAccepted, categoriesRejected, regulation).receipt
        return when (val gaid = sdk.gaidHelper.read()) {
            is GAIDResult.Value -> GAIDConsentResult.Recorded(gaid, recordAs(gaid.id))
            GAIDResult.Restricted -> GAIDConsentResult.RestrictedRecorded(recordAs(visitorId))
            GAIDResult.Unavailable -> GAIDConsentResult.Unavailable
        }
    }
}
