/*
 * Wraps a DatePickerDialog whose start, minimum and maximum come from millisecond arguments set by
 * newInstance. onCreateDialog turns the start into year, month and day, and onDateSet turns the
 * picked day back into midnight GMT milliseconds. The listener is only told about a day that
 * differs from the start, compared as exact millisecond values.
 */
package com.zendelix.showcase.framework.dialog;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import com.zendelix.showcase.framework.BaseFragment;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class DatePickerFragment
        extends BaseDialogFragment
        implements DatePickerDialog.OnDateSetListener {

    public interface DatePickerListener {

        void onDateChanged(DatePickerFragment dialog, long newDate);
    }

    @BaseFragment.ChildListener
    private DatePickerListener dateSetListener;

    /**
     * All three values are epoch milliseconds; min and max go straight to the DatePicker as its
     * bounds.
     */
    public static DatePickerFragment newInstance(long startDate, long minDate, long maxDate) {
        Bundle args = new Bundle();
        args.putLong("start_date", startDate);
        args.putLong("min_date", minDate);
        args.putLong("max_date", maxDate);

        DatePickerFragment fragment = new DatePickerFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A start date at midnight GMT (a date, as onDateSet builds it) is read in GMT; any other
        // start (a moment such as now) is read in the default time zone.
        Calendar calendar = createMidnightCalendar();
        // Example: a start of 172800000 (two whole days) leaves no remainder, so it is read in GMT
        // and shows the third day; a start of 172800001 is read in the local zone.
        if (getArguments().getLong("start_date") % TimeUnit.DAYS.toMillis(1) == 0) {
            calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
        }
        // Setting the time overwrites the midnight fields from createMidnightCalendar, so only the
        // time zone chosen above matters here.
        calendar.setTimeInMillis(getArguments().getLong("start_date"));
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        // The month stays zero-based, as Calendar and DatePickerDialog both use it.
        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), this, year, month, day);
        DatePicker datePicker = datePickerDialog.getDatePicker();
        datePicker.setMinDate(getArguments().getLong("min_date"));
        datePicker.setMaxDate(getArguments().getLong("max_date"));

        return datePickerDialog;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        if (dateSetListener != null) {

            Calendar calendar = createMidnightCalendar();
            calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
            // Hour was set to 0 and minute, second and millisecond cleared in
            // createMidnightCalendar, so the result is the chosen day at midnight GMT, a whole
            // number of days that onCreateDialog reads back in GMT.
            calendar.set(year, month, day);
            long date = calendar.getTimeInMillis();

            // Picking the start day again sends nothing, but only if the start was itself midnight
            // GMT; a start such as the current moment never matches, so the callback always fires
            // then.
            if (date != getArguments().getLong("start_date")) {
                dateSetListener.onDateChanged(this, date);
            }
        }
    }

    private static Calendar createMidnightCalendar() {
        // The copy is taken from a fresh instance, so setting fields on it affects only this
        // calendar.
        Calendar midnightCalendar = (Calendar) Calendar.getInstance().clone();
        midnightCalendar.set(Calendar.HOUR_OF_DAY, 0);
        midnightCalendar.clear(Calendar.MINUTE);
        midnightCalendar.clear(Calendar.SECOND);
        midnightCalendar.clear(Calendar.MILLISECOND);
        return midnightCalendar;
    }
}
