package com.melbeno.forza.util;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import java.util.Calendar;

/**
 * Show a DatePicker dialog to get a date from the user.
 */
public class DatePickerFragment extends DialogFragment {
    public static final String TAG = "datePicker";
    private static final String ARG_CALENDAR = "calendar";

    // the activity will implement this listener.
    private DatePickerDialog.OnDateSetListener mListener;

    private Activity mActivity;
    /**
     * Static and not used by the dialog, which reads its date from the fragment arguments so it
     * survives process recreation.
     */
    private static Calendar mCalendar;

    /**
     * Create an instance of the fragment.
     * @param _calendarInitialValue
     * @return
     */
    public static DatePickerFragment newInstance(Calendar _calendarInitialValue) {
        DatePickerFragment fragment = new DatePickerFragment();
        mCalendar = _calendarInitialValue;
        Bundle args = new Bundle();
        args.putSerializable(ARG_CALENDAR, _calendarInitialValue);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
        // The host activity must implement OnDateSetListener or this cast throws
        // ClassCastException.
        mListener = (DatePickerDialog.OnDateSetListener)activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Calendar calendar = (Calendar) getArguments().getSerializable(ARG_CALENDAR);
        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, which matches what DatePickerDialog expects.
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        // Create a new instance of DatePickerDialog and return it
        return new DatePickerDialog(mActivity, mListener, year, month, day);
    }
}
