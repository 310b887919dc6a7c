package cz.dorvezo.softphone.chime.handler

import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.softphone.chime.data.StatusInfo

internal class UpdateMeetingErrorFunction(
    private val callback: UpdateMeetingCallback,
    val info: StatusInfo
) : StatusInfoConsumer {
    override fun invoke(statusInfo: StatusInfo) {
        if (callback.errorResId != -1) {
            AndroidUtil.toast(true, callback.errorResId)
        } else {
            AndroidUtil.toast(true, statusInfo.message)
        }
        callback.error(statusInfo)
    }
}
