/*
 * Requests one ad for the view's unit and turns the response into a listener notification. An
 * error code, a missing ad or a missing ad URL reports INVALID at once and clears the view's
 * loading flag. Otherwise the SDK executor loads the ad URL through the web view cache, and that
 * load's callback clears the loading flag and reports VALID or INVALID.
 */
package app.nativead.internal

import model.AdData
import types.AdType
import types.AdFormat
import sdk.AdropSdk
import webview.AdWebViewCache
import webview.AdWebViewClient

class AdLoader(private val sdk: AdropSdk, private val adView: AdropWebAdView) {
    suspend fun fetch() {
        val response =
            sdk.client().requestAds(unitId = AdropWebAdView.unitIdOf(adView))
        val ad = (response.response?.data as ads.operation.RequestAdsResult?)?.ad
        // A null ad id becomes an empty string here; the validity check at the end of the load
        // rejects it.
        val adId = ad?.adId ?: ""

        if (response.errorCode != null || ad == null || ad.url == null) {
            adView.notify(AdType.INVALID, response.errorCode)
            adView.isLoading = false
        } else {
            // The web view load is handed to the SDK executor rather than run in this suspend
            // call.
            sdk.executor().execute { loadWebView(adId, adView, ad) }
        }
    }


    companion object {
        private fun loadWebView(adId: String, adView: AdropWebAdView, ad: AdData) {
            AdWebViewCache.load(
                adId,
                adView,
                ad.url
            ) { error ->
                adView.isLoading = false
                // If the native ad has been released, the cached web view is dropped and no
                // listener is notified; the loading flag is already cleared above.
                if (!AdropWebAdView.tryInvalidate(adView, ad)) {
                    return@load
                }
                // Valid only with a non-empty ad id, the native format as status and no load error;
                // anything else clears ad.
                if (ad.adId?.isNotEmpty() == true && (ad.status ?: AdFormat.NULL.ordinal) == AdFormat.NATIVE.ordinal && error == null) {
                    // The ad is stored only on success, and the view's load() refuses to run again
                    // while this is non-null.
                    adView.ad = ad
                    val client = AdWebViewClient()
                    // Link taps in the page go through UrlClickListener to click(), which opens
                    // the landing URL and reports the click.
                    client.listener = UrlClickListener(adView)
                    adView.webViewClient = client
                    adView.notify(AdType.VALID, null)
                } else {
                    adView.ad = null
                    adView.notify(AdType.INVALID, error)
                }
            }
        }
    }
}
