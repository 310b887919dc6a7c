/*
 * Dialog that lists the meeting's audio devices by name and reports the tapped position to the
 * host activity, which must implement Listener.
 */
package cz.dorvezo.softphone.chime.adapter

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.softphone.chime.controller.MeetingController
import cz.dorvezo.softphone.chime.fragment.ChimeDialogFragment
import cz.dorvezo.softphone.chime.utils.getAudioDeviceName

class ChimeAudioRouteDialogFragment : ChimeDialogFragment() {
    interface Listener {
        fun onAudioRouteChangeRequest(index: Int)
    }

    private var audioRouteController: MeetingController? = null

    fun setAudioRouteController(controller: MeetingController) {
        audioRouteController = controller
    }

    /**
     * Items follow the order of audioRoutes, so the index fits
     * MeetingController.switchAudio(index); with no controller set the list is empty.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog = AlertDialog.Builder(requireContext())
        .setTitle(R.string.chime_meeting_meeting_switch_audio)
        .setItems(audioRouteController?.audioRoutes.orEmpty().map { getAudioDeviceName(it).orEmpty() }.toTypedArray()) { _, index ->
            (activity as Listener).onAudioRouteChangeRequest(index)
        }
        .create()
}
