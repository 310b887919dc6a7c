package cz.dorvezo.softphone.chime.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.softphone.chime.controller.MeetingController
import cz.dorvezo.softphone.chime.interfaces.OnCancelListener
import cz.dorvezo.softphone.chime.utils.getAggregatedMeetingInfo

/** The room's info, with a control that closes it. */
class MeetingInfoFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(AndroidUtil.getColor(R.color.chime_home_bg_color))
            addView(TextView(context).apply { text = MeetingController.getInstance().meetingRoom.value?.getAggregatedMeetingInfo() })
            addView(Button(context).apply {
                setText(R.string.close)
                setOnClickListener { (activity as OnCancelListener).onCancelClicked() }
            })
        }
}
