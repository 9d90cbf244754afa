package ads.webview

/**
 * Stores the resolved destination url and handles the click on the ad.
 */
public class ClickUrlListener(private val webView: AdWebViewImpl) : webview.UrlListener {
    override fun onUrlClicked(url: String) {
        // Stored first, because handleClick opens destinationURL.
        webView.destinationUrl = url
        webView.handleClick()
    }
}
