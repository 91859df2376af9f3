package com.draletec.sdk

import com.draletec.sdk.network.ApiClient
import com.draletec.sdk.platform.GAIDHelper
import com.draletec.sdk.services.AuditService
import com.draletec.sdk.services.ConfigService
import com.draletec.sdk.services.ConsentService
import com.draletec.sdk.services.RightsService

/**
 * Immutable snapshot of all SDK components that must be initialised together.
 */
internal class SdkState(
    val configuration: Configuration,
    val apiClient: ApiClient,
    val consentService: ConsentService,
    val rightsService: RightsService,
    val auditService: AuditService,
    val configService: ConfigService,
    val gaidHelper: GAIDHelper,
)
