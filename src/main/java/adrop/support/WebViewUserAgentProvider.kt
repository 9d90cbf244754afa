package adrop.support

import ads.core.AdSdk
import android.webkit.WebSettings

/**
 * Falls back to "unknown" when WebView cannot give a user agent, so callers always get a string.
 */
object WebViewUserAgentProvider : () -> String {
    override fun invoke(): String {
        return try {
            WebSettings.getDefaultUserAgent(AdSdk.getInstance().application())
        } catch (e: Exception) {
            "unknown"
        }
    }
}
