// Test-only shadow: the host's YuvImage.compressToJpeg, which Robolectric lacks.
package cz.dorvezo.softphone.chime

import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.YuvImage
import java.io.OutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(YuvImage::class)
class ShadowYuvImage {
    @RealObject
    lateinit var real: YuvImage

    @Implementation
    fun compressToJpeg(rect: Rect, quality: Int, stream: OutputStream): Boolean {
        val w = real.width
        val h = real.height
        val yuv = real.yuvData
        val argb = IntArray(w * h)
        for (j in 0 until h) for (i in 0 until w) {
            val y = ((yuv[j * w + i].toInt() and 0xff) - 16).coerceAtLeast(0)
            val uv = w * h + (j shr 1) * w + (i and 1.inv())
            val v = (yuv[uv].toInt() and 0xff) - 128
            val u = (yuv[uv + 1].toInt() and 0xff) - 128
            val c = 1192 * y
            val r = ((c + 1634 * v) shr 10).coerceIn(0, 255)
            val g = ((c - 833 * v - 400 * u) shr 10).coerceIn(0, 255)
            val b = ((c + 2066 * u) shr 10).coerceIn(0, 255)
            argb[j * w + i] = (0xff shl 24) or (r shl 16) or (g shl 8) or b
        }
        val bmp = Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888)
        val out = if (rect.width() == w && rect.height() == h) bmp else Bitmap.createBitmap(bmp, rect.left, rect.top, rect.width(), rect.height())
        return out.compress(Bitmap.CompressFormat.JPEG, quality, stream)
    }
}
