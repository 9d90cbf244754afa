/*
 * Sends one AD_TRY event for the view's unit each time a load is attempted.
 */
package app.nativead.internal

import types.AdType
import sdk.AdropSdk

class AdTryReporter(private val sdk: AdropSdk, private val adView: AdropWebAdView) {
    suspend fun report() {
        sdk.client().trackEvent(AdType.AD_TRY, "AD_TRY", unitId = AdropWebAdView.unitIdOf(adView))
    }
}
