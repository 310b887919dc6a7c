/*
 * Meeting data types; the Parcelable ones travel between activities as Intent extras, as
 * StartActivity sends them to MeetingActivity.
 */
package cz.dorvezo.softphone.chime.data

import android.os.Parcelable
import cz.dorvezo.ali.Json
import cz.dorvezo.softphone.chime.role.UserRole
import kotlinx.parcelize.Parcelize

@Parcelize
data class ChimeJoinMeetingInfo(
    val meetingId: String,
    val attendeeId: String,
    val externalUserId: String,
    val joinToken: String
) : Parcelable

/**
 * A data class, so control messages can change role, lock state and version through copy.
 */
@Parcelize
data class ChimeMeetingRoom(
    val id: Long,
    val name: String = "",
    val version: Int = 1,
    val myRole: UserRole = UserRole.ATTENDEE,
    val lockedMeetingSession: Boolean = false,
    val recordingCreatedBy: String? = null,
    val chimeMeetingId: String = ""
) : Parcelable

/**
 * Not a data class: the controller flips isMuted and isVideoOn in place on roster entries, and
 * equality is by identity.
 */
@Parcelize
class ChimeMeetingAttendee(
    val attendeeId: String,
    val externalUserId: String,
    val userId: String,
    val name: String,
    var isMuted: Boolean = false,
    var isVideoOn: Boolean = false
) : Parcelable {
    /**
     * This text is what the participants dialog and the attendee list show for each attendee.
     */
    override fun toString() = name + (if (isMuted) " 🔇" else "") + (if (isVideoOn) " 📹" else "")
}

class ChimeChatMessage(val id: String, val sender: String, val text: String) {
    override fun toString() = "$sender: $text"
}

class StatusInfo(val success: Boolean, val message: String? = null)

class FieldChange(val name: String, val value: Json)

class AudioFocusInfo(val focusedId: String?, val previousFocusedId: String?)

class ChimeAccount

class ChimeMeetingAttempt

class ChimeRecording

class PageInfo
