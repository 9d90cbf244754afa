package popup

import androidx.recyclerview.widget.RecyclerView
import io.adrop.ads.popupAd.AdropPopupAdActivity
import java.util.Timer

/**
 * A drag stops the auto scroll; when the carousel comes to rest it starts again, as on resume.
 */
internal class ScrollListener(
    private val activity: AdropPopupAdActivity,
    private val creatives: List<PopupCreative>
) : RecyclerView.OnScrollListener() {
    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
            activity.autoScrollTimer?.cancel()
            activity.autoScrollTimer = null
        } else if (newState == RecyclerView.SCROLL_STATE_IDLE && creatives.size > 1) {
            activity.autoScrollTimer?.cancel()
            activity.autoScrollTimer = Timer().apply {
                schedule(AutoScrollTask(activity), 3000, 3000)
            }
        }
    }
}
