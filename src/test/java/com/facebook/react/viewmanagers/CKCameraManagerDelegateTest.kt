/*
 * Feeds one value per camera prop through the delegate's setProperty and records which manager
 * setter each reaches and with what argument. A dynamic proxy plays the manager, logging the
 * method name and its second argument (the first is the view) and returning null.
 */
package com.facebook.react.viewmanagers

import android.view.View
import com.facebook.react.uimanager.BaseViewManagerInterface
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.lang.reflect.Proxy

/**
 * Combines the base view manager interface with the camera prop interface, so one proxy satisfies
 * both bounds of the delegate's manager type.
 */
interface CameraManager : BaseViewManagerInterface<View>, CKCameraManagerInterface<View>

@RunWith(RobolectricTestRunner::class)
class CKCameraManagerDelegateTest {
    @Test
    fun eachPropReachesItsSetter() {
        val calls = mutableListOf<Pair<String, Any?>>()
        val manager = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(CameraManager::class.java)) { _, m, args ->
            calls += m.name to args[1]
            null
        } as CameraManager
        val delegate = CKCameraManagerDelegate<View, CameraManager>(manager)
        val view = View(RuntimeEnvironment.getApplication())
        val props = listOf("cameraType" to "back", "maxZoom" to 3.0, "resetFocusTimeout" to 1500.9,
            "frameColor" to -16711936.0, "scanBarcode" to true, "zoom" to null, "torchMode" to null,
            "showFrame" to null, "laserColor" to null, "opacity" to 0.5)
        props.forEach { (name, value) -> delegate.setProperty(view, name, value) }
        // Doubles are truncated to Int for resetFocusTimeout (1500.9 gives 1500) and frameColor, a
        // null zoom becomes 0.0 and a null showFrame false, null torchMode and laserColor pass
        // through, and opacity records no call, leaving nine entries.
        assertEquals(listOf("setCameraType" to "back", "setMaxZoom" to 3.0, "setResetFocusTimeout" to 1500,
            "setFrameColor" to -16711936, "setScanBarcode" to true, "setZoom" to 0.0, "setTorchMode" to null,
            "setShowFrame" to false, "setLaserColor" to null), calls)
    }
}
