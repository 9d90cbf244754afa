package view.pooling

internal class PoolingListenerHolder {
  private val listeners = ArrayList<PoolingContainerListener>()
  fun notifyRelease() {
    // Walks from the last index down, so later-added listeners run first.
    for (i in listeners.lastIndex downTo 0) {
      listeners[i].onRelease()
    }
  }
}
