/*
 * Drives one interstitial ad through loading, showing and event reporting. fetchWebData requests
 * an ad for the unit id, and loadWebData renders it into a fresh MraidWebView through
 * AdWebViewCache; on success it keeps the result in pendingWebData and reports VALID. showAd
 * launches the full-screen activity with this receiver and the pending data as extras, and the
 * activity reports back through onReceiveResult, which tracks impressions and clicks with the
 * server and maps actions to AdType events. Every event goes through postEvent onto the SDK
 * executor, where dispatchEvent calls the ad's listener. The context and ad are held weakly, so
 * once either is collected the work is dropped without notice.
 */
package interstitial

import ads.Ad
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import adrop.support.CustomTabLauncher
import errors.ErrorCode
import io.adrop.ads.interstitial.AdropInterstitialAdActivity
import sdk.AdropSdk
import types.AdFormat
import types.AdType
import types.AdType.AD_CLICK
import types.AdType.AD_IMPR
import types.AdType.AD_TRY
import types.AdType.CLOSE
import types.AdType.INVALID
import types.AdType.OPEN
import types.AdType.OPEN_INVALID
import types.AdType.VALID
import ads.operation.RequestAdsResult
import model.AdData
import webview.AdWebViewCache
import java.lang.ref.WeakReference

/**
 * [ResultReceiver] that receives result from your [Activity]
 *
 * #1) Signature: resultCode, resultData
 * #2) parameters list:
 *     (Adrop_Interstitial_Action, actionValue)
 */
internal class InterstitialResultReceiver(
    val contextRef: WeakReference<Context>,
    val unitId: String,
    private val parentRef: WeakReference<Ad>
) : ResultReceiver(Handler(Looper.getMainLooper())) {

    /**
     * Set when a click is first tracked, then takes the return value of the click trackEvent; while
     * it is false, each URL open tracks and reports a click.
     */
    @Volatile
    var isClickHandled = false

    val ad get() = parentRef.get()
    val adListener get() = ad?.listener
    /**
     * Set by loadWebData on a valid load and cleared on a failed one. Its txId gates impression
     * and click tracking, and showAd sends it to the activity.
     */
    var pendingWebData: AdData? = null
    /**
     * Cleared when a request fails or when a load finishes, whatever the outcome.
     */
    var isLoading = false
    var isShown = false

    /**
     * Only result code 1002 is handled, and the action comes from the Adrop_Interstitial_Action
     * extra; a null bundle or an unknown action does nothing.
     */
    override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
        when (resultCode) {
            1002 -> {
                when (resultData?.getInt("Adrop_Interstitial_Action")) {
                    // impression
                    2000 -> {
                        pendingWebData?.let {
                            // This return leaves onReceiveResult entirely, so without pending data
                            // or a txId the impression is neither tracked nor reported.
                            val txId = it.adId ?: return
                            val adropSdk = AdropSdk.getInstance()
                            // Tracking runs on the SDK scope and is not awaited, so the listener
                            // callback below does not wait for the server call.
                            adropSdk.scope().launch { adropSdk.client().trackEvent(AD_IMPR, txId, unitId) }
                            postEvent(AD_IMPR)
                        }
                    }

                    // url opened by a click
                    2001 -> {
                        val urlString = resultData?.getString("Adrop_Interstitial_Open_Url")
                        pendingWebData?.let {
                            val txId = it.adId ?: return
                            // The URL opens in a custom tab whenever the context is alive, even
                            // after the click was handled; a missing URL is passed as an empty
                            // string.
                            contextRef.get()?.let { CustomTabLauncher.openUrl(it, urlString.orEmpty()) }
                            if (!isClickHandled) {
                                // Set at once so a second tap before tracking ends is not counted;
                                // a failed tracking call clears it again.
                                isClickHandled = true
                                val adropSdk = AdropSdk.getInstance()
                                adropSdk.scope().launch { isClickHandled = adropSdk.client().trackEvent(AD_CLICK, txId, unitId) }
                                postEvent(AD_CLICK)
                            }
                        }
                    }

                    // failed to show
                    2004 -> {
                        postEvent(OPEN_INVALID)
                    }

                    // closed
                    2002 -> {
                        postEvent(CLOSE)
                    }

                    // opened
                    2003 -> {
                        postEvent(OPEN)
                    }

                    else -> {}
                }
            }

            else -> {}
        }
    }

    fun postEvent(code: AdType, error: ErrorCode? = null) {
        // Listener calls always run on the SDK executor rather than on the caller's thread, so
        // events from the main-thread handler and from coroutines reach the listener by the same
        // path.
        AdropSdk.getInstance().executor().execute { dispatchEvent(code, this, error) }
    }

    fun showAd(activity: Activity) {
        activity.startActivity(
            Intent(activity, AdropInterstitialAdActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
                // A ResultReceiver is Parcelable, so the activity can report its actions back to
                // this instance through the parceled copy.
                putExtra("interstitial_result_receiver", this@InterstitialResultReceiver)
                // With no pending data, both the web data and the tx id extras are null.
                putExtra("interstitial_web_data", pendingWebData?.url)
                putExtra("interstitial_unit_id", unitId)
                putExtra("interstitial_tx_id", pendingWebData?.adId)
            }
        )
    }

    companion object {
        /**
         * Each branch needs both the ad and its listener alive and returns silently otherwise;
         * AD_TRY and any other type are never forwarded.
         */
        internal fun dispatchEvent(
            code: AdType,
            receiver: InterstitialResultReceiver,
            error: ErrorCode?
        ) {
            when (code) {
                VALID -> {
                    val ad = receiver.ad ?: return
                    val adListener = receiver.adListener ?: return
                    adListener.onAdReceived(ad)
                }

                INVALID -> {
                    val ad = receiver.ad ?: return
                    val adListener = receiver.adListener ?: return
                    // A failed load without a specific error is reported as no fill, and a failed
                    // show without one falls back to an internal error.
                    adListener.onAdFailedToReceive(ad, error ?: ErrorCode.ERROR_CODE_AD_NO_FILL)
                }

                OPEN -> {
                    val ad = receiver.ad ?: return
                    val adListener = receiver.adListener ?: return
                    adListener.onAdDidPresentFullScreen(ad)
                }

                OPEN_INVALID -> {
                    val ad = receiver.ad ?: return
                    val adListener = receiver.adListener ?: return
                    adListener.onAdFailedToShowFullScreen(ad, error ?: ErrorCode.ERROR_CODE_INTERNAL)
                }

                CLOSE -> {
                    val ad = receiver.ad ?: return
                    val adListener = receiver.adListener ?: return
                    adListener.onAdDidDismissFullScreen(ad)
                }

                AD_TRY -> {}

                AD_IMPR -> {
                    val ad = receiver.ad ?: return
                    val adListener = receiver.adListener ?: return
                    adListener.onAdImpression(ad)
                }

                AD_CLICK -> {
                    val ad = receiver.ad ?: return
                    val adListener = receiver.adListener ?: return
                    adListener.onAdClicked(ad)
                }

                else -> {}
            }
        }

        /**
         * When the context has been collected, the AdWebViewCache entry for the ad's tx id is
         * cleared and false tells the caller to drop the result.
         */
        internal fun checkContext(receiver: InterstitialResultReceiver, webData: AdData?): Boolean {
            if (receiver.contextRef.get() == null) {
                AdWebViewCache.remove(txId = webData?.adId.orEmpty())
                return false
            }
            return true
        }
    }
}

/**
 * Reports an ad attempt for the unit, using the fixed tx id AD_TRY rather than a transaction id.
 */
internal suspend fun trackAdTry(sdk: AdropSdk, receiver: InterstitialResultReceiver) {
    sdk.client().trackEvent(type = AD_TRY, txId = "AD_TRY", unitId = receiver.unitId)
}

/**
 * A request error ends loading and reports INVALID with that error; otherwise the response's web
 * data is rendered on the SDK executor.
 */
internal suspend fun fetchWebData(sdk: AdropSdk, receiver: InterstitialResultReceiver) {
    val (response, error) = sdk.client().requestAds(unitId = receiver.unitId)
    if (error != null) {
        receiver.isLoading = false
        receiver.postEvent(INVALID, error)
        return
    }

    // Null response data gives null web data, which loadWebData later reports as INVALID.
    val webData = (response?.data as RequestAdsResult?)?.ad

    // If the context is gone, nothing is posted, so the listener hears neither VALID nor INVALID.
    val context = receiver.contextRef.get() ?: return

    sdk.executor().execute { loadWebData(webData, context, receiver) }
}

/**
 * Renders the web data into a new MraidWebView under its tx id; the callback decides validity once
 * loading finishes.
 */
internal fun loadWebData(webData: AdData?, context: Context, receiver: InterstitialResultReceiver) {
    AdWebViewCache.load(
        txId = webData?.adId.orEmpty(),
        webView = MraidWebView(context, attrs = null),
        data = webData?.url
    ) { error ->
        receiver.isLoading = false

        // A collected context drops the result without any event.
        if (InterstitialResultReceiver.checkContext(receiver, webData)) {
            webData?.let {
                // valid only with a tx id and a format matching the ad's format
                val isValid = !it.adId.isNullOrEmpty() &&
                    (it.status ?: AdFormat.NULL.ordinal) == (receiver.ad?.info?.format ?: AdFormat.INTERSTITIAL).ordinal

                // Example: a present txId, a status equal to INTERSTITIAL's ordinal for an ad
                // with no format info, and no load error give VALID. A blank txId or a different
                // format gives INVALID with the load error, which becomes no fill when it is null.
                if (isValid && error == null) {
                    receiver.pendingWebData = it
                    receiver.postEvent(VALID)
                } else {
                    receiver.pendingWebData = null
                    receiver.postEvent(INVALID, error)
                }
            } ?: run {
                // Null web data clears any earlier pending data and reports INVALID.
                receiver.pendingWebData = null
                receiver.postEvent(INVALID, error)
            }
        } else null
    }
}
