package popup

import io.adrop.ads.popupAd.AdropPopupAdActivity
import java.util.TimerTask
import sdk.AdropSdk

/**
 * Scrolls the carousel to the next page on the main thread.
 */
internal class AutoScrollTask(private val activity: AdropPopupAdActivity) : TimerTask() {
    override fun run() {
        AdropSdk.getInstance().executor().execute {
            activity.recyclerView.smoothScrollToPosition(activity.getCurrentPosition() + 1)
        }
    }
}
