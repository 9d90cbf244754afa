/*
 * Adds a capture request option that asks the camera to apply its zoom settings override, at the
 * priority the caller gives. This happens only on Android 14 (API 34) and above; on older versions
 * the builder is left unchanged.
 */
package camera

import androidx.camera.core.impl.Config
import android.hardware.camera2.CaptureRequest
import android.os.Build

public object CameraSettingsOverride {
    @JvmStatic
    public fun apply(
        requestOptions: androidx.camera.camera2.impl.Camera2ImplConfig.Builder,
        priority: Config.OptionPriority
    ) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            requestOptions.setCaptureRequestOptionWithPriority(
                CaptureRequest.CONTROL_SETTINGS_OVERRIDE,
                CaptureRequest.CONTROL_SETTINGS_OVERRIDE_ZOOM,
                priority
            )
        }
    }
}
