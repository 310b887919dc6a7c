/*
 * Chat dialog for one meeting that loads earlier messages through ChimeMeetingHandler and saves
 * the ones typed into the input field. Both requests answer through this fragment's
 * MeetingHandlerCallback methods, which append to the list adapter.
 */
package cz.dorvezo.softphone.chime.fragment

import android.app.Dialog
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.softphone.chime.data.ChimeChatMessage
import cz.dorvezo.softphone.chime.data.StatusInfo
import cz.dorvezo.softphone.chime.handler.ChimeMeetingHandler
import cz.dorvezo.softphone.chime.handler.callback.MeetingHandlerCallback

class ChimeConversationFragment : ChimeDialogFragment(), MeetingHandlerCallback {
    private val meetingHandler = ChimeMeetingHandler.getInstance()
    private lateinit var messages: ArrayAdapter<ChimeChatMessage>
    private lateinit var input: EditText

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // requireArguments throws when no arguments were set; a missing "meeting_id" reads as 0.
        val meetingId = requireArguments().getLong("meeting_id")
        messages = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1)
        input = EditText(requireContext())
        meetingHandler.getMessages(meetingId, this)
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.chime_meeting_chat)
            .setAdapter(messages, null)
            .setView(input)
            .setPositiveButton(R.string.chime_meeting_send, null)
            .create()
            .apply {
                // The button's listener is replaced after the dialog shows, so a click sends
                // without dismissing the dialog and several messages can be sent.
                setOnShowListener { getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { send(meetingId) } }
            }
    }

    private fun send(meetingId: Long) {
        // Empty input sends nothing.
        if (input.text.isNotEmpty()) meetingHandler.saveMessage(meetingId, input.text.toString(), this)
    }

    override fun onMessageSaveResult(messageId: String, info: StatusInfo) {
        if (info.success) {
            // Shows the input text as it is when the result arrives, under the user's own name;
            // the input is cleared only on success, so failed text stays for another try.
            messages.add(ChimeChatMessage(messageId, meetingHandler.userName, input.text.toString()))
            input.text.clear()
        }
    }

    override fun onGetMessages(messages: Array<ChimeChatMessage>, pageStart: String, info: StatusInfo) =
        this.messages.addAll(*messages)
}
