/*
 * Runs one property sync as a coroutine block and discards the Boolean it returns.
 */
package tasks

import kotlinx.coroutines.CoroutineScope
import operations.SyncPropertiesOperation

class SyncPropertiesTask(private val operation: SyncPropertiesOperation) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        operation.sync()
    }
}
