/*
 * Updates the counter from the activity's current position on every scroll.
 */
package popup

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import io.adrop.ads.popupAd.AdropPopupAdActivity
import io.adrop.ads.R

/**
 * Keeps the counter at the page shown, 1-based.
 */
internal class PageChangeListener(
    private val activity: AdropPopupAdActivity,
    private val creatives: List<PopupCreative>
) : RecyclerView.OnScrollListener() {
    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        val position = activity.getCurrentPosition()
        // A negative position leaves the counter unchanged.
        if (position < 0) return
        // Maps the virtual position back to a creative: position 7 over 3 creatives shows 2.
        activity.findViewById<TextView>(R.id.adrop_popup_ad_current).text =
            (position % creatives.size + 1).toString()
    }
}
