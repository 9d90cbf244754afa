package popup

import adrop.support.CustomTabLauncher
import io.adrop.ads.popupAd.AdropPopupAdActivity
import tracking.AdTracker

/**
 * Opens the creative's destination in a Custom Tab; its first click reports the popup's tx id.
 */
internal class CreativeClickListener(private val activity: AdropPopupAdActivity) {
    fun onClick(creative: PopupCreative) {
        CustomTabLauncher.openUrl(activity, creative.destinationUrl)
        if (AdTracker.track(creative.id)) {
            activity.reportTx(activity.txId.orEmpty())
        }
    }
}
