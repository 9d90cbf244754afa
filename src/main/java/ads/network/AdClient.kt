/*
 * Builds GraphQL requests for remote config, ads, ad lists and events from the SDK config and the
 * device details in AppInfo, and sends them through one ApiClients instance. Each call goes to its
 * own endpoint client first. When that answer carries no usable data, it repeats the same wrapper
 * once against endpoint client 1. An ACCOUNT_USAGE_LIMIT_EXCEEDED error code, which execute sets
 * for an HTTP 401, stops a call before that second attempt. Results come back as ApiResponse,
 * except events, which collapse to a Boolean.
 */
package ads.network

import adrop.support.AppInfo
import adrop.support.Sha256Hex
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
import com.apollographql.apollo3.api.Optional
import errors.ErrorCode
import sdk.AdropSdk
import startup.SdkInitializer
import types.AdType

class AdClient {
    /**
     * Built when this object is constructed, so the SDK instance must exist before an AdClient is
     * created.
     */
    private val clients = ApiClients()

    suspend fun fetchRemoteConfig(): ApiResponse {
        val conf = AdropSdk.getInstance().config
        // The display tag is sent as a SHA-256 hex digest rather than as plain text.
        val request = ConfigRequest(
            companyId = conf.uid,
            displayType = conf.scope.value,
            displayTag = Sha256Hex.sha256Hex(conf.displayTag),
            bundleId = Optional.present(AppInfo.packageName),
            production = Optional.present(SdkInitializer.isProduction())
        )
        val wrapper = RemoteConfigRequest(request)
        val response = clients.execute(clients.endpointClient(2).query(wrapper))
        if (response.errorCode == ErrorCode.ERROR_CODE_ACCOUNT_USAGE_LIMIT_EXCEEDED) {
            return response
        }
        // A null response after a network error and a missing remoteConfig both lead to the
        // fallback below, and the first error code is then discarded.
        val updatedConfig = (response.response?.data as ConfigWrapper?)?.remoteConfig
        return if (updatedConfig != null) {
            response
        } else {
            clients.execute(clients.endpointClient(1).query(wrapper))
        }
    }

    companion object {
        @JvmStatic
        fun buildRequest(
            adType: String
        ): AdRequest {
            val sdk = AdropSdk.getInstance()
            // Null resources or configuration make this comparison true, so any orientation other
            // than landscape, including an unknown one, is reported as portrait.
            val isPortrait = sdk.application().resources?.configuration?.orientation !=
                    android.content.res.Configuration.ORIENTATION_LANDSCAPE

            // One positional argument is sent as Optional.Absent. requestTime is read at build
            // time, so each call gets a fresh timestamp.
            return AdRequest(
                companyId = sdk.config.uid,
                adType = Optional.present(adType),
                country = Optional.present(AppInfo.country),
                language = Optional.present(AppInfo.locale.toString()),
                timeZoneId = Optional.present(AppInfo.timeZone),
                deviceName = Optional.present(AppInfo.deviceModel),
                osVersion = Optional.present(AppInfo.osVersion),
                scope = Optional.present(sdk.config.scope.value),
                appVersion = Optional.present(AppInfo.appVersion),
                geo = Optional.present(
                    GeoPoint(
                        lat = Optional.present(AppInfo.latitude),
                        lon = Optional.present(AppInfo.longitude)
                    )
                ),
                Optional.Absent,
                isPortrait = Optional.present(isPortrait),
                requestTime = Optional.present(System.currentTimeMillis())
            )
        }
    }

    suspend fun sendEvent(eventName: String, eventType: String): Boolean {
        val request = EventRequest(
            companyId = AdropSdk.getInstance().config.uid,
            eventName = eventName,
            extra = Optional.present(eventType),
            requestTime = System.currentTimeMillis()
        )
        val wrapper = EventRequestWrapper(params = Optional.present(request))
        var response = clients.execute(clients.endpointClient(4).mutation(wrapper))
        if (response.errorCode == ErrorCode.ERROR_CODE_ACCOUNT_USAGE_LIMIT_EXCEEDED) {
            return false
        }
        var result = (response.response?.data as EventResult?)?.event
        // A status other than "ok" returns false at once. Only a null result or status falls back
        // to endpoint client 1, which yields false if it also gives no status.
        return result?.status?.equals("ok") ?: run {
            response = clients.execute(clients.endpointClient(1).mutation(wrapper))
            result = (response.response?.data as EventResult?)?.event
            result?.status?.equals("ok") ?: false
        }
    }

    suspend fun trackEvent(
        type: AdType,
        txId: String,
        unitId: String
    ): Boolean {
        // Blank ids are dropped before joining. For example, ("tx1", "u9") gives "tx1@u9", ("tx1",
        // " ") gives "tx1", and two blanks give an empty string.
        val refined = listOf(txId, unitId).filter { it.isNotBlank() }.joinToString("@")
        return sendEvent(type.name, refined)
    }

    suspend fun requestAds(
        unitId: String
    ): ApiResponse {
        // The unit id is passed as buildRequest's adType, so it is sent in the request's adType
        // field.
        val wrapper = RequestAdsWrapper(
            params = buildRequest(unitId)
        )
        val response = clients.execute(clients.endpointClient(3).query(wrapper))
        if (response.errorCode == ErrorCode.ERROR_CODE_ACCOUNT_USAGE_LIMIT_EXCEEDED) {
            return response
        }
        val ad = (response.response?.data as RequestAdsResult?)?.ad
        return if (ad != null) {
            response
        } else {
            clients.execute(clients.endpointClient(1).query(wrapper))
        }
    }

    suspend fun requestAdList(
        adType: String
    ): ApiResponse {
        val wrapper = RequestAdListWrapper(
            params = buildRequest(adType)
        )
        // Uses the same endpoint client 3 as requestAds; only the wrapper and the result field
        // read (ads rather than ad) differ.
        val response = clients.execute(clients.endpointClient(3).query(wrapper))
        if (response.errorCode == ErrorCode.ERROR_CODE_ACCOUNT_USAGE_LIMIT_EXCEEDED) {
            return response
        }
        val result = (response.response?.data as RequestAdListResult?)?.ads
        return if (result != null) {
            response
        } else {
            clients.execute(clients.endpointClient(1).query(wrapper))
        }
    }
}
