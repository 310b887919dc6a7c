package cz.dorvezo.softphone.chime

import android.content.Intent
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import com.amazonaws.services.chime.sdk.meetings.session.AudioVideoObserver
import com.amazonaws.services.chime.sdk.meetings.session.DataMessage
import cz.dorvezo.ali.Json
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.libsoftphone.chime.MeetingServer
import cz.dorvezo.softphone.chime.data.ChimeJoinMeetingInfo
import cz.dorvezo.softphone.chime.data.ChimeMeetingAttendee
import cz.dorvezo.softphone.chime.data.ChimeMeetingRoom
import cz.dorvezo.softphone.chime.data.FieldChange
import cz.dorvezo.softphone.chime.data.StatusInfo
import cz.dorvezo.softphone.chime.handler.callback.MeetingHandlerCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MeetingHandlerTest : MeetingTestBase() {
    private val messages = ArrayList<String>()
    private val results = ArrayList<StatusInfo?>()
    private val remote = object : AudioVideoObserver, MeetingHandlerCallback {
        var dropped = false

        override fun onDataMessageReceived(dataMessage: DataMessage) {
            messages += String(dataMessage.data)
        }

        override fun onAudioSessionStopped() {
            dropped = true
        }

        override fun onJoinMeeting(meetingInfo: ChimeJoinMeetingInfo?, meetingRoom: ChimeMeetingRoom, meetingAttendees: Array<ChimeMeetingAttendee>, statusInfo: StatusInfo) {
            results += statusInfo
        }

        override fun onStartRecording(info: StatusInfo) {
            results += info
        }

        override fun onUpdateMeeting(meetingRoom: ChimeMeetingRoom, info: StatusInfo) {
            results += info
        }
    }
    private val lock get() = activity.findViewById<CheckBox>(R.id.meeting_lock)

    @Test
    fun chatListsAndSendsMessages() {
        start()
        MeetingServer("2002", "Bob").saveMessage(controller.meetingId, "Hello", remote)
        meeting.newIntent(Intent(MeetingActivity.ACTION_CHIME_MESSAGE))
        idle()
        assertEquals(1, dialog().listView.count)
        dialog().getButton(-1).performClick()
        idle()
        assertEquals(1, dialog().listView.count)
        dialog().findViewById<ViewGroup>(androidx.appcompat.R.id.custom)!!.getChildAt(0).let { (it as EditText).setText("Hi") }
        dialog().getButton(-1).performClick()
        idle()
        assertEquals("Me: Hi", dialog().listView.adapter.getItem(1).toString())
    }

    @Test
    fun lockAndUnlockReachServerAndOthers() {
        start()
        remote(observer = remote)
        lock.performClick()
        assertTrue(lock.isChecked)
        idle()
        assertEquals(2, controller.meetingRoom.value!!.version)
        assertEquals("""{"type":"lock","locked":true,"version":2}""", messages.single())
        lock.performClick()
        idle()
        assertTrue(!lock.isChecked && !controller.meetingRoom.value!!.lockedMeetingSession)
        val bob = remote()
        send(bob, """{"type":"lock","locked":true,"version":9}""")
        assertTrue(lock.isChecked)
    }

    @Test
    fun staleUpdateIsRefusedAndReverted() {
        start()
        MeetingServer().updateMeeting(controller.meetingId, arrayOf(FieldChange("lockedMeetingSession", Json(false))), 1, remote)
        lock.performClick()
        idle()
        assertTrue(!lock.isChecked)
        assertEquals("The meeting was changed meanwhile", toast())
    }

    @Test
    fun recordingReachesServerAndOthers() {
        start()
        remote(observer = remote)
        click(R.id.meeting_record)
        idle()
        assertEquals("Stop recording", text(R.id.meeting_record))
        assertEquals("""{"type":"recording_start"}""", messages.single())
        MeetingServer().startRecording(controller.meetingId, remote)
        MeetingServer("2002").startRecording(controller.meetingId, remote)
        idle()
        assertEquals(listOf("Recording is already on", "Only the owner or a moderator can record"), results.map { it!!.message })
        click(R.id.meeting_record)
        idle()
        assertEquals("Record", text(R.id.meeting_record))
        send(remote(), """{"type":"recording_start"}""")
        assertEquals("Recording", text(R.id.meeting_record))
    }

    @Test
    fun refusedRecordingShowsMessageAndClearsCreator() {
        start()
        MeetingServer().startRecording(controller.meetingId, remote)
        click(R.id.meeting_record)
        idle()
        assertEquals("Recording is already on", toast())
        assertEquals("", controller.recordingCreatedBy.value)
    }

    @Test
    fun endForAllEndsTheRoom() {
        start()
        remote(observer = remote)
        val meetingId = controller.meetingId
        click(R.id.meeting_end)
        idle()
        dialog().getButton(-3).performClick()
        idle()
        assertTrue(activity.isFinishing)
        assertEquals("""{"type":"terminate"}""", messages.single())
        assertTrue(remote.dropped)
        MeetingServer("3003").joinMeeting(meetingId, remote)
        idle()
        assertTrue(!results.single()!!.success)
    }

    @Test
    fun terminateFromOtherEndsMeeting() {
        start()
        send(remote(), """{"type":"terminate"}""")
        assertEquals("Bob ended the meeting", toast())
        assertTrue(activity.isFinishing)
    }
}
