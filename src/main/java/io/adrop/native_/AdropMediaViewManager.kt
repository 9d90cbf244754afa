/*
 * Exposes AdropMediaView to React Native under the name "MediaView" and creates a new view for
 * each instance requested.
 */
package io.adrop.native_

import android.content.Context
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import model.AdropMediaView

class AdropMediaViewManager(private val context: Context) : SimpleViewManager<AdropMediaView>() {
  override fun getName(): String {
    return "MediaView"
  }

  override fun createViewInstance(reactContext: ThemedReactContext): AdropMediaView {
    return AdropMediaView(reactContext)
  }
}
