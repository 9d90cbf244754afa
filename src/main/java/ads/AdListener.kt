package ads

import errors.ErrorCode

/**
 * Hears what happens to an interstitial [Ad], from loading to dismissal.
 */
interface AdListener {
    fun onAdReceived(ad: Ad)

    fun onAdFailedToReceive(ad: Ad, errorCode: ErrorCode)

    fun onAdDidPresentFullScreen(ad: Ad)

    fun onAdFailedToShowFullScreen(ad: Ad, errorCode: ErrorCode)

    fun onAdDidDismissFullScreen(ad: Ad)

    fun onAdImpression(ad: Ad)

    fun onAdClicked(ad: Ad)
}
