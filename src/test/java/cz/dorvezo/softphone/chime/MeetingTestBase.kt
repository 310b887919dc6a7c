package cz.dorvezo.softphone.chime

import android.os.Looper
import android.view.View
import com.amazonaws.services.chime.sdk.meetings.session.AudioVideoObserver
import com.amazonaws.services.chime.sdk.meetings.session.DefaultMeetingSession
import com.amazonaws.services.chime.sdk.meetings.session.MeetingSessionConfiguration
import cz.dorvezo.libsoftphone.chime.MeetingServer
import cz.dorvezo.softphone.chime.controller.MeetingController
import cz.dorvezo.softphone.chime.data.ChimeJoinMeetingInfo
import cz.dorvezo.softphone.chime.data.ChimeMeetingAttendee
import cz.dorvezo.softphone.chime.data.ChimeMeetingRoom
import cz.dorvezo.softphone.chime.data.StatusInfo
import cz.dorvezo.softphone.chime.handler.callback.MeetingHandlerCallback
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

/** Starts the app as the launcher does; a remote attendee is another server user with a second media session. */
@RunWith(RobolectricTestRunner::class)
abstract class MeetingTestBase {
    lateinit var activity: MeetingActivity
    val controller get() = MeetingController.getInstance()

    @Before
    fun registerTones() = ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(500, 0) }

    @After
    fun endMeeting() = controller.endMeeting()

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun start(): MeetingActivity {
        val launcher = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        idle()
        activity = Robolectric.buildActivity(MeetingActivity::class.java, shadowOf(launcher).nextStartedActivity).setup().get()
        return activity
    }

    fun click(id: Int) = activity.findViewById<View>(id).performClick()

    fun remote(userId: String = "2002", observer: AudioVideoObserver = object : AudioVideoObserver {}): DefaultMeetingSession {
        lateinit var session: DefaultMeetingSession
        MeetingServer(userId, "Bob").joinMeeting(controller.meetingId, object : MeetingHandlerCallback {
            override fun onJoinMeeting(
                meetingInfo: ChimeJoinMeetingInfo?,
                meetingRoom: ChimeMeetingRoom,
                meetingAttendees: Array<ChimeMeetingAttendee>,
                statusInfo: StatusInfo
            ) {
                val info = meetingInfo!!
                val configuration = MeetingSessionConfiguration(info.meetingId, info.attendeeId, info.externalUserId, info.joinToken)
                session = DefaultMeetingSession(configuration, RuntimeEnvironment.getApplication())
                session.start(observer)
            }
        })
        idle()
        return session
    }
}
