package ads.view

import ads.webview.AdWebViewImpl
import ads.webview.ViewabilityTracker
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import sdk.AdropSdk
import java.lang.ref.WeakReference

/**
 * The banner an app places; load shows its ad web view and tracks the impression.
 */
class AdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    var unitId = ""
    var listener: AdViewListener? = null

    /**
     * False: the SDK opens the clicked destination itself.
     */
    var handleAdClickCustom = false

    /**
     * The view whose visible share counts for the impression.
     */
    val host: View
        get() = this

    private var webView: AdWebViewImpl? = null

    fun load() {
        this.webView?.destroy()
        val webView = AdWebViewImpl(context, null, WeakReference(this))
        this.webView = webView
        removeAllViews()
        addView(webView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        webView.loadAd()
        AdropSdk.getInstance().getImpressionTracker().setVisibilityListener(this, ViewabilityTracker(this))
    }

    fun onVisible() {
        webView?.trackImpression()
    }

    fun onHidden() {
        // Nothing to do until visible again.
    }
}
