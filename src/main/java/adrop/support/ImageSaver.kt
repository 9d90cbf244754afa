/*
 * Runs as a suspend task that downloads an image, scales it down toward about 1024 pixels, and
 * saves it as a PNG under the app's external pictures directory. The file name is derived from the
 * URL, so an existing file is reused. The callback runs exactly once on every path, whether the
 * file was already there, saved now, or not saved at all.
 */
package adrop.support

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Environment
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.util.zip.CRC32
import kotlin.math.max
import kotlin.math.min

class ImageSaver(val context: Context, val url: String, val callback: () -> Unit) : suspend () -> Unit {
    override suspend operator fun invoke() {
        val directory = File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "images")

        if (directory.exists().not()) {
            directory.mkdirs()
        }

        val urlCrc32 = CRC32()
        urlCrc32.update(url.toByteArray())
        // The name comes from the CRC32 of the URL's bytes, so the same URL always maps to the
        // same file.
        val file = File(directory, "vendor_ad_" + urlCrc32.value + ".png")
        // An existing file counts as done: the callback fires and nothing is downloaded.
        if (file.exists()) {
            callback()
            return
        }

        var inputStream: InputStream? = null
        var fileOutputStream: OutputStream? = null
        var part: File? = null
        try {
            val targetImageSize = 1024
            inputStream = ImageHelper.openStream(url)

            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            BitmapFactory.decodeStream(inputStream, null, options)
            inputStream!!.close()
            // Dividing each side by 1024 and taking the smaller quotient keeps both sides at least
            // about 1024. For 4000x3000 this gives min(3, 2) = 2; a 800x600 image gives 0, which
            // max raises to 1.
            options.inSampleSize = max(1, min(options.outWidth / targetImageSize, options.outHeight / targetImageSize))

            options.inJustDecodeBounds = false
            inputStream = ImageHelper.openStream(url)
            val bm: Bitmap? = BitmapFactory.decodeStream(inputStream, null, options)
            // The temp file is created in the same directory as the target, so the rename below
            // stays within one directory.
            part = File.createTempFile(file.name, null, directory)
            fileOutputStream = FileOutputStream(part)
            // The image is written beside the file and renamed into place, so a reader never sees a
            // part of it, and a failed decode or compress leaves no file behind for a later call.
            if (bm?.compress(Bitmap.CompressFormat.PNG, 90, fileOutputStream) != true || !part.renameTo(file)) part.delete()
        } catch (e: Exception) {
            // A thrown error also removes the partial temp file.
            part?.delete()
        } finally {
            try {
                inputStream?.close()
                fileOutputStream?.close()
            } catch (e: Exception) {
            }

            // Running the callback in finally means it fires after both success and failure.
            callback()
        }
    }
}
