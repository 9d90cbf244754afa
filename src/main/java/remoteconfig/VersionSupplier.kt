/*
 * Supplies the fixed SDK version string as a function object, so it can be passed straight to
 * lazy.
 */
package remoteconfig

internal object VersionSupplier : () -> String {
    private val VERSION: String = "1.1.0"
    override fun invoke(): String {
        return VERSION
    }
}
