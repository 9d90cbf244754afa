package popup

import android.app.Activity
import java.lang.ref.WeakReference

/**
 * The popup screen on show, held weakly.
 */
object ActivityHolder {
    var activityRef: WeakReference<Activity>? = null
}
