package tasks

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob

/**
 * Where property writes and syncs run, one at a time so no write loses another; job is the sync in
 * flight.
 */
class PropertyUpdater {
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(1))
    var job: Job? = null
}
