/*
 * A timer task that runs after display starts and records one impression for the activity. It
 * posts AD_IMPR locally and, once per loader, sends it to the server.
 */
package app.lorsaria

import types.AdType
import io.adrop.ads.splash.AdropSplashAdActivity
import java.util.TimerTask
import sdk.AdropSdk

class ShowTimeoutTask(
    private val activity: AdropSplashAdActivity, private val txId: String
) : TimerTask() {

    override fun run() {
        // A closing activity counts no impression at all.
        if (activity.isFinishing || activity.isDestroyed) return
        // adLoaded makes the impression count once per activity; loader.impressionTracked makes
        // the server tracking happen once per loader.
        if (!activity.adLoaded) {
            activity.adLoaded = true
            val loader = activity.adLoader
            if (loader != null && !loader.impressionTracked) {
                loader.impressionTracked = true
                AdropSdk.getInstance().run {
                    scope().launch {
                        client().trackEvent(AdType.AD_IMPR, txId, loader.unitId)
                    }
                }
            }
            activity.postEvent(AdType.AD_IMPR)
        }
    }
}
