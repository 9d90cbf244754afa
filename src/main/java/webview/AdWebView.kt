package webview

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView
import android.webkit.WebViewClient
import mraid.MraidController

/**
 * A WebView that shows an ad and tells its [controller] of clients and window attachment.
 */
abstract class AdWebView(context: Context, attrs: AttributeSet? = null) : WebView(context, attrs) {
    abstract val controller: MraidController

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        controller.onAttached()
    }

    override fun onDetachedFromWindow() {
        controller.onDetached()
        super.onDetachedFromWindow()
    }

    override fun setWebViewClient(client: WebViewClient) {
        super.setWebViewClient(client)
        controller.attachClient(client)
    }
}
