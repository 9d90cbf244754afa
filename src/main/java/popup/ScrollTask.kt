package popup

import io.adrop.ads.popupAd.AdropPopupAdActivity
import java.util.TimerTask
import sdk.AdropSdk

/**
 * Moves the carousel to the given position on the main thread.
 */
internal class ScrollTask(
    private val activity: AdropPopupAdActivity,
    private val position: Int
) : TimerTask() {
    override fun run() {
        AdropSdk.getInstance().executor().execute {
            activity.recyclerView.scrollToPosition(position)
        }
    }
}
