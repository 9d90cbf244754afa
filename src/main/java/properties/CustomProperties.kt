/*
 * Checks custom property values and stores, syncs and sends them, along with named events, as
 * coroutine tasks built from operation objects. Every entry point first gets the application
 * through AdropSdk and quietly returns when that throws. recordRequest stores a timestamp under
 * CUSTOM_PROPERTY_REQUEST_AT, and syncIfRequested later reads it to decide whether to sync again.
 * Only the latest sync job is kept.
 */
package properties

import android.content.Context
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import logging2.TagLogger
import operations.SendEventOperation
import operations.SendPropertyOperation
import operations.SyncPropertiesOperation
import org.json.JSONObject
import prefs.SdkPrefs
import sdk.AdropSdk
import tasks.EventSender
import tasks.PropertyUpdater
import tasks.SendEventTask
import tasks.SendPropertyTask
import tasks.SyncPropertiesTask

object CustomProperties {
  internal val logger =
    TagLogger(CustomProperties::class.java)

  @JvmStatic
  fun setCustomProperty(key: String, value: Any?) {
    // A key of exactly 64 characters passes; a longer one is logged and dropped.
    if (key.length > 64) {
      return logger.log(
        "key length(${key.length}) exceeds max length(64), key: $key",
      )
    }
    // Types with no branch, such as Float or any other object, are dropped without a log.
    when (value) {
      is String -> {
        if (value.length > 256) {
          return logger.log(
            "value length(${value.length}) exceeds max length(256), value: $value",
          )
        }
        sendProperty(key, value)
      }
      is Int, is Long, is Double -> {
        // Only the upper bound is checked: 9007199254740992 is logged and dropped, while
        // 9007199254740991 is sent.
        if ((value as Number).toDouble() > 9007199254740991.0) {
          return logger.log(
            "value($value) exceeds max safe integer(9007199254740991)",
          )
        }
        sendProperty(key, value)
      }
      is Boolean -> sendProperty(key, value)
      null -> sendProperty(key, value)
    }
  }

  private val updater = PropertyUpdater()
  private fun sendProperty(key: String, value: Any?) {
    val prefs = try {
      SdkPrefs(AdropSdk.getInstance().application())
    } catch (e: Exception) {
      null
    }
    if (prefs == null) return
    val operation =
      SendPropertyOperation(key, value, prefs)
    // No job is kept here, so property sends never cancel each other or a sync.
    updater.scope.launch(
      block = SendPropertyTask(operation)
    )
  }

  fun syncIfRequested() {
    val prefs = try {
      SdkPrefs(AdropSdk.getInstance().application())
    } catch (e: Exception) {
      null
    }
    if (prefs == null) return
    val requestedAt = prefs.prefs.getLong("CUSTOM_PROPERTY_REQUEST_AT", 0L)
    // Zero means no request was ever recorded, so nothing is synced.
    if (requestedAt == 0L) return
    syncProperties()
  }

  // A new sync cancels the one still running.
  private fun syncProperties() {
    val prefs = try {
      SdkPrefs(AdropSdk.getInstance().application())
    } catch (e: Exception) {
      null
    }
    if (prefs == null) return
    val operation = SyncPropertiesOperation(prefs)
    updater.job?.cancel()
    updater.job = updater.scope.launch(
      block = SyncPropertiesTask(operation)
    )
  }

  @JvmStatic
  fun recordRequest(customProperties: CustomProperties) {
    val prefs = try {
      SdkPrefs(AdropSdk.getInstance().application())
    } catch (e: Exception) {
      null
    }
    if (prefs != null) {
      val timestamp = System.currentTimeMillis()
      val editor = prefs.prefs.edit()
      editor.putLong("CUSTOM_PROPERTY_REQUEST_AT", timestamp)
      // commit writes synchronously, so the timestamp is stored before the sync starts.
      editor.commit()
    }
    syncProperties()
  }

  @JvmStatic
  fun sendEvent(eventName: String, params: CustomParams?) {
    try {
      AdropSdk.getInstance().application()
    } catch (e: Exception) {
      return
    }
    // Null params are sent as an empty JSON object.
    val jsonString = params?.toString() ?: "{}"
    val operation = SendEventOperation(eventName, jsonString)
    // A fresh scope is made on each call from the sender's base context.
    CoroutineScope(sender.baseContext).launch(
      sender.launchContext,
      block = SendEventTask(operation, sender)
    )
  }

  private val sender = EventSender(
    CustomProperties::class.java
  )
  @JvmStatic
  fun loadCustomProperties(): JSONObject {
    val prefs = try {
      val context = AdropSdk.getInstance().application()
      context.getSharedPreferences(
        SdkPrefs.PREFS_NAME,
        Context.MODE_PRIVATE
      )
    } catch (e: Exception) {
      return JSONObject()
    }
    // A missing entry yields an empty object; stored text that is not valid JSON makes the
    // constructor throw JSONException.
    return JSONObject(prefs.getString(SdkPrefs.CUSTOM_PROPERTY, "{}") ?: "{}")
  }

  internal val pending = ConcurrentHashMap<String, Any?>()
}
