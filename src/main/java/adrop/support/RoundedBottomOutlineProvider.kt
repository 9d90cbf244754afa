package adrop.support

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider

/**
 * Rounds the bottom corners only: the rectangle starts one radius above the view, so its top
 * corners fall outside.
 */
class RoundedBottomOutlineProvider(private val radius: Float) : ViewOutlineProvider() {
    override fun getOutline(view: View, outline: Outline) {
        outline.setRoundRect(0, -radius.toInt(), view.width, view.height, radius)
    }
}
