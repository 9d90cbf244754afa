package adrop.support

import android.os.Build

/**
 * Returns the device's Android API level as a decimal string, such as "33".
 */
object SdkVersionProvider : () -> String {
    override fun invoke(): String {
        return Build.VERSION.SDK_INT.toString()
    }
}
