/*
 * Runs suspend blocks at once in the calling thread, without a dispatcher, and turns their
 * immediate outcome into completion. startUndispatched installs the completion's thread context
 * around the first run. It then passes any non-suspended result or thrown exception to the
 * completion. invokeInScope and invokeInScopeCatchingCancel run a block with a ScopeCoroutine as
 * its own completion and complete the scope once. They then return the value, rethrow the failure,
 * or report suspension while children are still running. The second variant does not throw when
 * the failure is a timeout raised by this same scope.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.coroutine

import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlin.coroutines.jvm.internal.probeCoroutineResumed
import kotlinx.coroutines.COMPLETING_WAITING_CHILDREN
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.unboxState

internal fun <R, T> (suspend (R) -> T).startUndispatched(receiver: R, completion: Continuation<T>) {
    val actualCompletion = probeCoroutineCreated(completion)
    val value = try {
        val context = actualCompletion.context
        val oldValue = updateThreadContext(context, null)
        try {
            probeCoroutineResumed(actualCompletion)
            startCoroutineUninterceptedOrReturn(receiver, actualCompletion)
        } finally {
            // This runs in finally, so a block that throws still leaves the caller's thread
            // context restored.
            restoreThreadContext(context, oldValue)
        }
    } catch (e: Throwable) {
        actualCompletion.resumeWith(Result.failure(e))
        return
    }
    // A suspended block resumes the completion itself later, so only an immediate result is
    // delivered here.
    if (value !== COROUTINE_SUSPENDED) {
        @Suppress("UNCHECKED_CAST")
        actualCompletion.resumeWith(Result.success(value as T))
    }
}

@PublishedApi
internal fun <T : Any?, R> ScopeCoroutine<T>.invokeInScope(
    receiver: R, block: suspend R.() -> T
): Any? {
    return try {
        block.startCoroutineUninterceptedOrReturn(receiver, this)
    } catch (e: Throwable) {
        CompletedExceptionally(e)
    }.let {
        if (it === COROUTINE_SUSPENDED) COROUTINE_SUSPENDED
        else {
            val state = makeCompletingOnce(it)
            // The block has finished but children are still running, so the scope completes later
            // and resumes its caller.
            if (state === COMPLETING_WAITING_CHILDREN) COROUTINE_SUSPENDED
            else {
                if (state is CompletedExceptionally) throw state.cause
                else state.unboxState()
            }
        }
    }
}

@PublishedApi
internal fun <T : Any?, R> ScopeCoroutine<T>.invokeInScopeCatchingCancel(
    receiver: R, block: suspend R.() -> T
): Any? {
    return try {
        block.startCoroutineUninterceptedOrReturn(receiver, this)
    } catch (e: Throwable) {
        CompletedExceptionally(e)
    }.let { result ->
        if (result === COROUTINE_SUSPENDED) COROUTINE_SUSPENDED
        else {
            val state = makeCompletingOnce(result)
            when {
                state === COMPLETING_WAITING_CHILDREN -> COROUTINE_SUSPENDED
                state is CompletedExceptionally -> {
                    val cause = state.cause
                    // A timeout from this very scope is absorbed: if the block itself failed, its
                    // own exception is thrown, otherwise its returned value comes back.
                    if (cause is TimeoutCancellationException && cause.coroutine === this)
                        if (result is CompletedExceptionally) throw result.cause else result
                    else
                        throw cause
                }
                else -> state.unboxState()
            }
        }
    }
}
