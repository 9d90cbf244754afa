/*
 * Watches the native ad view's visibility and starts or cancels the impression check for it. When
 * more than half of the view's area is on screen, the check is scheduled; hiding the view or any
 * smaller share cancels it.
 */
package app.nativead.internal

import adrop.support.VisibilityListener
import android.graphics.Rect
import io.adrop.ads.nativeAd.AdropNativeAdView
import nativeads.NativeAd

class ImpressionChecker(
    internal val adView: AdropNativeAdView,
    internal val nativeAd: NativeAd
) : VisibilityListener {
    override fun onVisible() {
        // Visible share of the view in percent, -1 when it is hidden or has no area
        val percentage: Int =
            if (adView.isShown) {
                val bounds = Rect()
                adView.getGlobalVisibleRect(bounds)
                val viewableArea = bounds.width() * bounds.height()
                val adArea: Int =
                    adView.width * adView.height
                // Integer division: a 100x200 view with 100x120 visible gives 12000 * 100 / 20000
                // = 60, which schedules the check; exactly 50 does not.
                if (adArea != 0) viewableArea * 100 / adArea else -1
            } else { -1 }

        if (percentage > 50) {
            AdropNativeAdView.scheduleImpressionCheck(adView, nativeAd)
        } else {
            AdropNativeAdView.cancelImpressionCheck(adView)
        }
    }

    override fun onHidden() {
        AdropNativeAdView.cancelImpressionCheck(adView)
    }
}
