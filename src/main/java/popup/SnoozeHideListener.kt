package popup

import android.view.View
import androidx.core.content.edit
import io.adrop.ads.popupAd.AdropPopupAdActivity
import sdk.AdropSdk

/**
 * Stores now under the key SdkConfig.shouldShowPopup reads for the popup's unit, so the unit is
 * not shown again today, then dismisses.
 */
internal class SnoozeHideListener(private val activity: AdropPopupAdActivity) : View.OnClickListener {
    override fun onClick(view: View) {
        val unitId = activity.creatives.first().unitId
        AdropSdk.getInstance().config.prefs.prefs.edit(commit = true) {
            putLong("adrop_popup_ad_never_show_again_today" + unitId, System.currentTimeMillis())
        }
        activity.dismiss()
    }
}
