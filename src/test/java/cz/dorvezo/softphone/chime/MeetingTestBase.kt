package cz.dorvezo.softphone.chime

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.amazonaws.services.chime.sdk.meetings.session.AudioVideoObserver
import com.amazonaws.services.chime.sdk.meetings.session.DefaultMeetingSession
import com.amazonaws.services.chime.sdk.meetings.session.MeetingSessionConfiguration
import cz.dorvezo.libsoftphone.chime.MeetingServer
import cz.dorvezo.softphone.chime.controller.DataMessageHandler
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Starts the app as the launcher does; a remote attendee is another server user with a second media session. */
@RunWith(RobolectricTestRunner::class)
abstract class MeetingTestBase {
    lateinit var meeting: ActivityController<MeetingActivity>
    lateinit var activity: MeetingActivity
    val players = ArrayList<ShadowMediaPlayer>()
    val controller get() = MeetingController.getInstance()

    @Before
    fun registerTones() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(500, 0) }
        ShadowMediaPlayer.setCreateListener { _, player -> players += player }
    }

    @After
    fun endMeeting() = controller.endMeeting()

    fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    fun start(): MeetingActivity {
        val launcher = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        idle()
        return open(shadowOf(launcher).nextStartedActivity)
    }

    fun open(intent: Intent): MeetingActivity {
        meeting = Robolectric.buildActivity(MeetingActivity::class.java, intent).setup()
        activity = meeting.get()
        return activity
    }

    fun text(id: Int) = text(activity.window.decorView, id)

    fun text(dialog: AlertDialog, id: Int) = text(dialog.window!!.decorView, id)

    private fun text(root: View, id: Int) = root.findViewById<TextView>(id).text.toString()

    fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    fun toast() = ShadowToast.getTextOfLatestToast()

    fun send(from: DefaultMeetingSession, message: String) = from.realtimeSendDataMessage(DataMessageHandler.TOPIC, message)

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
