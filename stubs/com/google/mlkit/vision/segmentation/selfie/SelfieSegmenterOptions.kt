// Stand-in for ML Kit selfie segmentation (no registry serves it): its options; the stand-in always gives a
// raw size mask and has no model, so stream and single-image modes work alike.
package com.google.mlkit.vision.segmentation.selfie

class SelfieSegmenterOptions {
    companion object {
        const val STREAM_MODE = 1
    }

    class Builder {
        fun setDetectorMode(mode: Int) = this

        fun enableRawSizeMask() = this

        fun build() = SelfieSegmenterOptions()
    }
}
