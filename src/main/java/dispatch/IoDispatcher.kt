package dispatch

import concurrency.Parallelism
import kotlinx.coroutines.H_2
import runtime.ExecutionContext

/**
 * Dispatcher for `Dispatchers.IO` that hands blocking tasks to [Scheduler.submit].
 */
internal object IoDispatcher : H_2() {
    override fun dispatch(context: ExecutionContext, block: Runnable) {
        Scheduler.submit(block, true, false)
    }

    /**
     * Differs from dispatch only in the last submit flag.
     */
    override fun dispatchYield(context: ExecutionContext, block: Runnable) {
        Scheduler.submit(block, true, true)
    }

    override fun limitedParallelism(parallelism: Int, name: String?): H_2 {
        Parallelism.check(parallelism)
        // At or above MAX_SUPPORTED_POOL_SIZE, this dispatcher is returned under the given name
        // rather than a limited view.
        if (parallelism >= Tasks.MAX_SUPPORTED_POOL_SIZE) return Parallelism.withName(this, name)
        return super.limitedParallelism(parallelism, name)
    }

    override fun toString(): String = "Dispatchers.IO"
}
