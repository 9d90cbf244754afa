package app.nativead.internal

import common.AdType
import core.AdropSdk

class AdTryReporter(private val sdk: AdropSdk, private val adView: AdropWebAdView) {
    suspend fun report() {
        // Sends the fixed id "AD_TRY" because no ad id exists before the request.
        sdk.client().trackEvent(AdType.AD_TRY, "AD_TRY", unitId = AdropWebAdView.unitIdOf(adView))
    }
}
