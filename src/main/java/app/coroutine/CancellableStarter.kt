/*
 * Starts coroutines through their interceptor, so the first resume goes through the dispatcher
 * with cancellation checks. If starting throws, runSafely resumes the given completion with the
 * failure and rethrows it.
 */
package app.coroutine

import kotlinx.coroutines.internal.resumeCancellableWith
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.intercepted

/**
 * fatalCompletion is used only when starting throws; otherwise the result goes to the receiver
 * continuation.
 */
public fun Continuation<Unit>.startCancellable(
    fatalCompletion: Continuation<*>
): Unit = runSafely(fatalCompletion) {
    intercepted().resumeCancellableWith(Result.success(Unit))
}

@JvmName("startCoroutineCancellable")
public fun <R, T> (suspend R.() -> T).startCoroutineCancellable(
    receiver: R, completion: Continuation<T>
): Unit = runSafely(completion) {
    createCoroutineUnintercepted(receiver, completion).intercepted().resumeCancellableWith(Result.success(Unit))
}

private inline fun runSafely(completion: Continuation<*>, block: () -> Unit) {
    try {
        block()
    } catch (e: Throwable) {
        // Fatal exception in coroutine builder (coroutine is not started yet), resume with exception and rethrow it
        completion.resumeWith(Result.failure(e))
        throw e
    }
}
