// Stand-in for ML Kit selfie segmentation (no registry serves it). In place of the model, the confidence that a
// pixel shows the person is the brightness of the image's Y plane; a raw size mask is sampled to 256x256.
package com.google.mlkit.vision.segmentation

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.segmentation.selfie.SelfieSegmenterOptions
import java.nio.ByteBuffer
import java.nio.ByteOrder

object Segmentation {
    fun getClient(options: SelfieSegmenterOptions) = Segmenter(options)
}

class SegmentationMask(val buffer: ByteBuffer, val width: Int, val height: Int)

class Segmenter(private val options: SelfieSegmenterOptions) {
    fun process(image: InputImage): Task<SegmentationMask> {
        val plane = image.mediaImage!!.planes[0]
        val width = if (options.rawSizeMask) 256 else image.width
        val height = if (options.rawSizeMask) 256 else image.height
        val buffer = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder())
        for (y in 0 until height) {
            for (x in 0 until width) {
                val index = y * image.height / height * plane.rowStride + x * image.width / width * plane.pixelStride
                buffer.putFloat((plane.buffer.get(index).toInt() and 0xFF) / 255f)
            }
        }
        buffer.rewind()
        return Tasks.forResult(SegmentationMask(buffer, width, height))
    }
}
