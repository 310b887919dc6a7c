package cz.dorvezo.softphone.chime.controller.camera

import android.content.Context
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.amazonaws.services.chime.sdk.meetings.audiovideo.video.VideoSink
import com.amazonaws.services.chime.sdk.meetings.audiovideo.video.VideoSource
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.Executors

/** The front camera's frames while started, each through the processor to the sinks. Without a camera none come. */
class CameraVideoSource(private val context: Context, private val processor: FrameProcessor) :
    VideoSource, ImageAnalysis.Analyzer, LifecycleOwner {
    private val sinks = CopyOnWriteArraySet<VideoSink>()
    private val lifecycle = LifecycleRegistry(this)

    override fun getLifecycle(): Lifecycle = lifecycle

    override fun addVideoSink(sink: VideoSink) {
        sinks += sink
    }

    override fun removeVideoSink(sink: VideoSink) {
        sinks -= sink
    }

    init {
        try {
            val provider = ProcessCameraProvider.getInstance(context)
            provider.addListener({
                try {
                    val analysis = ImageAnalysis.Builder().build()
                    analysis.setAnalyzer(Executors.newSingleThreadExecutor(), this)
                    provider.get().bindToLifecycle(this, CameraSelector.DEFAULT_FRONT_CAMERA, analysis)
                } catch (e: Exception) {
                    // no camera to bind
                }
            }, ContextCompat.getMainExecutor(context))
        } catch (e: IllegalStateException) {
            // CameraX cannot start here
        }
    }

    fun start() {
        lifecycle.currentState = Lifecycle.State.RESUMED
    }

    fun stop() {
        lifecycle.currentState = Lifecycle.State.CREATED
    }

    override fun analyze(image: ImageProxy) {
        processor.processFrame(image) { frame ->
            image.close()
            frame?.let { sinks.forEach { sink -> sink.onVideoFrameReceived(it) } }
        }
    }
}
