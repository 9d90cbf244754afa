/*
 * Builds the bar in code as a horizontal row of two padded 14sp texts, each wired to its listener
 * at construction. The setters only recolour the texts and the bar's background.
 */
package popup

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import io.adrop.ads.R

/**
 * The bar under the creatives: hide for today on the left, close on the right.
 */
internal class SnoozeView(
    context: Context,
    snoozeCloseListener: SnoozeCloseListener,
    snoozeHideListener: SnoozeHideListener
) : LinearLayout(context) {
    private val hideForTodayText = TextView(context)
    private val closeText = TextView(context)

    init {
        orientation = HORIZONTAL
        // 16dp turned into pixels; at density 2.0 this is 32px on every side.
        val padding = (16 * resources.displayMetrics.density).toInt()
        hideForTodayText.setText(R.string.adrop_popup_ad_hide_for_today)
        closeText.setText(R.string.adrop_popup_ad_close)
        for (text in listOf(hideForTodayText, closeText)) {
            // Sizes in sp, so the text follows the user's font scale.
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            text.setPadding(padding, padding, padding, padding)
        }
        closeText.gravity = Gravity.END
        hideForTodayText.setOnClickListener(snoozeHideListener)
        closeText.setOnClickListener(snoozeCloseListener)
        // Width 0 with weight 1 makes the hide text fill whatever width the close text leaves.
        addView(hideForTodayText, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(closeText, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
    }

    fun setCloseTextColor(color: Int) {
        closeText.setTextColor(color)
    }

    fun setHideForTodayTextColor(color: Int) {
        hideForTodayText.setTextColor(color)
    }

    fun setSnoozeBg(color: Int) {
        setBackgroundColor(color)
    }
}
