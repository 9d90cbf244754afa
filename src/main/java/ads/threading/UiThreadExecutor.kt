package ads.threading

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor

/**
 * Runs commands on the main looper; post delays a [DelayedCommand] by its own delay.
 */
class UiThreadExecutor : Executor {
    private val handler = Handler(Looper.getMainLooper())

    override fun execute(command: Runnable) {
        handler.post(command)
    }

    fun post(command: DelayedCommand) {
        handler.postDelayed(command, command.delayMillis)
    }
}
