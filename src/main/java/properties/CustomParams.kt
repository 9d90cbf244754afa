/*
 * Collects typed key-value pairs into one JSONObject through a chained builder and wraps it as
 * CustomParams, whose text form is that JSON.
 */
package properties

import operations.JsonParser
import org.json.JSONObject

class CustomParams(private val params: JSONObject) {

  class ParamsBuilder {
    /**
     * Each put returns the builder for chaining, and a repeated key replaces the earlier value.
     */
    private val params = JSONObject()
    fun putString(key: String, value: String): ParamsBuilder {
      this.params.put(key, value)
      return this
    }

    fun putInt(key: String, value: Int): ParamsBuilder {
      this.params.put(key, value)
      return this
    }

    fun putFloat(key: String, value: Float): ParamsBuilder {
      this.params.put(key, value)
      return this
    }

    fun putBoolean(key: String, value: Boolean): ParamsBuilder {
      this.params.put(key, value)
      return this
    }

    fun build(): CustomParams {
      // The builder's own JSONObject is passed, not a copy, so later puts also change this
      // CustomParams.
      return CustomParams(params)
    }
  }

  override fun equals(other: Any?): Boolean {
    if (this === other)
      return true
    if (other !is CustomParams)
      return false
    if (this.params != other.params)
      return false
    return true
  }

  override fun hashCode(): Int {
    return params.hashCode()
  }

  override fun toString(): String {
    return params.toString()
  }

  companion object {
    private val parser = JsonParser()
  }
}
