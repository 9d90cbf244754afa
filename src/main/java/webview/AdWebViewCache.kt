package webview

import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import errors.ErrorCode
import java.util.concurrent.ConcurrentHashMap

/**
 * Loaded ad web views by ad or transaction id, kept until removed.
 */
object AdWebViewCache {
    private const val BASE_URL = "https://sdk.example"
    private val webViews = ConcurrentHashMap<String, WebView>()

    /**
     * Loads data into webView and keeps it under txId; callback gets null once the page finished,
     * or the error if it failed first.
     */
    fun load(txId: String, webView: WebView, data: String?, callback: (ErrorCode?) -> Unit) {
        webViews[txId] = webView
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = LoadClient(callback)
        webView.loadDataWithBaseURL(BASE_URL, data.orEmpty(), "text/html", "UTF-8", null)
    }

    fun get(txId: String): WebView? = webViews[txId]

    fun remove(txId: String) {
        webViews.remove(txId)
    }

    private class LoadClient(private val callback: (ErrorCode?) -> Unit) : AdWebViewClient() {
        private var done = false

        override fun onPageFinished(view: WebView?, url: String?) = finish(null)

        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
            if (request?.isForMainFrame == true) finish(ErrorCode.ERROR_CODE_NETWORK)
        }

        private fun finish(error: ErrorCode?) {
            if (!done) {
                done = true
                callback(error)
            }
        }
    }
}
