/*
 * Adds close and click listener slots to the ad web view and backs its MRAID controller with a
 * bridge, which release tears down.
 */
package interstitial

import android.content.Context
import android.util.AttributeSet
import mraid.MraidController
import webview.AdWebView
import java.lang.ref.WeakReference

/**
 * [AdWebView] that also handles some JavaScript functionality
 */
internal open class MraidWebView(context: Context, attrs: AttributeSet?) : AdWebView(context, attrs) {
    var onCloseRequestedListener: (() -> Unit)? = null
    var onClickRequestedListener: ((url: String) -> Unit)? = null

    var _mraidController: MraidController? = MraidBridge(webViewRef = WeakReference(this))

    /**
     * Once release has nulled the field, each read builds a new bridge, and that bridge's init
     * registers it on this view again.
     */
    override val controller: MraidController get() = _mraidController ?: MraidBridge(WeakReference(this))

    open fun release(): Unit = controller.run {
        onDetached()
        // Listeners are cleared before destroy, so a bridge callback that arrives after release
        // reaches no owner.
        onClickRequestedListener = null
        onCloseRequestedListener = null
        _mraidController = null
        destroy()
    }
}
