package webview

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Hands every URL the ad navigates to to [listener] instead of loading it.
 */
open class AdWebViewClient : WebViewClient() {
    var listener: UrlListener? = null

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        listener?.onUrlClicked(request.url.toString())
        return true
    }
}
