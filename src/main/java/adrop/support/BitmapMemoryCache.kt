/*
 * An LruCache of bitmaps whose capacity is counted in kilobytes, because each entry's size is its
 * byte count divided by 1024.
 */
package adrop.support

import android.graphics.Bitmap
import android.util.LruCache

class BitmapMemoryCache(cacheSize: Int) : LruCache<String, Bitmap>(cacheSize) {
    override fun sizeOf(key: String, value: Bitmap): Int {
        // mem 단위 -> kilobyte로 변경
        return value.byteCount / 1024
    }
}
