package popup

import io.adrop.ads.popupAd.AdropPopupAdActivity

/**
 * Runs after the fade-out: finishes with the closed result.
 */
internal class FadeDismissAction(private val activity: AdropPopupAdActivity) : () -> Unit {
    override fun invoke() {
        activity.finishWithResult()
    }
}
