package adrop.support

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider

/**
 * Rounds the top corners only: the rectangle ends one radius below the view, so its bottom
 * corners fall outside.
 */
class RoundedTopOutlineProvider(private val radius: Float) : ViewOutlineProvider() {
    override fun getOutline(view: View, outline: Outline) {
        outline.setRoundRect(0, 0, view.width, view.height + radius.toInt(), radius)
    }
}
