package sdk

import adrop.support.AppInfo
import adrop.support.ViewVisibilityTracker
import ads.network.AdClient
import ads.threading.UiThreadExecutor
import android.app.Application
import errors.SdkNotInitializedException
import remoteconfig.SdkConfig

/**
 * The SDK's one instance: the application set by SdkInitializer, its settings, network client,
 * background launcher, main-thread executor and visibility tracker.
 */
class AdropSdk private constructor() {
    /**
     * Set by SdkInitializer; a different application gets its own config and client.
     */
    @Volatile
    internal var app: Application? = null
        set(value) {
            if (field !== value) {
                field = value
                currentConfig = null
                currentClient = null
            }
        }

    @Volatile
    private var currentConfig: SdkConfig? = null

    @Volatile
    private var currentClient: AdClient? = null

    /**
     * False when initialize was given target countries that exclude this device's country.
     */
    @Volatile
    var targetsAccepted = true

    /**
     * Created on first use, which must come after the application is set.
     */
    val config: SdkConfig
        get() = currentConfig ?: synchronized(this) {
            currentConfig ?: SdkConfig(application()).also { currentConfig = it }
        }

    private val launcher = SdkLauncher()
    private val executor = UiThreadExecutor()
    private val impressionTracker = ViewVisibilityTracker(executor)

    fun application(): Application = app ?: throw SdkNotInitializedException()

    fun client(): AdClient = currentClient ?: synchronized(this) {
        currentClient ?: AdClient().also { currentClient = it }
    }

    fun scope(): SdkLauncher = launcher

    fun executor(): UiThreadExecutor = executor

    fun getImpressionTracker(): ViewVisibilityTracker = impressionTracker

    /**
     * Throws [SdkNotInitializedException] until SdkInitializer has set the application.
     */
    fun start() {
        application()
    }

    companion object {
        private val instance = AdropSdk()

        @JvmStatic
        fun getInstance(): AdropSdk = instance

        /**
         * An empty list accepts every country; otherwise the device country must be listed.
         */
        @JvmStatic
        fun validateTargets(countries: Array<String>): Boolean =
            countries.isEmpty() || countries.any { it.equals(AppInfo.country, ignoreCase = true) }
    }
}
