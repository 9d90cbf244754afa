package app.nativead.internal

import io.adrop.ads.nativeAd.AdropNativeAdView
import nativeads.NativeAd
import sdk.AdropSdk
import java.util.TimerTask

/**
 * Runs once the view stayed more than half visible for 500 ms: reports the loaded ad's impression,
 * once per ad (impressionReported), and clears the view's timer.
 */
class ImpressionCheckTask(
    private val nativeView: AdropNativeAdView,
    private val nativeAd: NativeAd
) : TimerTask() {
    override fun run() {
        AdropNativeAdView.cancelImpressionCheck(nativeView)
        val adView = nativeAd.mediaView
        val adId = adView.ad?.adId ?: return
        if (adView.impressionReported) return
        adView.impressionReported = true
        val sdk = AdropSdk.getInstance()
        sdk.scope().launch {
            ImpressionReporter(sdk, adView, adId).report()
        }
    }
}
