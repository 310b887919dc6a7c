/*
 * Runs the screen for a live meeting: it builds the meeting view, registers itself as its
 * listener, and either starts a session from the launch intent extras or resumes the one the
 * shared controller already reports as in progress. Controller LiveData values (mute, video,
 * attendee and video-tile changes, audio focus, recording owner, media device) are observed for
 * the activity's lifecycle and pushed into the view. User actions from the view go to the
 * controller, or to the meeting handler for recording, locking and termination, whose results come
 * back through callbacks. Recording and lock changes are shown at once and then corrected or
 * rolled back when the server reply arrives. The lifecycle drives the session: resume re-enters it
 * and re-evaluates orientation, stop pauses it, and destroy removes views only while still in a
 * meeting.
 */
package cz.dorvezo.softphone.chime

import android.content.Intent
import android.content.pm.ActivityInfo
import android.media.MediaPlayer
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import com.amazonaws.services.chime.sdk.meetings.device.MediaDeviceType
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.ali.Json
import cz.dorvezo.ali.Log
import cz.dorvezo.app.Activity
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.libsoftphone.permission.Permission
import cz.dorvezo.ringtone.RingtoneHandler
import cz.dorvezo.softphone.chime.adapter.ChimeAudioRouteDialogFragment
import cz.dorvezo.softphone.chime.controller.AttendeesUpdateInfo
import cz.dorvezo.softphone.chime.controller.MeetingController
import cz.dorvezo.softphone.chime.controller.MeetingViewBinder
import cz.dorvezo.softphone.chime.data.AudioFocusInfo
import cz.dorvezo.softphone.chime.data.ChimeJoinMeetingInfo
import cz.dorvezo.softphone.chime.data.ChimeMeetingAttendee
import cz.dorvezo.softphone.chime.data.ChimeMeetingRoom
import cz.dorvezo.softphone.chime.data.FieldChange
import cz.dorvezo.softphone.chime.data.StatusInfo
import cz.dorvezo.softphone.chime.fragment.ChimeConversationFragment
import cz.dorvezo.softphone.chime.fragment.LeaveMeetingFragment
import cz.dorvezo.softphone.chime.fragment.MeetingInfoFragment
import cz.dorvezo.softphone.chime.fragment.MeetingParticipantsFragment
import cz.dorvezo.softphone.chime.handler.ChimeMeetingHandler
import cz.dorvezo.softphone.chime.interfaces.OnCancelListener
import cz.dorvezo.softphone.chime.interfaces.OnDismissListener
import cz.dorvezo.softphone.chime.mvxview.MeetingActivityViewMvx
import cz.dorvezo.softphone.chime.mvxview.MeetingActivityViewMvxImpl
import cz.dorvezo.softphone.chime.role.UserRole
import cz.dorvezo.softphone.chime.utils.ViewType
import cz.dorvezo.softphone.chime.utils.getAggregatedMeetingInfo
import cz.dorvezo.softphone.chime.utils.getAudioDeviceName
import cz.dorvezo.softphone.chime.utils.showMeetingTerminateReason
import cz.dorvezo.softphone.util.Utils
import cz.dorvezo.util.Permissions
import cz.dorvezo.util.Util
import cz.dorvezo.util.ViewUtil
import java.io.File

/**
 * Acts as the callback target for the meeting view, the controller, the leave dialog, fragment
 * dismiss and cancel events, and the audio route picker. All of their events end up in the methods
 * below.
 */
class MeetingActivity :
    Activity(),
    MeetingActivityViewMvx.Listener,
    MeetingController.Listener,
    LeaveMeetingFragment.Listener,
    OnDismissListener,
    OnCancelListener,
    ChimeAudioRouteDialogFragment.Listener {

    companion object {
        val LOG = Log(MeetingActivity::class.java)
        /**
         * Relative folder handed to RingtoneHandler together with a tone name; the names used here
         * are "recording_in_progress" and "attendee_joins".
         */
        val PATH = File("chimetones")
        /**
         * Intent extra keys. The join response and room are read in initSession, the self user id
         * is read in onStartRecording, and the attendee array is read in
         * handleRecordingStateFromInitialList.
         */
        const val EXTRA_MEETING_DATA_INFO = "extra_meeting_data_info"
        const val EXTRA_MEETING_JOIN_RESPONSE = "extra_meeting_join_response"
        const val EXTRA_MEETING_ATTENDEES = "extra_chime_meeting_attendees"
        const val EXTRA_MEETING_SELF_USER_ID = "extra_chime_meeting_self_user_id"
        /**
         * A new intent carrying this action opens the chat dialog in onNewIntent.
         */
        const val ACTION_CHIME_MESSAGE = "cz.dorvezo.softphone.CHIME_MESSAGE"
        const val MIME_TYPE = "text/plain"
    }

    private val meetingHandler = ChimeMeetingHandler.getInstance()
    private lateinit var meetingActivityViewMvx: MeetingActivityViewMvx
    /**
     * Obtained through getInstance rather than created per activity, so onCreate can ask it
     * whether a meeting is already running and resume that meeting instead of joining again.
     */
    internal val meetingController = MeetingController.getInstance()

    /**
     * Last focus event, kept so that updateActiveSpeakerView can rebuild the speaker data from
     * other triggers, such as audio start, video state changes and gallery scrolling, without
     * waiting for a new focus event.
     */
    private var currentAudioFocus = AudioFocusInfo(null, null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        meetingActivityViewMvx =
            MeetingActivityViewMvxImpl(layoutInflater, savedInstanceState, meetingController = meetingController)

        // A LiveData value of null counts as not in a meeting, so a fresh controller starts a new
        // session.
        val inMeeting = meetingController.isInMeeting().value == true
        if (!inMeeting) { // first session start
            initSession()
        } else { // continue current session
            meetingController.resumeSession(this)
        }

        meetingActivityViewMvx.registerListener(this)
        setContentView(meetingActivityViewMvx.rootView)

        // A recreated activity shows the roster the controller already holds, because change
        // events only report differences.
        meetingActivityViewMvx.refreshAttendees(meetingController.currentRosterList)
        meetingController.meetingRoom.value?.let {
            // Passes needsSetCheckbox as true so the menu checkbox matches the lock state stored
            // in the room.
            updateLockMeetingMenu(it.myRole, it.lockedMeetingSession, needsSetCheckbox = true)
        }

        // Observers are bound to this activity; LiveData hands each one its latest value when the
        // activity becomes active, so the view catches up with state set before recreation.
        meetingController.isMicMuted().observe(this) { onMicMuted(it) }
        meetingController.isVideoOn().observe(this) { onVideoStarted(it) }
        meetingController.changedAttendees.observe(this) { updateAttendeesDisplay(it) }
        meetingController.changedVideoTiles.observe(this) { updateAttendeesDisplay(it) }
        meetingController.audioFocus.observe(this) { updateAudioFocusDisplay(it) }
        meetingController.recordingCreatedBy.observe(this) { onRecordingStarted(it) }
        meetingController.mediaDeviceType.observe(this) { onMediaDeviceChanged(it) }
        Utils.setExcludeFromRecents(this, false)
        window.navigationBarColor = AndroidUtil.getColor(R.color.chime_home_bg_color)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The same bundle reaches MeetingActivityViewMvxImpl as savedInstanceState when the
        // activity is recreated.
        outState.putSerializable("view_type", meetingActivityViewMvx.getCurrentViewType())
        super.onSaveInstanceState(outState)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Only the chat-message action opens chat; any other new intent is ignored.
        if (intent.action == ACTION_CHIME_MESSAGE) {
            showChatView()
        }
    }

    private fun initSession() {
        // The join response is required: the `!!` at the initSession call throws if the extra is
        // missing. The room may be null.
        val chimeJoinMeetingInfo = intent.getParcelableExtra<ChimeJoinMeetingInfo>(EXTRA_MEETING_JOIN_RESPONSE)
        val meetingRoom = intent.getParcelableExtra<ChimeMeetingRoom>(EXTRA_MEETING_DATA_INFO)
        var chimeToneMediaPlayer: MediaPlayer? = null
        val recordingCreatedBy = meetingRoom?.recordingCreatedBy
        // A non-empty recording owner means the meeting is already being recorded, so an
        // announcement tone is played before joining.
        if (!recordingCreatedBy.isNullOrEmpty()) {
            chimeToneMediaPlayer =
                RingtoneHandler.getInstance().getMediaPlayer(this, PATH, "recording_in_progress", 0).apply {
                    setOnCompletionListener {
                        // Toggles the mic again once the tone ends. Together with the toggle right
                        // after initSession, the mic flips once when the session starts and flips
                        // back when the announcement finishes.
                        meetingController.toggleMute()
                    }
                }
            chimeToneMediaPlayer.start()
        }
        meetingController.initSession(this, this, chimeJoinMeetingInfo!!, meetingRoom)
        if (chimeToneMediaPlayer != null) {
            if (!recordingCreatedBy.isNullOrEmpty()) {
                meetingController.toggleMute()
            }
        }
    }

    /**
     * Shared exit path: the controller ends the meeting before the activity finishes.
     */
    private fun endMeeting() {
        meetingController.endMeeting()
        finish()
    }

    override fun onMicMutedByModerator() {
        AndroidUtil.toast(true, R.string.chime_meeting_mic_muted_moderator)
    }

    override fun onCameraDisabledByModerator() {
        AndroidUtil.toast(true, R.string.chime_meeting_camera_disabled_moderator)
    }

    override fun onSelfRoleChanged(userRole: UserRole) {
        // Role decides whether recording controls are enabled, so the recording UI is rebuilt. The
        // `!!` requires recordingCreatedBy to already hold a value.
        onRecordingStarted(meetingController.recordingCreatedBy.value!!)
        AndroidUtil.toast(
            true,
            if (userRole == UserRole.MODERATOR) {
                R.string.chime_meeting_assigned_moderator_access
            } else {
                R.string.chime_meeting_revoked_moderator_access
            }
        )
    }

    override fun onEndMeetingRequestReceived(
        attendeeId: String,
        dataMessageSender: String,
        endForAll: Boolean,
        endMeetingReason: Int
    ) {
        // Tells the user why the meeting ended before the activity closes.
        showMeetingTerminateReason(
            attendeeId,
            dataMessageSender,
            endForAll,
            endMeetingReason
        )
        endMeeting()
    }

    override fun onAudioSessionStarted() {
        updateActiveSpeakerView()
    }

    override fun onAudioSessionStopped() {
        // Losing the audio session ends the meeting for this user.
        AndroidUtil.toast(true, R.string.chime_meeting_audio_session_dropped)
        endMeeting()
    }

    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        // the first press closes the Info view if it is shown, otherwise the activity is closed
        if (!onCancelClicked()) {
            super.onBackPressed()
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so when onCreate already resumed a running session, resumeSession
        // is called a second time.
        meetingController.resumeSession(this)
        // Orientation can only be requested while resumed, so it is re-evaluated here.
        updateScreenOrientation()
    }

    override fun onStop() {
        super.onStop()
        // The session is paused on stop, not on pause, so it keeps running while the activity is
        // still visible.
        meetingController.pauseSession()
    }

    override fun onDestroy() {
        super.onDestroy()
        // After the meeting has ended, views are not removed here.
        if (meetingController.isInMeeting().value == true) {
            meetingController.removeAllViews()
        }
    }

    override fun onError() {
        AndroidUtil.toast(true, R.string.chime_meeting_start_error)
        finish()
    }

    override fun onThemed() {
        setStatusBarColor(AndroidUtil.getColor(R.color.chime_home_bg_color))
    }

    private fun onMicMuted(isOn: Boolean) {
        meetingActivityViewMvx.updateMicIcon(isOn)
    }

    private fun onVideoStarted(started: Boolean) {
        meetingActivityViewMvx.onVideoStarted(started)
    }

    /**
     * Handles two event kinds. For ATTENDEE events, changed ids update single tiles, and joins or
     * leaves refresh the whole list. For VIDEO_STATE events, any change refreshes videos and the
     * speaker view. All other kinds are ignored.
     */
    private fun updateAttendeesDisplay(attendeesUpdateInfo: AttendeesUpdateInfo) {
        when (attendeesUpdateInfo.updateType) {
            AttendeesUpdateInfo.Update.ATTENDEE -> {
                if (attendeesUpdateInfo.hasChanged()) {
                    // Resync attendees whose data were updated
                    attendeesUpdateInfo.changed.forEach { attendeeId ->
                        val attendee = meetingController.currentRosterMap[attendeeId]
                        // Ids that are no longer in the roster map are skipped.
                        if (attendee != null) {
                            meetingActivityViewMvx.updateAttendee(attendee)
                        }
                    }
                }
                // refresh current display when attendees joined or left
                if (attendeesUpdateInfo.hasAdded() || attendeesUpdateInfo.hasRemoved()) {
                    if (attendeesUpdateInfo.hasAdded()) {
                        val selfAttendeeId = meetingController.selfAttendeeId
                        // The self id is excluded so that joining does not ring for oneself. For
                        // example, added = [self] plays nothing, while added = [self, X] plays the
                        // tone once.
                        val otherAttendees = attendeesUpdateInfo.added.filter { it != selfAttendeeId }
                        if (otherAttendees.isNotEmpty()) {
                            val player = RingtoneHandler.getInstance()
                                .getRingtonePlayer(this, PATH, "attendee_joins")
                            player?.start()
                        }
                    }
                    meetingActivityViewMvx.refreshAttendees(meetingController.currentRosterList)
                }
            }

            AttendeesUpdateInfo.Update.VIDEO_STATE -> {
                // Any difference in video tiles can change who is shown as speaker, so both are
                // refreshed.
                if (attendeesUpdateInfo.hasChanged() || attendeesUpdateInfo.hasAdded() || attendeesUpdateInfo.hasRemoved()) {
                    meetingActivityViewMvx.updateAttendeeVideos()
                    updateActiveSpeakerView()
                }
            }

            else -> {}
        }
    }

    private fun updateAudioFocusDisplay(audioFocusInfo: AudioFocusInfo) {
        // Stored before the view updates so that updateActiveSpeakerView reads the new ids.
        currentAudioFocus = audioFocusInfo
        // Both the newly focused and the previously focused attendee are redrawn so the highlight
        // moves from one to the other. A null or empty id is skipped.
        if (!audioFocusInfo.focusedId.isNullOrEmpty()) {
            val attendee = meetingController.currentRosterMap[audioFocusInfo.focusedId]
            if (attendee != null) {
                meetingActivityViewMvx.updateAttendee(attendee)
            }
        }
        if (!audioFocusInfo.previousFocusedId.isNullOrEmpty()) {
            val attendee = meetingController.currentRosterMap[audioFocusInfo.previousFocusedId]
            if (attendee != null) {
                meetingActivityViewMvx.updateAttendee(attendee)
            }
        }
        updateActiveSpeakerView()
    }

    private fun updateActiveSpeakerView() {
        // Nothing is drawn until the controller knows the self attendee.
        val selfAttendee = meetingController.selfAttendee ?: return
        val activeSpeaker = meetingController.currentRosterMap[currentAudioFocus.focusedId]
        val previousSpeaker = meetingController.currentRosterMap[currentAudioFocus.previousFocusedId]
        val activeSpeakerData = MeetingActivityViewMvx.ActiveSpeakerData(
            activeSpeaker = activeSpeaker,
            previousSpeaker = previousSpeaker,
            selfAttendee = selfAttendee
        )
        meetingActivityViewMvx.updateActiveSpeakerView(activeSpeakerData)
    }

    override fun onChatClicked() {
        showChatView()
    }

    override fun onGroupClicked() {
        showParticipantsListView()
    }

    override fun onInfoClicked() {
        showInfoView()
    }

    override fun onSwitchCameraClicked() {
        meetingController.switchCamera()
    }

    override fun onSwitchAudioClicked() {
        // With more than two routes the user picks one from a dialog; with two or fewer,
        // switchAudio is called without an index. For example, 3 routes open the picker, while 2
        // routes switch at once.
        if (meetingController.audioRoutes.size > 2) {
            val audioRouteFragment = ChimeAudioRouteDialogFragment()
            audioRouteFragment.setAudioRouteController(meetingController)
            audioRouteFragment.show(supportFragmentManager, ChimeAudioRouteDialogFragment::class.java.simpleName)
        } else {
            meetingController.switchAudio()
        }
    }

    override fun onAudioRouteChangeRequest(index: Int) {
        // The index chosen in the picker dialog is passed straight to the controller.
        meetingController.switchAudio(index)
    }

    override fun onShareMeetingClicked() {
        val meetingRoom = meetingController.meetingRoom.value
        // With no room loaded nothing is shared; otherwise the aggregated room info is shared as
        // plain text.
        meetingRoom?.let {
            Util.shareFile(
                this,
                it.getAggregatedMeetingInfo(),
                getString(R.string.lbl_event_share),
                MIME_TYPE,
                getString(R.string.chime_meeting_share_meeting_room_info),
                null,
                null
            )
        }
    }

    private fun updateScreenOrientation() {
        // Landscape only in speaker view while at least one CONTENT-priority video is active;
        // every other case asks for portrait.
        onUpdateScreenOrientation(
            meetingActivityViewMvx.getCurrentViewType() == ViewType.SPEAKER_VIEW &&
                meetingController.getActiveVideoCount(MeetingViewBinder.VideoPriority.CONTENT) > 0
        )
    }

    override fun onUpdateScreenOrientation(isLandscape: Boolean) {
        // don't set requestedOrientation for activities that are not resumed
        if (!isActivityResumed) {
            return
        }
        // Writes requestedOrientation only when it differs from the wanted value.
        if (isLandscape && requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        } else if (!isLandscape && requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    override fun onAttendeesScrollState(viewType: ViewType, newState: Int) {
        // Only scrolling in gallery view refreshes the speaker view; newState is not used.
        if (viewType == ViewType.GALLERY_VIEW) {
            updateActiveSpeakerView()
        }
    }

    override fun onAttendeesViewTypeChanged() {
        updateActiveSpeakerView()
    }

    override fun onScreenShareClick() {
    }

    override fun onMicClicked() {
        meetingController.toggleMute()
    }

    override fun onLockMeetingClicked() {
        lockMeeting(true)
    }

    override fun onUnlockMeetingClicked() {
        lockMeeting(false)
    }

    override fun onVideoClicked() {
        // Camera permission is asked on each tap; video toggles only on Granted, and any other
        // status leaves it unchanged.
        Permissions.CAMERA.request { _, status ->
            if (status == Permission.Status.Granted) {
                meetingController.toggleVideo()
            }
        }
    }

    override fun onVideoLongClicked() {
        meetingController.toggleVideoBackground()
    }

    override fun onEndMeetingClicked() {
        // The dialog's choices come back through onLeaveMeetingClicked or
        // onEndMeetingForAllClicked.
        LeaveMeetingFragment().show(supportFragmentManager, LeaveMeetingFragment::class.java.simpleName)
    }

    override fun onRecordMeetingClicked() {
        // Three-way choice on a nullable Boolean: a non-empty owner means recording is running, an
        // empty owner means it is stopped, and a LiveData with no value does nothing.
        when (meetingController.recordingCreatedBy.value?.isNotEmpty()) {
            true -> {
                val createdBy = meetingController.recordingCreatedBy.value!!
                // The owner is cleared before the server replies so the UI shows the recording as
                // stopped; on failure the saved owner is put back.
                meetingController.setRecordingCreatedBy("")
                meetingHandler.stopRecording(meetingController.meetingId) {
                    if (!it.success) meetingController.setRecordingCreatedBy(createdBy)
                    onStopRecording(it)
                }
            }

            false -> {
                // The view shows the recording as started by this user before the server replies;
                // onStartRecording clears the owner if it fails.
                meetingActivityViewMvx.updateRecordingStartedByMe(isRecordingEnabled = true, isStartedByMe = true)
                meetingHandler.startRecording(
                    meetingController.meetingId,
                    ::onStartRecording
                )
            }

            null -> {}
        }
    }

    override fun onCancelClicked(): Boolean {
        // Runs before the fragment check so it undoes the portrait lock set by showInfoView,
        // whether or not the Info view was open.
        updateScreenOrientation()
        val fragment = supportFragmentManager.findFragmentById(R.id.meeting_info_view)
        if (fragment != null) {
            supportFragmentManager.beginTransaction().remove(fragment).commit()
            return true
        }
        return false
    }

    override fun onDismiss() {
        updateScreenOrientation()
    }

    override fun onLeaveMeetingClicked() {
        val selfUserId = meetingController.selfAttendee?.userId
        // When this user started the recording, leaving needs confirmation through a dialog;
        // otherwise the meeting ends at once.
        val isRecordingStartedBySelf = meetingController.recordingCreatedBy.value == selfUserId
        if (isRecordingStartedBySelf) {
            showRecordingInProgress()
        } else {
            endMeeting()
        }
    }

    override fun onEndMeetingForAllClicked() {
        // Others are told by data message, the server is asked to terminate with its result
        // ignored, and then this client leaves.
        meetingController.dataMessageHandler.sendTerminateMeetingMessage()
        meetingHandler.terminateMeeting(meetingController.meetingId) { }
        endMeeting()
    }

    override fun onMeetingLocked(role: UserRole, meetingLocked: Boolean) {
        updateLockMeetingMenu(role, meetingLocked, true)
    }

    private fun showInfoView() {
        val newFragment = MeetingInfoFragment()

        supportFragmentManager.beginTransaction().run {
            replace(R.id.meeting_info_view, newFragment)
            // Runs after the transaction commits; onCancelClicked later restores the orientation
            // through updateScreenOrientation.
            runOnCommit {
                // don't show the Info view in landscape mode
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
            commit()
        }
    }

    private fun showChatView() {
        val dialog = ChimeConversationFragment()
        val bundle = Bundle().apply {
            // The chat dialog reads the meeting id from its arguments under "meeting_id".
            putLong("meeting_id", meetingController.meetingId)
        }
        dialog.arguments = bundle
        dialog.show(supportFragmentManager, ChimeConversationFragment::class.java.simpleName)
    }

    private fun showParticipantsListView() {
        // With an empty roster the participants dialog is not shown.
        if (meetingController.currentRosterList.isNotEmpty()) {
            val dialog = MeetingParticipantsFragment()
            dialog.show(supportFragmentManager, MeetingParticipantsFragment::class.java.simpleName)
        }
    }

    private fun onStartRecording(response: StatusInfo) {
        if (response.success) {
            // The owner is stored as this user's userId, falling back to the self user id extra
            // when the self attendee is not known yet. If neither exists, no owner is set, but the
            // start message is still sent.
            val selfAttendee = meetingController.selfAttendee
            if (selfAttendee != null) {
                meetingController.setRecordingCreatedBy(selfAttendee.userId)
            } else {
                val selfUserId =
                    intent.getStringExtra(EXTRA_MEETING_SELF_USER_ID)
                if (selfUserId != null) {
                    meetingController.setRecordingCreatedBy(selfUserId)
                }
            }
            meetingController.dataMessageHandler.sendStartRecordingMessage()
        } else {
            // Undoes the optimistic view change made in onRecordMeetingClicked. The server's
            // message is preferred over the generic text.
            meetingController.setRecordingCreatedBy("")
            if (!response.message.isNullOrEmpty()) {
                AndroidUtil.toast(true, response.message)
            } else {
                AndroidUtil.toast(true, R.string.chime_meeting_cannot_start_recording)
            }
        }
    }

    /**
     * A failed stop has already had its owner restored by onRecordMeetingClicked; this callback
     * only reports the outcome.
     */
    private fun onStopRecording(response: StatusInfo) {
        if (response.success) {
            meetingController.dataMessageHandler.sendStopRecordingMessage()
        } else {
            if (!response.message.isNullOrEmpty()) {
                AndroidUtil.toast(true, response.message)
            } else {
                AndroidUtil.toast(true, R.string.chime_meeting_cannot_stop_recording)
            }
        }
    }

    /**
     * The argument is a user id (it is looked up with getAttendeeByUserId). An empty value means
     * no recording, and controls are enabled only for an owner or moderator. When a recording is
     * running and its owner is in the roster, the view learns whether that owner is this user; an
     * owner missing from a non-empty roster falls back to the role check, and an empty roster
     * falls back to the attendee list from the launch intent.
     */
    private fun onRecordingStarted(attendeeId: String) {
        val meetingRoom = meetingController.meetingRoom.value
        val userRole = meetingRoom?.myRole
        val isOwnerOrModerator = userRole == UserRole.OWNER || userRole == UserRole.MODERATOR
        if (attendeeId.isNotEmpty()) {
            if (meetingController.currentRosterList.isNotEmpty()) {
                val currentAttendee = meetingController.getAttendeeByUserId(attendeeId)
                if (currentAttendee != null) {
                    val selfUserId = meetingController.selfAttendee?.userId
                    meetingActivityViewMvx.updateRecordingStartedByMe(selfUserId == currentAttendee.userId)
                } else {
                    meetingActivityViewMvx.updateRecordingStartedByMe(isOwnerOrModerator)
                }
            } else {
                handleRecordingStateFromInitialList(isOwnerOrModerator)
            }
        } else {
            meetingActivityViewMvx.updateRecordingStateEnabled(isOwnerOrModerator)
        }
    }

    private fun handleRecordingStateFromInitialList(isRoleOwnerOrModerator: Boolean) {
        // Finds the first launch attendee whose external user id maps to the current recording
        // owner. Elements are cast to ChimeMeetingAttendee.
        val initiator =
            intent.getParcelableArrayExtra(EXTRA_MEETING_ATTENDEES)?.firstOrNull {
                meetingController.getUserIdFromExternalUserId((it as ChimeMeetingAttendee).externalUserId) ==
                    meetingController.recordingCreatedBy.value
            }
        // Attendee ids are compared here rather than user ids; with no match, the role decides as
        // in onRecordingStarted.
        if (initiator is ChimeMeetingAttendee) {
            meetingActivityViewMvx.updateRecordingStartedByMe(
                meetingController.selfAttendeeId == initiator.attendeeId
            )
        } else {
            meetingActivityViewMvx.updateRecordingStartedByMe(isRoleOwnerOrModerator)
        }
    }

    private fun showRecordingInProgress() {
        AlertDialog.Builder(this)
            .setTitle(R.string.chime_meeting_recording_in_progress)
            .setMessage(R.string.chime_meeting_recording_in_progress_msg)
            .setPositiveButton(R.string.chime_meeting_leave) { _, _ -> endMeeting() }
            .setNegativeButton(R.string.cancel, null)
            .create()
            .apply {
                ViewUtil.setDialogShowListener(this)
            }.show()
    }

    /**
     * Waits 900 ms before reading routes. The text names the inactive route, which is the one a
     * tap would switch to, and falls back to generic text when that route has no name.
     */
    private fun onMediaDeviceChanged(mediaDeviceType: MediaDeviceType) {
        // give the audio route change some time before updating the text
        AndroidUtil.handler.postDelayed(
            {
                val nextDeviceName = getAudioDeviceName(meetingController.getInactiveAudioRoute())
                meetingActivityViewMvx.updateAudioRouteText(
                    if (!nextDeviceName.isNullOrEmpty()) {
                        getString(R.string.chime_meeting_meeting_switch_audio_to, nextDeviceName)
                    } else {
                        getString(R.string.chime_meeting_meeting_switch_audio)
                    }
                )
            },
            900
        )
    }

    private fun lockMeeting(lockMeeting: Boolean) {
        val meetingRoom = meetingController.meetingRoom.value
        meetingRoom?.let {
            // The menu shows the requested state at once; needsSetCheckbox is false here because
            // the user has just toggled it.
            updateLockMeetingMenu(it.myRole, lockMeeting, needsSetCheckbox = false)
            // Sends only the lockedMeetingSession field together with the room's version. A
            // successful status confirms the requested state, while a failed status or the error
            // callback restores the opposite state, each time setting the checkbox.
            meetingHandler.updateMeeting(
                it.id,
                arrayOf(FieldChange("lockedMeetingSession", Json(lockMeeting))),
                it.version,
                -1,
                { statusInfo: StatusInfo ->
                    updateLockMeetingMenu(it.myRole, if (statusInfo.success) lockMeeting else !lockMeeting, true)
                },
                { _ ->
                    updateLockMeetingMenu(it.myRole, !lockMeeting, true)
                }
            )
        }
    }

    internal fun updateLockMeetingMenu(userRole: UserRole, lockMeeting: Boolean, needsSetCheckbox: Boolean) {
        // Only owners and moderators may use the lock menu; the lock state and checkbox flag are
        // passed through unchanged.
        val isOwnerOrModerator = userRole == UserRole.OWNER || userRole == UserRole.MODERATOR
        meetingActivityViewMvx.updateLockMeetingMenu(isOwnerOrModerator, lockMeeting, needsSetCheckbox)
    }
}
