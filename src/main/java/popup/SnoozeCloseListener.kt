/*
 * Click handler for the snooze bar's close text: dismisses the popup, storing nothing.
 */
package popup

import android.view.View
import io.adrop.ads.popupAd.AdropPopupAdActivity

internal class SnoozeCloseListener(private val activity: AdropPopupAdActivity) : View.OnClickListener {
    override fun onClick(view: View) {
        activity.dismiss()
    }
}
