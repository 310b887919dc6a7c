// Stand-in for ML Kit selfie segmentation (no registry serves it). In place of the model, the confidence that a
// pixel shows the person is the brightness of the image's Y plane, sampled to a raw size mask of 256x256.
package com.google.mlkit.vision.segmentation

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.segmentation.selfie.SelfieSegmenterOptions
import java.nio.ByteBuffer
import java.nio.ByteOrder

object Segmentation {
    fun getClient(options: SelfieSegmenterOptions) = Segmenter()
}

class SegmentationMask(val buffer: ByteBuffer, val width: Int, val height: Int)

class Segmenter {
    fun process(image: InputImage): Task<SegmentationMask> {
        val plane = image.mediaImage!!.planes[0]
        val buffer = ByteBuffer.allocateDirect(256 * 256 * 4).order(ByteOrder.nativeOrder())
        for (y in 0 until 256) {
            for (x in 0 until 256) {
                val index = y * image.height / 256 * plane.rowStride + x * image.width / 256 * plane.pixelStride
                buffer.putFloat((plane.buffer.get(index).toInt() and 0xFF) / 255f)
            }
        }
        buffer.rewind()
        return Tasks.forResult(SegmentationMask(buffer, 256, 256))
    }
}
