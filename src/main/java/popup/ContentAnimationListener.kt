package popup

import android.view.animation.Animation
import io.adrop.ads.popupAd.AdropPopupAdActivity

/**
 * The end of the slide-up makes the popup shown, so it can be dismissed from then on.
 */
internal class ContentAnimationListener(
    private val activity: AdropPopupAdActivity
) : Animation.AnimationListener {
    override fun onAnimationStart(animation: Animation) {}

    override fun onAnimationEnd(animation: Animation) {
        activity.shown = true
    }

    override fun onAnimationRepeat(animation: Animation) {}
}
