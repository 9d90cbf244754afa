package nativeads

import android.content.Context
import app.nativead.internal.AdropWebAdView
import model.AdData

/**
 * A native ad of one unit; its web view loads and shows the ad, the other values come from the
 * loaded ad (empty before).
 */
class NativeAd(context: Context, val unitId: String) {
    private var adListener: NativeAdListener? = null
    val listener: NativeAdListener?
        get() = adListener

    var isDestroyed = false
        private set

    val mediaView = AdropWebAdView(context, this)

    val iconUrl: String
        get() = mediaView.ad?.iconUrl ?: ""

    val profile: AdData.Profile
        get() = mediaView.ad?.profile ?: AdData.Profile("", "")

    val destinationUrl: String
        get() = mediaView.ad?.landingUrl ?: ""

    fun setListener(listener: NativeAdListener?) {
        adListener = listener
    }

    /**
     * The one load: requests the ad and renders it into [mediaView]; the React Native bridge calls
     * it once the ad is cached.
     */
    fun show() {
        mediaView.load()
    }

    fun destroy() {
        isDestroyed = true
        mediaView.destroy()
    }
}
