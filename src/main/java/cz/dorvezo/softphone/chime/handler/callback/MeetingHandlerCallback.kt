/*
 * Declares the listener for the results of meeting, account, recording, chat-message and download
 * operations. Every method has an empty default body, so an implementer overrides only the results
 * it needs; UpdateMeetingCallback, for example, overrides just onUpdateMeeting. Most methods pair
 * the returned data with a StatusInfo that carries the outcome.
 */
package cz.dorvezo.softphone.chime.handler.callback

import cz.dorvezo.softphone.chime.data.ChimeAccount
import cz.dorvezo.softphone.chime.data.ChimeChatMessage
import cz.dorvezo.softphone.chime.data.ChimeJoinMeetingInfo
import cz.dorvezo.softphone.chime.data.ChimeMeetingAttempt
import cz.dorvezo.softphone.chime.data.ChimeMeetingAttendee
import cz.dorvezo.softphone.chime.data.ChimeMeetingRoom
import cz.dorvezo.softphone.chime.data.ChimeRecording
import cz.dorvezo.softphone.chime.data.PageInfo
import cz.dorvezo.softphone.chime.data.StatusInfo

interface MeetingHandlerCallback {
    fun onCreateMeeting(meetingRoom: ChimeMeetingRoom, info: StatusInfo) {}
    fun onUpdateMeeting(meetingRoom: ChimeMeetingRoom, info: StatusInfo) {}
    fun onTerminateMeeting(info: StatusInfo) {}
    fun onDeleteMeeting(info: StatusInfo) {}
    fun onAssignModerator(meetingRoom: ChimeMeetingRoom, info: StatusInfo) {}
    fun onKickAttendee(info: StatusInfo) {}
    /**
     * meetingInfo is the only nullable parameter in the interface, so implementations must handle
     * a missing join info. The room and its attendees still arrive non-null.
     */
    fun onJoinMeeting(meetingInfo: ChimeJoinMeetingInfo?, meetingRoom: ChimeMeetingRoom, meetingAttendees: Array<ChimeMeetingAttendee>, statusInfo: StatusInfo) {}
    fun onStartRecording(info: StatusInfo) {}
    fun onStopRecording(info: StatusInfo) {}
    fun onAssignPstnPin(meetingRoom: ChimeMeetingRoom, info: StatusInfo) {}
    fun onDeletePstnPin(meetingRoom: ChimeMeetingRoom, info: StatusInfo) {}
    fun onGetAccount(chimeAccount: ChimeAccount, info: StatusInfo) {}
    fun onUpdateAccount(chimeAccount: ChimeAccount, info: StatusInfo) {}
    /**
     * List results come as an array with a PageInfo describing the page; onGetJoinAttempts and
     * onGetRecordings follow the same shape.
     */
    fun onGetMeetings(meetingRooms: Array<ChimeMeetingRoom>, pageInfo: PageInfo, info: StatusInfo) {}
    fun onGetMeeting(meetingRoom: ChimeMeetingRoom, info: StatusInfo) {}
    fun onGetJoinAttempts(joinAttempts: Array<ChimeMeetingAttempt>, pageInfo: PageInfo, info: StatusInfo) {}
    fun onGetRecordings(recordings: Array<ChimeRecording>, pageInfo: PageInfo, info: StatusInfo) {}
    /**
     * Progress arrives as two Long counts with no StatusInfo. The outcome is reported separately
     * through onDownloadComplete.
     */
    fun onDownloadProgress(progress: Long, total: Long) {}
    fun onDownloadComplete(info: StatusInfo) {}
    /**
     * Messages use a String pageStart for paging instead of a PageInfo.
     */
    fun onGetMessages(messages: Array<ChimeChatMessage>, pageStart: String, info: StatusInfo) {}

    /**
     * Reports the save result for the message identified by messageId.
     */
    fun onMessageSaveResult(messageId: String, info: StatusInfo) {}
}
