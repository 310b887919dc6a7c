package cz.dorvezo.softphone.chime

import android.Manifest
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.view.View
import android.widget.ListView
import com.amazonaws.services.chime.sdk.meetings.device.MediaDeviceType
import com.amazonaws.services.chime.sdk.meetings.session.endMeeting
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.libsoftphone.chime.MeetingServer
import cz.dorvezo.softphone.chime.data.ChimeJoinMeetingInfo
import cz.dorvezo.softphone.chime.data.ChimeMeetingAttendee
import cz.dorvezo.softphone.chime.data.ChimeMeetingRoom
import cz.dorvezo.softphone.chime.data.StatusInfo
import cz.dorvezo.softphone.chime.handler.callback.MeetingHandlerCallback
import cz.dorvezo.softphone.chime.role.UserRole
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowMediaPlayer

class MeetingActivityTest : MeetingTestBase() {
    private fun roster() = activity.findViewById<ListView>(R.id.meeting_attendees).adapter.let { a -> (0 until a.count).map { "${a.getItem(it)}" } }

    @Test
    fun startJoinsAndShowsTheUser() {
        start()
        assertEquals(listOf("Me"), roster())
        assertEquals("Mute", text(R.id.meeting_mic))
        assertEquals("Video on", text(R.id.meeting_video))
        assertTrue(players.isEmpty())
    }

    @Test
    fun recordingRoomPlaysToneWithMicFlipped() {
        val server = MeetingServer()
        server.createMeeting("m", object : MeetingHandlerCallback {
            override fun onCreateMeeting(meetingRoom: ChimeMeetingRoom, info: StatusInfo) {
                server.startRecording(meetingRoom.id, this)
                server.joinMeeting(meetingRoom.id, this)
            }

            override fun onJoinMeeting(meetingInfo: ChimeJoinMeetingInfo?, meetingRoom: ChimeMeetingRoom, meetingAttendees: Array<ChimeMeetingAttendee>, statusInfo: StatusInfo) {
                open(Intent().putExtra(MeetingActivity.EXTRA_MEETING_JOIN_RESPONSE, meetingInfo).putExtra(MeetingActivity.EXTRA_MEETING_DATA_INFO, meetingRoom))
            }
        })
        idle()
        assertEquals(ShadowMediaPlayer.State.STARTED, players.single().state)
        assertEquals("Unmute", text(R.id.meeting_mic))
        idle(1000)
        assertEquals("Mute", text(R.id.meeting_mic))
    }

    @Test
    fun recreateResumesSessionAndViewType() {
        start()
        val session = controller.session
        click(R.id.meeting_view_type)
        meeting.recreate()
        activity = meeting.get()
        assertTrue(session === controller.session)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.meeting_attendees).visibility)
        assertEquals(listOf("Me"), controller.currentRosterList.map { it.name })
    }

    @Test
    fun micMutesTheSession() {
        start()
        click(R.id.meeting_mic)
        assertEquals("Unmute", text(R.id.meeting_mic))
        assertEquals(listOf("Me \uD83D\uDD07"), roster())
        click(R.id.meeting_mic)
        assertEquals("Mute", text(R.id.meeting_mic))
    }

    @Test
    fun videoNeedsCameraPermission() {
        start()
        click(R.id.meeting_video)
        activity.onRequestPermissionsResult(0, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("Video on", text(R.id.meeting_video))
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        click(R.id.meeting_video)
        assertEquals("Video off", text(R.id.meeting_video))
        assertEquals(1, activity.findViewById<android.view.ViewGroup>(R.id.meeting_videos).childCount)
        click(R.id.meeting_video)
        assertEquals("Video on", text(R.id.meeting_video))
    }

    @Test
    fun switchCamera() {
        start()
        click(R.id.meeting_switch_camera)
        assertEquals(MediaDeviceType.VIDEO_BACK_CAMERA, controller.session!!.activeCamera)
        click(R.id.meeting_switch_camera)
        assertEquals(MediaDeviceType.VIDEO_FRONT_CAMERA, controller.session!!.activeCamera)
    }

    @Test
    fun audioRouteSwitchesOrOffersPicker() {
        start()
        click(R.id.meeting_audio)
        assertEquals(MediaDeviceType.AUDIO_HANDSET, controller.mediaDeviceType.value)
        idle(900)
        assertEquals("Audio to Speaker", text(R.id.meeting_audio))
        val headset = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build()
        shadowOf(activity.getSystemService(AudioManager::class.java)).setOutputDevices(listOf(headset))
        click(R.id.meeting_audio)
        idle()
        assertEquals(3, dialog().listView.count)
        dialog().listView.performItemClick(null, 2, 2)
        assertEquals(MediaDeviceType.AUDIO_WIRED_HEADSET, controller.mediaDeviceType.value)
    }

    @Test
    fun shareSendsRoomInfo() {
        start()
        click(R.id.meeting_share)
        val chooser = shadowOf(activity).nextStartedActivity
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("text/plain", share.type)
        assertEquals("Meeting: Meeting\nMeeting ID: ${controller.meetingId}", share.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun participantsListTheRoster() {
        start()
        remote()
        click(R.id.meeting_group)
        idle()
        assertEquals(2, dialog().listView.count)
        dialog().dismiss()
        controller.currentRosterMap.clear()
        click(R.id.meeting_group)
        idle()
        assertTrue(!dialog().isShowing)
    }

    @Test
    fun infoShowsInPortraitAndCloses() {
        start()
        click(R.id.meeting_info)
        idle()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        activity.onBackPressed()
        idle()
        assertNull(activity.supportFragmentManager.findFragmentById(R.id.meeting_info_view))
        assertTrue(!activity.isFinishing)
    }

    @Test
    fun leaveAsksFirstWhenUserRecords() {
        start()
        click(R.id.meeting_end)
        idle()
        assertEquals("End for all", dialog().getButton(-3).text)
        dialog().dismiss()
        click(R.id.meeting_record)
        idle()
        click(R.id.meeting_end)
        idle()
        dialog().getButton(-1).performClick()
        idle()
        assertEquals("You started the recording. Leave the meeting anyway?", text(dialog(), android.R.id.message))
        dialog().getButton(-1).performClick()
        idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun remoteJoinPlaysToneAndRedrawsRoster() {
        start()
        val bob = remote()
        assertEquals(listOf("Me", "Bob"), roster())
        assertEquals(ShadowMediaPlayer.State.STARTED, players.single().state)
        bob.realtimeLocalMute()
        assertEquals(listOf("Me", "Bob \uD83D\uDD07"), roster())
        bob.stop()
        assertEquals(listOf("Me"), roster())
    }

    @Test
    fun remoteContentInSpeakerViewTurnsLandscape() {
        start()
        val bob = remote()
        click(R.id.meeting_view_type)
        bob.startLocalVideo(isContent = true)
        assertEquals(1, activity.findViewById<android.view.ViewGroup>(R.id.meeting_videos).childCount)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
        bob.stopLocalVideo()
        assertEquals(0, activity.findViewById<android.view.ViewGroup>(R.id.meeting_videos).childCount)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
    }

    @Test
    fun activeSpeakerIsShown() {
        start()
        val bob = remote()
        assertEquals("Bob", text(R.id.meeting_speaker))
        bob.realtimeLocalMute()
        assertEquals("Me", text(R.id.meeting_speaker))
    }

    @Test
    fun moderatorEventsTakeEffect() {
        start()
        val bob = remote()
        val me = controller.selfAttendeeId
        send(bob, """{"type":"mute","attendeeId":"$me"}""")
        assertEquals("Unmute", text(R.id.meeting_mic))
        assertEquals("A moderator muted your microphone", toast())
        send(bob, """{"type":"role","attendeeId":"$me","role":"ATTENDEE"}""")
        assertEquals(UserRole.ATTENDEE, controller.meetingRoom.value!!.myRole)
        assertTrue(!activity.findViewById<View>(R.id.meeting_record).isEnabled)
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        click(R.id.meeting_video)
        send(bob, """{"type":"disable_camera","attendeeId":"$me"}""")
        assertEquals("Video on", text(R.id.meeting_video))
        send(bob, """{"type":"remove","attendeeId":"$me"}""")
        assertEquals("Bob removed you from the meeting", toast())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun droppedSessionEndsMeeting() {
        start()
        endMeeting(controller.meetingRoom.value!!.chimeMeetingId)
        assertEquals("The meeting's audio was lost", toast())
        assertTrue(activity.isFinishing)
        open(Intent().putExtra(MeetingActivity.EXTRA_MEETING_JOIN_RESPONSE, ChimeJoinMeetingInfo("x", "a", "1|Me", "")))
        assertEquals("The meeting could not be started", toast())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun stopPausesRemoteVideo() {
        start()
        remote().startLocalVideo()
        assertEquals(1, controller.viewBinder.tiles.size)
        meeting.pause().stop()
        assertEquals(0, controller.viewBinder.tiles.size)
        meeting.restart().resume()
        assertEquals(1, controller.viewBinder.tiles.size)
    }
}
