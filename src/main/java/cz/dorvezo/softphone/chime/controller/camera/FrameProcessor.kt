package cz.dorvezo.softphone.chime.controller.camera

import androidx.camera.core.ImageProxy
import com.amazonaws.services.chime.sdk.meetings.audiovideo.video.VideoFrame

interface FrameProcessor {
    /** Calls back with the processed frame, or null when none could be made. */
    fun processFrame(frame: ImageProxy, callback: (VideoFrame?) -> Unit)
}
