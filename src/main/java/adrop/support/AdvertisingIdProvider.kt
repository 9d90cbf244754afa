/*
 * Returns the device's advertising ID, or an empty string when ad tracking is limited, the ID is
 * all zeros, or the lookup throws.
 */
package adrop.support

import sdk.AdropSdk
import com.google.android.gms.ads.identifier.AdvertisingIdClient

object AdvertisingIdProvider : () -> String {
    override fun invoke(): String {
        val context = AdropSdk.getInstance().application()
        var advertisingId = ""
        try {
            // The Play services lookup throws if called on the main thread; the catch below turns
            // that, like any other failure, into the empty result.
            val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)
            if (!adInfo.isLimitAdTrackingEnabled && adInfo.id != "00000000-0000-0000-0000-000000000000") {
                advertisingId = adInfo.id ?: ""
            }
        } catch (e: Exception) {
            // ignore
        }
        return advertisingId
    }
}
