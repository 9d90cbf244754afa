package ads.threading

/**
 * A command that [UiThreadExecutor.post] runs on the main looper after delayMillis.
 */
class DelayedCommand(
    val executor: UiThreadExecutor,
    private val command: Runnable,
    val delayMillis: Long
) : Runnable {
    override fun run() {
        command.run()
    }
}
