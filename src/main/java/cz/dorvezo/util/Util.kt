/*
 * Opens the system share chooser with text and a subject of the given MIME type, and tints a
 * dialog's positive button in the accent colour each time the dialog shows.
 */
package cz.dorvezo.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.gui.softphone.R

object Util {
    fun shareFile(context: Context, text: String, title: String, mimeType: String, subject: String, file: Uri?, packageName: String?) {
        val intent = Intent(Intent.ACTION_SEND).setType(mimeType)
            .putExtra(Intent.EXTRA_TEXT, text)
            .putExtra(Intent.EXTRA_SUBJECT, subject)
        context.startActivity(Intent.createChooser(intent, title))
    }
}

object ViewUtil {
    fun setDialogShowListener(dialog: AlertDialog) {
        // getButton returns a button only once the dialog has been created, so the colour is set
        // from the show listener.
        dialog.setOnShowListener { dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(AndroidUtil.getColor(R.color.chime_accent)) }
    }
}
