/*
 * Hosts one ad inside a WebView for a weakly held parent AdView. loadAd runs its gate checks, then
 * either takes a cached ad or requests one in a coroutine, stores the metadata, reports valid or
 * invalid to the parent's listener and loads the ad url wrapped in the configured display tag.
 * Clicks from the page go through ClickUrlListener, which sets destinationUrl and calls
 * handleClick. Impression and click events go to the SDK client at most once per ad id, using two
 * maps that live as long as the view.
 */
package ads.webview

import ads.core.AdCache
import sdk.AdropSdk
import ads.operation.RequestAdsResult
import model.AdData
import errors.ErrorCode
import types.AdType
import types.AdFormat
import adrop.support.CustomTabLauncher
import ads.view.AdView
import webview.AdWebView
import mraid.MraidController
import android.content.Context
import android.util.AttributeSet
import startup.SdkInitializer
import java.lang.ref.WeakReference

public class AdWebViewImpl(
    context: Context,
    attrs: AttributeSet? = null,
    private val parentRef: WeakReference<AdView>
) : AdWebView(context, attrs) {

    /**
     * Keyed by ad id and never cleared, so reloading the same ad id reports no second impression.
     */
    private val impressionSent = hashMapOf<String, Boolean>()
    /**
     * Allows a null key, so a null ad id is deduplicated under null and sent as an empty string.
     */
    private val clickedMap = hashMapOf<String?, Boolean>()
    private val parent: AdView? get() = parentRef.get()
    /**
     * Empty once the parent is collected or destroyed, which makes trackImpression skip.
     */
    private val unitId
        get() = parent?.unitId ?: ""
    var metadata: AdData? = null
        internal set
    internal var destinationUrl: String? = null

    /**
     * Each read builds a new WebClientStub.
     */
    override val controller: MraidController get() {
        return WebClientStub(this)
    }

    /**
     * Callbacks run on the SDK executor and are dropped if the parent is gone; INVALID with a null
     * error reports ERROR_CODE_AD_NO_FILL, and other types such as AD_TRY are ignored.
     */
    private fun dispatchEvent(code: AdType, error: ErrorCode?) {
        AdropSdk.getInstance().executor().execute {
            when (code) {
                AdType.VALID -> {
                    parent?.let { it.listener?.onAdReceived(it) }
                }
                AdType.INVALID -> {
                    parent?.let { it.listener?.onAdFailedToReceive(it, error ?: ErrorCode.ERROR_CODE_AD_NO_FILL) }
                }
                AdType.AD_IMPR -> {
                    parent?.let { it.listener?.onAdImpression(it) }
                }
                AdType.AD_CLICK -> {
                    parent?.let { it.listener?.onAdClicked(it) }
                }
                else -> {}
            }
        }
    }

    override fun destroy() {
        // Clearing first makes any later dispatchEvent a no-op.
        parentRef.clear()
        super.destroy()
    }

    override fun loadUrl(url: String) {

        // A fresh client per load, whose listener routes page clicks back to handleClick.
        val webClient = webview.AdWebViewClient().apply {
            listener = ClickUrlListener(this@AdWebViewImpl)
        }

        val sdk = AdropSdk.getInstance()
        // The ad url replaces the macro inside the display tag, and the result is loaded as an
        // HTML string under a fixed base URL.
        val content = sdk.config.displayTag.replace(sdk.config.displayTagMacro, url)
        sdk.executor().execute {
            this.settings.javaScriptEnabled = true
            this.setWebViewClient(webClient)
            this.loadDataWithBaseURL("https://sdk.example", content, "text/html", "UTF-8", "")
        }
    }

    // Part of the ad id before ':' and after '_'
    val creativeId: String
        get() = metadata?.adId?.substringBefore(":")?.substringAfter("_", "") ?: ""

    val destinationURL: String
        get() {
            return if (destinationUrl != null) {
                destinationUrl!!
            } else {
                ""
            }
        }

    internal fun handleClick() {

        // Without metadata the click neither opens a page nor is reported.
        val meta = metadata ?: return

        AdropSdk.getInstance().let { sdk ->
            // Open web browser
            if (parent?.handleAdClickCustom == false) {
                CustomTabLauncher.openUrl(context, destinationURL)
            }

            // Send click event
            sdk.scope().launch {

                val adId = meta.adId

                if (clickedMap[adId] == true) {
                    return@launch
                }

                clickedMap[adId] = true

                sdk.client().trackEvent(AdType.AD_CLICK, adId.orEmpty(), unitId)
            }

            // The listener is notified on every click, including repeats that send no event.
            dispatchEvent(AdType.AD_CLICK, null)
        }
    }

    /**
     * Reports the impression of the current ad once per ad id.
     */
    public fun trackImpression() {
        val meta = metadata ?: return
        val adId = meta.adId ?: return
        // Needs a live parent with a unit id.
        if (unitId.isNotEmpty() && impressionSent[adId] != true) {
            impressionSent[adId] = true
            AdropSdk.getInstance().let { sdk ->
                sdk.scope().launch { sdk.client().trackEvent(AdType.AD_IMPR, adId, unitId) }
            }
            dispatchEvent(AdType.AD_IMPR, null)
        }
    }

    internal fun cacheAd() {
        AdCache.store(unitId, metadata)
    }

    public fun loadAd() {

        // Checks run in order: target acceptance, SDK start, then the active config; each failure
        // reports INVALID and stops.
        if (!AdropSdk.getInstance().targetsAccepted) {
            dispatchEvent(AdType.INVALID, ErrorCode.ERROR_CODE_NOT_TARGET_COUNTRY)
            return
        }

        try {
            AdropSdk.getInstance().start()
        } catch (e: Exception) {
            dispatchEvent(AdType.INVALID, ErrorCode.ERROR_CODE_INITIALIZE)
            return
        }

        AdropSdk.getInstance().let { sdk ->
            sdk.scope().launch { sdk.client().trackEvent(AdType.AD_TRY, "AD_TRY", unitId) }
        }

        // An inactive config blocks production requests unless the unit id contains the public
        // test id.
        if (SdkInitializer.isProduction() &&
            !AdropSdk.getInstance().config.active &&
            !unitId.contains("PUBLIC_TEST_UNIT_ID")
        ) {
            dispatchEvent(AdType.INVALID, ErrorCode.ERROR_CODE_AD_INACTIVE)
            return
        }

        // A cached ad is used once and evicted; no url is loaded on this path.
        if (AdCache.isCached(unitId)) {
            metadata = AdCache.load(unitId)
            AdCache.evict(unitId)
            dispatchEvent(AdType.VALID, null)
            return
        }

        AdropSdk.getInstance().let { sdk ->
            sdk.scope().launch {
                // Read inside the coroutine, so it reflects the parent at run time.
                val uid = this@AdWebViewImpl.unitId

                // request ads
                sdk.client().requestAds(uid).let { response ->
                    val error = response.errorCode
                    val body = response.response

                    // extract the ad metadata from the response
                    val result = body?.data as RequestAdsResult?
                    val meta = result?.ad

                    // Valid needs a non-empty adId and the banner format as status.
                    val valid =
                        (meta != null) &&
                                (meta.adId?.isNotEmpty() == true) &&
                                ((meta.status ?: AdFormat.NULL.ordinal) == AdFormat.BANNER.ordinal)

                    // Kept only when valid; a failed request clears the previous ad.
                    metadata = if (valid) meta else null

                    dispatchEvent(if (valid) AdType.VALID else AdType.INVALID, error)

                    // The url loads whenever it is present, whether or not the ad was valid.
                    meta?.url?.let { url ->
                        loadUrl(url)
                    }
                }
            }

            // Runs right after the request is launched and does not wait for it.
            sdk.config.fetchConfigIfStale()
        }
    }

}
