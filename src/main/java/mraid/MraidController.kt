package mraid

import android.webkit.WebViewClient

/**
 * What an ad web view tells its controller: a new client, and attach and detach from the window.
 */
interface MraidController {
    fun attachClient(client: WebViewClient)

    fun onAttached()

    fun onDetached()
}
