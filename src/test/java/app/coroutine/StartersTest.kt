/*
 * Checks two coroutine start helpers with a counting dispatcher and bare continuations.
 * startCoroutineCancellable must dispatch exactly once and, when dispatch throws, pass the same
 * exception to the caller and to the completion; startUndispatched must run the block on the
 * calling thread until its first suspension.
 */
package app.coroutine

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class StartersTest {
    /**
     * Counts each dispatch before check, so the count rises even when fail makes check throw
     * IllegalStateException; otherwise the block runs at once on the calling thread.
     */
    private class Counting(val fail: Boolean) : CoroutineDispatcher() {
        var dispatched = 0
        override fun dispatch(context: CoroutineContext, block: Runnable) {
            dispatched++
            check(!fail)
            block.run()
        }
    }

    @Test fun cancellableDispatchesAndRethrowsFailedStart() {
        val block: suspend Unit.() -> String = { "ran" }
        val got = mutableListOf<Result<String>>()
        val ok = Counting(false)
        block.startCoroutineCancellable(Unit, Continuation(ok) { got += it })
        assertEquals(1, ok.dispatched)
        assertEquals("ran", got.single().getOrNull())
        got.clear()
        val thrown = runCatching { block.startCoroutineCancellable(Unit, Continuation(Counting(true)) { got += it }) }
        // The very same exception object must reach both the caller and the completion's failure
        // result.
        assertSame(thrown.exceptionOrNull(), got.single().exceptionOrNull())
    }

    @Test fun undispatchedRunsOnCallerUntilFirstSuspension() {
        val steps = mutableListOf<String>()
        val block: suspend (Unit) -> Unit = {
            steps += Thread.currentThread().name
            suspendCoroutine<Unit> { }
            steps += "after"
        }
        block.startUndispatched(Unit, Continuation(EmptyCoroutineContext) { })
        // The empty suspendCoroutine body never resumes, so "after" is never added and steps holds
        // only the calling thread's name.
        assertEquals(listOf(Thread.currentThread().name), steps)
    }
}
