package cz.dorvezo.softphone.chime.fragment

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.softphone.chime.controller.MeetingController

/** The roster, each attendee with the muted and video state. */
class MeetingParticipantsFragment : ChimeDialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog = AlertDialog.Builder(requireContext())
        .setTitle(R.string.chime_meeting_participants)
        .setItems(MeetingController.getInstance().currentRosterList.map { it.toString() }.toTypedArray(), null)
        .create()
}
