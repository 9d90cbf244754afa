package ads.webview

import adrop.support.VisibilityListener
import ads.view.AdView
import android.graphics.Rect

/**
 * Convenience class that will notify the [AdView] with visibility events.
 */
public class ViewabilityTracker(public val adView: AdView) : VisibilityListener {
    /**
     * Reports visible once more than half of the host's area is on screen, and hidden otherwise.
     */
    override fun onVisible() {
        // Percentage of the host view that is visible on screen, -1 when not measurable
        val shownPercent = adView.host.run {
            if (this.isShown) {
                val visibleArea = Rect().also {
                    this.getGlobalVisibleRect(it)
                }.run {
                    width() * height()
                }
                val area = width * height
                // Zero area yields -1 instead of dividing by zero. Example: 300x125 visible of
                // 300x250 gives 50.
                if (area != 0) visibleArea * 100 / area else -1
            } else -1
        }

        // Exactly 50 percent counts as hidden.
        if (shownPercent > 50) {
            adView.onVisible()
        } else {
            adView.onHidden()
        }
    }

    override fun onHidden() {
        adView.onHidden()
    }
}
