/*
 * Receives, as a string, each URL that AdWebViewClient intercepts from the ad.
 */
package webview

interface UrlListener {
    fun onUrlClicked(url: String)
}
