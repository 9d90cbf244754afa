package adrop.support

import ads.threading.UiThreadExecutor
import android.graphics.Rect
import android.view.View
import java.lang.ref.WeakReference

/**
 * Visibility state of one tracked view; its first check runs as soon as it is created.
 */
class ViewState(val viewRef: WeakReference<View>, val uiThreadExecutor: UiThreadExecutor) {
    val visibleRect = Rect()
    var listener: VisibilityListener? = null

    init {
        uiThreadExecutor.execute(VisibilityCheckTask(this))
    }
}
