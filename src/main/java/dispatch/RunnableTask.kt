package dispatch

import kotlinx.coroutines.O_2

internal class RunnableTask(
    @JvmField val block: Runnable,
    submissionTime: Long,
    taskContext: Boolean
) : Task(submissionTime, taskContext) {
    /**
     * Runs the wrapped block on the calling thread; any exception propagates to the caller.
     */
    override fun run() {
        block.run()
    }

    override fun toString(): String =
        "Task[" + O_2.a(block) + '@' + O_2.b(block) + ", " + submissionTime + ", " + Tasks.describeContext(taskContext) + ']'
}
