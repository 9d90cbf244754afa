package adrop.support

import java.util.TimeZone

/**
 * Returns the ID of the JVM's default time zone, such as "Europe/Paris".
 */
object TimeZoneIdProvider : () -> String {
    override fun invoke(): String {
        return TimeZone.getDefault().id
    }
}
