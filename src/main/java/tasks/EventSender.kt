package tasks

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import logging2.TagLogger

/**
 * Context for sending custom events: background threads, and failures logged under klass.
 */
class EventSender(klass: Class<*>) {
    val logger = TagLogger(klass)
    val baseContext = SupervisorJob() + Dispatchers.IO
    val launchContext = CoroutineExceptionHandler { _, e -> logger.log("send event failed. $e") }
}
