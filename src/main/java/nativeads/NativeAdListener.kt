/*
 * Callbacks for a native ad: received, failed with an error code, and clicked.
 */
package nativeads

import errors.ErrorCode

interface NativeAdListener {
    fun onAdReceived(ad: NativeAd)

    fun onAdFailedToReceive(ad: NativeAd, errorCode: ErrorCode)

    fun onAdClick(ad: NativeAd)
}
