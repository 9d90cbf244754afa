/*
 * Wraps the interstitial activity as a String callback that forwards each URL to openUrl.
 */
package interstitial

import io.adrop.ads.interstitial.AdropInterstitialAdActivity

internal class UrlOpenHandler(
    private val activity: AdropInterstitialAdActivity
) : (String) -> Unit {
    override fun invoke(url: String) = activity.openUrl(url)
}
