// Stand-in for the Amazon Chime SDK (no registry serves it): video types; the render view keeps the last frame.
package com.amazonaws.services.chime.sdk.meetings.audiovideo.video

import android.content.Context
import android.view.View
import com.amazonaws.services.chime.sdk.meetings.audiovideo.video.buffer.VideoFrameRGBABuffer

enum class VideoRotation { Rotation0, Rotation90, Rotation180, Rotation270 }

class VideoFrame(val timestampNs: Long, val buffer: VideoFrameRGBABuffer, val rotation: VideoRotation)

interface VideoSink {
    fun onVideoFrameReceived(frame: VideoFrame)
}

interface VideoSource {
    fun addVideoSink(sink: VideoSink)
    fun removeVideoSink(sink: VideoSink)
}

data class VideoTileState(val tileId: Int, val attendeeId: String, val isContent: Boolean)

/**
 * Only keeps the frame; the SDK's DefaultVideoRenderView is a SurfaceView that draws frames.
 */
class DefaultVideoRenderView(context: Context) : View(context), VideoSink {
    @Volatile
    var frame: VideoFrame? = null

    override fun onVideoFrameReceived(frame: VideoFrame) {
        this.frame = frame
        postInvalidate()
    }
}
