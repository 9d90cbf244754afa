package camera

import C.a0_2
import android.hardware.camera2.CaptureRequest
import android.os.Build

public object CameraSettingsOverride {
    @JvmStatic
    public fun apply(
        requestOptions: r.a_2.a_3,
        priority: a0_2.c_2
    ) {
        // CONTROL_SETTINGS_OVERRIDE exists only from API 34. On older devices nothing is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            requestOptions.g(
                CaptureRequest.CONTROL_SETTINGS_OVERRIDE,
                CaptureRequest.CONTROL_SETTINGS_OVERRIDE_ZOOM,
                priority
            )
        }
    }
}
