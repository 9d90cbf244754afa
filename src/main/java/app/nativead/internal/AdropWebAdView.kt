/*
 * A web view that shows one native ad for a NativeAd and reports its results to that ad's
 * listener. load() checks the view's state, the SDK start, the target-country acceptance and the
 * active config, reports an AD_TRY event, and starts AdLoader on the SDK scope. AdLoader and
 * click() post results through notify(), which runs notifyListener on the SDK executor. The
 * NativeAd is held weakly, so once it is collected or destroy() clears the reference, results are
 * dropped and the cached web view is removed.
 */
package app.nativead.internal

import model.AdData
import types.AdType
import errors.ErrorCode
import sdk.AdropSdk
import webview.AdWebView
import webview.AdWebViewCache
import mraid.MraidController
import ads.webview.WebClientStub
import adrop.support.CustomTabLauncher
import android.content.Context
import android.view.MotionEvent
import nativeads.NativeAd
import java.lang.ref.WeakReference
import startup.SdkInitializer

class AdropWebAdView(
    context: Context,
    internal val parentRef: WeakReference<NativeAd>
) : AdWebView(context) {
    /**
     * Wraps the native ad in a weak reference so that this view does not keep it alive.
     */
    constructor(context: Context, nativeAd: NativeAd) : this(context, WeakReference(nativeAd))

    private val nativeAd: NativeAd?
        get() = parentRef.get()

    private fun getUnitId(): String = nativeAd?.unitId ?: ""

    fun getCreativeId(): String {
        val id = ad?.adId
        // Keeps the part before the first colon and strips underscores, so an id "ab_c:12" gives
        // "abc"; a missing ad gives "".
        return id?.substringBefore(":")?.replace("_", "") ?: ""
    }

    override val controller: MraidController get() {
        // A new WebClientStub is built on each access.
        return WebClientStub(this)
    }

    var ad: AdData? = null
    /**
     * When set, both touch handlers return false and let touches pass.
     */
    internal var preventClick = false
    var isLoading = false
    var impressionReported: Boolean = false
    /**
     * Set from the result of ClickReporter's event call; once true, later clicks still open the
     * landing URL but send no event or AD_CLICK notification.
     */
    internal var clicked = false

    fun notify(code: AdType, errorCode: ErrorCode?) {
        // The listener is called from the SDK executor, not from the thread that called notify().
        AdropSdk.getInstance().executor().execute {
            AdropWebAdView.notifyListener(
                code,
                this,
                errorCode
            )
        }
    }

    override fun destroy() {
        parentRef.clear()
        // The cached web view is keyed by ad id, so it is removed before the view itself is torn
        // down.
        ad?.adId?.let { id ->
            AdWebViewCache.remove(id)
        }
        super.destroy()
    }

    fun click() {
        // Without a loaded ad id, a click does nothing, not even open the landing URL.
        val adId = ad?.adId ?: return
        CustomTabLauncher.openUrl(context, ad?.landingUrl ?: "")
        if (clicked) return
        val sdk = AdropSdk.getInstance()
        sdk.scope().launch {
            ClickReporter(sdk, this@AdropWebAdView, adId).report()
        }
        notify(AdType.AD_CLICK, null)
    }

    fun isNativeAdMissing(): Boolean {
        return nativeAd == null
    }

    fun load() {

        // A load already in progress is reported as an error, and the next check returns.
        if (isLoading) {
            notify(AdType.INVALID, ErrorCode.ERROR_CODE_AD_LOADING)
        }

        if (isLoading) return
        // Each view loads at most one ad; a second call after success reports a duplicate load.
        if (ad != null) {
            notify(AdType.INVALID, ErrorCode.ERROR_CODE_AD_LOAD_DUPLICATED)
            return
        }

        // If targets were not accepted, the load fails with the not-target-country error and
        // nothing is sent.
        if (AdropSdk.getInstance().targetsAccepted)
        {
            try {
                AdropSdk.getInstance().start()
            } catch (e: Exception) {
                notify(AdType.INVALID, ErrorCode.ERROR_CODE_INITIALIZE)
                return
            }
            val sdk = AdropSdk.getInstance()
            // AD_TRY is sent before the inactive check, so attempts are counted even when ads are
            // inactive.
            sdk.scope().launch {
                AdTryReporter(sdk, this@AdropWebAdView).report()
            }

            // Test units still load while ads are inactive in production
            if (SdkInitializer.isProduction() && !AdropSdk.getInstance()
                    .config.active && getUnitId().contains(
                    "PUBLIC_TEST_UNIT_ID"
                ).not()
            ) {
                notify(AdType.INVALID, ErrorCode.ERROR_CODE_AD_INACTIVE)
                return
            }

            // Set before the fetch starts; AdLoader clears it when the request fails or the web
            // view load finishes.
            isLoading = true
            sdk.scope().launch {
                AdLoader(sdk, this@AdropWebAdView).fetch()
            }
            // Runs after the fetch has been launched, so this load uses the config as it was.
            sdk.config.fetchConfigIfStale()
        }else{
            notify(AdType.INVALID, ErrorCode.ERROR_CODE_NOT_TARGET_COUNTRY)
        }
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        if (preventClick) return false
        return super.onInterceptTouchEvent(event)
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (preventClick) return false
        return super.onTouchEvent(event)
    }

    companion object {

        internal fun unitIdOf(adView: AdropWebAdView): String {
            return adView.getUnitId()
        }

        /**
         * Only INVALID, VALID and AD_CLICK reach the listener; other types are dropped. A missing
         * parent or listener silently drops the call, and INVALID without an error code is
         * reported as no fill.
         */
        private fun notifyListener(adType: AdType, adView: AdropWebAdView, errorCode: ErrorCode?) {
            val nativeAd: NativeAd? = adView.nativeAd
            when (adType) {
                AdType.INVALID -> {
                    if (nativeAd != null) {
                        val adListener = nativeAd.listener
                        if (adListener != null) {
                            adListener.onAdFailedToReceive(
                                nativeAd,
                                errorCode ?: ErrorCode.ERROR_CODE_AD_NO_FILL
                            )
                        }
                    }
                }

                AdType.VALID -> {
                    if (nativeAd != null) {
                        val adListener = nativeAd.listener
                        if (adListener != null) {
                            adListener.onAdReceived(nativeAd)
                        }
                    }
                }

                AdType.AD_CLICK -> {
                    if (nativeAd != null) {
                        val adListener = nativeAd.listener
                        if (adListener != null) {
                            adListener.onAdClick(nativeAd)
                        }
                    }
                }

                else -> {}
            }
        }

        // Drops the cached web view once the native ad is gone
        internal fun tryInvalidate(adView: AdropWebAdView, ad: AdData?): Boolean {
            if (adView.isNativeAdMissing()) {
                AdWebViewCache.remove(ad?.adId ?: "")
                return false
            }
            return true
        }
    }
}
