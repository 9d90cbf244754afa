/*
 * Receives the events of a banner; each callback is given the AdView, so one listener can serve
 * several banners.
 */
package ads.view

import errors.ErrorCode

interface AdViewListener {
    fun onAdReceived(adView: AdView)

    fun onAdFailedToReceive(adView: AdView, errorCode: ErrorCode)

    fun onAdImpression(adView: AdView)

    fun onAdClicked(adView: AdView)
}
