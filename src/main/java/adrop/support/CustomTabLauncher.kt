/*
 * Opens a URL in a Custom Tab and only logs a launch that fails, such as a malformed URL or no
 * browser to handle it.
 */
package adrop.support

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import logging2.TagLogger

object CustomTabLauncher {
    val logger = TagLogger(CustomTabLauncher::class.java)

    fun openUrl(context: Context, url: String) {
        val builder = CustomTabsIntent.Builder()
        val customTabsIntent = builder.build()
        // Starting an activity from a non-Activity context, such as the application, requires the
        // NEW_TASK flag.
        customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        try {
            customTabsIntent.launchUrl(context, Uri.parse(url))
        } catch (e: Exception) {
            logger.log("cannot open $url. $e")
        }
    }
}
