package cz.dorvezo.softphone.chime.controller

/** Attendee ids added, removed or changed by one roster (ATTENDEE) or video (VIDEO_STATE) update. */
class AttendeesUpdateInfo(
    val updateType: Update,
    val added: List<String> = emptyList(),
    val removed: List<String> = emptyList(),
    val changed: List<String> = emptyList()
) {
    enum class Update { ATTENDEE, VIDEO_STATE }

    fun hasAdded() = added.isNotEmpty()

    fun hasRemoved() = removed.isNotEmpty()

    fun hasChanged() = changed.isNotEmpty()
}
