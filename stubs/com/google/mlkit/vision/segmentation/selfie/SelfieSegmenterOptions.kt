// Stand-in for ML Kit selfie segmentation (no registry serves it): options; the mask is always raw size.
package com.google.mlkit.vision.segmentation.selfie

class SelfieSegmenterOptions {
    companion object {
        const val STREAM_MODE = 1
    }

    class Builder {
        /**
         * The mode is ignored, unlike ML Kit.
         */
        fun setDetectorMode(mode: Int) = this

        fun enableRawSizeMask() = this

        fun build() = SelfieSegmenterOptions()
    }
}
