package ads.network

import P2.b_2
import P2.c_2
import Pa.A_2
import Pa.w_2
import errors.ErrorCode
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.retry
import logging2.TagLogger
import sdk.AdSdk

/**
 * Every client is built when this object is constructed, and each one reads AdSdk.instance.config,
 * so the SDK instance must already be available.
 */
class ApiClients {
    private val log = TagLogger(ApiClients::class.java)

    private val maxRetries = 3L
    private val initialDelayMs = 1000L
    private val backoffFactor = 2.0

    private val interceptor = w_2 { chain ->
        val authenticatedRequest = chain.p().i()
            .b()
        chain.a(authenticatedRequest)
    }

    private val graphqlClient = AdSdk.instance.config.let {
        createClient("https://api.adnetwork.example/graphql")
    }

    private val remoteConfigClient = AdSdk.instance.config.let {
        createClient("https://api-v2.adnetwork.example/remote-config")
    }

    private val requestAdsClient = AdSdk.instance.config.let {
        createClient("https://api-v2.adnetwork.example/request-ads")
    }

    private val eventsClient = AdSdk.instance.config.let {
        createClient("https://api-v2.adnetwork.example/events")
    }

    private val appSyncClient = AdSdk.instance.config.let {
        createClient("https://appsync.adnetwork.example/graphql")
    }

    /**
     * Only indexes 1 to 5 are valid; any other index throws.
     */
    fun endpointClient(
        index: Int
    ) = when (index) {
        1 -> graphqlClient
        2 -> remoteConfigClient
        3 -> requestAdsClient
        4 -> eventsClient
        5 -> appSyncClient
        else -> throw NoWhenBranchMatchedException()
    }

    fun createClient(url: String) = I2.b_2.a_2().k(url).let {
        val okHttpClient = A_2.a_2().a(interceptor).c()
        T2.b_2.a(it, okHttpClient)
    }.j(true).a()

    suspend fun execute(
        request: I2.a_2<*>
    ): ApiResponse {
        // The app key is read again on every call, so a key change applies to the next request.
        val request = request.a("Authorization", AdSdk.instance.config.getAppKey())
        // Local to each call, so every request starts at 1000 ms. Up to 3 retries make 4 attempts
        // in all, with waits of 1000, 2000 and 4000 ms.
        var backoffTime = initialDelayMs
        return try {
            // Retries with exponential backoff; a 401 answer is not retried.
            val response = request.j()
                .retry(maxRetries) { cause ->
                    val becauseUnauthorized = (cause as? b_2)?.a() == 401
                    if (becauseUnauthorized) return@retry false
                    delay(backoffTime)
                    log.log("retrying request in ${backoffTime}ms.")
                    backoffTime = (backoffTime * backoffFactor).toLong()
                    true
                }.first()
            ApiResponse(response = response, errorCode =  null)
        } catch (e: c_2) {
            ApiResponse(response = null, errorCode = ErrorCode.ERROR_CODE_NETWORK)
        } catch (e: b_2) {
            // A 401 is reported as a usage-limit error, which AdClient uses to skip its fallback
            // call.
            val errorCode = if (e.a() == 401) ErrorCode.ERROR_CODE_ACCOUNT_USAGE_LIMIT_EXCEEDED
            else ErrorCode.ERROR_CODE_NETWORK
            ApiResponse(response = null, errorCode = errorCode)
        } catch (e: Exception) {
            ApiResponse(response = null, errorCode = ErrorCode.ERROR_CODE_NETWORK)
        }
    }
}
