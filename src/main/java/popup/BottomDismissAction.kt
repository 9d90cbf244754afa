package popup

import io.adrop.ads.popupAd.AdropPopupAdActivity

/**
 * Runs after the slide-out: finishes with the closed result.
 */
internal class BottomDismissAction(private val activity: AdropPopupAdActivity) : () -> Unit {
    override fun invoke() {
        activity.finishWithResult()
    }
}
