/*
 * Attaches release listeners to views through a holder that is created on first use and kept in a
 * view tag. It fires them either for a view's whole subtree or only for its direct children.
 */
package view.pooling

import android.view.View
import android.view.ViewGroup
import androidx.core.view.allViews
import androidx.core.view.children
import androidx.customview.poolingcontainer.PoolingContainerListener
import androidx.customview.poolingcontainer.R

private val listenerTagKey = R.id.pooling_container_listener_holder_tag
private val isPoolingContainerTagKey = R.id.is_pooling_container_tag

fun View.releaseDescendants() {
  // allViews includes this view itself, and views without listeners get an empty holder.
  for (child in allViews) {
    child.getListenerHolder().notifyRelease()
  }
}

/**
 * Grandchildren are not notified.
 */
fun ViewGroup.releaseChildren() {
  for (child in children) {
    child.getListenerHolder().notifyRelease()
  }
}

private inline fun View.getListenerHolder(): PoolingListenerHolder = (getTag(listenerTagKey) as PoolingListenerHolder?)
  ?: PoolingListenerHolder().also { setTag(listenerTagKey, it) }

fun View.setPoolingContainer(value: Boolean) {
  this.setTag(isPoolingContainerTagKey, value)
}

fun View.addPoolingContainerListener(listener: PoolingContainerListener) {
  getListenerHolder().add(listener)
}
