/*
 * Replaces the camera background in each CameraX frame with a fixed image, using ML Kit selfie
 * segmentation, and hands the result to the Chime SDK as an RGBA video frame. processFrame runs
 * each frame on a Default-dispatcher coroutine. It first refreshes the cached size- and
 * rotation-dependent state, then converts the YUV image to ARGB pixels and requests the
 * segmentation mask in parallel. processFrameOutput blends the background pixels into
 * frameIntArray by mask confidence, and getRGBABuffer packs the result into a direct byte buffer.
 * The pixel arrays, mask and step values are plain fields shared by every launched coroutine, and
 * a size change must reallocate the arrays before the background is redrawn into them.
 */
package cz.dorvezo.softphone.chime.controller.camera

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.YuvImage
import android.media.Image
import android.media.ThumbnailUtils
import android.util.Range
import android.util.Size

import androidx.camera.core.ExperimentalGetImage
import androidx.camera.core.ImageProxy
import androidx.core.graphics.ColorUtils
import androidx.core.util.toRange

import com.amazonaws.services.chime.sdk.meetings.audiovideo.video.VideoFrame
import com.amazonaws.services.chime.sdk.meetings.audiovideo.video.VideoRotation
import com.amazonaws.services.chime.sdk.meetings.audiovideo.video.buffer.VideoFrameRGBABuffer
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.segmentation.Segmentation
import com.google.mlkit.vision.segmentation.SegmentationMask
import com.google.mlkit.vision.segmentation.Segmenter
import com.google.mlkit.vision.segmentation.selfie.SelfieSegmenterOptions

import cz.dorvezo.ali.AndroidUtil

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.ByteBuffer

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * The opt-in is needed because ImageProxy.image, used for the YUV conversion and for the ML Kit
 * input, is marked with ExperimentalGetImage.
 */
@OptIn(ExperimentalGetImage::class)
class BackgroundFrameProcessor : FrameProcessor {


    /**
     * Each processFrame call launches its own coroutine here, so several frames can be in flight
     * at once.
     */
    private val frameScope = CoroutineScope(Dispatchers.Default)

    /**
     * Replaced by checkFrameSize as soon as a frame with other dimensions arrives.
     */
    private var frameSize: Size = Size(640, 480)

    /**
     * Starts at 270 to match videoRotation, so a first frame at 270 degrees does not redraw the
     * background that init already drew for 270.
     */
    private var rotation: Int = 270

    private var videoRotation: VideoRotation = VideoRotation.Rotation270

    /**
     * Rotated, cropped background in row-major ARGB, read at the same index as the frame pixel it
     * may replace.
     */
    private var backgroundIntArray: IntArray = IntArray(frameSize.width * frameSize.height)

    /**
     * Replaced with a fresh array by every processFrameInput call, then edited in place by
     * processFrameOutput.
     */
    private var frameIntArray: IntArray = IntArray(frameSize.width * frameSize.height)

    private val maskThresholds: Range<Float> = (0.3f..0.7f).toRange()

    /**
     * The raw-size mask is read as if it were always 256 by 256, giving maskBufferSize = 65,536
     * floats.
     */
    private val maskWidth = 256

    private val maskHeight = 256

    private val maskBufferSize = maskWidth * maskHeight

    private val segmenter: Segmenter

    private var backgroundImage: Bitmap

    /**
     * Null after a failed segmentation, in which case processFrame reports null instead of a
     * frame.
     */
    private var backgroundMask: SegmentationMask? = null

    /**
     * xD and xR are the quotient and remainder of the mask column step per frame pixel, and yD and
     * yR the matching row values; all are set by updateProcessValues.
     */
    private var xD: Int = 0

    private var yD: Int = 0

    private var xR: Int = 0

    private var yR: Int = 0

    private var xRange: Int = 0

    private var yRange: Int = 0

    init {
        // STREAM_MODE suits a continuous camera feed, and enableRawSizeMask keeps the mask at the
        // model's own size instead of scaling it to the input image.
        val options =
            SelfieSegmenterOptions.Builder()
                .setDetectorMode(SelfieSegmenterOptions.STREAM_MODE)
                .enableRawSizeMask()
                .build()

        segmenter = Segmentation.getClient(options)

        // On IOException the trace is printed and null is handed to use and decodeStream.
        backgroundImage = try {
            AndroidUtil.getAssets().open("segmentation_bg.png")
        } catch (e: IOException) {
            e.printStackTrace()
            null
        }.use { BitmapFactory.decodeStream(it) }
        // updateProcessValues must run first so that backgroundIntArray already has the frame's
        // size when updateBackgroundImage fills it.
        updateProcessValues()
        updateBackgroundImage()
    }

    override fun processFrame(frame: ImageProxy, callback: (VideoFrame?) -> Unit) {
        frameScope.launch {

            if (frame.image == null) {
                callback(null)
                return@launch
            }
            // Both checks must come before processFrameInput, since processFrameOutput indexes
            // both arrays with frameSize and the step fields.
            checkFrameSize(frame)
            checkRotation(frame)

            processFrameInput(frame)

            if (backgroundMask == null) {
                callback(null)
                return@launch
            }

            processFrameOutput()
            val buffer = getRGBABuffer(frameIntArray)

            // The stride is width * 4 because getRGBABuffer writes four bytes per pixel.
            callback(
                VideoFrame(
                    frame.imageInfo.timestamp,
                    VideoFrameRGBABuffer(
                        frame.width,
                        frame.height,
                        buffer,
                        frame.width * 4,
                        Runnable {
                            // This release callback rewinds the buffer, whose position is left at
                            // the end by put in getRGBABuffer.
                            buffer.rewind()
                        }
                    ),
                    videoRotation
                )
            )
        }
    }

    /**
     * For example, going from 640x480 to 1280x720 reallocates both arrays at 921,600 entries,
     * recomputes the step values and redraws the background.
     */
    private fun checkFrameSize(frame: ImageProxy) {
        if (frameSize.width != frame.width || frameSize.height != frame.height) {
            frameSize = Size(frame.width, frame.height)

            updateProcessValues()
            updateBackgroundImage()
        }
    }

    private fun updateProcessValues() {
        backgroundIntArray = IntArray(frameSize.width * frameSize.height)
        frameIntArray = IntArray(frameSize.width * frameSize.height)

        /*
        Well this is kind of harder to explain, but when processing an image with the mask
        values (256 x 256), it needs to process it like it was a 2D Array, but in real life it is
        stored as an 1D Array, so to move between rows and columns, this values are used.
        */
        yD = (maskHeight / frameSize.height) * maskWidth - maskHeight
        yR = maskHeight % frameSize.height
        xD = maskWidth / frameSize.width
        xR = maskWidth % frameSize.width
        // These bound both loops in processFrameOutput and are the limits the running remainders
        // are compared with.
        xRange = frameSize.width
        yRange = frameSize.height
    }

    /**
     * Only the output rotation and the background orientation depend on rotation; the arrays keep
     * their size.
     */
    private fun checkRotation(frame: ImageProxy) {
        if (rotation != frame.imageInfo.rotationDegrees) {
            rotation = frame.imageInfo.rotationDegrees
            videoRotation = getVideoRotation(frame)
            updateBackgroundImage()
        }
    }

    private fun updateBackgroundImage() {
        // extractThumbnail scales the rotated background to cover the frame and crops the centre,
        // so getPixels writes exactly width * height entries.
        val croppedBitmap = ThumbnailUtils.extractThumbnail(
            applyRotation(backgroundImage, rotation),
            frameSize.width,
            frameSize.height
        )
        croppedBitmap.getPixels(
            backgroundIntArray,
            0,
            croppedBitmap.width,
            0,
            0,
            croppedBitmap.width,
            croppedBitmap.height
        )
        // The pixels are already copied, so the crop can be freed at once.
        croppedBitmap.recycle()
    }


    /**
     * Both tasks run concurrently inside coroutineScope, which returns only when both finish; a
     * failed segmentation still replaces frameIntArray but leaves backgroundMask null.
     */
    suspend fun processFrameInput(imageProxy: ImageProxy) = coroutineScope {
        val framePixels = async { YUVImageToRGBArray(imageProxy.image!!) }
        val frameMask = async { getImageBackgroundMask(imageProxy) }

        frameIntArray = framePixels.await()
        backgroundMask = frameMask.await()
    }

    private fun processFrameOutput() {
        // get throws if fewer than maskBufferSize floats remain in the mask buffer.
        val maskBufferFloat = backgroundMask!!.buffer.asFloatBuffer()
        val maskArray = FloatArray(maskBufferSize)
        maskBufferFloat.get(maskArray)

        /*
        Walks the frame while stepping through the mask with integer steps and remainders.
        Pixels below the lower bound take the background, those between the bounds are blended.
        */

        var rowRemainder = 0
        var columnRemainder = 0
        var maskIndex = 0
        // The frame is walked from its last pixel backwards while the mask is walked forwards, so
        // mask index 0 pairs with the bottom-right frame pixel.
        for (y in yRange - 1 downTo 0) {
            // The column remainder restarts on every row, so the column steps of one row do not
            // spill into the next.
            columnRemainder = 0
            for (x in xRange - 1 downTo 0) {
                val confidence = maskArray[maskIndex]
                val imageIndex = y * frameSize.width + x
                // Below 0.3 the background replaces the pixel, from 0.3 up to 0.7 the camera pixel's
                // share rises from 0 to 1, and from 0.7 up the camera pixel is kept.
                if (confidence < maskThresholds.lower) {
                    frameIntArray[imageIndex] = backgroundIntArray[imageIndex]
                } else if (confidence < maskThresholds.upper) {
                    // blendARGB returns the background at ratio 0 and the camera pixel at ratio 1;
                    // a confidence of 0.5 gives (0.5 - 0.3) / 0.4 = 0.5, an even mix.
                    frameIntArray[imageIndex] = ColorUtils.blendARGB(
                        backgroundIntArray[imageIndex],
                        frameIntArray[imageIndex],
                        (confidence - maskThresholds.lower) / (maskThresholds.upper - maskThresholds.lower)
                    )
                }

                // Nearest-neighbour stepping in fixed point: for a 640-wide frame xD = 256 / 640 =
                // 0 and xR = 256, so the remainder passes xRange = 640 about every 2.5 pixels and
                // the mask column advances by one.
                maskIndex += xD
                columnRemainder += xR
                if (columnRemainder >= xRange) {
                    columnRemainder -= xRange
                    maskIndex++
                }
            }
            // For a 480-high frame yD = 0 * 256 - 256 = -256, which undoes a full row's 256 column
            // steps; the mask row advances by maskWidth only when the row remainder (yR = 256)
            // passes yRange = 480.
            maskIndex += yD
            rowRemainder += yR
            if (rowRemainder >= yRange) {
                rowRemainder -= yRange
                maskIndex += maskWidth
            }
        }
    }

    /**
     * Turns the ML Kit task callbacks into a suspending call that resumes with the mask on success
     * and with null on failure.
     */
    suspend fun getImageBackgroundMask(imageProxy: ImageProxy): SegmentationMask? =
        suspendCoroutine { cont ->
            segmenter.process(
                InputImage.fromMediaImage(imageProxy.image!!, getMaskRotation(imageProxy))
            ).addOnSuccessListener {
                cont.resume(it)
            }.addOnFailureListener {
                cont.resume(null)
            }
        }

    /**
     * Builds an NV21 array from the three planes, compresses it to JPEG at quality 50 and decodes
     * that to a bitmap, whose ARGB pixels are returned.
     */
    fun YUVImageToRGBArray(image: Image): IntArray {
        val yBuffer = image.planes[0].buffer
        val uBuffer = image.planes[1].buffer
        val vBuffer = image.planes[2].buffer

        // The last padded row may be short.
        val ySize = image.planes[0].rowStride * image.height
        val uSize = uBuffer.remaining()
        val vSize = vBuffer.remaining()

        val nv21 = ByteArray(ySize + uSize + vSize)

        //U and V are swapped
        yBuffer[nv21, 0, yBuffer.remaining()]
        // NV21 stores V before U after the luma bytes, so the V plane is copied first at offset
        // ySize.
        vBuffer[nv21, ySize, vSize]
        uBuffer[nv21, ySize + vSize, uSize]

        // The strides given are the Y row stride and the row stride of plane 2 for the chroma
        // data.
        val yuvImage = YuvImage(nv21, ImageFormat.NV21, image.width, image.height, intArrayOf(image.planes[0].rowStride, image.planes[2].rowStride))
        val out = ByteArrayOutputStream()
        yuvImage.compressToJpeg(Rect(0, 0, yuvImage.width, yuvImage.height), 50, out)

        val imageBytes = out.toByteArray()

        val array = IntArray(image.width * image.height)
        val bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
        // The array is filled with a row stride of image.width, one int per pixel.
        bitmap.getPixels(array, 0, image.width, 0, 0, image.width, image.height)
        bitmap.recycle()
        return array
    }


    /**
     * For example, the ARGB int 0x80FF0000 becomes the bytes FF, 00, 00, 80 in R, G, B, A order.
     */
    private fun getRGBABuffer(imageIntArray: IntArray): ByteBuffer {
        // Create a byte array to hold the RGBA data
        val byteArray = ByteArray(imageIntArray.size * 4)

        var index = 0
        for (color in imageIntArray) {
            // Extract red, green, blue and alpha components from the ARGB integer
            byteArray[index++] = (color shr 16 and 0xFF).toByte()  // Red component
            byteArray[index++] = (color shr 8 and 0xFF).toByte()   // Green component
            byteArray[index++] = (color and 0xFF).toByte()            // Blue component
            byteArray[index++] = (color shr 24 and 0xFF).toByte()  // Alpha component
        }

        // Create an RGBA byte buffer from the byte array
        return ByteBuffer.allocateDirect(byteArray.size).put(byteArray)
    }

    /**
     * Maps the camera rotation to a background rotation: 0 turns it 180 degrees, 90 turns it -90,
     * 180 leaves it, 270 turns it 90, and any other value leaves it.
     */
    private fun applyRotation(bitmap: Bitmap, rotation: Int): Bitmap {
        return when (rotation) {
            0 -> rotateBitmap(bitmap, 180f)
            90 -> rotateBitmap(bitmap, -90f)
            180 -> bitmap
            270 -> rotateBitmap(bitmap, 90f)
            else -> bitmap // No rotation
        }
    }

    private fun rotateBitmap(source: Bitmap, angle: Float): Bitmap {
        val matrix = Matrix().apply { postRotate(angle) }
        // The filter flag smooths the result, which is a new bitmap when the angle rotates it.
        return Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
    }

    /**
     * Each known rotation is mapped to itself minus 90 degrees, wrapping 0 to 270; unknown values
     * give 0.
     */
    private fun getMaskRotation(imageProxy: ImageProxy): Int {
        return when (imageProxy.imageInfo.rotationDegrees) {
            0 -> 270
            90 -> 0
            180 -> 90
            270 -> 180
            else -> 0
        }
    }

    /**
     * Unknown rotation values fall back to Rotation0.
     */
    private fun getVideoRotation(imageProxy: ImageProxy): VideoRotation {
        return when (imageProxy.imageInfo.rotationDegrees) {
            0 -> VideoRotation.Rotation0
            90 -> VideoRotation.Rotation90
            180 -> VideoRotation.Rotation180
            270 -> VideoRotation.Rotation270
            else -> VideoRotation.Rotation0
        }
    }

}
