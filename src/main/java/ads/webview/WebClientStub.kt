package ads.webview

import android.webkit.WebViewClient
import mraid.MraidController
import webview.AdWebView

/**
 * [MraidController] that does nothing.
 */
public class WebClientStub(webView: AdWebView) : MraidController {

    /**
     * Attach and detach have nothing to register or release here.
     */
    override fun onAttached() {
        // Do nothing.
    }

    override fun onDetached() {
        // Do nothing.
    }

    override fun attachClient(client: WebViewClient) {
        // Do nothing.
    }

}
