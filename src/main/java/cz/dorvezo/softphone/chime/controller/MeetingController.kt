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
import cz.dorvezo.softphone.chime.controller.camera.BackgroundFrameProcessor
import cz.dorvezo.softphone.chime.controller.camera.CameraVideoSource
import cz.dorvezo.softphone.chime.data.AudioFocusInfo
import cz.dorvezo.softphone.chime.data.ChimeJoinMeetingInfo
import cz.dorvezo.softphone.chime.data.ChimeMeetingAttendee
import cz.dorvezo.softphone.chime.data.ChimeMeetingRoom
import cz.dorvezo.softphone.chime.role.UserRole

/** The running meeting's media session and its state, kept across activity instances until the meeting ends. */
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

        fun getInstance() = instance ?: MeetingController().also { instance = it }
    }

    private lateinit var context: Context
    internal var session: DefaultMeetingSession? = null
    internal var listener: Listener? = null
    private var cameraSource: CameraVideoSource? = null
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
        this.context = context.applicationContext
        this.listener = listener
        meetingRoom.value = room
        recordingCreatedBy.value = room?.recordingCreatedBy.orEmpty()
        selfAttendeeId = joinInfo.attendeeId
        val session = DefaultMeetingSession(
            MeetingSessionConfiguration(joinInfo.meetingId, joinInfo.attendeeId, joinInfo.externalUserId, joinInfo.joinToken),
            this.context
        )
        try {
            session.start(this)
        } catch (e: IllegalStateException) {
            listener.onError()
            return
        }
        this.session = session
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

    /** Stops the session and drops this state, so that a later join starts afresh. */
    fun endMeeting() {
        session?.stop()
        cameraSource?.stop()
        inMeeting.value = false
        instance = null
    }

    fun toggleMute() {
        if (micMuted.value == true) session?.realtimeLocalUnmute() else session?.realtimeLocalMute()
    }

    fun toggleVideo() {
        if (videoOn.value == true) stopVideo() else startVideo()
    }

    private fun startVideo() {
        val session = session ?: return
        cameraSource?.start()
        session.startLocalVideo(cameraSource)
        videoOn.value = true
    }

    fun stopVideo() {
        session?.stopLocalVideo()
        cameraSource?.stop()
        videoOn.value = false
    }

    /** Switches the local video between the built-in camera and the camera source with the background replaced. */
    fun toggleVideoBackground() {
        cameraSource?.stop()
        cameraSource = if (cameraSource == null) CameraVideoSource(context, BackgroundFrameProcessor()) else null
        startVideo()
    }

    fun switchCamera() {
        session?.switchCamera()
    }

    fun getInactiveAudioRoute() = audioRoutes.firstOrNull { it != session?.activeAudioDevice }

    fun switchAudio() {
        getInactiveAudioRoute()?.let(::chooseAudioDevice)
    }

    fun switchAudio(index: Int) {
        audioRoutes.getOrNull(index)?.let(::chooseAudioDevice)
    }

    private fun chooseAudioDevice(device: MediaDevice) {
        session?.chooseAudioDevice(device)
        mediaDeviceType.value = device.type
    }

    fun bindVideoView(view: VideoSink, tileId: Int) {
        session?.bindVideoView(view, tileId)
        viewBinder.views[tileId] = view
    }

    fun removeAllViews() {
        viewBinder.views.keys.forEach { session?.unbindVideoView(it) }
        viewBinder.views.clear()
    }

    fun getActiveVideoCount(priority: MeetingViewBinder.VideoPriority) = viewBinder.getActiveVideoCount(priority)

    fun getAttendeeByUserId(userId: String) = currentRosterMap.values.firstOrNull { it.userId == userId }

    /** The meeting server gives each attendee the external user id "userId|name". */
    fun getUserIdFromExternalUserId(externalUserId: String) = externalUserId.substringBefore('|')

    fun setRecordingCreatedBy(userId: String) {
        recordingCreatedBy.value = userId
    }

    /** Takes the room the server returned; a changed lock state is sent to the other attendees. */
    fun updateMeetingRoom(room: ChimeMeetingRoom) {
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
            val externalUserId = it.externalUserId
            currentRosterMap[it.attendeeId] = ChimeMeetingAttendee(
                it.attendeeId,
                externalUserId,
                getUserIdFromExternalUserId(externalUserId),
                externalUserId.substringAfter('|')
            )
        }
        changedAttendees.value = AttendeesUpdateInfo(AttendeesUpdateInfo.Update.ATTENDEE, added = attendees.map { it.attendeeId })
    }

    override fun onAttendeesLeft(attendees: List<AttendeeInfo>) {
        attendees.forEach { currentRosterMap.remove(it.attendeeId) }
        changedAttendees.value = AttendeesUpdateInfo(AttendeesUpdateInfo.Update.ATTENDEE, removed = attendees.map { it.attendeeId })
    }

    override fun onAttendeesMuted(attendees: List<AttendeeInfo>) = setMuted(attendees, true)

    override fun onAttendeesUnmuted(attendees: List<AttendeeInfo>) = setMuted(attendees, false)

    private fun setMuted(attendees: List<AttendeeInfo>, muted: Boolean) {
        attendees.forEach {
            currentRosterMap[it.attendeeId]?.isMuted = muted
            if (it.attendeeId == selfAttendeeId) micMuted.value = muted
        }
        changedAttendees.value = AttendeesUpdateInfo(AttendeesUpdateInfo.Update.ATTENDEE, changed = attendees.map { it.attendeeId })
    }

    override fun onActiveSpeakerDetected(attendees: List<AttendeeInfo>) {
        audioFocus.value = AudioFocusInfo(attendees.firstOrNull()?.attendeeId, audioFocus.value?.focusedId)
    }

    override fun onVideoTileAdded(tileState: VideoTileState) {
        viewBinder.tiles[tileState.tileId] = tileState
        setVideo(tileState, true)
    }

    override fun onVideoTileRemoved(tileState: VideoTileState) {
        viewBinder.tiles.remove(tileState.tileId)
        viewBinder.views.remove(tileState.tileId)
        session?.unbindVideoView(tileState.tileId)
        setVideo(tileState, false)
    }

    private fun setVideo(tileState: VideoTileState, on: Boolean) {
        currentRosterMap[tileState.attendeeId]?.isVideoOn = on
        val ids = listOf(tileState.attendeeId)
        changedVideoTiles.value = if (on) {
            AttendeesUpdateInfo(AttendeesUpdateInfo.Update.VIDEO_STATE, added = ids)
        } else {
            AttendeesUpdateInfo(AttendeesUpdateInfo.Update.VIDEO_STATE, removed = ids)
        }
    }

    override fun onDataMessageReceived(dataMessage: DataMessage) = dataMessageHandler.onDataMessageReceived(dataMessage)
}
