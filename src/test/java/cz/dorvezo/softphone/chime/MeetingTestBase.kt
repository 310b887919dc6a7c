/*
 * Shared Robolectric setup for the meeting tests. Each test starts StartActivity, opens the
 * MeetingActivity it launches, and ends the controller's meeting afterwards. Helpers pump the main
 * looper, read views, dialogs and toasts, and add Bob as a stub session that records what it
 * hears.
 */
package cz.dorvezo.softphone.chime

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.amazonaws.services.chime.sdk.meetings.session.*
import cz.dorvezo.softphone.chime.controller.*
import java.time.Duration
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
abstract class MeetingTestBase {
    lateinit var launcher: StartActivity
    lateinit var meeting: ActivityController<MeetingActivity>
    lateinit var activity: MeetingActivity
    // Collects every MediaPlayer made during the test, added by the create listener, so tests can
    // check tones.
    val players = ArrayList<ShadowMediaPlayer>()
    val controller get() = MeetingController.getInstance()

    /** What Bob heard: data messages, and "dropped". */
    val heard = ArrayList<String>()

    @After
    fun endMeeting() = controller.endMeeting()

    // Runs the main-looper tasks due within ms of fake time; 0 runs only those due now.
    fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Each test begins at the app's start. */
    @Before
    fun start() {
        // Every fake media reports a 500 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(500, 0) }
        ShadowMediaPlayer.setCreateListener { _, player -> players += player }
        launcher = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        idle()
        open(shadowOf(launcher).nextStartedActivity)
    }

    fun open(intent: Intent) {
        meeting = Robolectric.buildActivity(MeetingActivity::class.java, intent).setup()
        activity = meeting.get()
    }

    fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    fun toast() = ShadowToast.getTextOfLatestToast()

    // The stub delivers the message to every session except the sender.
    fun send(from: DefaultMeetingSession, message: String) = from.realtimeSendDataMessage(DataMessageHandler.TOPIC, message)

    // Idles after the click so that posted work has run before the assertions.
    fun click(id: Int) = activity.findViewById<View>(id).performClick().also { idle() }

    /** Bob, another user, in the meeting's media session. */
    fun remote() = DefaultMeetingSession(
        MeetingSessionConfiguration(controller.meetingRoom.value!!.chimeMeetingId, "bob", "2002|Bob", "token"),
        RuntimeEnvironment.getApplication()
    ).apply {
        // Joins a new session with attendee id bob and external id 2002|Bob; its observer records
        // data messages and the drop.
        start(object : AudioVideoObserver {
            override fun onDataMessageReceived(dataMessage: DataMessage) {
                heard += String(dataMessage.data)
            }

            override fun onAudioSessionStopped() {
                heard += "dropped"
            }
        })
    }
}
