// Stand-in for ML Kit selfie segmentation (no registry serves it): its options.
package com.google.mlkit.vision.segmentation.selfie

class SelfieSegmenterOptions private constructor(val rawSizeMask: Boolean) {
    companion object {
        const val STREAM_MODE = 1
    }

    class Builder {
        private var rawSizeMask = false

        /** The stand-in has no model, so stream and single-image modes work alike. */
        fun setDetectorMode(mode: Int) = this

        fun enableRawSizeMask() = apply { rawSizeMask = true }

        fun build() = SelfieSegmenterOptions(rawSizeMask)
    }
}
