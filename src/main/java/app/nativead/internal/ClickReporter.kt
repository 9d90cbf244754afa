/*
 * Sends the AD_CLICK event for one ad and stores its result in the view's clicked flag.
 */
package app.nativead.internal

import types.AdType
import sdk.AdropSdk

class ClickReporter(
    private val sdk: AdropSdk,
    private val adView: AdropWebAdView,
    private val adId: String,
) {
    suspend fun report() {
        val result =
            sdk.client().trackEvent(AdType.AD_CLICK, adId, unitId = AdropWebAdView.unitIdOf(adView))
        // A true result stops later clicks on this view from being reported again.
        adView.clicked = result
    }
}
