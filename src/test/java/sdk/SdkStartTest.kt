/*
 * Checks SDK start through TestSdk: the app key and a generated uid, and the remote config applied
 * to config. It also checks that a process stop enqueues AdropMetricsFlushWorker with WorkManager
 * and that country targets decide targetsAccepted. The last checks are that a config just fetched
 * is not fetched again and that a usage limit of zero leaves the SDK inactive after the single
 * remote-config request.
 */
package sdk

import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.work.Configuration
import androidx.work.WorkManager
import io.adrop.ads.metrics.AdropMetricsFlushWorker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testing.TestSdk

@RunWith(RobolectricTestRunner::class)
class SdkStartTest {
    /**
     * A getter, so each use reads the instance current after the latest TestSdk.start.
     */
    private val sdk get() = AdropSdk.getInstance()

    @Test
    fun startReadsAppKeyMakesUidAndAppliesRemoteConfig() {
        val server = TestSdk.start()
        val config = sdk.config
        assertEquals("test-app-key", config.getAppKey())
        // 36 is the length of a hyphenated UUID string (8-4-4-4-12 plus four hyphens).
        assertEquals(36, config.uid.length)
        TestSdk.await { config.displayTagMacro == "{{markup}}" }
        assertTrue(config.displayTag.contains("<div id='ad'>{{markup}}</div>"))
        assertTrue(config.active)
        assertEquals(listOf("/remote-config"), server.paths)
    }

    @Test
    fun goingToTheBackgroundEnqueuesTheFlush() {
        val app = RuntimeEnvironment.getApplication()
        // Initialized before the SDK starts, so the work it enqueues lands in this instance, which
        // is queried by tag below.
        WorkManager.initialize(app, Configuration.Builder().build())
        TestSdk.start()
        shadowOf(Looper.getMainLooper()).idle()
        // Cast so the test can drive lifecycle events by hand; ON_START then ON_STOP sends the
        // process to the background.
        val lifecycle = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_START)
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        // WorkManager tags each request with its worker's class name, so this finds exactly the
        // flush requests.
        val flushes = WorkManager.getInstance(app).getWorkInfosByTag(AdropMetricsFlushWorker::class.java.name).get()
        assertEquals(1, flushes.size)
    }

    @Test
    fun countriesOutsideTheTargetsAreRefused() {
        // Targets that do not list the default locale's country are refused; a restart that lists
        // that country is accepted and goes on to contact the server.
        TestSdk.start(targetCountries = arrayOf("ZZ"))
        assertFalse(sdk.targetsAccepted)
        val server = TestSdk.start(targetCountries = arrayOf(java.util.Locale.getDefault().country))
        assertTrue(sdk.targetsAccepted)
        TestSdk.await { server.paths.isNotEmpty() }
    }

    @Test
    fun freshConfigIsNotFetchedAgain() {
        val server = TestSdk.start()
        TestSdk.await { sdk.config.prefs.lastConfigAt > 0 }
        // Called right after a fetch; the 300 ms wait would let any extra request reach the server
        // before the path count is checked.
        sdk.config.fetchConfigIfStale()
        Thread.sleep(300)
        assertEquals(1, server.paths.size)
    }

    @Test
    fun usageLimitMakesTheSdkInactiveWithoutFallback() {
        // With a limit of 0 the first request already counts 1 > 0 and gets 401; the SDK turns
        // inactive and sends nothing else.
        val server = TestSdk.start(usageLimit = 0)
        TestSdk.await { !sdk.config.active }
        assertEquals(listOf("/remote-config"), server.paths)
    }
}
