/*
 * Runs one event send as a coroutine block; a false result is only logged, not retried or thrown.
 */
package tasks

import kotlinx.coroutines.CoroutineScope
import operations.SendEventOperation

class SendEventTask(private val operation: SendEventOperation, private val sender: EventSender) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (!operation.send()) sender.logger.log("event ${operation.eventName} was not accepted")
    }
}
