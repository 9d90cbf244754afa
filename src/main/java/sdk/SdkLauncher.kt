package sdk

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import logging2.TagLogger

/**
 * Runs SDK work in the background; a failing block is logged and does not stop the others.
 */
class SdkLauncher {
    private val logger = TagLogger(SdkLauncher::class.java)
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO + CoroutineExceptionHandler { _, e -> logger.log("background task failed. $e") }
    )

    fun launch(block: suspend () -> Unit): Job = scope.launch { block() }
}
