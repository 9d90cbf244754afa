package adrop.support

import sdk.AdropSdk
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.widget.ImageView
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.WeakHashMap

/**
 * Shared bitmap cache and loading helpers used by the loader and saver.
 */
object ImageHelper {
    // mem check
    val maxMemory = (Runtime.getRuntime().maxMemory() / 1024).toInt()
    // set cache size
    val cacheSize = maxMemory / 8

    val memoryCache = BitmapMemoryCache(cacheSize)

    // The URL each view asked for last, read on the main thread so that a load that ends late
    // does not replace a newer image.
    private val requestedUrls = WeakHashMap<ImageView, String>()

    // A rounded bitmap is cached apart from the plain one of the same URL.
    fun cacheKey(url: String, circular: Boolean) = if (circular) "$url#circular" else url

    fun loadInto(imageView: ImageView, url: String, circular: Boolean = false) {
        // An empty URL leaves the view untouched.
        if (url.isEmpty()) return

        requestedUrls[imageView] = url

        // Cache hit is shown without starting a download.
        memoryCache.get(cacheKey(url, circular))?.also {
            showBitmap(imageView, it)
            return
        }

        // Clears the view first so a reused view does not keep its old image while the new one
        // loads.
        showBitmap(imageView, null)
        AdropSdk.getInstance().scope().launch(ImageLoader(imageView, url, circular))
    }

    fun showBitmap(view: ImageView, bitmap: Bitmap?, url: String? = null) {
        // The loader runs through the coroutine runner, so the view is only touched via the main
        // executor. A loader's bitmap is shown only while its url is the view's latest request.
        AdropSdk.getInstance().executor().execute {
            if (url == null || requestedUrls[view] == url) view.setImageBitmap(bitmap)
        }
    }

    /**
     * The caller owns the returned stream and must close it.
     */
    @Throws(IOException::class)
    fun openStream(url: String): InputStream {
        val httpURLConnection = URL(url).openConnection() as HttpURLConnection
        httpURLConnection.doInput = true
        httpURLConnection.connect()
        return httpURLConnection.inputStream
    }

    fun roundCorners(src: Bitmap): Bitmap {
        val width = src.width
        val height = src.height
        val output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        val paint = Paint()
        val rect = Rect(0, 0, width, height)
        val rectF = RectF(rect)
        // Radius is half the width, so a square source becomes a circle and a wider one gets
        // rounded ends.
        val roundPx = (width / 2).toFloat()
        paint.isAntiAlias = true
        canvas.drawARGB(0, 0, 0, 0)
        // the mask must be opaque, otherwise SRC_IN leaves nothing visible
        paint.color = 0xff424242.toInt()
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint)
        // SRC_IN keeps source pixels only where the mask was drawn.
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(src, rect, rect, paint)
        return output
    }
}
