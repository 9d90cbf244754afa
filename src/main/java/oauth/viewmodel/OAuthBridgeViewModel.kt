/*
 * Holds flags and LiveData for a token refresh: refreshToken runs TokenRefresher in viewModelScope
 * and publishes its progress and outcome to observers.
 */
package oauth.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import token.TokenRefresher

class OAuthBridgeViewModel : ViewModel() {
  var enabled: Boolean = true
    private set

  /**
   * Unlike the other flags, busy can be set from outside.
   */
  var busy: Boolean = false
  var finished: Boolean = false
    private set
  fun disable() {
    this.enabled = false
  }

  fun markFinished() {
    this.finished = true
  }

  private val loadingState = MutableLiveData<Boolean>()
  private val tokenResult = MutableLiveData<Boolean>()

  init {
    loadingState.value = false
  }

  fun refreshToken() {
    viewModelScope.launch {
      loadingState.value = true
      val success = TokenRefresher().refresh()
      // Loading is cleared before the result is posted, so observers see loading end first.
      loadingState.value = false
      tokenResult.value = success
    }
  }

  val loadingStateLiveData: LiveData<Boolean> get() = loadingState
  val tokenResultLiveData: LiveData<Boolean> get() = tokenResult
}
