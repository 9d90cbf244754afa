package remoteconfig

import sdk.AdropSdk

/**
 * Launched at start: fetches the remote config into [config] unless it is still fresh.
 */
class RemoteConfigFetcher(@Suppress("UNUSED_PARAMETER") sdk: AdropSdk, private val config: SdkConfig) : suspend () -> Unit {
    override suspend fun invoke() {
        config.fetchConfigIfStale()
    }
}
