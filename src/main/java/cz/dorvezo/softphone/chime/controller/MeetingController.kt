/*
 * Keeps the state of one meeting session and turns session callbacks into LiveData for the UI.
 * initSession must run first: it stores the listener, room and own attendee id, then starts a
 * DefaultMeetingSession with this object as observer. If start throws IllegalStateException,
 * listener.onError is called and no session is kept, so later session calls do nothing. Attendee,
 * mute, speaker and tile callbacks update currentRosterMap and viewBinder and publish
 * AttendeesUpdateInfo; control messages go through DataMessageHandler.
 */
package cz.dorvezo.softphone.chime.controller

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.amazonaws.services.chime.sdk.meetings.audiovideo.video.VideoSink
import com.amazonaws.services.chime.sdk.meetings.audiovideo.video.VideoTileState
import com.amazonaws.services.chime.sdk.meetings.device.MediaDevice
import com.amazonaws.services.chime.sdk.meetings.device.MediaDeviceType
import com.amazonaws.services.chime.sdk.meetings.session.AttendeeInfo
import com.amazonaws.services.chime.sdk.meetings.session.AudioVideoObserver
import com.amazonaws.services.chime.sdk.meetings.session.DataMessage
import com.amazonaws.services.chime.sdk.meetings.session.DefaultMeetingSession
import com.amazonaws.services.chime.sdk.meetings.session.MeetingSessionConfiguration
import cz.dorvezo.softphone.chime.controller.AttendeesUpdateInfo.Update
import cz.dorvezo.softphone.chime.controller.camera.BackgroundFrameProcessor
import cz.dorvezo.softphone.chime.controller.camera.CameraVideoSource
import cz.dorvezo.softphone.chime.data.AudioFocusInfo
import cz.dorvezo.softphone.chime.data.ChimeJoinMeetingInfo
import cz.dorvezo.softphone.chime.data.ChimeMeetingAttendee
import cz.dorvezo.softphone.chime.data.ChimeMeetingRoom
import cz.dorvezo.softphone.chime.role.UserRole
import org.json.JSONObject

class MeetingController private constructor() : AudioVideoObserver {

    interface Listener {
        fun onMicMutedByModerator()
        fun onCameraDisabledByModerator()
        fun onSelfRoleChanged(userRole: UserRole)
        fun onEndMeetingRequestReceived(attendeeId: String, dataMessageSender: String, endForAll: Boolean, endMeetingReason: Int)
        fun onAudioSessionStarted()
        fun onAudioSessionStopped()
        fun onError()
        fun onMeetingLocked(role: UserRole, meetingLocked: Boolean)
    }

    companion object {
        private var instance: MeetingController? = null

        /**
         * Created on the first call and reused until endMeeting clears it.
         */
        fun getInstance() = instance ?: MeetingController().also { instance = it }
    }

    internal var session: DefaultMeetingSession? = null
    internal var listener: Listener? = null
    internal var cameraSource: CameraVideoSource? = null
    /**
     * Exposed read-only through isInMeeting, isMicMuted and isVideoOn; every update in this class
     * uses setValue, which LiveData allows only on the main thread.
     */
    private val inMeeting = MutableLiveData(false)
    private val micMuted = MutableLiveData(false)
    private val videoOn = MutableLiveData(false)
    val changedAttendees = MutableLiveData<AttendeesUpdateInfo>()
    val changedVideoTiles = MutableLiveData<AttendeesUpdateInfo>()
    val audioFocus = MutableLiveData<AudioFocusInfo>()
    val recordingCreatedBy = MutableLiveData<String>()
    val mediaDeviceType = MutableLiveData<MediaDeviceType>()
    val meetingRoom = MutableLiveData<ChimeMeetingRoom>()
    val viewBinder = MeetingViewBinder()
    val dataMessageHandler = DataMessageHandler(this)
    /**
     * Keyed by attendee id; LinkedHashMap keeps join order, and a rejoin under the same id keeps
     * its first position.
     */
    val currentRosterMap = LinkedHashMap<String, ChimeMeetingAttendee>()
    val currentRosterList get() = currentRosterMap.values.toList()
    var selfAttendeeId: String? = null
        private set
    val selfAttendee get() = currentRosterMap[selfAttendeeId]
    val meetingId get() = meetingRoom.value?.id ?: 0L
    val audioRoutes get() = session?.listAudioDevices().orEmpty()

    fun isInMeeting(): LiveData<Boolean> = inMeeting

    fun isMicMuted(): LiveData<Boolean> = micMuted

    fun isVideoOn(): LiveData<Boolean> = videoOn

    fun initSession(context: Context, listener: Listener, joinInfo: ChimeJoinMeetingInfo, room: ChimeMeetingRoom?) {
        this.listener = listener
        // room may be null; then recordingCreatedBy becomes "" and meetingId reads 0.
        meetingRoom.value = room
        recordingCreatedBy.value = room?.recordingCreatedBy.orEmpty()
        selfAttendeeId = joinInfo.attendeeId
        val session = DefaultMeetingSession(
            MeetingSessionConfiguration(joinInfo.meetingId, joinInfo.attendeeId, joinInfo.externalUserId, joinInfo.joinToken),
            context.applicationContext
        )
        try {
            session.start(this)
        } catch (e: IllegalStateException) {
            listener.onError()
            return
        }
        this.session = session
        // Remote video starts at once; pauseSession and resumeSession stop and restart it later.
        session.startRemoteVideo()
        mediaDeviceType.value = session.activeAudioDevice.type
    }

    fun resumeSession(listener: Listener) {
        this.listener = listener
        session?.startRemoteVideo()
    }

    fun pauseSession() {
        session?.stopRemoteVideo()
    }

    fun endMeeting() {
        session?.stop()
        inMeeting.value = false
        // After this, getInstance builds a new, empty controller, while anyone still holding this
        // one keeps a stopped session.
        instance = null
    }

    fun toggleMute() {
        // Only asks the session; micMuted changes later, when the session reports the self
        // attendee to onAttendeesMuted or onAttendeesUnmuted.
        if (micMuted.value == true) session?.realtimeLocalUnmute() else session?.realtimeLocalMute()
    }

    fun toggleVideo() {
        if (videoOn.value == true) stopVideo() else startVideo()
    }

    private fun startVideo() {
        // Without a session videoOn stays false.
        val session = session ?: return
        session.startLocalVideo(cameraSource)
        videoOn.value = true
    }

    fun stopVideo() {
        session?.stopLocalVideo()
        videoOn.value = false
    }

    fun toggleVideoBackground() {
        // Flips between a camera source with BackgroundFrameProcessor and none, then starts local
        // video with the new value, so this also turns video on.
        cameraSource = if (cameraSource == null) CameraVideoSource(BackgroundFrameProcessor()) else null
        startVideo()
    }

    fun switchCamera() {
        session?.switchCamera()
    }

    /**
     * With two routes this alternates between them; with one or none it returns null and
     * switchAudio does nothing.
     */
    fun getInactiveAudioRoute() = audioRoutes.firstOrNull { it != session?.activeAudioDevice }

    fun switchAudio() {
        getInactiveAudioRoute()?.let(::chooseAudioDevice)
    }

    fun switchAudio(index: Int) {
        // Indexes follow the order of audioRoutes, as listed by ChimeAudioRouteDialogFragment; an
        // index out of range is ignored.
        audioRoutes.getOrNull(index)?.let(::chooseAudioDevice)
    }

    private fun chooseAudioDevice(device: MediaDevice) {
        session?.chooseAudioDevice(device)
        mediaDeviceType.value = device.type
    }

    fun bindVideoView(view: VideoSink, tileId: Int) {
        session?.bindVideoView(view, tileId)
        // Records the sink so removeAllViews can unbind it; binding the same tile again replaces
        // the stored view.
        viewBinder.views[tileId] = view
    }

    fun removeAllViews() {
        viewBinder.views.keys.forEach { session?.unbindVideoView(it) }
        viewBinder.views.clear()
    }

    /**
     * Counts every tile the session reported, bound or not: content tiles for CONTENT, all others
     * for CAMERA.
     */
    fun getActiveVideoCount(priority: MeetingViewBinder.VideoPriority) = viewBinder.tiles.values.count {
        priority == if (it.isContent) MeetingViewBinder.VideoPriority.CONTENT else MeetingViewBinder.VideoPriority.CAMERA
    }

    fun getAttendeeByUserId(userId: String) = currentRosterMap.values.firstOrNull { it.userId == userId }

    /** The meeting server gives each attendee the external user id "userId|name". */
    fun getUserIdFromExternalUserId(externalUserId: String) = externalUserId.substringBefore('|')

    fun setRecordingCreatedBy(userId: String) {
        recordingCreatedBy.value = userId
    }

    fun updateMeetingRoom(room: ChimeMeetingRoom) {
        // Example: previous room unlocked and new room locked gives false != true, so a lock
        // message with room.version goes out; with no previous room, null differs from either
        // value and a message is sent.
        val locked = meetingRoom.value?.lockedMeetingSession
        meetingRoom.value = room
        if (locked != room.lockedMeetingSession) {
            dataMessageHandler.sendLockMeetingMessage(room.lockedMeetingSession, room.version)
        }
    }

    override fun onAudioSessionStarted() {
        inMeeting.value = true
        listener?.onAudioSessionStarted()
    }

    override fun onAudioSessionStopped() {
        listener?.onAudioSessionStopped()
    }

    override fun onAttendeesJoined(attendees: List<AttendeeInfo>) {
        attendees.forEach {
            val userId = getUserIdFromExternalUserId(it.externalUserId)
            // The name is the text after the first '|'; with no '|', userId and name are both the
            // whole external id, so "alice" gives "alice" twice. A rejoin replaces the entry and
            // resets isMuted and isVideoOn to false.
            currentRosterMap[it.attendeeId] = ChimeMeetingAttendee(it.attendeeId, it.externalUserId, userId, it.externalUserId.substringAfter('|'))
        }
        changedAttendees.value = AttendeesUpdateInfo(Update.ATTENDEE, added = attendees.map { it.attendeeId })
    }

    override fun onAttendeesLeft(attendees: List<AttendeeInfo>) {
        attendees.forEach { currentRosterMap.remove(it.attendeeId) }
        changedAttendees.value = AttendeesUpdateInfo(Update.ATTENDEE, removed = attendees.map { it.attendeeId })
    }

    override fun onAttendeesMuted(attendees: List<AttendeeInfo>) = setMuted(attendees, true)

    override fun onAttendeesUnmuted(attendees: List<AttendeeInfo>) = setMuted(attendees, false)

    private fun setMuted(attendees: List<AttendeeInfo>, muted: Boolean) {
        attendees.forEach {
            // Flags change in place on the shared attendee objects that the attendee list draws;
            // unknown ids still appear in changed.
            currentRosterMap[it.attendeeId]?.isMuted = muted
            if (it.attendeeId == selfAttendeeId) micMuted.value = muted
        }
        changedAttendees.value = AttendeesUpdateInfo(Update.ATTENDEE, changed = attendees.map { it.attendeeId })
    }

    override fun onActiveSpeakerDetected(attendees: List<AttendeeInfo>) {
        // The first reported speaker gets focus and the old focus moves to previousFocusedId:
        // focus "A" then the list [B, C] gives focusedId "B", previousFocusedId "A"; an empty list
        // sets focusedId to null.
        audioFocus.value = AudioFocusInfo(attendees.firstOrNull()?.attendeeId, audioFocus.value?.focusedId)
    }

    override fun onVideoTileAdded(tileState: VideoTileState) {
        viewBinder.tiles[tileState.tileId] = tileState
        setVideo(tileState, true)
    }

    override fun onVideoTileRemoved(tileState: VideoTileState) {
        // Forgets the tile and its view and unbinds it, so removeAllViews will not touch that tile
        // again.
        viewBinder.tiles.remove(tileState.tileId)
        viewBinder.views.remove(tileState.tileId)
        session?.unbindVideoView(tileState.tileId)
        setVideo(tileState, false)
    }

    private fun setVideo(tileState: VideoTileState, on: Boolean) {
        currentRosterMap[tileState.attendeeId]?.isVideoOn = on
        val ids = listOf(tileState.attendeeId)
        changedVideoTiles.value = if (on) {
            AttendeesUpdateInfo(Update.VIDEO_STATE, added = ids)
        } else {
            AttendeesUpdateInfo(Update.VIDEO_STATE, removed = ids)
        }
    }

    override fun onDataMessageReceived(dataMessage: DataMessage) = dataMessageHandler.onDataMessageReceived(dataMessage)
}

/**
 * Change set published on changedAttendees and changedVideoTiles; lists not given stay empty,
 * which the has checks report as false.
 */
class AttendeesUpdateInfo(
    val updateType: Update,
    val added: List<String> = emptyList(),
    val removed: List<String> = emptyList(),
    val changed: List<String> = emptyList()
) {
    enum class Update { ATTENDEE, VIDEO_STATE }

    fun hasAdded() = added.isNotEmpty()

    fun hasRemoved() = removed.isNotEmpty()

    fun hasChanged() = changed.isNotEmpty()
}

/**
 * tiles holds every tile the session reported, in order of arrival, which is the order the view
 * lays them out; views holds only sinks bound through bindVideoView; both are keyed by tile id.
 */
class MeetingViewBinder {
    enum class VideoPriority { CONTENT, CAMERA }

    val tiles = LinkedHashMap<Int, VideoTileState>()
    val views = HashMap<Int, VideoSink>()
}

/** Control messages {"type": ...} on [TOPIC]; a moderator's mute, disable_camera, role and remove name "attendeeId". */
class DataMessageHandler(private val controller: MeetingController) {
    companion object {
        const val TOPIC = "meeting_control"
    }

    fun sendTerminateMeetingMessage() = send("terminate")

    fun sendStartRecordingMessage() = send("recording_start")

    fun sendStopRecordingMessage() = send("recording_stop")

    fun sendLockMeetingMessage(locked: Boolean, version: Int) = send("lock", JSONObject().put("locked", locked).put("version", version))

    /**
     * "type" is put into the given object itself, so the extra fields and the type go out as one
     * JSON text; nothing is sent without a session.
     */
    private fun send(type: String, message: JSONObject = JSONObject()) =
        controller.session?.realtimeSendDataMessage(TOPIC, message.put("type", type).toString())

    fun onDataMessageReceived(message: DataMessage) {
        if (message.topic != TOPIC) return
        // The data is decoded as UTF-8; a payload that is not a JSON object, or has no "type",
        // throws JSONException out of this method.
        val json = JSONObject(String(message.data))
        val listener = controller.listener
        val room = controller.meetingRoom.value
        // The sender's roster name if known, else the sender's raw external user id.
        val sender = controller.currentRosterMap[message.senderAttendeeId]?.name ?: message.senderExternalUserId
        // optString gives "" when "attendeeId" is missing, so such messages are never for me, and
        // forMe is always false while selfAttendeeId is null.
        val forMe = json.optString("attendeeId") == controller.selfAttendeeId
        // Unknown types are ignored; terminate and remove both reach onEndMeetingRequestReceived
        // with reason 0, endForAll true for terminate and false for remove.
        when (json.getString("type")) {
            "terminate" -> listener?.onEndMeetingRequestReceived(message.senderAttendeeId, sender, true, 0)
            "recording_start" ->
                controller.setRecordingCreatedBy(controller.getUserIdFromExternalUserId(message.senderExternalUserId))
            "recording_stop" -> controller.setRecordingCreatedBy("")
            "lock" -> if (room != null) {
                val locked = json.getBoolean("locked")
                // Written directly instead of through updateMeetingRoom, so a received lock change
                // is not broadcast again.
                controller.meetingRoom.value = room.copy(lockedMeetingSession = locked, version = json.getInt("version"))
                listener?.onMeetingLocked(room.myRole, locked)
            }
            "mute" -> if (forMe) {
                controller.session?.realtimeLocalMute()
                listener?.onMicMutedByModerator()
            }
            "disable_camera" -> if (forMe) {
                controller.stopVideo()
                listener?.onCameraDisabledByModerator()
            }
            "role" -> if (forMe && room != null) {
                // valueOf throws IllegalArgumentException for a name that is not a UserRole
                // constant.
                val role = UserRole.valueOf(json.getString("role"))
                controller.meetingRoom.value = room.copy(myRole = role)
                listener?.onSelfRoleChanged(role)
            }
            "remove" -> if (forMe) listener?.onEndMeetingRequestReceived(message.senderAttendeeId, sender, false, 0)
        }
    }
}
