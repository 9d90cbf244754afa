/*
 * Keeps one ViewState per view, created on first use, and attaches a visibility listener to it.
 */
package adrop.support

import ads.threading.UiThreadExecutor
import android.view.View
import java.lang.ref.WeakReference
import java.util.WeakHashMap

class ViewVisibilityTracker(val uiThreadExecutor: UiThreadExecutor) {
    /**
     * Weak keys let a view that is no longer referenced elsewhere drop out of the map without
     * explicit removal.
     */
    val viewStates = WeakHashMap<View, ViewState>()
    val lock = Any()

    fun setVisibilityListener(view: View, listener: VisibilityListener) {
        // The lock makes concurrent callers for the same view share a single ViewState.
        val viewState = synchronized(lock) {
            viewStates.getOrPut(view) {
                ViewState(WeakReference(view), uiThreadExecutor)
            }
        }

        // The listener is assigned outside the lock and replaces any earlier listener for that
        // view.
        viewState.listener = listener
    }
}
