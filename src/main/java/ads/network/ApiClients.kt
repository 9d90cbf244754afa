/*
 * Holds one Apollo client per backend endpoint and runs calls for AdClient, which picks a client
 * by index through endpointClient. execute adds the app key as the Authorization header and
 * retries failed attempts with growing delays. It turns every outcome into an ApiResponse whose
 * errorCode is null on success. An HTTP 401 is not retried and is not mapped to a network error;
 * it is reported as ACCOUNT_USAGE_LIMIT_EXCEEDED.
 */
package ads.network

import com.apollographql.apollo3.ApolloCall
import com.apollographql.apollo3.ApolloClient
import com.apollographql.apollo3.exception.ApolloHttpException
import com.apollographql.apollo3.exception.ApolloNetworkException
import com.apollographql.apollo3.network.okHttpClient
import errors.ErrorCode
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.retry
import logging2.TagLogger
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import sdk.AdropSdk

/**
 * Every client is built when this object is constructed, and each one reads AdropSdk.getInstance().config,
 * so the SDK instance must already be available.
 */
class ApiClients {
    private val log = TagLogger(ApiClients::class.java)

    /**
     * Counts retries after the first attempt, so a call makes at most four attempts.
     */
    private val maxRetries = 3L
    private val initialDelayMs = 1000L
    /**
     * Each retry waits initialDelayMs multiplied by this factor once per earlier retry, giving
     * waits of 1000, 2000 and 4000 ms.
     */
    private val backoffFactor = 2.0

    private val interceptor = Interceptor { chain ->
        val authenticatedRequest = chain.request().newBuilder()
            .build()
        chain.proceed(authenticatedRequest)
    }

    private val graphqlClient = AdropSdk.getInstance().config.let {
        createClient("https://api.adnetwork.example/graphql")
    }

    private val remoteConfigClient = AdropSdk.getInstance().config.let {
        createClient("https://api-v2.adnetwork.example/remote-config")
    }

    private val requestAdsClient = AdropSdk.getInstance().config.let {
        createClient("https://api-v2.adnetwork.example/request-ads")
    }

    private val eventsClient = AdropSdk.getInstance().config.let {
        createClient("https://api-v2.adnetwork.example/events")
    }

    private val appSyncClient = AdropSdk.getInstance().config.let {
        createClient("https://appsync.adnetwork.example/graphql")
    }

    /**
     * Indexes 1 to 5 map to the clients above; any other value throws
     * NoWhenBranchMatchedException.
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

    /**
     * Each client gets its own OkHttpClient with the shared interceptor, and the URL passes
     * through config.serverUrl first. httpExposeErrorBody keeps the HTTP error body available on
     * ApolloHttpException.
     */
    fun createClient(url: String) = ApolloClient.Builder().serverUrl(AdropSdk.getInstance().config.serverUrl(url)).let {
        val okHttpClient = OkHttpClient.Builder().addInterceptor(interceptor).build()
        it.okHttpClient(okHttpClient)
    }.httpExposeErrorBody(true).build()

    suspend fun execute(
        request: ApolloCall<*>
    ): ApiResponse {
        val request = request.addHttpHeader("Authorization", AdropSdk.getInstance().config.getAppKey())
        // Local to each call, so the backoff starts again at initialDelayMs for every execute.
        var backoffTime = initialDelayMs
        return try {
            // Retries with exponential backoff; a 401 answer is not retried.
            val response = request.toFlow()
                .retry(maxRetries) { cause ->
                    val becauseUnauthorized = (cause as? ApolloHttpException)?.statusCode == 401
                    if (becauseUnauthorized) return@retry false
                    delay(backoffTime)
                    log.log("retrying request in ${backoffTime}ms.")
                    backoffTime = (backoffTime * backoffFactor).toLong()
                    true
                }.first()
            ApiResponse(response = response, errorCode =  null)
        } catch (e: ApolloNetworkException) {
            ApiResponse(response = null, errorCode = ErrorCode.ERROR_CODE_NETWORK)
        } catch (e: ApolloHttpException) {
            // Once retries are exhausted, any HTTP status other than 401 becomes
            // ERROR_CODE_NETWORK, as does any other non-cancellation exception below.
            val errorCode = if (e.statusCode == 401) ErrorCode.ERROR_CODE_ACCOUNT_USAGE_LIMIT_EXCEEDED
            else ErrorCode.ERROR_CODE_NETWORK
            ApiResponse(response = null, errorCode = errorCode)
        } catch (e: CancellationException) {
            // A cancelled caller stops here rather than going on as after a network error.
            throw e
        } catch (e: Exception) {
            ApiResponse(response = null, errorCode = ErrorCode.ERROR_CODE_NETWORK)
        }
    }
}
