package adrop.support

import ads.core.AdSdk

object PackageNameProvider : () -> String {
    override fun invoke(): String {
        // Falls back to an empty string.
        return AdSdk.getInstance().application().packageName ?: ""
    }
}
