/*
 * Wraps the interstitial activity as a no-argument callback that calls closeAd.
 */
package interstitial

import io.adrop.ads.interstitial.AdropInterstitialAdActivity

internal class CloseHandler(private val activity: AdropInterstitialAdActivity) : () -> Unit {
    override fun invoke() = activity.closeAd()
}
