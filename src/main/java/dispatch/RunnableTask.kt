/*
 * Adapts a plain Runnable into a scheduler Task that keeps its submission time and context flag;
 * run only forwards to the wrapped block.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package dispatch

import kotlinx.coroutines.classSimpleName
import kotlinx.coroutines.hexAddress
import kotlinx.coroutines.scheduling.Task

internal class RunnableTask(
    @JvmField val block: Runnable,
    submissionTime: Long,
    taskContext: Boolean
) : Task(submissionTime, taskContext) {
    override fun run() {
        block.run()
    }

    /**
     * Combines the block's class name and hex identity address with the submission time and the
     * context label from Tasks.describeContext.
     */
    override fun toString(): String =
        "Task[" + block.classSimpleName + '@' + block.hexAddress + ", " + submissionTime + ", " + Tasks.describeContext(taskContext) + ']'
}
