package cz.dorvezo.softphone.chime.mvxview

import android.view.View
import cz.dorvezo.softphone.chime.data.ChimeMeetingAttendee
import cz.dorvezo.softphone.chime.utils.ViewType

interface MeetingActivityViewMvx {
    interface Listener {
        fun onChatClicked()
        fun onGroupClicked()
        fun onInfoClicked()
        fun onSwitchCameraClicked()
        fun onSwitchAudioClicked()
        fun onShareMeetingClicked()
        fun onMicClicked()
        fun onVideoClicked()
        fun onVideoLongClicked()
        fun onEndMeetingClicked()
        fun onRecordMeetingClicked()
        fun onLockMeetingClicked()
        fun onUnlockMeetingClicked()
        fun onScreenShareClick()
        fun onAttendeesScrollState(viewType: ViewType, newState: Int)
        fun onAttendeesViewTypeChanged()
        fun onUpdateScreenOrientation(isLandscape: Boolean)
    }

    class ActiveSpeakerData(
        val activeSpeaker: ChimeMeetingAttendee?,
        val previousSpeaker: ChimeMeetingAttendee?,
        val selfAttendee: ChimeMeetingAttendee
    )

    val rootView: View

    fun registerListener(listener: Listener)

    fun refreshAttendees(attendees: List<ChimeMeetingAttendee>)

    fun updateAttendee(attendee: ChimeMeetingAttendee)

    fun updateAttendeeVideos()

    fun updateActiveSpeakerView(activeSpeakerData: ActiveSpeakerData)

    fun updateMicIcon(isMuted: Boolean)

    fun onVideoStarted(started: Boolean)

    fun updateRecordingStartedByMe(isStartedByMe: Boolean, isRecordingEnabled: Boolean = isStartedByMe)

    fun updateRecordingStateEnabled(isEnabled: Boolean)

    fun updateAudioRouteText(text: String)

    fun updateLockMeetingMenu(isOwnerOrModerator: Boolean, lockMeeting: Boolean, needsSetCheckbox: Boolean)

    fun getCurrentViewType(): ViewType
}
