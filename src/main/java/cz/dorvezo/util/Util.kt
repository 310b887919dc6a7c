package cz.dorvezo.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.gui.softphone.R

object Util {
    /** Shares the text, and the file when one is given, through a chooser. */
    fun shareFile(context: Context, text: String, title: String, mimeType: String, subject: String, file: Uri?, packageName: String?) {
        val intent = Intent(Intent.ACTION_SEND).setType(mimeType)
            .putExtra(Intent.EXTRA_TEXT, text)
            .putExtra(Intent.EXTRA_SUBJECT, subject)
            .setPackage(packageName)
        file?.let { intent.putExtra(Intent.EXTRA_STREAM, it) }
        context.startActivity(Intent.createChooser(intent, title))
    }
}

object ViewUtil {
    /** Colours the dialog's buttons once it shows. */
    fun setDialogShowListener(dialog: AlertDialog) {
        dialog.setOnShowListener {
            listOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE).forEach {
                dialog.getButton(it)?.setTextColor(AndroidUtil.getColor(R.color.chime_accent))
            }
        }
    }
}
