/*
 * Robolectric tests of the meeting screen, each starting from the base's joined meeting with "Me"
 * alone. They click buttons, idle the main looper, then read labels, the roster adapter, video
 * views, dialogs and toasts. remote() adds Bob as a second stub session, and his mute, video and
 * data messages drive the screen as another attendee would.
 */
package cz.dorvezo.softphone.chime

import android.Manifest
import android.content.Intent
import android.content.pm.ActivityInfo
import android.media.*
import android.view.*
import android.widget.ListView
import com.amazonaws.services.chime.sdk.meetings.device.MediaDeviceType
import com.amazonaws.services.chime.sdk.meetings.session.endMeeting
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.libsoftphone.chime.MeetingServer
import cz.dorvezo.softphone.chime.data.ChimeJoinMeetingInfo
import cz.dorvezo.softphone.chime.handler.ChimeMeetingHandler
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowMediaPlayer.State.STARTED

class MeetingActivityTest : MeetingTestBase() {
    /**
     * Gives each roster item's text in adapter order, such as ["Me", "Bob 🔇"].
     */
    private fun roster() = activity.findViewById<ListView>(R.id.meeting_attendees).adapter.let { a -> List(a.count) { "${a.getItem(it)}" } }

    private fun videos() = activity.findViewById<ViewGroup>(R.id.meeting_videos).childCount

    /**
     * Grants CAMERA on the Robolectric application, so later permission checks pass at once.
     */
    private fun grantCamera() = shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)

    @Test
    fun startJoinsAndShowsTheUser() {
        assertEquals(listOf("Me"), roster())
        assertEquals("Mute", text(R.id.meeting_mic))
        assertEquals("Video on", text(R.id.meeting_video))
    }

    @Test
    fun joiningRecordingRoomPlaysToneWithMicFlipped() {
        val id = controller.meetingId
        // After ending and rejoining through the handler, the launcher starts a fresh
        // MeetingActivity, which is opened from its next started intent.
        controller.endMeeting()
        MeetingServer().startRecording(id, launcher)
        ChimeMeetingHandler.getInstance().joinMeeting(id, launcher)
        idle()
        open(shadowOf(launcher).nextStartedActivity)
        assertEquals(STARTED, players.single().state)
        // While the join tone plays, the mic shows muted.
        assertEquals("Unmute", text(R.id.meeting_mic))
        // The base gives all fake media 500 ms, so after 1000 ms the tone is over and the mic is
        // on again.
        idle(1000)
        assertEquals("Mute", text(R.id.meeting_mic))
    }

    @Test
    fun recreateResumesSessionAndViewType() {
        val session = controller.session
        click(R.id.meeting_view_type)
        // The session survives recreation, and the toggled view type still hides the attendee
        // list.
        activity = meeting.recreate().get()
        assertSame(session, controller.session)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.meeting_attendees).visibility)
    }

    @Test
    fun micMutesTheSession() {
        click(R.id.meeting_mic)
        assertEquals(listOf("Me 🔇"), roster())
        assertEquals("Unmute", text(R.id.meeting_mic))
    }

    @Test
    fun videoNeedsCameraPermission() {
        click(R.id.meeting_video)
        // Request code 0 is CAMERA's ordinal and -1 is PERMISSION_DENIED, so no video view
        // appears.
        activity.onRequestPermissionsResult(0, arrayOf(Manifest.permission.CAMERA), intArrayOf(-1))
        assertEquals(0, videos())
        grantCamera()
        click(R.id.meeting_video)
        assertEquals("Video off", text(R.id.meeting_video))
        assertEquals(1, videos())
    }

    @Test
    fun switchCamera() {
        click(R.id.meeting_switch_camera)
        assertEquals(MediaDeviceType.VIDEO_BACK_CAMERA, controller.session!!.activeCamera)
    }

    @Test
    fun audioRouteSwitchesOrOffersPicker() {
        // With only handset and speaker, a click switches the route directly instead of offering a
        // picker.
        click(R.id.meeting_audio)
        idle(900)
        assertEquals("Audio to Speaker", text(R.id.meeting_audio))
        val headset = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build()
        shadowOf(activity.getSystemService(AudioManager::class.java)).setOutputDevices(listOf(headset))
        click(R.id.meeting_audio)
        // A headset adds a third route, so the click opens a picker; position 2 is the headset,
        // after Handset and Speaker.
        dialog().listView.performItemClick(null, 2, 2)
        assertEquals(MediaDeviceType.AUDIO_WIRED_HEADSET, controller.mediaDeviceType.value)
    }

    @Test
    fun shareSendsRoomInfo() {
        click(R.id.meeting_share)
        val share = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("text/plain", share.type)
        // The text joins the room name, Meeting, and its id.
        assertEquals("Meeting: Meeting\nMeeting ID: ${controller.meetingId}", share.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun participantsListTheRoster() {
        remote()
        click(R.id.meeting_group)
        assertEquals(2, dialog().listView.count)
        dialog().dismiss()
        // With an empty roster map, the participants button shows no dialog, so the latest dialog
        // is still the dismissed one.
        controller.currentRosterMap.clear()
        click(R.id.meeting_group)
        assertFalse(dialog().isShowing)
    }

    @Test
    fun infoShowsInPortraitAndBackClosesIt() {
        click(R.id.meeting_info)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        // Back closes the info fragment without finishing the activity.
        activity.onBackPressed()
        idle()
        assertNull(activity.supportFragmentManager.findFragmentById(R.id.meeting_info_view))
        assertFalse(activity.isFinishing)
    }

    @Test
    fun leavingAsksFirstWhenUserRecords() {
        click(R.id.meeting_record)
        click(R.id.meeting_end)
        // -1 is BUTTON_POSITIVE. The next dialog, asked because the user records, hides
        // BUTTON_NEUTRAL (-3).
        dialog().getButton(-1).performClick()
        idle()
        assertEquals(View.GONE, dialog().getButton(-3).visibility)
        dialog().getButton(-1).performClick()
        idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun remoteJoinPlaysToneAndRedrawsRoster() {
        assertTrue(players.isEmpty())
        val bob = remote()
        assertEquals(STARTED, players.single().state)
        // Muting in the stub notifies every session, so the roster marks Bob with 🔇.
        bob.realtimeLocalMute()
        assertEquals(listOf("Me", "Bob 🔇"), roster())
        bob.stop()
        assertEquals(listOf("Me"), roster())
    }

    @Test
    fun remoteContentInSpeakerViewTurnsLandscape() {
        val bob = remote()
        click(R.id.meeting_view_type)
        // Content video in speaker view forces landscape; stopping it removes its view.
        bob.startLocalVideo(isContent = true)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
        bob.stopLocalVideo()
        assertEquals(0, videos())
    }

    @Test
    fun activeSpeakerIsShown() {
        val bob = remote()
        // The stub's speaker is the last attendee still unmuted: Bob, who joined after Me, until
        // he mutes.
        assertEquals("Bob", text(R.id.meeting_speaker))
        bob.realtimeLocalMute()
        assertEquals("Me", text(R.id.meeting_speaker))
    }

    @Test
    fun moderatorEventsTakeEffect() {
        val bob = remote()
        val me = controller.selfAttendeeId
        // Each data message names the user's attendee id; mute, disable_camera, role and remove
        // then act on the user in turn.
        send(bob, """{"type":"mute","attendeeId":"$me"}""")
        assertEquals("Unmute", text(R.id.meeting_mic))
        grantCamera()
        click(R.id.meeting_video)
        send(bob, """{"type":"disable_camera","attendeeId":"$me"}""")
        assertEquals(0, videos())
        send(bob, """{"type":"role","attendeeId":"$me","role":"ATTENDEE"}""")
        assertEquals("You are no longer a moderator", toast())
        assertFalse(activity.findViewById<View>(R.id.meeting_record).isEnabled)
        send(bob, """{"type":"remove","attendeeId":"$me"}""")
        assertEquals("Bob removed you from the meeting", toast())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun droppedOrUnstartableSessionEndsMeeting() {
        // Deleting the meeting in the stub stops the audio session, which ends the screen with a
        // toast.
        endMeeting(controller.meetingRoom.value!!.chimeMeetingId)
        assertEquals("The meeting's audio was lost", toast())
        assertTrue(activity.isFinishing)
        // A join response whose session cannot start shows its own toast.
        open(Intent().putExtra(MeetingActivity.EXTRA_MEETING_JOIN_RESPONSE, ChimeJoinMeetingInfo("x", "a", "1|Me", "")))
        assertEquals("The meeting could not be started", toast())
    }

    @Test
    fun stopPausesRemoteVideo() {
        remote().startLocalVideo()
        // Stopping the activity drops the remote tiles, and restarting it brings Bob's tile back.
        meeting.pause().stop()
        assertEquals(0, controller.viewBinder.tiles.size)
        meeting.restart().resume()
        assertEquals(1, controller.viewBinder.tiles.size)
    }
}
