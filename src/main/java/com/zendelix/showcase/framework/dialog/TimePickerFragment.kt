/*
 * Shows a time picker dialog whose starting hour, minute and clock style come from the arguments
 * written by newInstance, and passes the picked time on to an optional listener. onCreateDialog
 * reads the values back under the same keys that newInstance writes. It also registers this
 * fragment as the dialog's callback, so the result arrives in onTimeSet.
 */
package com.zendelix.showcase.framework.dialog

import android.app.Dialog
import android.app.TimePickerDialog
import android.os.Bundle
import android.text.format.DateFormat
import android.widget.TimePicker
import com.zendelix.showcase.framework.BaseFragment
import java.util.Calendar

class TimePickerFragment : BaseDialogFragment(), TimePickerDialog.OnTimeSetListener {

    @BaseFragment.ChildListener
    private var listener: OnTimeChosenListener? = null

    companion object {

        @JvmStatic
        fun newInstance(hourOfDay: Int, minute: Int, is24hourView: Boolean): TimePickerFragment {
            val fragment = TimePickerFragment()
            val args = Bundle()
            args.putInt("hour_of_day", hourOfDay)
            args.putInt("minute", minute)
            args.putBoolean("is_24hour_view", is24hourView)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Use the current time as the default values for the picker
        val c = Calendar.getInstance()

        val arguments = arguments
        // The Calendar and system-setting fallbacks apply only when the fragment has no arguments
        // at all; a bundle that lacks a key yields 0 or false instead.
        val hour = arguments?.getInt("hour_of_day") ?: c.get(Calendar.HOUR_OF_DAY)
        val minute = arguments?.getInt("minute") ?: c.get(Calendar.MINUTE)
        val is24hourView = arguments?.getBoolean("is_24hour_view") ?: DateFormat.is24HourFormat(requireContext())

        // Create a new instance of TimePickerDialog and return it
        return TimePickerDialog(activity, this, hour, minute, is24hourView)
    }

    override fun onTimeSet(view: TimePicker, hourOfDay: Int, minute: Int) {
        // With no listener set, the chosen time is dropped.
        listener?.onTimeChosen(this, hourOfDay, minute)
    }

    interface OnTimeChosenListener {
        fun onTimeChosen(notifier: TimePickerFragment, hourOfDay: Int, minute: Int)
    }
}
