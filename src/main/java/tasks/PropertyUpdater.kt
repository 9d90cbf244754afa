package tasks

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob

/**
 * Where property writes and syncs run; job is the sync in flight.
 */
class PropertyUpdater {
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    var job: Job? = null
}
