package cz.dorvezo.softphone.chime.interfaces

interface OnCancelListener {
    /** Returns true when something was closed. */
    fun onCancelClicked(): Boolean
}

interface OnDismissListener {
    fun onDismiss()
}
