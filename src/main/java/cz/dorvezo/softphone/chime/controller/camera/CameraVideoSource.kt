/*
 * Passes CameraX analysis images through a FrameProcessor and delivers each resulting frame to
 * every registered video sink.
 */
package cz.dorvezo.softphone.chime.controller.camera

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.amazonaws.services.chime.sdk.meetings.audiovideo.video.VideoFrame
import com.amazonaws.services.chime.sdk.meetings.audiovideo.video.VideoSink
import com.amazonaws.services.chime.sdk.meetings.audiovideo.video.VideoSource
import java.util.concurrent.CopyOnWriteArraySet

class CameraVideoSource(private val processor: FrameProcessor) : VideoSource, ImageAnalysis.Analyzer {
    /**
     * A copy-on-write set lets sinks be added or removed while analyze iterates, and adding one
     * twice keeps a single entry.
     */
    private val sinks = CopyOnWriteArraySet<VideoSink>()

    override fun addVideoSink(sink: VideoSink) {
        sinks += sink
    }

    override fun removeVideoSink(sink: VideoSink) {
        sinks -= sink
    }

    override fun analyze(image: ImageProxy) {
        // The image stays open until the processor calls back, and CameraX sends no further image
        // until it is closed; a null frame reaches no sink.
        processor.processFrame(image) { frame ->
            image.close()
            frame?.let { sinks.forEach { sink -> sink.onVideoFrameReceived(it) } }
        }
    }
}

interface FrameProcessor {
    fun processFrame(frame: ImageProxy, callback: (VideoFrame?) -> Unit)
}
