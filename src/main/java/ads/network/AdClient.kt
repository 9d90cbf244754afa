package ads.network

import J2.v_2
import adtype.AdType
import ads.model.AdRequest
import ads.model.ConfigRequest
import ads.model.EventRequest
import ads.model.GeoPoint
import ads.operation.ConfigWrapper
import ads.operation.EventRequestWrapper
import ads.operation.EventResult
import ads.operation.RemoteConfigRequest
import ads.operation.RequestAdListResult
import ads.operation.RequestAdListWrapper
import ads.operation.RequestAdsResult
import ads.operation.RequestAdsWrapper
import errors.ErrorCode
import sdk.AdSdk
import startup.SdkInitializer
import support.AppInfo
import support.sha256Hex

class AdClient {
    private val clients = ApiClients()

    /**
     * Returns the first answer carrying a remote config. A usage-limit error is returned at once,
     * with no second call; otherwise a reply without a config is retried once on client 1, and
     * that result is returned whatever it holds.
     */
    suspend fun fetchRemoteConfig(): ApiResponse {
        val conf = AdSdk.instance.config
        val request = ConfigRequest(
            companyId = conf.uid,
            displayType = conf.scope.value,
            displayTag = conf.displayTag.sha256Hex,
            bundleId = v_2.a(AppInfo.packageName),
            production = v_2.a(SdkInitializer.isProduction())
        )
        val wrapper = RemoteConfigRequest(request)
        val response = clients.execute(clients.endpointClient(2).s(wrapper))
        if (response.errorCode == ErrorCode.ERROR_CODE_ACCOUNT_USAGE_LIMIT_EXCEEDED) {
            return response
        }
        val updatedConfig = (response.response?.c as ConfigWrapper?)?.remoteConfig
        return if (updatedConfig != null) {
            response
        } else {
            clients.execute(clients.endpointClient(1).s(wrapper))
        }
    }

    companion object {
        @JvmStatic
        fun buildRequest(
            adType: String
        ): AdRequest {
            val sdk = AdSdk.instance
            // True whenever orientation is not landscape, including when resources or
            // configuration are null.
            val isPortrait = sdk.context.resources?.configuration?.orientation !=
                    android.content.res.Configuration.ORIENTATION_LANDSCAPE

            return AdRequest(
                companyId = sdk.config.uid,
                adType = v_2.a(adType),
                country = v_2.a(AppInfo.country),
                language = v_2.a(AppInfo.locale.toString()),
                timeZoneId = v_2.a(AppInfo.timeZone),
                deviceName = v_2.a(AppInfo.deviceModel),
                osVersion = v_2.a(AppInfo.osVersion),
                scope = v_2.a(sdk.config.scope.value),
                appVersion = v_2.a(AppInfo.appVersion),
                geo = v_2.a(
                    GeoPoint(
                        lat = v_2.a(AppInfo.latitude.toDouble()),
                        lon = v_2.a(AppInfo.longitude.toDouble())
                    )
                ),
                v_2.a_2,
                isPortrait = v_2.a(isPortrait),
                requestTime = v_2.a(System.currentTimeMillis())
            )
        }
    }

    /**
     * Only an exact, case-sensitive "ok" counts as success. The fallback to client 1 runs only
     * when no status came back at all; a non-"ok" status returns false without a second call.
     */
    suspend fun sendEvent(eventName: String, eventType: String): Boolean {
        val request = EventRequest(
            companyId = AdSdk.instance.config.uid,
            eventName = eventName,
            extra = v_2.a(eventType),
            requestTime = System.currentTimeMillis()
        )
        val wrapper = EventRequestWrapper(params = v_2.a(request))
        var response = clients.execute(clients.endpointClient(4).r(wrapper))
        if (response.errorCode == ErrorCode.ERROR_CODE_ACCOUNT_USAGE_LIMIT_EXCEEDED) {
            return false
        }
        var result = (response.response?.c as EventResult?)?.event
        return result?.status?.equals("ok") ?: run {
            response = clients.execute(clients.endpointClient(1).r(wrapper))
            result = (response.response?.c as EventResult?)?.event
            result?.status?.equals("ok") ?: false
        }
    }

    suspend fun trackEvent(
        type: AdType,
        key: String,
        value: String
    ): Boolean {
        // Blank parts are dropped before joining: ("slot", "3") gives "slot@3", ("slot", "") gives
        // "slot", and two blanks give "".
        val refined = listOf(key, value).filter { it.isNotBlank() }.joinToString("@")
        return sendEvent(type.name, refined)
    }

    /**
     * Same fallback rule as fetchRemoteConfig: usage-limit errors return at once, and a reply with
     * no ad is retried once on client 1.
     */
    suspend fun requestAds(
        adType: String
    ): ApiResponse {
        val wrapper = RequestAdsWrapper(
            params = buildRequest(adType)
        )
        val response = clients.execute(clients.endpointClient(3).s(wrapper))
        if (response.errorCode == ErrorCode.ERROR_CODE_ACCOUNT_USAGE_LIMIT_EXCEEDED) {
            return response
        }
        val ads = (response.response?.c as RequestAdsResult?)?.ad
        return if (ads != null) {
            return response
        } else {
            clients.execute(clients.endpointClient(1).s(wrapper))
        }
    }

    /**
     * Same fallback rule as requestAds, keyed on a null ads list.
     */
    suspend fun requestAdList(
        adType: String
    ): ApiResponse {
        val wrapper = RequestAdListWrapper(
            params = buildRequest(adType)
        )
        val response = clients.execute(clients.endpointClient(3).s(wrapper))
        if (response.errorCode == ErrorCode.ERROR_CODE_ACCOUNT_USAGE_LIMIT_EXCEEDED) {
            return response
        }
        val result = (response.response?.c as RequestAdListResult?)?.ads
        return if (result != null) {
            return response
        } else {
            clients.execute(clients.endpointClient(1).s(wrapper))
        }
    }
}
