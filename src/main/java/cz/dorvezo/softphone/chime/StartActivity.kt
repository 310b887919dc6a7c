/*
 * Entry screen that creates a meeting named after the app, joins it and hands the join result to
 * MeetingActivity. The steps chain through MeetingHandlerCallback: createMeeting answers in
 * onCreateMeeting, which calls joinMeeting, whose answer arrives in onJoinMeeting.
 */
package cz.dorvezo.softphone.chime

import android.content.Intent
import android.os.Bundle
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.app.Activity
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.softphone.chime.data.ChimeJoinMeetingInfo
import cz.dorvezo.softphone.chime.data.ChimeMeetingAttendee
import cz.dorvezo.softphone.chime.data.ChimeMeetingRoom
import cz.dorvezo.softphone.chime.data.StatusInfo
import cz.dorvezo.softphone.chime.handler.ChimeMeetingHandler
import cz.dorvezo.softphone.chime.handler.callback.MeetingHandlerCallback

class StartActivity : Activity(), MeetingHandlerCallback {
    private val meetingHandler = ChimeMeetingHandler.getInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        meetingHandler.createMeeting(getString(R.string.app_name), this)
    }

    /**
     * Joins the room the server just created, using its numeric id.
     */
    override fun onCreateMeeting(meetingRoom: ChimeMeetingRoom, info: StatusInfo) =
        meetingHandler.joinMeeting(meetingRoom.id, this)

    override fun onJoinMeeting(
        meetingInfo: ChimeJoinMeetingInfo?,
        meetingRoom: ChimeMeetingRoom,
        meetingAttendees: Array<ChimeMeetingAttendee>,
        statusInfo: StatusInfo
    ) {
        // A null join info means the join failed, and the status message is shown as a long toast
        // instead.
        if (meetingInfo != null) {
            startActivity(
                Intent(this, MeetingActivity::class.java)
                    .putExtra(MeetingActivity.EXTRA_MEETING_JOIN_RESPONSE, meetingInfo)
                    .putExtra(MeetingActivity.EXTRA_MEETING_DATA_INFO, meetingRoom)
                    .putExtra(MeetingActivity.EXTRA_MEETING_ATTENDEES, meetingAttendees)
                    .putExtra(MeetingActivity.EXTRA_MEETING_SELF_USER_ID, meetingHandler.userId)
            )
        } else {
            AndroidUtil.toast(true, statusInfo.message)
        }
        // Finishes on either outcome, so Back from MeetingActivity does not return here.
        finish()
    }
}
