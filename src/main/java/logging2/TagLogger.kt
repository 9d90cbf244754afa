/*
 * Writes messages to Logcat at error priority unless the SDK reports production.
 */
package logging2

import android.util.Log
import startup.SdkInitializer

class TagLogger(@JvmField val klass: Class<*>) {
  fun log(message: String): Unit {
    // Nothing is logged when SdkInitializer reports production.
    if (SdkInitializer.isProduction()) {
      return
    }
    // For a class Foo the tag is Adrop::Foo.
    val tag = "${TAG}::${klass.simpleName}"
    Log.e(tag, message)
  }
  companion object {
    private const val TAG = "Adrop"
  }
}
