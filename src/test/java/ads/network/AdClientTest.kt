/*
 * Checks the SDK's ad client against a local test server, asserting which server paths each
 * requestAds call reaches and what result or error code comes back. Each test waits for the server
 * to see its first traffic after start, then clears the recorded paths so only the request under
 * test is counted.
 */
package ads.network

import ads.operation.RequestAdsResult
import errors.ErrorCode
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sdk.AdropSdk
import testing.TestSdk

@RunWith(RobolectricTestRunner::class)
class AdClientTest {
    /**
     * A getter, so each use fetches the client from the SDK singleton at that moment rather than
     * once when the test object is built.
     */
    private val client get() = AdropSdk.getInstance().client()

    @Test
    fun adIsRequestedAndAnUnfilledAnswerFallsBackOnce() {
        val server = TestSdk.start()
        TestSdk.await { server.paths.isNotEmpty() }
        server.paths.clear()
        val ad = runBlocking { client.requestAds("banner-unit") }.response?.data as RequestAdsResult
        assertEquals("adrop_b1:101", ad.ad?.adId)
        assertEquals(listOf("/request-ads"), server.paths)
        server.paths.clear()
        val none = runBlocking { client.requestAds("unknown-unit") }
        assertNull((none.response?.data as RequestAdsResult).ad)
        // An unknown unit gets no ad from /request-ads, and the client then asks /graphql; exactly
        // two paths shows the fallback happens once and is not repeated.
        assertEquals(listOf("/request-ads", "/graphql"), server.paths)
    }

    @Test
    fun usageLimitAnswersAtOnce() {
        val server = TestSdk.start(usageLimit = 0)
        TestSdk.await { server.paths.isNotEmpty() }
        server.paths.clear()
        val response = runBlocking { client.requestAds("banner-unit") }
        assertEquals(ErrorCode.ERROR_CODE_ACCOUNT_USAGE_LIMIT_EXCEEDED, response.errorCode)
        // The usage limit error comes back after a single /request-ads call, with no fallback and
        // no retry.
        assertEquals(listOf("/request-ads"), server.paths)
    }

    @Test
    fun failingServerIsRetriedWithBackoff() {
        TestSdk.start()
        TestSdk.stopServer()
        val started = System.currentTimeMillis()
        val response = runBlocking { client.requestAds("banner-unit") }
        val elapsed = System.currentTimeMillis() - started
        assertEquals(ErrorCode.ERROR_CODE_NETWORK, response.errorCode)
        // With the server stopped, the call must take at least 1000 + 2000 + 4000 = 7000 ms, the
        // doubling waits between attempts, before it gives up with ERROR_CODE_NETWORK.
        assertTrue("waited $elapsed ms", elapsed >= 1000 + 2000 + 4000)
    }
}
