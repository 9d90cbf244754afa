/*
 * Starts the SDK by storing the production flag, warning when it is off, and validating the target
 * countries. If the targets are accepted, it also sets the application and launches a remote
 * config fetch. Registration as a process lifecycle observer then goes to the SDK executor on
 * every call, whether or not the targets were accepted. After registration, each process stop
 * enqueues a one-time WorkManager job that flushes metrics.
 */
package startup

import android.app.Application
import android.util.Log
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import io.adrop.ads.metrics.AdropMetricsFlushWorker
import remoteconfig.RemoteConfigFetcher
import remoteconfig.SdkConfig
import sdk.AdropSdk
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

object SdkInitializer : DefaultLifecycleObserver {
    private var production = false

    @JvmStatic
    @JvmOverloads
    fun initialize(
        context: Application,
        production: Boolean,
        targetCountries: Array<String> = arrayOf()
    ) {
        // Stored before the check below, so the warning and isProduction reflect this call's
        // argument.
        this.production = production
        if (!isProduction()) {
            Log.w(
                "Zentra::" + SdkInitializer::class.java.simpleName, """
     ⚠️ !!ATTENTION!! ⚠️
     Zentra is not in production mode.
     Please make sure that the Zentra SDK is set to production mode before deployment.
     Learn more: https://docs.zentra.example/fundamentals/get-started-with-zentra/add-zentra-to-android#initialize-zentra
     """.trimIndent()
            )
        }
        val sdk: AdropSdk = AdropSdk.getInstance()
        // The result gates both the app assignment and the config fetch. If the targets are
        // rejected, neither happens, but observer registration still does.
        sdk.targetsAccepted = AdropSdk.validateTargets(targetCountries)
        if (sdk.targetsAccepted) {
            // Set before the config is read and the remote fetch below runs.
            sdk.app = context
            val config: SdkConfig = sdk.config
            sdk.scope().launch(RemoteConfigFetcher(sdk, config))
        }
        // Runs on the executor instead of inline. LifecycleRegistry.addObserver ignores an
        // observer that is already added, so calling initialize again does not register a second
        // callback.
        sdk.executor().execute { SdkInitializer.registerLifecycleObserver() }
    }

    private fun registerLifecycleObserver() {
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
    }

    @JvmStatic
    fun isProduction(): Boolean = production

    override fun onStop(owner: LifecycleOwner) {
        super.onStop(owner)
        val application: Application

        // Any exception from application() ends the callback before a job is built or enqueued.
        try {
            application = AdropSdk.getInstance().application()
        } catch (e: Exception) {
            // No application available, nothing to flush
            return
        }

        // A new request is built on each stop and enqueued as non-unique work, so each move to the
        // background queues its own flush job.
        val flushWorkRequest: OneTimeWorkRequest =
            OneTimeWorkRequest.Builder(AdropMetricsFlushWorker::class.java).build()
        // Flush metrics when the app process goes to the background
        WorkManager.getInstance(application).enqueue(flushWorkRequest)
    }
}
