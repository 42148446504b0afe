/*
 * Shows a TimePickerDialog preset to the hour and minute of the Calendar given to newInstance, and
 * sends the chosen time to the hosting Activity. newInstance stores the Calendar in the arguments,
 * onAttach takes the Activity as both context and OnTimeSetListener, and onCreateDialog reads the
 * arguments back. The host Activity must implement TimePickerDialog.OnTimeSetListener.
 */
package com.melbeno.forza.util;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;

import java.util.Calendar;

public class TimePickerFragment extends DialogFragment
{
    public static String TAG = "timePicker";
    
    private Activity mActivity;
    private TimePickerDialog.OnTimeSetListener mListener;
    /**
     * The last calendar passed to newInstance. Each dialog reads its own calendar from its
     * arguments, which survive process recreation.
     */
    private static Calendar mCalendar;
    
    public static TimePickerFragment newInstance(Calendar cal)
    {
        TimePickerFragment frag = new TimePickerFragment();
        
        mCalendar = cal;
        Bundle args = new Bundle();
        // Calendar is Serializable, so it can sit in the arguments Bundle that the framework
        // restores when the fragment is recreated.
        args.putSerializable("calendar", cal);
        frag.setArguments(args);
        
        return frag;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        
        mActivity = activity;
        // The cast throws ClassCastException if the Activity does not implement the listener.
        mListener = (TimePickerDialog.OnTimeSetListener) activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // The "calendar" key must match the one newInstance writes.
        Calendar cal = (Calendar) getArguments().getSerializable("calendar");
        // HOUR_OF_DAY is 0 to 23, the range TimePickerDialog takes; is24HourFormat only picks the
        // clock style shown.
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);

        // Create a new instance of TimePickerDialog and return it
        return new TimePickerDialog(mActivity, mListener, hour, minute,
                DateFormat.is24HourFormat(mActivity));
    }
}
