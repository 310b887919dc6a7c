/*
 * Callbacks a host activity implements for the meeting dialogs and panels.
 */
package cz.dorvezo.softphone.chime.interfaces

interface OnCancelListener {
    fun onCancelClicked(): Boolean
}

interface OnDismissListener {
    fun onDismiss()
}
