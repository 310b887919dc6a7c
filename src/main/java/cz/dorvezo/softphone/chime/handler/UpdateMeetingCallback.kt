/*
 * Sends the result of a meeting update either to a success lambda or into the owning handler's
 * error path. On failure, it records an error function on the handler and runs it.
 */
package cz.dorvezo.softphone.chime.handler

import cz.dorvezo.softphone.chime.data.ChimeMeetingRoom
import cz.dorvezo.softphone.chime.data.FieldChange
import cz.dorvezo.softphone.chime.data.StatusInfo
import cz.dorvezo.softphone.chime.handler.callback.MeetingHandlerCallback

/**
 * Wrapper of [MeetingHandlerCallback] for [ChimeMeetingHandler.updateMeeting]
 */
internal class UpdateMeetingCallback(
    private val handler: ChimeMeetingHandler,
    private val onSuccess: (ChimeMeetingRoom) -> Unit,
    private val meetingId: Long,
    private val fieldChanges: Array<FieldChange>,
    val errorResId: Int,
    val error: StatusInfoConsumer
) : MeetingHandlerCallback {

    /**
     * Only the success flag of the status decides the branch. The returned room is passed on only
     * when it is set.
     */
    override fun onUpdateMeeting(meetingRoom: ChimeMeetingRoom, info: StatusInfo) {
        if (info.success) {
            onSuccess(meetingRoom)
        } else {
            // The error function is built from this callback and the failed status, stored on the
            // handler, then called with that same status.
            handler.updateMeetingError = UpdateMeetingErrorFunction(this, info)
            handler.updateMeetingError.invoke(info)
        }
    }

}
