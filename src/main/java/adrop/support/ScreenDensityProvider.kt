package adrop.support

import sdk.AdropSdk
import android.content.res.Resources

/**
 * Returns the screen height in density-independent pixels as a Double; for example, 2400 px at
 * density 3.0 gives 800.0.
 */
object ScreenDensityProvider : () -> Any {
    override fun invoke(): Any {
        val screenHeight = Resources.getSystem().displayMetrics.heightPixels
        val context = AdropSdk.getInstance().application()
        val heightDp = screenHeight / context.resources.displayMetrics.density

        return heightDp.toDouble()
    }
}
