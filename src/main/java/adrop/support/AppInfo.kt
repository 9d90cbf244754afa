/*
 * Collects app and device facts for ad requests. The package name, app version and OS version are
 * computed once on first read. The model, locale, country, time zone and location are read fresh
 * on every access. Location is the passive provider's last known fix, so no new fix is ever
 * requested.
 */
package adrop.support

import android.Manifest
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Build
import logging2.TagLogger
import sdk.AdropSdk
import java.util.Locale

/**
 * App and device facts sent with ad requests.
 */
object AppInfo {
    val logger = TagLogger(AppInfo::class.java)

    /**
     * The lazy value is fixed after the first read for the life of the process.
     */
    val packageName: String by lazy(PackageNameProvider)

    val appVersion: String by lazy(AppVersionProvider)

    val osVersion: String by lazy(SdkVersionProvider)

    val deviceModel: String
        get() = Build.MODEL

    val locale: Locale
        get() = Locale.getDefault()

    val country: String
        get() = locale.country

    val timeZone: String
        get() = TimeZoneIdProvider()

    /**
     * 0.0 stands for "no location" when permission is missing or there is no fix. Latitude and
     * longitude each call lastLocation separately, so they can come from different fixes.
     */
    val latitude: Double
        get() = lastLocation()?.latitude ?: 0.0

    val longitude: Double
        get() = lastLocation()?.longitude ?: 0.0

    /**
     * The passive provider's last fix, or null without the location permission.
     */
    private fun lastLocation(): Location? {
        val context = AdropSdk.getInstance().application()
        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) return null
        return try {
            (context.getSystemService(LocationManager::class.java))?.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER)
        } catch (e: SecurityException) {
            // A SecurityException, even after the check passed, gives null as if there were no
            // permission.
            null
        }
    }
}
