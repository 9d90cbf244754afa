package ads.webview

import ads.webview.base.AdWebView
import ads.webview.base.AdWebViewClient
import ads.webview.client.WebClient
import android.webkit.WebViewClient

/**
 * [WebClient] that does nothing.
 */
public class WebClientStub(webView: AdWebView) : WebClient {

    /**
     * Attach and detach have nothing to register or release here.
     */
    override fun onAttach() {
        // Do nothing.
    }

    override fun onDetach() {
        // Do nothing.
    }

    override fun setWebViewClient(client: WebViewClient) {
        val listenerClient = (client as? AdWebViewClient)?.let {
        }
    }

}
