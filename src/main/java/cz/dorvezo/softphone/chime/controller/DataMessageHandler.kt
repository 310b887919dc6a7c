package cz.dorvezo.softphone.chime.controller

import com.amazonaws.services.chime.sdk.meetings.session.DataMessage
import cz.dorvezo.softphone.chime.role.UserRole
import org.json.JSONObject

/**
 * Control messages between the attendees: {"type": ...} on [TOPIC]. A moderator's mute, disable_camera, role
 * ("role": a UserRole name) and remove name their target in "attendeeId".
 */
class DataMessageHandler(private val controller: MeetingController) {
    companion object {
        const val TOPIC = "meeting_control"
    }

    fun sendTerminateMeetingMessage() = send(JSONObject().put("type", "terminate"))

    fun sendStartRecordingMessage() = send(JSONObject().put("type", "recording_start"))

    fun sendStopRecordingMessage() = send(JSONObject().put("type", "recording_stop"))

    fun sendLockMeetingMessage(locked: Boolean, version: Int) =
        send(JSONObject().put("type", "lock").put("locked", locked).put("version", version))

    private fun send(message: JSONObject) = controller.session?.realtimeSendDataMessage(TOPIC, message.toString())

    fun onDataMessageReceived(message: DataMessage) {
        if (message.topic != TOPIC) return
        val json = JSONObject(String(message.data))
        val listener = controller.listener
        val room = controller.meetingRoom.value
        val sender = controller.currentRosterMap[message.senderAttendeeId]?.name ?: message.senderExternalUserId
        val forMe = json.optString("attendeeId") == controller.selfAttendeeId
        when (json.getString("type")) {
            "terminate" -> listener?.onEndMeetingRequestReceived(message.senderAttendeeId, sender, true, 0)
            "recording_start" ->
                controller.setRecordingCreatedBy(controller.getUserIdFromExternalUserId(message.senderExternalUserId))
            "recording_stop" -> controller.setRecordingCreatedBy("")
            "lock" -> if (room != null) {
                val locked = json.getBoolean("locked")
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
                val role = UserRole.valueOf(json.getString("role"))
                controller.meetingRoom.value = room.copy(myRole = role)
                listener?.onSelfRoleChanged(role)
            }
            "remove" -> if (forMe) listener?.onEndMeetingRequestReceived(message.senderAttendeeId, sender, false, 0)
        }
    }
}
