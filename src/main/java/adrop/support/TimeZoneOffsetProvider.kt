package adrop.support

import java.util.TimeZone

/**
 * Returns the default time zone's current UTC offset in seconds, including daylight saving; UTC+9
 * gives 32400.
 */
object TimeZoneOffsetProvider : () -> Int {
    override fun invoke(): Int {
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000
    }
}
