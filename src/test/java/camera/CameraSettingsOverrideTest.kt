/*
 * Checks that CameraSettingsOverride.apply adds the zoom settings override option to a Camera2
 * config builder only when the device API level is 34 or more.
 */
package camera

import android.hardware.camera2.CaptureRequest
import android.os.Build
import androidx.camera.camera2.impl.Camera2ImplConfig
import androidx.camera.core.impl.Config.OptionPriority
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class CameraSettingsOverrideTest {
    /**
     * Sets Build.VERSION.SDK_INT by reflection just for the apply call and restores the saved
     * value before returning, so later tests see the real level.
     */
    private fun optionsOn(sdk: Int): Map<*, *> {
        val saved = Build.VERSION.SDK_INT
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        val builder = Camera2ImplConfig.Builder()
        CameraSettingsOverride.apply(builder, OptionPriority.REQUIRED)
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", saved)
        return builder.options
    }

    @Test fun setsZoomOverrideFromSdk34Only() {
        val zoom = CaptureRequest.CONTROL_SETTINGS_OVERRIDE_ZOOM to OptionPriority.REQUIRED
        // On 34 the single option is CONTROL_SETTINGS_OVERRIDE, set to the zoom value at REQUIRED
        // priority; on 33 no option is added.
        assertEquals(mapOf(CaptureRequest.CONTROL_SETTINGS_OVERRIDE to zoom), optionsOn(34))
        assertEquals(emptyMap<Any, Any>(), optionsOn(33))
    }
}
