/*
 * Returns the system's default WebView user agent, or "unknown" if reading it throws.
 */
package adrop.support

import sdk.AdropSdk
import android.webkit.WebSettings

object WebViewUserAgentProvider : () -> String {
    override fun invoke(): String {
        return try {
            WebSettings.getDefaultUserAgent(AdropSdk.getInstance().application())
        } catch (e: Exception) {
            "unknown"
        }
    }
}
