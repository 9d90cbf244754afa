package testing

import adserver.AdServer
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import startup.SdkInitializer
import java.io.File
import java.time.Duration

/**
 * Starts the SDK the way an app does, against the ad server stand-in on the port the test assets
 * name.
 */
object TestSdk {
    private var running: AdServer? = null

    val server: AdServer
        get() = running ?: AdServer(File("stubs/adserver"), 18766).start().also { running = it }

    fun start(production: Boolean = false, targetCountries: Array<String> = arrayOf(), usageLimit: Int? = null): AdServer {
        val server = server
        server.events.clear()
        server.paths.clear()
        server.usageLimits.clear()
        usageLimit?.let { server.usageLimits["test-app-key"] = it }
        SdkInitializer.initialize(RuntimeEnvironment.getApplication(), production, targetCountries)
        return server
    }

    fun stopServer() {
        running?.stop()
        running = null
    }

    /**
     * Runs the main looper, its clock moving with real time, until condition holds; fails after
     * five seconds.
     */
    fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (condition()) return
            check(System.currentTimeMillis() < end) { "condition not met in time" }
            Thread.sleep(20)
        }
    }
}
