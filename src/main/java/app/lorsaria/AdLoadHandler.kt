/*
 * Receives the chosen splash ad and copies its ids into the activity. Then, on the SDK executor,
 * it either closes the activity as INVALID or starts the display: a 500 ms impression timer, a
 * close timeout and the image load.
 */
package app.lorsaria

import types.AdType
import io.adrop.ads.R
import io.adrop.ads.splash.AdropSplashAdActivity
import java.util.Timer
import sdk.AdropSdk

class AdLoadHandler(private val act: AdropSplashAdActivity) : (SplashAd?) -> Unit {

    companion object {

        private fun showSplashAd(act: AdropSplashAdActivity, creative: String, closeTime: Int) {
            val loader = act.adLoader
            // Closes when there is no transaction id, or when a loader exists but the creative's
            // image file is missing; with no loader the file is not checked.
            if (act.txId.isEmpty() || (loader != null && loader.getImageFile(creative)?.exists() != true)) {
                act.postEvent(AdType.INVALID)
                act.closeActivity()
                return
            }
            if (act.txId.isNotEmpty()) {
                Timer().also { act.showTimer = it }.schedule(ShowTimeoutTask(act, act.txId), 500)
            }
            // Nothing is scheduled when the activity has no timeout timer.
            act.timeoutTimer?.run {
                val task = TimeoutTask(act)
                val timeout = try {
                    val id = act.resources.getIdentifier(
                        "adrop_splash_ad_max_timeout", "integer", act.packageName)
                    // An app resource id overrides the library's default integer. The result is
                    // clamped to 500–3000 ms: closeTime 5000 gives 3000, closeTime 200 gives 500.
                    val to = if (closeTime > 0) {
                        closeTime
                    } else act.resources.getInteger(
                        if (id > 0) id else
                            R.integer.adrop_splash_ad_max_timeout
                    )
                    if (to < 500) 500L else
                        if (to > 3000) 3000L else to.toLong()
                } catch (e: Exception) {
                    // Any failure while reading resources falls back to 2000 ms.
                    2000L
                }
                schedule(task, timeout)
            }
            act.loadImage(creative)
        }
    }

    override fun invoke(ad: SplashAd?) {
        onAdsLoaded(ad)
    }

    fun onAdsLoaded(ad: SplashAd?) {
        // A null ad leaves txId empty, which later closes the activity as INVALID.
        act.txId = ad?.txId ?: ""
        // Example: txId "a_b:c" gives creativeId "ab".
        act.creativeId = ad?.txId?.substringBefore(":")?.replace("_", "") ?: ""
        val creative = ad?.creative ?: ""
        val closeTime = ad?.closeTime ?: 2000
        AdropSdk.getInstance().executor().execute {
            showSplashAd(act, creative, closeTime)
        }
    }
}
