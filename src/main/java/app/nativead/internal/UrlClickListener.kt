/*
 * Treats any URL tap in the ad page as a click on its view.
 */
package app.nativead.internal

import webview.UrlListener

class UrlClickListener(internal val owner: AdropWebAdView) : UrlListener {
    override fun onUrlClicked(url: String) {
        owner.click()
    }
}
