/*
 * Fetches the advertising ID off the main thread and folds it into a GAIDResult; the
 * limit-tracking flag is checked first, so a restricted device yields Restricted even if an ID
 * exists.
 */
package com.draletec.sdk.platform

import android.content.Context
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads the platform-assigned Google Advertising Identifier, or reports
 * that it is restricted or unavailable.
 */
class GAIDHelper(private val context: Context) {

    suspend fun read(): GAIDResult = withContext(Dispatchers.IO) {
        try {
            val info = AdvertisingIdClient.getAdvertisingIdInfo(context)
            when {
                info.isLimitAdTrackingEnabled -> GAIDResult.Restricted
                info.id != null -> GAIDResult.Value(info.id!!)
                else -> GAIDResult.Unavailable
            }
        } catch (_: Throwable) {
            // Any failure, including missing Play services, becomes Unavailable instead of
            // propagating.
            GAIDResult.Unavailable
        }
    }
}
