/*
 * View layer of the meeting screen. MeetingActivityViewMvxImpl inflates the meeting layout, turns
 * button presses into calls on the registered Listener, and redraws attendees, video tiles and
 * button labels when the activity calls the update methods. Its data comes from the
 * MeetingController passed in: the attendee list highlights audioFocus and the video row is built
 * from viewBinder.tiles. Clicks before registerListener are dropped.
 */
package cz.dorvezo.softphone.chime.mvxview

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.amazonaws.services.chime.sdk.meetings.audiovideo.video.DefaultVideoRenderView
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.softphone.chime.controller.MeetingController
import cz.dorvezo.softphone.chime.controller.MeetingViewBinder
import cz.dorvezo.softphone.chime.data.ChimeMeetingAttendee
import cz.dorvezo.softphone.chime.utils.ViewType

interface MeetingActivityViewMvx {
    /**
     * Calls from the view to its owner; each click handler below forwards to one of these.
     */
    interface Listener {
        fun onChatClicked()
        fun onGroupClicked()
        fun onInfoClicked()
        fun onSwitchCameraClicked()
        fun onSwitchAudioClicked()
        fun onShareMeetingClicked()
        fun onMicClicked()
        fun onVideoClicked()
        fun onVideoLongClicked()
        fun onEndMeetingClicked()
        fun onRecordMeetingClicked()
        fun onLockMeetingClicked()
        fun onUnlockMeetingClicked()
        fun onScreenShareClick()
        fun onAttendeesScrollState(viewType: ViewType, newState: Int)
        fun onAttendeesViewTypeChanged()
        fun onUpdateScreenOrientation(isLandscape: Boolean)
    }

    /**
     * The speaker shown now, the one shown before, and the self attendee used when there is no
     * speaker.
     */
    class ActiveSpeakerData(
        val activeSpeaker: ChimeMeetingAttendee?,
        val previousSpeaker: ChimeMeetingAttendee?,
        val selfAttendee: ChimeMeetingAttendee
    )

    val rootView: View

    fun registerListener(listener: Listener)

    fun refreshAttendees(attendees: List<ChimeMeetingAttendee>)

    fun updateAttendee(attendee: ChimeMeetingAttendee)

    fun updateAttendeeVideos()

    fun updateActiveSpeakerView(activeSpeakerData: ActiveSpeakerData)

    fun updateMicIcon(isMuted: Boolean)

    fun onVideoStarted(started: Boolean)

    /**
     * With one argument, the button is enabled exactly when the recording was started by me.
     */
    fun updateRecordingStartedByMe(isStartedByMe: Boolean, isRecordingEnabled: Boolean = isStartedByMe)

    fun updateRecordingStateEnabled(isEnabled: Boolean)

    fun updateAudioRouteText(text: String)

    /**
     * needsSetCheckbox false leaves the checkbox as it is, so a state the user just set is not
     * overwritten.
     */
    fun updateLockMeetingMenu(isOwnerOrModerator: Boolean, lockMeeting: Boolean, needsSetCheckbox: Boolean)

    fun getCurrentViewType(): ViewType
}

class MeetingActivityViewMvxImpl(
    inflater: LayoutInflater,
    savedInstanceState: Bundle?,
    private val meetingController: MeetingController
) : MeetingActivityViewMvx {

    /**
     * Inflated with no parent, so the XML layout params of the root apply only once it is
     * attached.
     */
    override val rootView: View = inflater.inflate(R.layout.meeting_activity, null)
    private var listener: MeetingActivityViewMvx.Listener? = null
    /**
     * Restored from "view_type" in the saved state; a missing value or one that is not a ViewType
     * falls back to GALLERY_VIEW.
     */
    private var viewType = savedInstanceState?.getSerializable("view_type") as? ViewType ?: ViewType.GALLERY_VIEW
    private val speaker: TextView = rootView.findViewById(R.id.meeting_speaker)
    private val videos: LinearLayout = rootView.findViewById(R.id.meeting_videos)
    private val attendees: ListView = rootView.findViewById(R.id.meeting_attendees)
    private val viewTypeButton: Button = rootView.findViewById(R.id.meeting_view_type)
    private val mic: Button = rootView.findViewById(R.id.meeting_mic)
    private val video: Button = rootView.findViewById(R.id.meeting_video)
    private val audio: Button = rootView.findViewById(R.id.meeting_audio)
    private val record: Button = rootView.findViewById(R.id.meeting_record)
    private val lock: CheckBox = rootView.findViewById(R.id.meeting_lock)

    private val adapter = object : ArrayAdapter<ChimeMeetingAttendee>(rootView.context, android.R.layout.simple_list_item_1) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup) =
            super.getView(position, convertView, parent).apply {
                // The highlight is read from audioFocus when a row is drawn, so it moves only on
                // the next redraw, such as after notifyDataSetChanged.
                val speaking = getItem(position)?.attendeeId == meetingController.audioFocus.value?.focusedId
                setBackgroundColor(if (speaking) AndroidUtil.getColor(R.color.chime_speaker) else Color.TRANSPARENT)
            }
    }

    init {
        attendees.adapter = adapter
        attendees.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
                listener?.onAttendeesScrollState(viewType, scrollState)
            }

            override fun onScroll(view: AbsListView, first: Int, visible: Int, total: Int) {}
        })
        onClick(R.id.meeting_chat) { onChatClicked() }
        onClick(R.id.meeting_group) { onGroupClicked() }
        onClick(R.id.meeting_info) { onInfoClicked() }
        onClick(R.id.meeting_switch_camera) { onSwitchCameraClicked() }
        onClick(R.id.meeting_audio) { onSwitchAudioClicked() }
        onClick(R.id.meeting_share) { onShareMeetingClicked() }
        onClick(R.id.meeting_mic) { onMicClicked() }
        onClick(R.id.meeting_video) { onVideoClicked() }
        onClick(R.id.meeting_end) { onEndMeetingClicked() }
        onClick(R.id.meeting_record) { onRecordMeetingClicked() }
        onClick(R.id.meeting_screen_share) { onScreenShareClick() }
        // CompoundButton toggles itself before its click listener runs, so isChecked is already
        // the new state: checking asks to lock, unchecking to unlock.
        onClick(R.id.meeting_lock) { if (lock.isChecked) onLockMeetingClicked() else onUnlockMeetingClicked() }
        video.setOnLongClickListener {
            listener?.onVideoLongClicked()
            true
        }
        viewTypeButton.setOnClickListener {
            // Toggles between gallery and speaker view; the screen is updated before the listener
            // hears of it, and orientation is recomputed for the new type.
            viewType = if (viewType == ViewType.GALLERY_VIEW) ViewType.SPEAKER_VIEW else ViewType.GALLERY_VIEW
            showViewType()
            listener?.onAttendeesViewTypeChanged()
            updateScreenOrientation()
        }
        showViewType()
    }

    /**
     * Looks the view up once and forwards each click to whatever listener is registered at that
     * moment.
     */
    private fun onClick(id: Int, action: MeetingActivityViewMvx.Listener.() -> Unit) =
        rootView.findViewById<View>(id).setOnClickListener { listener?.action() }

    /**
     * Gallery shows the attendee list; the button is labelled with the mode it switches to.
     */
    private fun showViewType() {
        val gallery = viewType == ViewType.GALLERY_VIEW
        attendees.visibility = if (gallery) View.VISIBLE else View.GONE
        viewTypeButton.setText(if (gallery) R.string.chime_meeting_speaker_view else R.string.chime_meeting_gallery_view)
    }

    /**
     * Asks for landscape only in speaker view with at least one content tile: speaker view with
     * one content tile gives true, gallery view with three gives false.
     */
    private fun updateScreenOrientation() {
        listener?.onUpdateScreenOrientation(
            viewType == ViewType.SPEAKER_VIEW &&
                meetingController.getActiveVideoCount(MeetingViewBinder.VideoPriority.CONTENT) > 0
        )
    }

    override fun registerListener(listener: MeetingActivityViewMvx.Listener) {
        this.listener = listener
    }

    override fun refreshAttendees(attendees: List<ChimeMeetingAttendee>) {
        // Replaces the whole list; ArrayAdapter redraws after both clear and addAll.
        adapter.clear()
        adapter.addAll(attendees)
    }

    /**
     * Redraws every row rather than one: the attendee objects are shared with the controller and
     * already hold the new flags.
     */
    override fun updateAttendee(attendee: ChimeMeetingAttendee) = adapter.notifyDataSetChanged()

    override fun updateAttendeeVideos() {
        // Rebuilds from scratch: one new render view per known tile, in tile order, bound to its
        // tile through the controller.
        videos.removeAllViews()
        meetingController.viewBinder.tiles.keys.forEach {
            val view = DefaultVideoRenderView(rootView.context)
            view.setBackgroundColor(AndroidUtil.getColor(R.color.chime_video))
            meetingController.bindVideoView(view, it)
            // Width 0 with weight 1 and MATCH_PARENT height (-1) gives equal columns, so three
            // tiles take a third of the row each.
            videos.addView(view, LinearLayout.LayoutParams(0, -1, 1f))
        }
        // Rows are redrawn too, since tile changes flip each attendee's isVideoOn.
        adapter.notifyDataSetChanged()
        updateScreenOrientation()
    }

    override fun updateActiveSpeakerView(activeSpeakerData: MeetingActivityViewMvx.ActiveSpeakerData) {
        // With no active speaker, the self attendee's name is shown.
        speaker.text = (activeSpeakerData.activeSpeaker ?: activeSpeakerData.selfAttendee).name
    }

    /**
     * The label names the action a press performs: when muted it offers unmute.
     */
    override fun updateMicIcon(isMuted: Boolean) =
        mic.setText(if (isMuted) R.string.chime_meeting_unmute else R.string.chime_meeting_mute)

    override fun onVideoStarted(started: Boolean) =
        video.setText(if (started) R.string.chime_meeting_video_off else R.string.chime_meeting_video_on)

    override fun updateRecordingStartedByMe(isStartedByMe: Boolean, isRecordingEnabled: Boolean) {
        record.setText(if (isStartedByMe) R.string.chime_meeting_stop_recording else R.string.chime_meeting_recording)
        record.isEnabled = isRecordingEnabled
    }

    /**
     * Resets the label to the plain record text and applies the given enabled state.
     */
    override fun updateRecordingStateEnabled(isEnabled: Boolean) {
        record.setText(R.string.chime_meeting_record)
        record.isEnabled = isEnabled
    }

    override fun updateAudioRouteText(text: String) {
        audio.text = text
    }

    override fun updateLockMeetingMenu(isOwnerOrModerator: Boolean, lockMeeting: Boolean, needsSetCheckbox: Boolean) {
        // The lock control is hidden for everyone except owners and moderators.
        lock.visibility = if (isOwnerOrModerator) View.VISIBLE else View.GONE
        if (needsSetCheckbox) lock.isChecked = lockMeeting
    }

    override fun getCurrentViewType() = viewType
}
