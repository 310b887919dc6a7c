package cz.dorvezo.softphone.chime.fragment

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.softphone.chime.controller.MeetingController
import cz.dorvezo.softphone.chime.role.UserRole

/** Leave; an owner or moderator may also end the meeting for all. */
class LeaveMeetingFragment : ChimeDialogFragment() {
    interface Listener {
        fun onLeaveMeetingClicked()
        fun onEndMeetingForAllClicked()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val listener = requireActivity() as Listener
        val role = MeetingController.getInstance().meetingRoom.value?.myRole
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.chime_meeting_leave_title)
            .setPositiveButton(R.string.chime_meeting_leave) { _, _ -> listener.onLeaveMeetingClicked() }
            .setNegativeButton(R.string.cancel, null)
            .apply {
                if (role == UserRole.OWNER || role == UserRole.MODERATOR) {
                    setNeutralButton(R.string.chime_meeting_end_for_all) { _, _ -> listener.onEndMeetingForAllClicked() }
                }
            }
            .create()
    }
}
