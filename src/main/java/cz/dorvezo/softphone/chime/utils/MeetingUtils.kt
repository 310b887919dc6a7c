/*
 * Small helpers for the meeting screen: a layout choice, a localized room summary built from the
 * room's name and id, an audio route's label, and the toast saying who ended the meeting or
 * removed the user.
 */
package cz.dorvezo.softphone.chime.utils

import android.app.Activity
import com.amazonaws.services.chime.sdk.meetings.device.MediaDevice
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.softphone.chime.data.ChimeMeetingRoom

enum class ViewType { GALLERY_VIEW, SPEAKER_VIEW }

fun ChimeMeetingRoom.getAggregatedMeetingInfo(): String =
    AndroidUtil.context.getString(R.string.chime_meeting_info, name, id)

fun getAudioDeviceName(route: MediaDevice?): String? = route?.label

fun Activity.showMeetingTerminateReason(attendeeId: String, sender: String, endForAll: Boolean, reason: Int) {
    // endForAll picks the "ended by" text over "removed by", and sender fills its placeholder.
    AndroidUtil.toast(true, getString(if (endForAll) R.string.chime_meeting_ended_by else R.string.chime_meeting_removed_by, sender))
}
