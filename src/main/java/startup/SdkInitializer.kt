package startup

import android.app.Application
import android.util.Log
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import core.SdkCore
import io.adrop.ads.metrics.AdropMetricsFlushWorker
import remoteconfig.RemoteConfigFetcher
import remoteconfig.SdkConfig
import work.OneTimeRequest
import work.WorkScheduler

object SdkInitializer : DefaultLifecycleObserver {
    private var production = false

    @JvmStatic
    @JvmOverloads
    fun initialize(
        context: Application,
        production: Boolean,
        targetCountries: Array<String> = arrayOf()
    ) {
        // Set first, because the check below reads it through isProduction.
        this.production = production
        val c: Class<SdkInitializer> = SdkInitializer::class.java
        // Warns on every initialize call made outside production mode.
        if (!isProduction) {
            Log.w(
                "Zentra::" + c.simpleName, """
     ⚠️ !!ATTENTION!! ⚠️
     Zentra is not in production mode.
     Please make sure that the Zentra SDK is set to production mode before deployment.
     Learn more: https://docs.zentra.example/fundamentals/get-started-with-zentra/add-zentra-to-android#initialize-zentra
     """.trimIndent()
            )
        }
        val sdk: SdkCore = SdkCore.instance()
        // If targets are rejected, the context and config fetch are skipped, but the lifecycle
        // observer is still registered.
        sdk.targetsAccepted = SdkCore.validateTargets(targetCountries)
        if (sdk.targetsAccepted) {
            // Set before getConfig and the remote fetch below run.
            sdk.context = context
            val config: SdkConfig = sdk.getConfig()
            val sdk1: SdkCore = SdkCore.instance()
            // Fetches remote config asynchronously on the SDK scope, starting from the config read
            // just before.
            sdk1.scope().launch(RemoteConfigFetcher(sdk1, config, null))
            sdk.getConfig()
        }
        sdk.executor().execute { SdkInitializer.registerLifecycleObserver() }
    }

    private fun registerLifecycleObserver() {
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
    }

    @JvmStatic
    val isProduction: Boolean
        get() = production

    /**
     * Fires when the whole process goes to the background, not once per activity.
     */
    override fun onStop(owner: LifecycleOwner) {
        super.onStop(owner)
        val application: Application

        try {
            application = SdkCore.instance().application()
        } catch (e: Exception) {
            // No application available, nothing to flush
            return
        }

        // A new one-time request is enqueued on every background transition.
        val flushWorkRequest: OneTimeRequest =
            OneTimeRequest.Builder(AdropMetricsFlushWorker::class.java).build()
        // Flush metrics when the app process goes to the background
        WorkScheduler.getInstance(application).enqueue(flushWorkRequest)
    }
}
