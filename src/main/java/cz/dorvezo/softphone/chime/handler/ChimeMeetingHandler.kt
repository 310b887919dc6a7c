/*
 * Singleton front for MeetingServer: each meeting operation goes to the server with a callback,
 * and the recording and terminate calls wrap a plain function in a one-method
 * MeetingHandlerCallback. updateMeeting also refreshes the room held by MeetingController before
 * reporting success.
 */
package cz.dorvezo.softphone.chime.handler

import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.libsoftphone.chime.MeetingServer
import cz.dorvezo.softphone.chime.controller.MeetingController
import cz.dorvezo.softphone.chime.data.FieldChange
import cz.dorvezo.softphone.chime.data.StatusInfo
import cz.dorvezo.softphone.chime.handler.callback.MeetingHandlerCallback

/**
 * Shape of a StatusInfo result handler, also implemented by UpdateMeetingErrorFunction.
 */
typealias StatusInfoConsumer = (StatusInfo) -> Unit

class ChimeMeetingHandler private constructor() {
    companion object {
        private val instance = ChimeMeetingHandler()

        fun getInstance() = instance
    }

    private val server = MeetingServer()
    /**
     * Read from the server on every access.
     */
    val userId get() = server.userId
    val userName get() = server.userName
    /**
     * Reading it before it is assigned throws UninitializedPropertyAccessException.
     */
    internal lateinit var updateMeetingError: UpdateMeetingErrorFunction

    fun createMeeting(name: String, callback: MeetingHandlerCallback) = server.createMeeting(name, callback)

    fun joinMeeting(meetingId: Long, callback: MeetingHandlerCallback) = server.joinMeeting(meetingId, callback)

    fun updateMeeting(
        meetingId: Long,
        fieldChanges: Array<FieldChange>,
        version: Int,
        errorResId: Int,
        success: (StatusInfo) -> Unit,
        error: StatusInfoConsumer
    ) {
        // On success the controller's room is replaced first, which sends a lock message if the
        // lock state changed, and only then does success(StatusInfo(true)) run.
        val callback = UpdateMeetingCallback(this, { room ->
            MeetingController.getInstance().updateMeetingRoom(room)
            success(StatusInfo(true))
        }, meetingId, fieldChanges, errorResId, error)
        server.updateMeeting(meetingId, fieldChanges, version, callback)
    }

    fun startRecording(meetingId: Long, result: (StatusInfo) -> Unit) =
        server.startRecording(meetingId, object : MeetingHandlerCallback {
            override fun onStartRecording(info: StatusInfo) = result(info)
        })

    fun stopRecording(meetingId: Long, result: (StatusInfo) -> Unit) =
        server.stopRecording(meetingId, object : MeetingHandlerCallback {
            override fun onStopRecording(info: StatusInfo) = result(info)
        })

    fun terminateMeeting(meetingId: Long, result: (StatusInfo) -> Unit) =
        server.terminateMeeting(meetingId, object : MeetingHandlerCallback {
            override fun onTerminateMeeting(info: StatusInfo) = result(info)
        })

    fun getMessages(meetingId: Long, callback: MeetingHandlerCallback) = server.getMessages(meetingId, callback)

    fun saveMessage(meetingId: Long, text: String, callback: MeetingHandlerCallback) =
        server.saveMessage(meetingId, text, callback)
}

/** A refused update: shows the caller's text, else the server's, and hands the info on. */
internal class UpdateMeetingErrorFunction(private val callback: UpdateMeetingCallback, val info: StatusInfo) : StatusInfoConsumer {
    override fun invoke(statusInfo: StatusInfo) {
        // errorResId -1 means the caller gave no text, so the toast shows statusInfo.message; any
        // other id shows that string resource. The error consumer runs in both cases, after the
        // toast.
        if (callback.errorResId != -1) AndroidUtil.toast(true, callback.errorResId) else AndroidUtil.toast(true, statusInfo.message)
        callback.error(statusInfo)
    }
}
