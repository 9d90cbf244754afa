// Stand-in for CameraX's Config (camera-core is not served): only its OptionPriority enum.
package androidx.camera.core.impl

interface Config {
    enum class OptionPriority { ALWAYS_OVERRIDE, HIGH_PRIORITY_REQUIRED, REQUIRED, OPTIONAL }
}
