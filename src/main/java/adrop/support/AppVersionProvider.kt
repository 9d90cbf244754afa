/*
 * Returns the version name of the package given by AppInfo.packageName, falling back to "unknown"
 * when the lookup fails.
 */
package adrop.support

import sdk.AdropSdk
import android.content.pm.PackageManager
import android.os.Build

object AppVersionProvider : () -> String {
    /**
     * Version name of the package given by AppInfo.packageName; "unknown" if the lookup throws.
     */
    override fun invoke(): String {
        var appVersion = "unknown"
        try {
            val pm = AdropSdk.getInstance().application().packageManager
            // API 33 and later need the PackageInfoFlags overload; older releases take a plain int
            // flag of 0.
            val info = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pm.getPackageInfo(AppInfo.packageName, PackageManager.PackageInfoFlags.of(0))
            } else {
                pm.getPackageInfo(AppInfo.packageName, 0)
            }

            appVersion = info.versionName
        } catch (e: Exception) {

        }

        return appVersion
    }
}
