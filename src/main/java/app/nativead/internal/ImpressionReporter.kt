/*
 * Sends the AD_IMPR event for one ad id and the view's unit.
 */
package app.nativead.internal

import types.AdType
import sdk.AdropSdk

class ImpressionReporter(
    private val sdk: AdropSdk,
    private val adView: AdropWebAdView,
    private val adId: String,
) {
    suspend fun report() {
        sdk.client().trackEvent(AdType.AD_IMPR, adId, unitId = AdropWebAdView.unitIdOf(adView))
    }
}
