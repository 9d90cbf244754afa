@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package dispatch

import kotlinx.coroutines.scheduling.CoroutineScheduler

internal object Tasks {
    const val MAX_SUPPORTED_POOL_SIZE = CoroutineScheduler.MAX_SUPPORTED_POOL_SIZE

    // kotlinx's own task-context string is private, so it is written here.
    fun describeContext(taskContext: Boolean): String = if (taskContext) "Blocking" else "Non-blocking"
}
