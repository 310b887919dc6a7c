/*
 * Robolectric checks of background replacement. A synthetic CameraX frame goes either into the
 * meeting screen's camera source or straight into BackgroundFrameProcessor. The test then waits
 * for the RGBA frame that comes out and checks single pixels. CameraFrame takes its luma from a
 * function of (x, y), so which pixels are foreground is known in advance.
 */
package cz.dorvezo.softphone.chime

import android.graphics.*
import android.media.Image
import android.view.*
import androidx.camera.core.*
import androidx.camera.core.impl.TagBundle
import androidx.camera.core.impl.utils.ExifData
import com.amazonaws.services.chime.sdk.meetings.audiovideo.video.*
import com.google.mlkit.common.sdkinternal.MlKitContext
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.softphone.chime.controller.camera.BackgroundFrameProcessor
import java.nio.ByteBuffer
import org.junit.Test
import org.junit.Assert.*
import org.robolectric.RuntimeEnvironment

/** A grey YUV_420_888 camera frame as CameraX hands it over: rows padded (not the last), chroma interleaved. */
class CameraFrame(private val w: Int, private val h: Int, private val rotation: Int, luma: (Int, Int) -> Int) : ImageProxy, ImageInfo {
    private val s = w + 64
    /**
     * Position p is pixel (p % s, p / s). Padding bytes are 255 and the last row has none, so a
     * 640x480 frame needs 704*480 - 64 = 337856 bytes.
     */
    private val y = ByteBuffer.allocateDirect(s * h - 64).apply { while (hasRemaining()) put(position().let { if (it % s < w) luma(it % s, it / s) else 255 }.toByte()) }
    /**
     * Holds h/2 interleaved rows at pixel stride 2; the last row is unpadded and one byte short.
     * Every byte is 128, which means no colour. For 640x480 that is 704*240 - 65 = 168895 bytes.
     */
    private val chroma = ByteBuffer.allocateDirect(s * h / 2 - 65).apply { while (hasRemaining()) put(-128) }
    /**
     * Each call starts its own position at 0; planes 1 and 2 read the same bytes.
     */
    private fun buffer(plane: Int) = (if (plane == 0) y else chroma).duplicate().rewind() as ByteBuffer

    override fun getImage() = object : Image() {
        override fun getFormat() = ImageFormat.YUV_420_888
        override fun getWidth() = w
        override fun getHeight() = h
        override fun getTimestamp() = 1L
        override fun getTransform() = 0
        override fun getScalingMode() = 0
        override fun close() {}
        override fun getPlanes() = Array<Plane>(3) {
            object : Plane() {
                override fun getRowStride() = s
                override fun getPixelStride() = if (it == 0) 1 else 2
                override fun getBuffer() = buffer(it)
            }
        }
    }

    override fun getPlanes() = arrayOf<ImageProxy.PlaneProxy>(object : ImageProxy.PlaneProxy {
        override fun getRowStride() = s
        override fun getPixelStride() = 1
        override fun getBuffer() = buffer(0)
    })

    override fun close() {}
    override fun getCropRect() = Rect(0, 0, w, h)
    override fun setCropRect(rect: Rect?) {}
    override fun getFormat() = ImageFormat.YUV_420_888
    override fun getWidth() = w
    override fun getHeight() = h
    override fun getImageInfo() = this
    override fun getTagBundle(): TagBundle = TagBundle.emptyBundle()
    override fun getTimestamp() = 1L
    override fun getRotationDegrees() = rotation
    override fun populateExifData(exifBuilder: ExifData.Builder) {}
}

class BackgroundTest : MeetingTestBase() {
    /**
     * Starts ML Kit on the Robolectric application, then advances the main looper 10 ms at a time
     * until a frame arrives.
     */
    private fun await(frame: () -> VideoFrame?): VideoFrame {
        MlKitContext.initializeIfNeeded(RuntimeEnvironment.getApplication())
        while (frame() == null) idle(10)
        return frame()!!
    }

    /**
     * Returns red, green and blue of pixel (x, y); for (20, 20) at stride 2560 it reads bytes
     * 51280 to 51282.
     */
    private fun VideoFrame.rgb(x: Int, y: Int) = (0..2).map { buffer.data.get(y * buffer.stride + x * 4 + it).toInt() and 0xFF }

    @Test
    fun longPressReplacesBackgroundAndSwitchesBack() {
        val video = activity.findViewById<View>(R.id.meeting_video)
        video.performLongClick()
        val view = activity.findViewById<ViewGroup>(R.id.meeting_videos).getChildAt(0) as DefaultVideoRenderView
        // Luma is 235 inside a disc of radius 100 around the centre (100² = 10000) and 16 outside
        // it.
        controller.cameraSource!!.analyze(CameraFrame(640, 480, 270) { x, y -> if ((x - 320) * (x - 320) + (y - 240) * (y - 240) < 10000) 235 else 16 })
        val frame = await { view.frame }
        assertEquals(640 * 4, frame.buffer.stride)
        assertEquals(listOf(0, 192, 0), frame.rgb(20, 20))
        assertTrue(frame.rgb(320, 240).all { it > 200 })
        video.performLongClick()
        // The second long press drops the background source while video stays on.
        assertNull(controller.cameraSource)
        assertEquals("Video off", text(R.id.meeting_video))
    }

    @Test
    fun maskWalkBlendsWholeFrame() {
        var frame: VideoFrame? = null
        // Luma 100: confidence 0.39, mostly background.
        BackgroundFrameProcessor().processFrame(CameraFrame(1280, 720, 0) { _, _ -> 100 }) { frame = it }
        val out = await { frame }
        // Green exceeds red by more than 120 at all four corners, so the blend covers the whole
        // 1280x720 frame.
        for ((x, y) in listOf(0 to 0, 1279 to 719, 0 to 719, 1279 to 0)) assertTrue(out.rgb(x, y).let { it[1] - it[0] > 120 })
    }
}
