/*
 * Checks that refreshToken switches loadingStateLiveData on and back off and posts the stub
 * refresher's answer, here set to true, to tokenResultLiveData.
 */
package oauth.viewmodel

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import token.TokenRefresher

@RunWith(RobolectricTestRunner::class)
class OAuthBridgeViewModelTest {
    @Test fun loadingTrueThenFalseAndPostsAnswer() {
        TokenRefresher.answer = true
        val vm = OAuthBridgeViewModel()
        val loading = mutableListOf<Boolean>()
        vm.loadingStateLiveData.observeForever { loading += it }
        vm.refreshToken()
        shadowOf(Looper.getMainLooper()).idle()
        // The leading false is the value observeForever delivers at once, because the live data
        // already holds false before refreshToken.
        assertEquals(listOf(false, true, false), loading)
        assertEquals(true, vm.tokenResultLiveData.value)
        // Restores the stub's default so other tests see false.
        TokenRefresher.answer = false
    }
}
