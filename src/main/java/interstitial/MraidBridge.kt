/*
 * Exposes JavaScript-callable close and open methods under the name Android on a weakly held
 * MraidWebView, and relays them to that view's close and click listeners.
 */
package interstitial

import android.webkit.JavascriptInterface
import android.webkit.WebViewClient
import mraid.MraidController
import java.lang.ref.WeakReference

internal class MraidBridge(
    private val webViewRef: WeakReference<MraidWebView>
) : MraidController {
    val webView get() = webViewRef.get()

    init {
        webView?.addJavascriptInterface(this, "Android")
    }

    override fun attachClient(client: WebViewClient) {
    }

    override fun onAttached() {
    }

    override fun onDetached() {
    }

    @JavascriptInterface
    fun close() {
        webView?.onCloseRequestedListener?.invoke()
        // After the reference is cleared, webView yields null, so later close or open calls from
        // the page do nothing.
        webViewRef.clear()
    }

    @JavascriptInterface
    fun open(url: String) {
        webView?.onClickRequestedListener?.invoke(url)
    }
}
