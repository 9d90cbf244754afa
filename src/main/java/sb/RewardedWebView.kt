/*
 * Exposes itself to page script as the Rewarded object: the page calls reward and mute, which
 * forward to listeners the screen sets; with no listener set, such a call does nothing.
 */
package sb

import android.content.Context
import android.util.AttributeSet
import android.webkit.JavascriptInterface
import interstitial.MraidWebView

/**
 * [MraidWebView] whose page can also ask for a reward and for mute, through the "Rewarded"
 * JavaScript interface.
 */
internal class RewardedWebView(context: Context, attrs: AttributeSet? = null) : MraidWebView(context, attrs) {
    private var onRewardRequestedListener: ((type: Int, amount: Int) -> Unit)? = null
    private var onMuteRequestedListener: ((isMuted: Boolean) -> Unit)? = null

    init {
        // An interface added here takes effect for pages loaded afterwards, so it is in place
        // before any ad is loaded.
        addJavascriptInterface(this, "Rewarded")
    }

    @JvmName("setOnClickRequested")
    fun setOnClickRequestedListener(listener: (url: String) -> Unit) {
        onClickRequestedListener = listener
    }

    @JvmName("setOnCloseRequested")
    fun setOnCloseRequestedListener(listener: () -> Unit) {
        onCloseRequestedListener = listener
    }

    fun setOnRewardRequestedListener(listener: (type: Int, amount: Int) -> Unit) {
        onRewardRequestedListener = listener
    }

    fun setOnMuteRequestedListener(listener: (isMuted: Boolean) -> Unit) {
        onMuteRequestedListener = listener
    }

    /**
     * Script calls arrive on the WebView's JavaScript bridge thread, not the main thread, so the
     * listener runs there too.
     */
    @JavascriptInterface
    fun reward(type: Int, amount: Int) {
        onRewardRequestedListener?.invoke(type, amount)
    }

    @JavascriptInterface
    fun mute(isMuted: Boolean) {
        onMuteRequestedListener?.invoke(isMuted)
    }
}
