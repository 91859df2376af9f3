/*
 * Builds the request paths that ApiClient.buildUrl appends to the base URL. The tenant slug,
 * tenant id and domain are inserted as given, with no URL encoding.
 */
package com.draletec.sdk.network

/**
 * Hardcoded endpoint paths, relative to the configured base URL.
 */
internal object Endpoints {

    fun dsarSubmit(tenantSlug: String): String = "/dsar-requests/public/$tenantSlug"
    fun dsarStatus(tenantSlug: String): String = "/dsar-requests/public/$tenantSlug/status"
    fun rightsPortalConfig(tenantSlug: String): String =
        "/dsar-requests/public/$tenantSlug/widget-config"

    /** `/cookie-banners/public/{tenantId}/{domain}` */
    fun bannerConfig(tenantId: String, domain: String): String =
        "/cookie-banners/public/$tenantId/$domain"

    const val CONSENT_LOG_RECORD: String = "/cookie-consent-logs"

    const val CONSENT_LOG_CHECK: String = "/cookie-consent-logs/check"
}
