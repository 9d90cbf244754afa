package logging2

import android.util.Log
import startup.AdropInitializer

class TagLogger(@JvmField val klass: Class<*>) {
  fun log(message: String): Unit {
    // Nothing is logged when AdropInitializer reports production.
    if (AdropInitializer.isProduction()) {
      return
    }
    val tag = "${TAG}::${klass.simpleName}"
    Log.e(tag, message)
  }
  companion object {
    private const val TAG = "Adrop"
  }
}
