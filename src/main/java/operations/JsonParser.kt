package operations

import org.json.JSONObject

/**
 * Reads the stored custom properties; a missing or broken value reads as an empty object.
 */
class JsonParser {
    fun parse(json: String?): JSONObject = try {
        JSONObject(json ?: "{}")
    } catch (e: Exception) {
        JSONObject()
    }
}
