/*
 * Checks that IoDispatcher runs a dispatched task on a thread named DefaultDispatcher-worker, the
 * naming kotlinx coroutines gives its shared scheduler's workers, waiting at most five seconds.
 */
package dispatch

import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.coroutines.EmptyCoroutineContext
import org.junit.Assert.assertTrue
import org.junit.Test

class IoDispatcherTest {
    @Test fun runsBlockingTaskOnSchedulerWorker() {
        val thread = CompletableFuture<Thread>()
        IoDispatcher.dispatch(EmptyCoroutineContext, Runnable { thread.complete(Thread.currentThread()) })
        assertTrue(thread.get(5, TimeUnit.SECONDS).name.startsWith("DefaultDispatcher-worker"))
    }
}
