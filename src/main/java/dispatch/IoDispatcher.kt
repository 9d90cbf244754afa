/*
 * Sends coroutine work for this dispatcher to the shared DefaultScheduler, passing true as the
 * second flag in both dispatch and dispatchYield; the two calls differ only in the third flag. A
 * parallelism limit at or above the scheduler's maximum pool size returns this dispatcher instead
 * of a limited view.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package dispatch

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.internal.checkParallelism
import kotlinx.coroutines.internal.namedOrThis
import kotlinx.coroutines.scheduling.DefaultScheduler

/**
 * Dispatcher for `Dispatchers.IO` that hands blocking tasks to [DefaultScheduler.dispatchWithContext].
 */
internal object IoDispatcher : CoroutineDispatcher() {
    override fun dispatch(context: CoroutineContext, block: Runnable) {
        DefaultScheduler.dispatchWithContext(block, true, false)
    }

    override fun dispatchYield(context: CoroutineContext, block: Runnable) {
        DefaultScheduler.dispatchWithContext(block, true, true)
    }

    override fun limitedParallelism(parallelism: Int, name: String?): CoroutineDispatcher {
        // Validation runs first, so an invalid count fails here before either branch below is
        // reached.
        parallelism.checkParallelism()
        // A limit equal to the maximum pool size would restrict nothing, so namedOrThis returns
        // this dispatcher itself, or a named wrapper around it when name is non-null.
        if (parallelism >= Tasks.MAX_SUPPORTED_POOL_SIZE) return namedOrThis(name)
        return super.limitedParallelism(parallelism, name)
    }

    override fun toString(): String = "Dispatchers.IO"
}
