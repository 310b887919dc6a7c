// Stand-in for ML Kit selfie segmentation (no registry serves it): a 256x256 mask of the image's brightness.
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

class SegmentationMask(val buffer: ByteBuffer)

class Segmenter {
    fun process(image: InputImage): Task<SegmentationMask> {
        // Only media-image input works in this stub; ML Kit also accepts bitmap images, whose
        // mediaImage is null.
        val plane = image.mediaImage!!.planes[0]
        val buffer = ByteBuffer.allocateDirect(256 * 256 * 4).order(ByteOrder.nativeOrder())
        for (y in 0 until 256) {
            for (x in 0 until 256) {
                val index = y * image.height / 256 * plane.rowStride + x * image.width / 256 * plane.pixelStride
                buffer.putFloat((plane.buffer.get(index).toInt() and 0xFF) / 255f)
            }
        }
        buffer.rewind()
        return Tasks.forResult(SegmentationMask(buffer))
    }
}
