/*
 * Keeps a view's pooling listeners in insertion order and calls onRelease on all of them.
 */
package view.pooling

import androidx.customview.poolingcontainer.PoolingContainerListener

internal class PoolingListenerHolder {
  private val listeners = ArrayList<PoolingContainerListener>()
  fun add(listener: PoolingContainerListener) {
    listeners.add(listener)
  }

  fun notifyRelease() {
    // The last listener added runs first.
    for (i in listeners.lastIndex downTo 0) {
      listeners[i].onRelease()
    }
  }
}
