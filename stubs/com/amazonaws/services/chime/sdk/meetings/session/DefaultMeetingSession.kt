// Stand-in for the Amazon Chime SDK's meeting session (no registry serves it): sessions of one meeting id share an
// in-memory meeting. Active speaker: the most recently unmuted attendee who is still unmuted.
package com.amazonaws.services.chime.sdk.meetings.session

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import com.amazonaws.services.chime.sdk.meetings.audiovideo.video.*
import com.amazonaws.services.chime.sdk.meetings.device.MediaDevice
import com.amazonaws.services.chime.sdk.meetings.device.MediaDeviceType
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class MeetingSessionConfiguration(val meetingId: String, val attendeeId: String, val externalUserId: String, val joinToken: String)

data class AttendeeInfo(val attendeeId: String, val externalUserId: String)

class DataMessage(val topic: String, val data: ByteArray, val senderAttendeeId: String, val senderExternalUserId: String)

/**
 * One interface here for callbacks that the SDK splits over AudioVideoObserver, RealtimeObserver,
 * VideoTileObserver, ActiveSpeakerObserver and DataMessageObserver, each added by its own call.
 */
interface AudioVideoObserver {
    /**
     * Has no reconnecting flag, unlike the SDK's onAudioSessionStarted(reconnecting).
     */
    fun onAudioSessionStarted() {}
    /**
     * Has no MeetingSessionStatus argument; the SDK passes one to say why the session stopped.
     */
    fun onAudioSessionStopped() {}
    fun onAttendeesJoined(attendees: List<AttendeeInfo>) {}
    fun onAttendeesLeft(attendees: List<AttendeeInfo>) {}
    fun onAttendeesMuted(attendees: List<AttendeeInfo>) {}
    fun onAttendeesUnmuted(attendees: List<AttendeeInfo>) {}
    fun onActiveSpeakerDetected(attendees: List<AttendeeInfo>) {}
    fun onVideoTileAdded(tileState: VideoTileState) {}
    fun onVideoTileRemoved(tileState: VideoTileState) {}
    fun onDataMessageReceived(dataMessage: DataMessage) {}
}

private val meetings = HashMap<String, Meeting>()

/** The service deletes the meeting: every session in it is dropped. */
fun endMeeting(meetingId: String) {
    meetings.remove(meetingId)?.sessions?.forEach { it.observer?.onAudioSessionStopped(); it.observer = null }
}

private class Meeting {
    val sessions = CopyOnWriteArrayList<DefaultMeetingSession>()
    val unmuted = LinkedHashSet<String>()
    val tiles = LinkedHashMap<VideoTileState, DefaultMeetingSession>()
    var speaker: String? = null
    var nextTileId = 1

    fun notify(to: (DefaultMeetingSession) -> Boolean = { true }, event: AudioVideoObserver.() -> Unit) =
        sessions.filter(to).forEach { it.observer?.event() }

    fun join(session: DefaultMeetingSession) {
        sessions += session
        notify({ it !== session }) { onAttendeesJoined(listOf(session.self)) }
        session.observer?.onAttendeesJoined(sessions.map { it.self })
        session.observer?.onAttendeesMuted(sessions.filter { it.muted }.map { it.self })
        setMuted(session, false)
    }

    fun leave(session: DefaultMeetingSession) {
        tiles.filterValues { it === session }.keys.forEach(::removeTile)
        sessions -= session
        unmuted -= session.self.attendeeId
        notify { onAttendeesLeft(listOf(session.self)) }
        updateSpeaker()
    }

    fun setMuted(session: DefaultMeetingSession, muted: Boolean) {
        session.muted = muted
        unmuted -= session.self.attendeeId
        if (!muted) unmuted += session.self.attendeeId
        notify { if (muted) onAttendeesMuted(listOf(session.self)) else onAttendeesUnmuted(listOf(session.self)) }
        updateSpeaker()
    }

    private fun updateSpeaker() {
        val now = unmuted.lastOrNull()
        if (now != speaker) {
            speaker = now
            notify { onActiveSpeakerDetected(sessions.map { it.self }.filter { it.attendeeId == now }) }
        }
    }

    private fun sees(tile: VideoTileState, session: DefaultMeetingSession) = tiles[tile] === session || session.remoteVideo

    fun addTile(session: DefaultMeetingSession, isContent: Boolean): VideoTileState {
        val id = session.self.attendeeId
        val tile = VideoTileState(nextTileId++, if (isContent) "$id#content" else id, isContent)
        tiles[tile] = session
        notify({ sees(tile, it) }) { onVideoTileAdded(tile) }
        return tile
    }

    fun removeTile(tile: VideoTileState) {
        notify({ sees(tile, it) }) { onVideoTileRemoved(tile) }
        tiles -= tile
    }

    fun remoteTiles(session: DefaultMeetingSession) = tiles.filterValues { it !== session }.keys
}

/**
 * Methods sit on the session itself; in the SDK they are reached through its audioVideo facade.
 */
class DefaultMeetingSession(val configuration: MeetingSessionConfiguration, private val context: Context) : VideoSink {
    private val meeting = meetings.getOrPut(configuration.meetingId) { Meeting() }
    internal val self = AttendeeInfo(configuration.attendeeId, configuration.externalUserId)
    internal var observer: AudioVideoObserver? = null
    internal var muted = false
    internal var remoteVideo = false
    private var localTile: VideoTileState? = null
    private var source: VideoSource? = null
    private val views = ConcurrentHashMap<Int, VideoSink>()
    private var chosenAudioDevice: MediaDevice? = null
    var activeCamera = MediaDeviceType.VIDEO_FRONT_CAMERA
        private set

    val activeAudioDevice get() = chosenAudioDevice ?: listAudioDevices().last()

    /**
     * The SDK's start takes no observer; observers are added beforehand.
     */
    fun start(observer: AudioVideoObserver) {
        check(configuration.joinToken.isNotEmpty() && meetings[configuration.meetingId] === meeting) { "Cannot join" }
        this.observer = observer
        observer.onAudioSessionStarted()
        meeting.join(this)
    }

    fun stop() {
        stopLocalVideo()
        meeting.leave(this)
        observer = null
    }

    fun realtimeLocalMute() = meeting.setMuted(this, true)

    fun realtimeLocalUnmute() = meeting.setMuted(this, false)

    fun startLocalVideo(source: VideoSource? = null, isContent: Boolean = false) {
        stopLocalVideo()
        this.source = source?.also { it.addVideoSink(this) }
        localTile = meeting.addTile(this, isContent)
    }

    fun stopLocalVideo() {
        source?.removeVideoSink(this)
        source = null
        localTile?.let(meeting::removeTile)
        localTile = null
    }

    fun switchCamera() {
        activeCamera = if (activeCamera == MediaDeviceType.VIDEO_FRONT_CAMERA) {
            MediaDeviceType.VIDEO_BACK_CAMERA
        } else {
            MediaDeviceType.VIDEO_FRONT_CAMERA
        }
    }

    fun listAudioDevices(): List<MediaDevice> = listOf(
        MediaDevice("Handset", MediaDeviceType.AUDIO_HANDSET),
        MediaDevice("Speaker", MediaDeviceType.AUDIO_BUILTIN_SPEAKER)
    ) + context.getSystemService(AudioManager::class.java).getDevices(AudioManager.GET_DEVICES_OUTPUTS).mapNotNull {
        when (it.type) {
            AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> MediaDevice("Headset", MediaDeviceType.AUDIO_WIRED_HEADSET)
            else -> null
        }
    }.distinct()

    fun chooseAudioDevice(device: MediaDevice) {
        chosenAudioDevice = device
    }

    fun startRemoteVideo() {
        if (remoteVideo) return
        remoteVideo = true
        meeting.remoteTiles(this).forEach { observer?.onVideoTileAdded(it) }
    }

    fun stopRemoteVideo() {
        if (!remoteVideo) return
        meeting.remoteTiles(this).forEach { observer?.onVideoTileRemoved(it) }
        remoteVideo = false
    }

    /**
     * Does no topic or size check, and every other session receives the message. The SDK throws on
     * an invalid topic or on data over 2 KB, and delivers only to observers of that topic.
     */
    fun realtimeSendDataMessage(topic: String, data: String) {
        val message = DataMessage(topic, data.toByteArray(), self.attendeeId, self.externalUserId)
        meeting.notify({ it !== this }) { onDataMessageReceived(message) }
    }

    fun bindVideoView(view: VideoSink, tileId: Int) {
        views[tileId] = view
    }

    fun unbindVideoView(tileId: Int) {
        views.remove(tileId)
    }

    override fun onVideoFrameReceived(frame: VideoFrame) {
        val tileId = localTile?.tileId ?: return
        meeting.sessions.forEach { it.views[tileId]?.onVideoFrameReceived(frame) }
    }
}
