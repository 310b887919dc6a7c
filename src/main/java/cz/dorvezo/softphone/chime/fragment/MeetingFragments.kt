/*
 * Dialogs and a panel shown over the meeting screen, each reading the shared MeetingController
 * when it is built. Buttons report to the host activity through interfaces it must implement, and
 * ChimeDialogFragment passes dismissal on when the activity implements OnDismissListener.
 */
package cz.dorvezo.softphone.chime.fragment

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.softphone.chime.controller.MeetingController
import cz.dorvezo.softphone.chime.interfaces.OnCancelListener
import cz.dorvezo.softphone.chime.interfaces.OnDismissListener
import cz.dorvezo.softphone.chime.role.UserRole
import cz.dorvezo.softphone.chime.utils.getAggregatedMeetingInfo

class LeaveMeetingFragment : ChimeDialogFragment() {
    interface Listener {
        fun onLeaveMeetingClicked()
        fun onEndMeetingForAllClicked()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The cast throws ClassCastException if the host activity does not implement Listener.
        val listener = requireActivity() as Listener
        val role = MeetingController.getInstance().meetingRoom.value?.myRole
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.chime_meeting_leave)
            .setPositiveButton(R.string.chime_meeting_leave) { _, _ -> listener.onLeaveMeetingClicked() }
            .setNegativeButton(R.string.cancel, null)
            .apply {
                // Only owners and moderators get the end-for-all button; with no room the role is
                // null and the button is left out.
                if (role == UserRole.OWNER || role == UserRole.MODERATOR) {
                    setNeutralButton(R.string.chime_meeting_end_for_all) { _, _ -> listener.onEndMeetingForAllClicked() }
                }
            }
            .create()
    }
}

/**
 * Base for the meeting dialogs; the as? cast makes OnDismissListener optional for the host.
 */
abstract class ChimeDialogFragment : DialogFragment() {
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        (activity as? OnDismissListener)?.onDismiss()
    }
}

class MeetingParticipantsFragment : ChimeDialogFragment() {
    /**
     * Lists the roster as it is when the dialog is built, using each attendee's toString; it does
     * not refresh while open.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog = AlertDialog.Builder(requireContext())
        .setTitle(R.string.chime_meeting_participants)
        .setItems(MeetingController.getInstance().currentRosterList.map { it.toString() }.toTypedArray(), null)
        .create()
}

class MeetingInfoFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            // A null room leaves the text empty.
            addView(TextView(context).apply { text = MeetingController.getInstance().meetingRoom.value?.getAggregatedMeetingInfo() })
            addView(Button(context).apply {
                setText(R.string.close)
                // The host activity must implement OnCancelListener, or the click throws
                // ClassCastException.
                setOnClickListener { (activity as OnCancelListener).onCancelClicked() }
            })
        }
}
