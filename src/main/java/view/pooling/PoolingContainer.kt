package view.pooling

import android.view.View
import android.view.ViewGroup
import androidx.core.view.M_2
import androidx.core.view.N_2

private val listenerTagKey = R.id.pooling_container_listener_holder_tag
private val isPoolingContainerTagKey = R.id.is_pooling_container_tag

fun View.releaseDescendants() {
  for (child in N_2.a(this)) {
    child.getListenerHolder().notifyRelease()
  }
}

fun ViewGroup.releaseChildren() {
  for (child in M_2.a(this)) {
    child.getListenerHolder().notifyRelease()
  }
}

/**
 * Creates and stores a holder on first access, so later calls on the same view reuse it.
 */
private inline fun View.getListenerHolder(): PoolingListenerHolder = (getTag(listenerTagKey) as PoolingListenerHolder?)
  ?: PoolingListenerHolder().also { setTag(listenerTagKey, it) }

fun View.setPoolingContainer(value: Boolean) {
  // Kept as a view tag, so it stays with the view.
  this.setTag(isPoolingContainerTagKey, value)
}
