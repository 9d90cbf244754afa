// Stand-in for CameraX's Camera2ImplConfig.Builder (camera-camera2 is not served): keeps each capture-request option with its priority.
package androidx.camera.camera2.impl

import android.hardware.camera2.CaptureRequest
import androidx.camera.core.impl.Config

class Camera2ImplConfig {
    class Builder {
        val options = LinkedHashMap<CaptureRequest.Key<*>, Pair<Any?, Config.OptionPriority>>()

        fun <ValueT> setCaptureRequestOptionWithPriority(
            key: CaptureRequest.Key<ValueT>, value: ValueT, priority: Config.OptionPriority
        ): Builder = apply { options[key] = value to priority }
    }
}
