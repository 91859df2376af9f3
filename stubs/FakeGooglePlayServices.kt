// Stand-in for Google Play services under Robolectric (not the real device service): lets the real AdvertisingIdClient read an advertising ID.
package stubs

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Binder
import android.os.Bundle
import android.os.Parcel
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Test-side stand-in for Google Play services that the REAL
 * com.google.android.gms.ads.identifier.AdvertisingIdClient (play-services-ads-identifier 18.0.1,
 * play-services-basement 18.0.0) accepts under Robolectric. No library code is patched.
 */
object FakeGooglePlayServices {
    private const val GMS = "com.google.android.gms"
    private const val VENDING = "com.android.vending"
    private const val DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService"

    /** Plays the AIDL service: transaction 1 = getId(), 2 = isLimitAdTrackingEnabled(boolean). */
    class AdIdService(@Volatile var id: String?, @Volatile var limitAdTracking: Boolean) : Binder() {
        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean = when (code) {
            1 -> { data.enforceInterface(DESCRIPTOR); reply!!.writeNoException(); reply.writeString(id); true }
            2 -> { data.enforceInterface(DESCRIPTOR); data.readInt(); reply!!.writeNoException(); reply.writeInt(if (limitAdTracking) 1 else 0); true }
            else -> super.onTransact(code, data, reply, flags)
        }
    }

    /** Google's public release certificate as pinned inside play-services-basement 18.0.0 (class zzm, field zzc). */
    fun googleCertificate(): ByteArray {
        val holder = Class.forName("com.google.android.gms.common.zzm").getDeclaredField("zzc").apply { isAccessible = true }.get(null)
        val bytes = Class.forName("com.google.android.gms.common.zzk").getDeclaredMethod("zzf").apply { isAccessible = true }
        return bytes.invoke(holder) as ByteArray
    }

    fun install(id: String?, limitAdTracking: Boolean): AdIdService {
        val app = RuntimeEnvironment.getApplication()
        val pm = shadowOf(app.packageManager)
        val sig = Signature(googleCertificate())
        for (pkg in listOf(GMS, VENDING)) {
            pm.installPackage(PackageInfo().apply {
                packageName = pkg
                signatures = arrayOf(sig)
                applicationInfo = ApplicationInfo().apply { packageName = pkg }
            })
        }
        // What manifest merging of play-services-basement adds to a real app. Must be present before the
        // FIRST availability check in the JVM: basement caches this value statically.
        val self = pm.getInternalMutablePackageInfo(app.packageName).applicationInfo!!
        (self.metaData ?: Bundle().also { self.metaData = it }).putInt("com.google.android.gms.version", 12451000)

        val service = AdIdService(id, limitAdTracking)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            Intent("com.google.android.gms.ads.identifier.service.START").setPackage(GMS),
            ComponentName(GMS, "com.google.android.gms.ads.identifier.service.AdvertisingIdService"),
            service,
        )
        // Deliver onServiceConnected on the calling (background) thread instead of the paused main looper.
        shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true)
        return service
    }
}
