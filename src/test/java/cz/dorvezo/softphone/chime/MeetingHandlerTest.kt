/*
 * Robolectric tests of the meeting features that go through the meeting server or data messages:
 * chat, room lock, recording and ending. Outgoing changes are checked in heard, which holds what
 * Bob's stub session received. Incoming ones are produced by sending from Bob.
 */
package cz.dorvezo.softphone.chime

import android.content.Intent
import android.view.ViewGroup
import android.widget.*
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.libsoftphone.chime.MeetingServer
import cz.dorvezo.softphone.chime.handler.ChimeMeetingHandler
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class MeetingHandlerTest : MeetingTestBase() {
    private val lock get() = activity.findViewById<CheckBox>(R.id.meeting_lock)

    @Test
    fun chatListsAndSendsMessages() {
        // After Bob saves a message on the server, the chat intent and its dialog's positive
        // button open the chat list with that one message.
        MeetingServer("2002", "Bob").saveMessage(controller.meetingId, "Hello", launcher)
        meeting.newIntent(Intent(MeetingActivity.ACTION_CHIME_MESSAGE))
        idle()
        dialog().getButton(-1).performClick()
        idle()
        assertEquals(1, dialog().listView.count)
        (dialog().findViewById<ViewGroup>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as EditText).setText("Hi")
        // Pressing positive after typing into the custom view sends the text, and the new line
        // appears second.
        dialog().getButton(-1).performClick()
        idle()
        assertEquals("Me: Hi", dialog().listView.adapter.getItem(1).toString())
    }

    @Test
    fun lockAndUnlockReachServerAndOthers() {
        val bob = remote()
        lock.performClick()
        assertTrue(lock.isChecked)
        idle()
        assertEquals("""{"locked":true,"version":2,"type":"lock"}""", heard.single())
        lock.performClick()
        idle()
        assertTrue(!lock.isChecked && !controller.meetingRoom.value!!.lockedMeetingSession)
        // Bob's lock at version 9 checks the box. The user's unlock after it is refused, and the
        // box stays checked.
        send(bob, """{"type":"lock","locked":true,"version":9}""")
        assertTrue(lock.isChecked)
        lock.performClick()
        idle()
        assertTrue(lock.isChecked)
        assertEquals("The meeting was changed meanwhile", toast())
    }

    @Test
    fun recordingReachesServerAndOthers() {
        remote()
        click(R.id.meeting_record)
        assertEquals("Stop recording", text(R.id.meeting_record))
        assertEquals("""{"type":"recording_start"}""", heard.single())
        click(R.id.meeting_record)
        assertEquals("Record", text(R.id.meeting_record))
        // Each remote() call is a new session; a recording started by someone else reads
        // Recording.
        send(remote(), """{"type":"recording_start"}""")
        assertEquals("Recording", text(R.id.meeting_record))
    }

    @Test
    fun refusedRecordingShowsMessageAndClearsCreator() {
        MeetingServer().startRecording(controller.meetingId, launcher)
        click(R.id.meeting_record)
        assertEquals("Recording is already on", toast())
        // A refused start leaves recordingCreatedBy empty.
        assertEquals("", controller.recordingCreatedBy.value)
        controller.endMeeting()
        // In a meeting that Bob created, the user is neither owner nor moderator and may not
        // record.
        MeetingServer("2002", "Bob").createMeeting("Bob's", launcher)
        idle()
        open(shadowOf(launcher).nextStartedActivity)
        click(R.id.meeting_record)
        assertEquals("Only the owner or a moderator can record", toast())
    }

    @Test
    fun endForAllEndsTheRoom() {
        remote()
        val meetingId = controller.meetingId
        click(R.id.meeting_end)
        // -3 is BUTTON_NEUTRAL, which ends the meeting for everyone: Bob hears terminate, then his
        // session drops.
        dialog().getButton(-3).performClick()
        idle()
        assertTrue(activity.isFinishing)
        assertEquals(listOf("""{"type":"terminate"}""", "dropped"), heard)
        // Rejoining the ended room fails with a toast.
        ChimeMeetingHandler.getInstance().joinMeeting(meetingId, launcher)
        idle()
        assertEquals("The meeting has ended", toast())
    }

    @Test
    fun terminateFromOtherEndsMeeting() {
        send(remote(), """{"type":"terminate"}""")
        assertEquals("Bob ended the meeting", toast())
        assertTrue(activity.isFinishing)
    }
}
