package tasks

import kotlinx.coroutines.CoroutineScope
import operations.SendPropertyOperation
import properties.CustomProperties

/**
 * Stores the property, then records the request, which starts a sync.
 */
class SendPropertyTask(private val operation: SendPropertyOperation) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        operation.store()
        CustomProperties.recordRequest(CustomProperties)
    }
}
