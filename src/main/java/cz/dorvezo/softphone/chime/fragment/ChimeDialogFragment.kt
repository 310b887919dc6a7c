package cz.dorvezo.softphone.chime.fragment

import android.content.DialogInterface
import androidx.fragment.app.DialogFragment
import cz.dorvezo.softphone.chime.interfaces.OnDismissListener

/** A meeting dialog: the activity hears when it closes. */
abstract class ChimeDialogFragment : DialogFragment() {
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        (activity as? OnDismissListener)?.onDismiss()
    }
}
