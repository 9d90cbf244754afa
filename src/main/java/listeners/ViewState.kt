package listeners

import errors.ErrorCode
import types.AdType

/**
 * Receives the splash ad screen's events on the main thread.
 */
interface ViewState {
    fun onEvent(adType: AdType, errorCode: ErrorCode?, isAdLoaded: Boolean?)
}
