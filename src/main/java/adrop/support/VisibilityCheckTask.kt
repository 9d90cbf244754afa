/*
 * Polls a view's visibility, reports every result to the state's listener, and reposts itself with
 * a delay of 200 while the view exists and its tree observer is alive.
 */
package adrop.support

import ads.threading.DelayedCommand

class VisibilityCheckTask(val state: ViewState) : Runnable {
    override fun run() {
        state.viewRef.get()?.also {
            // A view that is not shown or has zero size counts as hidden without querying its
            // on-screen rectangle.
            val isVisible = if (!it.isShown || it.width == 0 || it.height == 0) {
                false
            } else {
                // getGlobalVisibleRect fills state.visibleRect and returns false when no part of
                // the view is on screen.
                it.getGlobalVisibleRect(state.visibleRect)
            }

            if (isVisible) {
                state.listener?.onVisible()
            } else {
                state.listener?.onHidden()
            }
        }

        // Once the view has been collected or its tree observer is dead, the task stops
        // rescheduling itself.
        state.viewRef.get()?.also { view ->
            val viewTree = view.viewTreeObserver
            if (viewTree.isAlive) {
                state.uiThreadExecutor.also {
                    it.post(DelayedCommand(it, this, 200))
                }
            }
        }
    }
}
