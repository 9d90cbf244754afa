/*
 * Runs as a suspend task that downloads an image, decodes it at a reduced size, rounds it when
 * asked, caches it and hands it to ImageHelper for display. The stream is opened twice: once to
 * read the dimensions and once to decode the pixels. Any failure is swallowed, leaving the view as
 * ImageHelper last set it.
 */
package adrop.support

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.widget.ImageView

class ImageLoader(val imageView: ImageView, val url: String, val circular: Boolean) : suspend () -> Unit {

    override suspend operator fun invoke() {
        try {

            val displayMetrics = imageView.context.resources.displayMetrics
            // Negative layout sizes (MATCH_PARENT, WRAP_CONTENT) fall back to the full screen
            // dimension as the target size.
            val reqWidth =
                if (imageView.layoutParams.width < 0) displayMetrics.widthPixels else imageView.layoutParams.width
            val reqHeight =
                if (imageView.layoutParams.height < 0) displayMetrics.heightPixels else imageView.layoutParams.height

            val memoryCache = ImageHelper.memoryCache
            var inputStream = ImageHelper.openStream(url)

            val options = BitmapFactory.Options()
            // A bounds-only decode fills outWidth and outHeight without allocating pixels. It
            // consumes the stream, which is why the stream is opened again below.
            options.inJustDecodeBounds = true
            inputStream.use { BitmapFactory.decodeStream(it, null, options) }

            var sampleSize = 1
            val height = options.outHeight
            val width = options.outWidth;

            if (height > reqHeight || width > reqWidth) {
                val halfHeight = height / 2;
                val halfWidth = width / 2;

                // The sample size doubles while the halved image still covers the target. For a
                // 4000x3000 image and a 1000x750 target it goes 1, 2, 4, and decoding yields
                // 1000x750.
                while ((halfHeight / sampleSize) >= reqHeight && (halfWidth / sampleSize) >= reqWidth) {
                    sampleSize *= 2;
                }
            }

            options.inSampleSize = sampleSize
            options.inJustDecodeBounds = false
            inputStream = ImageHelper.openStream(url)
            val bitmap: Bitmap? = inputStream.use { BitmapFactory.decodeStream(it, null, options) }

            bitmap?.let {
                var result = it
                if (circular) {
                    // Rounding is applied only below Android 12. On 12 and later, the bitmap is
                    // cached under the circular key unrounded.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                        result = ImageHelper.roundCorners(it)
                    }
                }

                memoryCache.put(ImageHelper.cacheKey(url, circular), result)
                // Passing the url means the bitmap is shown only if this url is still the view's
                // latest request.
                ImageHelper.showBitmap(imageView, result, url)
            }
        } catch (e: Exception) {

        }
    }
}
