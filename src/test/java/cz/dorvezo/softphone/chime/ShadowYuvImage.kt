// Test-only shadow: the host's YuvImage.compressToJpeg, which Robolectric lacks (NV21 to ARGB, then JPEG).
package cz.dorvezo.softphone.chime

import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.YuvImage
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import java.io.OutputStream

@Implements(YuvImage::class)
class ShadowYuvImage {
    @RealObject
    lateinit var real: YuvImage

    @Implementation
    fun compressToJpeg(rect: Rect, quality: Int, stream: OutputStream): Boolean {
        val w = real.width
        val yuv = real.yuvData
        val s = real.strides
        val argb = IntArray(w * real.height) {
            // Chroma follows the luma plane, and each VU pair covers two columns and two rows, so
            // pixel (5, 3) maps to s[0]*height + s[1] + 4.
            val uv = s[0] * real.height + it / w / 2 * s[1] + (it % w and 1.inv())
            // Uses BT.601 studio range in 10-bit fixed point, where 1192/1024 ≈ 1.164. Luma 235
            // with neutral chroma gives (1192*219) shr 10 = 254.
            val y = 1192 * ((yuv[it / w * s[0] + it % w].toInt() and 0xFF) - 16).coerceAtLeast(0)
            val v = (yuv[uv].toInt() and 0xFF) - 128
            val u = (yuv[uv + 1].toInt() and 0xFF) - 128
            // Infix shr binds looser than + and *, so the whole sum is shifted.
            val r = (y + 1634 * v shr 10).coerceIn(0, 255)
            val g = (y - 833 * v - 400 * u shr 10).coerceIn(0, 255)
            val b = (y + 2066 * u shr 10).coerceIn(0, 255)
            0xFF shl 24 or (r shl 16) or (g shl 8) or b
        }
        return Bitmap.createBitmap(argb, w, real.height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, quality, stream)
    }
}
