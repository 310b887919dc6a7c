// Stand-in for the meeting server (the maker's cloud): in memory, for the account in the system properties
// chime.user.id and chime.user.name; it answers through the callback handed in, on the main thread.
package cz.dorvezo.libsoftphone.chime

import android.os.Handler
import android.os.Looper
import com.amazonaws.services.chime.sdk.meetings.session.endMeeting
import cz.dorvezo.softphone.chime.data.*
import cz.dorvezo.softphone.chime.handler.callback.MeetingHandlerCallback
import cz.dorvezo.softphone.chime.role.UserRole
import java.util.UUID

class MeetingServer(
    val userId: String = System.getProperty("chime.user.id", "1001"),
    val userName: String = System.getProperty("chime.user.name", "Me")
) {
    private class Room(var room: ChimeMeetingRoom, val ownerId: String) {
        val attendees = ArrayList<ChimeMeetingAttendee>()
        val messages = ArrayList<ChimeChatMessage>()
    }

    private companion object {
        val rooms = HashMap<Long, Room>()
        var nextId = 1000L
    }

    private val ok = StatusInfo(true)

    private fun answer(action: () -> Unit) = Handler(Looper.getMainLooper()).post(action)

    private fun uuid() = UUID.randomUUID().toString()

    private fun Room.role() = if (ownerId == userId) UserRole.OWNER else UserRole.ATTENDEE

    private fun Room.seen() = room.copy(myRole = role())

    fun createMeeting(name: String, callback: MeetingHandlerCallback) {
        val room = Room(ChimeMeetingRoom(nextId++, name, chimeMeetingId = uuid()), userId)
        rooms[room.room.id] = room
        answer { callback.onCreateMeeting(room.seen(), ok) }
    }

    fun joinMeeting(meetingId: Long, callback: MeetingHandlerCallback) {
        val room = rooms[meetingId]
        if (room == null) {
            answer { callback.onJoinMeeting(null, ChimeMeetingRoom(meetingId), emptyArray(), StatusInfo(false, "The meeting has ended")) }
            return
        }
        val attendee = ChimeMeetingAttendee(uuid(), "$userId|$userName", userId, userName)
        room.attendees += attendee
        val info = ChimeJoinMeetingInfo(room.room.chimeMeetingId, attendee.attendeeId, attendee.externalUserId, uuid())
        val attendees = room.attendees.toTypedArray()
        answer { callback.onJoinMeeting(info, room.seen(), attendees, ok) }
    }

    fun updateMeeting(meetingId: Long, fieldChanges: Array<FieldChange>, version: Int, callback: MeetingHandlerCallback) {
        val room = rooms.getValue(meetingId)
        var updated = room.room.copy(version = version + 1)
        val info = when {
            version != room.room.version -> StatusInfo(false, "The meeting was changed meanwhile")
            else -> {
                fieldChanges.filter { it.name == "lockedMeetingSession" }.forEach { updated = updated.copy(lockedMeetingSession = it.value.value as Boolean) }
                room.room = updated
                ok
            }
        }
        val seen = room.seen()
        answer { callback.onUpdateMeeting(seen, info) }
    }

    fun startRecording(meetingId: Long, callback: MeetingHandlerCallback) =
        record(meetingId, userId) { callback.onStartRecording(it) }

    fun stopRecording(meetingId: Long, callback: MeetingHandlerCallback) =
        record(meetingId, null) { callback.onStopRecording(it) }

    private fun record(meetingId: Long, createdBy: String?, callback: (StatusInfo) -> Unit) {
        val room = rooms.getValue(meetingId)
        val info = when {
            room.role() == UserRole.ATTENDEE -> StatusInfo(false, "Only the owner or a moderator can record")
            room.room.recordingCreatedBy.isNullOrEmpty() == (createdBy == null) -> StatusInfo(false, "Recording is already " + if (createdBy == null) "off" else "on")
            else -> ok.also { room.room = room.room.copy(recordingCreatedBy = createdBy) }
        }
        answer { callback(info) }
    }

    fun terminateMeeting(meetingId: Long, callback: MeetingHandlerCallback) {
        val room = rooms.remove(meetingId)!!
        answer {
            endMeeting(room.room.chimeMeetingId)
            callback.onTerminateMeeting(ok)
        }
    }

    fun getMessages(meetingId: Long, callback: MeetingHandlerCallback) {
        val messages = rooms.getValue(meetingId).messages.toTypedArray()
        answer { callback.onGetMessages(messages, "", ok) }
    }

    fun saveMessage(meetingId: Long, text: String, callback: MeetingHandlerCallback) {
        val message = ChimeChatMessage(uuid(), userName, text)
        rooms.getValue(meetingId).messages += message
        answer { callback.onMessageSaveResult(message.id, ok) }
    }
}
