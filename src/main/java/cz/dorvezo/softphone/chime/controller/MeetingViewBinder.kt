package cz.dorvezo.softphone.chime.controller

import com.amazonaws.services.chime.sdk.meetings.audiovideo.video.VideoSink
import com.amazonaws.services.chime.sdk.meetings.audiovideo.video.VideoTileState

/** The meeting's video tiles and the views they are bound to. */
class MeetingViewBinder {
    enum class VideoPriority { CONTENT, CAMERA }

    val tiles = LinkedHashMap<Int, VideoTileState>()
    val views = HashMap<Int, VideoSink>()

    fun getActiveVideoCount(priority: VideoPriority) = tiles.values.count {
        priority == if (it.isContent) VideoPriority.CONTENT else VideoPriority.CAMERA
    }
}
