/*
 * Returns the application's package name, or an empty string.
 */
package adrop.support

import sdk.AdropSdk

object PackageNameProvider : () -> String {
    override fun invoke(): String {
        return AdropSdk.getInstance().application().packageName ?: ""
    }
}
