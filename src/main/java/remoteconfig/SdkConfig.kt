/*
 * Keeps the SDK's runtime settings: uid, HTML display tag, its markup macro, active flag and last
 * fetch time, each written to SdkPrefs when it changes. The constructor restores these from prefs
 * and reads the app key and optional endpoint from a bundled asset. It then makes a new uid when
 * none exists or the app key differs from the saved one. fetchConfigIfStale refreshes the tag,
 * macro and active flag from the server, and serverUrl redirects request paths to the endpoint.
 */
package remoteconfig

import adrop.support.AppDebuggableCheck
import adrop.support.UidGenerator
import ads.operation.ConfigWrapper
import android.app.Application
import android.text.TextUtils
import androidx.core.content.edit
import errors.ErrorCode
import logging2.TagLogger
import prefs.SdkPrefs
import sdk.AdropSdk
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.URL
import java.util.Calendar
import org.json.JSONObject

class SdkConfig(context: Application) {

    val logger = TagLogger(SdkConfig::class.java)
    val prefs: SdkPrefs = SdkPrefs(context)
    var uid = ""
    var displayTag = ""
    var displayTagMacro = ""
    /**
     * Starts true, and init replaces it with the stored flag.
     */
    var active = true
    private var appKey: String? = null

    /**
     * Base URL from the optional "endpoint" setting; it replaces the scheme and host of every
     * server endpoint.
     */
    private var endpoint: String? = null

    /**
     * Starts at 0, so init adopts any positive stored time through saveLastConfigAt.
     */
    private var lastFetchAt: Long = 0

    /**
     * Computed by VersionSupplier on first access.
     */
    val version by lazy(VersionSupplier)

    /**
     * Whether the app is a debug build, sent with every request.
     */
    val scope = lazy(AppDebuggableCheck)

    /**
     * Stored values are restored before the app key is read, because the uid check below compares
     * the freshly read key with the one saved in prefs.
     */
    init {
        updateUid(prefs.getUid())
        updateDisplayTag(prefs.displayTag ?: "<!DOCTYPE html><html style='height:100%'><head><meta charset='utf-8'><meta name='robots' content='noindex'><meta name='robots' content='nofollow'><meta name='robots' content='noarchive'><meta name='robots' content='nosnippet'><meta name='viewport' content='width=device-width,height=device-height,initial-scale=1'><base target='_top'><title>Example Ads Banner</title><style>button, html, p {margin: 0;padding: 0}</style></head><body style='margin:0;padding:0;height:100%'><%= data.markup %></body></html>")
        updateDisplayTagMacro(prefs.displayTagMacro ?: "<%= data.markup %>")
        saveLastConfigAt(prefs.lastConfigAt)
        updateActive(prefs.isActive)

        loadAppKeyFromAssets()

        // A missing uid or a changed app key resets identity: a new uid is generated, the current
        // key is saved and custom properties are cleared.
        if (uid.isNullOrEmpty() || !TextUtils.equals(getAppKey(), prefs.appKey)) {
            updateUid(UidGenerator.generate())
            prefs.setAppKey(getAppKey())
            prefs.clearCustomProperty()
        }
    }

    fun getAppKey(): String {
        return appKey.orEmpty()
    }

    /**
     * Keeps only the path of url and appends it to the endpoint with trailing slashes trimmed. For
     * example, endpoint "base/" with a URL whose path is /v1/ads gives "base/v1/ads". The query
     * and fragment are dropped, and with no endpoint url comes back unchanged.
     */
    fun serverUrl(url: String): String = endpoint?.let { it.trimEnd('/') + URL(url).path } ?: url

    /**
     * Only moves forward: an equal or older timestamp is ignored, and a newer one is committed
     * synchronously.
     */
    fun saveLastConfigAt(timestamp: Long) {
        if (timestamp > lastFetchAt) {
            lastFetchAt = timestamp
            prefs.prefs.edit(commit = true) {
                putLong("adrop_lastConfigAt", timestamp)
            }
        }
    }

    /**
     * Writes only on a change, and commits synchronously.
     */
    fun updateActive(isActive: Boolean) {
        if (isActive != active) {
            active = isActive
            prefs.prefs.edit(commit = true) {
                putBoolean("adrop_active", isActive)
            }
        }
    }

    /**
     * Returns true when the stored time's year, month or day of year is below today's in the
     * default time zone. With no stored time (0) the result is true; a time stored earlier today
     * gives false. The key is the fixed prefix joined directly to unitId.
     */
    fun shouldShowPopup(unitId: String): Boolean {
        val timestamp = prefs.prefs.getLong("adrop_popup_ad_never_show_again_today" + unitId, 0L)
        val currentTimestamp = System.currentTimeMillis()
        val neverShown =
            Calendar.getInstance().apply { timeInMillis = timestamp }.get(Calendar.YEAR) < Calendar.getInstance()
                .apply { timeInMillis = currentTimestamp }.get(Calendar.YEAR) ||
                    Calendar.getInstance().apply { timeInMillis = timestamp }
                        .get(Calendar.MONTH) < Calendar.getInstance()
                        .apply { timeInMillis = currentTimestamp }.get(Calendar.MONTH) ||
                    Calendar.getInstance().apply { timeInMillis = timestamp }
                        .get(Calendar.DAY_OF_YEAR) < Calendar.getInstance()
                        .apply { timeInMillis = currentTimestamp }.get(Calendar.DAY_OF_YEAR)
        return neverShown
    }

    fun fetchConfigIfStale() {
        val now = System.currentTimeMillis()
        // Skip if the last fetch was less than 30 minutes ago
        if (now - lastFetchAt < 30 * 60 * 1000) return

        val instance = AdropSdk.getInstance()
        instance.scope().launch {
            try {
                val apiResponse = instance.client().fetchRemoteConfig()
                // Matches the limit error by reference equality against the ErrorCode constant.
                val limitExceeded: Boolean =
                    apiResponse.errorCode === ErrorCode.ERROR_CODE_ACCOUNT_USAGE_LIMIT_EXCEEDED

                // When there is no response or wrapper, body is null. A data value of another type
                // throws here and ends in the catch log.
                val configResponse = apiResponse.response?.data as ConfigWrapper?
                val body = configResponse?.remoteConfig

                // A missing server value falls back to the same default that init uses.
                val displayTag = body?.displayTag
                    ?: ("<!DOCTYPE html><html style='height:100%'><head><meta charset='utf-8'><meta name='robots' content='noindex'>" +
                            "<meta name='robots' content='nofollow'><meta name='robots' content='noarchive'>" +
                            "<meta name='robots' content='nosnippet'><meta name='viewport' content='width=device-width,height=device-height,initial-scale=1'>" +
                            "<base target='_top'><title>Example Ads Banner</title><style>button, html, p {margin: 0;padding: 0}" +
                            "</style></head><body style='margin:0;padding:0;height:100%'><%= data.markup %></body></html>")
                updateDisplayTag(displayTag)

                val displayTagMacro = body?.displayTagMacro ?: "<%= data.markup %>"
                updateDisplayTagMacro(displayTagMacro)

                // Without a body, a limit-exceeded error turns active off and any other outcome
                // turns it on.
                updateActive(if (body != null) body.active else !limitExceeded)

                // The fetch is stamped even when the limit was exceeded, so the 30-minute window
                // also applies to that case.
                saveLastConfigAt(System.currentTimeMillis())

                if (limitExceeded) {
                    logger.log("remote config failed. " + apiResponse.errorCode)
                }
            } catch (e: Exception) {
                logger.log("remote config failed. " + e)
            }
        }
    }

    /**
     * Reads the asset through the SDK's application context rather than the constructor's.
     * optString gives an empty key when the field is absent, and an empty endpoint becomes null so
     * serverUrl leaves URLs unchanged. Any failure is only logged and leaves appKey null.
     */
    fun loadAppKeyFromAssets() {
        val context = AdropSdk.getInstance().application()
        try {
            val inputStream = context.assets.open("adrop_service.json")
            val jsonString =
                BufferedReader(InputStreamReader(inputStream, Charsets.UTF_8)).use { it.readText() }
            val jsonObject = JSONObject(jsonString)
            appKey = jsonObject.optString("app_key")
            endpoint = jsonObject.optString("endpoint").ifEmpty { null }
        } catch (e: Exception) {
            logger.log("NOT_FOUND /project path/assets/adrop_service.json. " + e)
        }
    }

    /**
     * Empty or unchanged values are ignored, so a blank server value cannot replace the stored
     * tag.
     */
    fun updateDisplayTag(tag: String) {
        if (tag.isNotEmpty() && displayTag != tag) {
            displayTag = tag
            prefs.putString("adrop_displayTag", tag)
        }
    }

    /**
     * Follows the same empty-or-unchanged rule as updateDisplayTag.
     */
    fun updateDisplayTagMacro(macro: String) {
        if (macro.isNotEmpty() && displayTagMacro != macro) {
            displayTagMacro = macro
            prefs.putString("adrop_displayTagMacro", macro)
        }
    }

    /**
     * An empty uid never replaces the current one, and a new uid is written to prefs at once.
     */
    fun updateUid(newUid: String) {
        if (newUid.isNotEmpty() && uid != newUid) {
            uid = newUid
            prefs.putString("adrop_uid", newUid)
        }
    }
}
