/*
 * Collects a subject, notes, an activity type and start and end date-times for one job call, then
 * submits them as an XML activity record. The call id comes from the launching intent. Start and
 * end are each held as five int fields. The shared selectedStart flag records which button opened
 * a picker, so the single onTimeSet and onDateSet callbacks know which set to change. After each
 * pick, checkForValidEntries turns the display strings into millis and colours the labels red when
 * end precedes start, then updateTimes recomputes the millis from the fields. Submitting re-runs
 * the check, validates the subject, sends the XML through SyncRequest, and a successful completion
 * returns ACTIVITY_ADDED to the caller.
 */
package com.melbeno.forza.jobQueue;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.melbeno.forza.ForzaApp;
import com.melbeno.forza.R;
import com.melbeno.forza.database.AppDataTable;
import com.melbeno.forza.handler.JobQueueCreateActivityHandler;
import com.melbeno.forza.model.AppDataItem;
import com.melbeno.forza.transport.OnTaskCompleted;
import com.melbeno.forza.transport.SyncRequest;
import com.melbeno.forza.util.DatePickerFragment;
import com.melbeno.forza.util.PreferenceHelper;
import com.melbeno.forza.util.TimeHelper;
import com.melbeno.forza.util.TimePickerFragment;

import java.util.Calendar;
import java.util.Vector;

/**
 Class to host an activity to allow creating athe activity to be attached to a job queue
 item.
 */
public class JobQueueCreateActivity extends AppCompatActivity
        implements OnTaskCompleted,
                    DatePickerDialog.OnDateSetListener,
                    TimePickerDialog.OnTimeSetListener {

    /**
     * Root layout that receives the grow animation in onCreate when the animation preference is
     * on.
     */
    private LinearLayout layoutContainer;

    private EditText subjectEditText;
    private EditText notesEditText;
    private Spinner activitySpinner;
    private Button setStartTimeButton;
    private Button setStartDateButton;
    private Button setEndTimeButton;
    private Button setEndDateButton;

    /**
     * True when a start button opened the current picker, false for an end button; it defaults to
     * false until a button is pressed.
     */
    private boolean selectedStart;

    /**
     * Read from the intent extra under JobQueueDetail.PASSED_JOB_CALL_ID; used in the title and
     * the CallID element.
     */
    private String callId;
    /**
     * Set only by checkSubjectEntry after the subject passes its check, so it is filled before the
     * XML is built.
     */
    private String subjectEntered;
    private String noteEntered;
    private String activitySelected;

    private TextView startTimeTextView, endTimeTextView;

    /**
     * Months are zero-based as in Calendar.MONTH; the stamp methods add one for display, and
     * updateTimes passes them unchanged to Calendar.set.
     */
    private int startHour, startMinute, startMonth, startDay, startYear;
    private int endHour, endMinute, endMonth, endDay, endYear;

    /**
     * Epoch millis, overwritten by both checkForValidEntries and updateTimes; whichever runs last
     * decides the submitted value.
     */
    private long startTime, endTime;
    /**
     * Set by checkForValidEntries and read by the submit action to block sending.
     */
    private boolean endIsBeforeStart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_job_queue_create_activity);

        ForzaApp.setCurrentActivity(this);

        // If the extra is missing this is null, and string concatenation puts "null" into the
        // title.
        callId = getIntent().getStringExtra(JobQueueDetail.PASSED_JOB_CALL_ID);

        subjectEditText = findViewById(R.id.job_queue_create_subject_line);
        notesEditText = findViewById(R.id.job_queue_create_activity_note_line);

        activitySpinner = findViewById(R.id.create_activity_spinner);
        // Spinner choices are the activity type entries held in AppDataTable.
        Vector<String> activityList = AppDataTable.getListAsString(AppDataTable.getDataList(AppDataItem.ACTIVITY_TYPE));
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item, activityList);
        activitySpinner.setAdapter(adapter);
        activitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Keeps activitySelected in step with the spinner so the submit path reads a field
                // instead of the widget.
                activitySelected = activitySpinner.getSelectedItem().toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        // Seeds activitySelected with the first entry so a value exists before any selection event
        // arrives.
        if(adapter.getCount() > 0) {
            activitySelected = activitySpinner.getItemAtPosition(0).toString();
        } else {
            // With no activity types the Type element is later sent as an empty string; submission
            // is not blocked here.
            activitySelected = "";
            Toast.makeText(this, getString(R.string.error_no_activity_types), Toast.LENGTH_SHORT).show();
        }

        Calendar rightNow = Calendar.getInstance();
        // Provisional values only; they are replaced once the date fields are filled below.
        startTime = endTime = rightNow.getTimeInMillis();

        startTimeTextView = findViewById(R.id.job_queue_create_activity_start_time);
        endTimeTextView = findViewById(R.id.job_queue_create_activity_end_time);

        // Start fields come from the current moment, and the end fields copy them, so the form
        // opens with end equal to start and no red error.
        startHour = rightNow.get(Calendar.HOUR_OF_DAY);
        startMinute = rightNow.get(Calendar.MINUTE);
        startMonth = rightNow.get(Calendar.MONTH);
        startDay = rightNow.get(Calendar.DAY_OF_MONTH);
        startYear = rightNow.get(Calendar.YEAR);

        endHour = startHour;
        endMinute = startMinute;
        endMonth = startMonth;
        endDay = startDay;
        endYear = startYear;

        endIsBeforeStart = false;

        // Round-tripping through the display string drops seconds, giving the same
        // minute-resolution millis that checkForValidEntries will later compare.
        startTime = TimeHelper.getMillisFromDateAndTimeDisplayString(returnConfiguredStartStamp());
        endTime = TimeHelper.getMillisFromDateAndTimeDisplayString(returnConfiguredEndStamp());

        startTimeTextView.setText(returnConfiguredStartStamp());
        endTimeTextView.setText(returnConfiguredEndStamp());

        setStartTimeButton = findViewById(R.id.job_queue_create_activity_update_start_time);
        setStartDateButton = findViewById(R.id.job_queue_create_activity_update_start_date);
        setEndTimeButton = findViewById(R.id.job_queue_create_activity_update_end_time);
        setEndDateButton = findViewById(R.id.job_queue_create_activity_update_end_date);

        setStartTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag must be set before the picker shows, because the shared onTimeSet
                // callback reads it to decide which fields to update.
                selectedStart = true;

                // getInstance supplies today's date; only hour and minute are overridden, because
                // the time picker uses only those.
                Calendar time = Calendar.getInstance();
                time.set(Calendar.HOUR_OF_DAY, startHour);
                time.set(Calendar.MINUTE, startMinute);

                TimePickerFragment timePicker = TimePickerFragment.newInstance(time);
                timePicker.show(getFragmentManager(), "timePicker");
            }
        });

        setStartDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedStart = true;

                Calendar date = Calendar.getInstance();
                date.set(Calendar.DAY_OF_MONTH, startDay);
                date.set(Calendar.YEAR, startYear);
                date.set(Calendar.MONTH, startMonth);

                DatePickerFragment datePicker = DatePickerFragment.newInstance(date);
                datePicker.show(getFragmentManager(), "datePicker");
            }
        });

        setEndTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // End buttons clear the flag so that the callbacks write into the end fields.
                selectedStart = false;

                Calendar time = Calendar.getInstance();
                time.set(Calendar.HOUR_OF_DAY, endHour);
                time.set(Calendar.MINUTE, endMinute);

                TimePickerFragment timePicker = TimePickerFragment.newInstance(time);
                timePicker.show(getFragmentManager(), "timePicker");
            }
        });

        setEndDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedStart = false;

                Calendar date = Calendar.getInstance();
                date.set(Calendar.DAY_OF_MONTH, endDay);
                date.set(Calendar.YEAR, endYear);
                date.set(Calendar.MONTH, endMonth);

                DatePickerFragment datePicker = DatePickerFragment.newInstance(date);
                datePicker.show(getFragmentManager(), "datePicker");
            }
        });

        layoutContainer = findViewById(R.id.job_queue_create_activity_container);
        boolean allowAnimations = new PreferenceHelper(this).isAllowAnimations();
        // The container only animates when the user preference allows animations.
        if(allowAnimations) {
            Animation fadeIn = AnimationUtils.loadAnimation(this, R.anim.fast_grow);
            layoutContainer.setAnimation(fadeIn);
            layoutContainer.animate();
            fadeIn.start();
        }

        setTitle("New Activity (Call " + callId + ")");
    }

    /**
     Method to format the time into a readable format

     @return formattedTime the time as as tring to display to the user
     */
    private String returnConfiguredStartStamp(){
        // Converts the 24-hour field to 12-hour form: 0 becomes 12 AM, 12 stays 12 PM, and 15
        // becomes 3 PM.
        int tempHour = startHour;
        boolean isPm = false;
        if(tempHour >= 12) {
            isPm = true;
            if(tempHour > 12)
                tempHour = tempHour - 12;
        } else if (tempHour == 0) {
            tempHour = 12;
        }
        String minutes = startMinute + "";
        // Only minutes are zero-padded. For example, hour 14, minute 5, month 2 and day 7 give
        // "2:05 PM 3-7-" followed by the year.
        if(startMinute < 10)
            minutes = "0" + startMinute;
        String formattedTime = tempHour + ":" + minutes;
        formattedTime += (isPm ? " PM" : " AM");
        formattedTime += " " + (startMonth + 1);
        formattedTime += "-" + startDay;
        formattedTime += "-" + startYear;
        return formattedTime;
    }

    /**
     Method to format the time into a readable format

     @return formattedTime the time as a time stamp to display to the user
     */
    private String returnConfiguredEndStamp() {
        // This must produce the same layout as the start stamp, because both strings are parsed by
        // the same TimeHelper display-string parser.
        int tempHour = endHour;
        boolean isPm = false;
        if(tempHour >= 12) {
            isPm = true;
            if(tempHour > 12)
                tempHour = tempHour - 12;
        } else if (tempHour == 0) {
            tempHour = 12;
        }
        String minutes = endMinute + "";
        if(endMinute < 10)
            minutes = "0" + endMinute;
        String formattedTime = tempHour + ":" + minutes;
        formattedTime += (isPm ? " PM" : " AM");
        formattedTime += " " + (endMonth + 1);
        formattedTime += "-" + endDay;
        formattedTime += "-" + endYear;
        return formattedTime;
    }

    /**
     Method to list the time stamps entered for validity.

     If the element is not valid, the underlying label will be changed to red
     */
    private void checkForValidEntries(){

        // The flag and colours are reset first so that a previously red pair clears once the times
        // are corrected.
        endIsBeforeStart = false;
        // reset time text colors to black
        startTimeTextView.setTextColor(Color.BLACK);
        endTimeTextView.setTextColor(Color.BLACK);

        // Millis are derived from the formatted strings, so the comparison works at minute
        // resolution.
        startTime = TimeHelper.getMillisFromDateAndTimeDisplayString(returnConfiguredStartStamp());
        endTime =TimeHelper.getMillisFromDateAndTimeDisplayString(returnConfiguredEndStamp());

        // check the end time against start time
        if(endTime < startTime) {
            endIsBeforeStart = true;
            startTimeTextView.setTextColor(Color.RED);
            endTimeTextView.setTextColor(Color.RED);
        } else {
            endIsBeforeStart = false;
            startTimeTextView.setTextColor(Color.BLACK);
            endTimeTextView.setTextColor(Color.BLACK);
        }
    }

    /**
     Method to verify the activity details entered by the user

     @return isValid true to submit the data determined, false if there is an error
     */
    private boolean checkSubjectEntry() {

        // check the subject field
        String name = subjectEditText.getText().toString();
        // The check rejects an empty subject or one consisting of a single space; longer
        // whitespace-only text passes.
        if ((name == null) || name.equalsIgnoreCase("") || name.equalsIgnoreCase(" ")) {
            // Shows the error on the field itself and returns false so that the submit path sends
            // nothing.
            subjectEditText.setError("Please enter a valid subject to submit");
            return false;
        }
        subjectEntered = name;
        return true;
    }

    /**
     Method called when the Time has been set so that we can update the Time or Date
     @param dialog the dialog showing
     @param hourOfDay the hour of the day selected
     @param minute the minute selected
     */
    @Override
    public void onTimeSet(TimePicker dialog, int hourOfDay, int minute) {
        // The flag set by the button that opened the picker routes the chosen time to the start or
        // end fields.
        if(selectedStart) {
            startHour = hourOfDay;
            startMinute = minute;
            startTimeTextView.setText(returnConfiguredStartStamp());
        } else {
            endHour = hourOfDay;
            endMinute = minute;
            endTimeTextView.setText(returnConfiguredEndStamp());
        }
        // The check runs first to refresh the colours and flag, then updateTimes recomputes
        // startTime and endTime from the fields.
        checkForValidEntries();
        updateTimes();
    }

    /**
     Method called when the Date has been set by the picker so that we can update the Time or Date
     @param dialog the dialog showing
     @param year the year selected
     @param monthOfYear the month of the year selected
     @param dayOfMonth the day of the month selected
     */
    @Override
    public void onDateSet(DatePicker dialog, int year, int monthOfYear, int dayOfMonth) {
        // The month value from the picker is zero-based and is stored as is, matching the Calendar
        // convention used elsewhere.
        if(selectedStart) {
            startYear = year;
            startMonth = monthOfYear;
            startDay = dayOfMonth;
            startTimeTextView.setText(returnConfiguredStartStamp());
        } else {
            endYear = year;
            endMonth = monthOfYear;
            endDay = dayOfMonth;
            endTimeTextView.setText(returnConfiguredEndStamp());
        }
        checkForValidEntries();
        updateTimes();
    }

    /**
     Method to update the end time selected by the user
     */
    private void updateTimes(){
        Calendar time = Calendar.getInstance();
        // Seconds are zeroed, but the millisecond field keeps the value from getInstance; it
        // disappears when submit divides by 1000.
        time.set(startYear, startMonth, startDay, startHour, startMinute, 00);
        startTime = time.getTimeInMillis();

        time = Calendar.getInstance();
        time.set(endYear, endMonth, endDay, endHour, endMinute, 00);
        endTime = time.getTimeInMillis();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_job_queue_create_activity, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button closes the screen without setting a result, so the caller receives no
        // ACTIVITY_ADDED.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        if (item.getItemId() == R.id.job_queue_submit_activity) {

            // The check is repeated at submit time, which also replaces startTime and endTime with
            // the values parsed from the display strings.
            checkForValidEntries();
            if(endIsBeforeStart){
                Toast.makeText(this, "Start time cannot be after End time", Toast.LENGTH_SHORT).show();
            } else {
                // entries are valid
                if(checkSubjectEntry()) {

                    // get the notes
                    noteEntered = notesEditText.getText().toString();
                    // allow empty notes
                    if(noteEntered == null)
                        noteEntered = "";

                    // hide the keyboard
                    View focus = getCurrentFocus();
                    // The keyboard is hidden only when a view holds focus, because the window
                    // token comes from that view.
                    if (focus != null) {
                        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputManager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
                    }

                    // Integer division converts millis to whole seconds and truncates; for
                    // example, 90500 becomes 90.
                    long secondsStart = startTime / 1000;
                    long secondsEnd = endTime / 1000;

                    String startStamp = String.valueOf(secondsStart);
                    String endStamp = String.valueOf(secondsEnd);

                    // create the xml for transmit
                    // Build the XML to be sent.
                    String completePath = "";

                    completePath += "<ActivityData>";
                    // Each value is HTML-encoded so that characters such as < and & in user text
                    // cannot break the XML structure.
                    completePath += "<CallID>" + TextUtils.htmlEncode(callId) + "</CallID>";
                    completePath += "<Details>" + TextUtils.htmlEncode(subjectEntered) + "</Details>";
                    completePath += "<Type>" + TextUtils.htmlEncode(activitySelected) + "</Type>";
                    completePath += "<Notes>" + TextUtils.htmlEncode(noteEntered) + "</Notes>";
                    completePath += "<StartDate>" + TextUtils.htmlEncode(startStamp) + "</StartDate>";
                    completePath += "<EndDate>" + TextUtils.htmlEncode(endStamp) + "</EndDate>";
                    completePath += "</ActivityData>";

                    // The handler carries the built XML, and this activity is passed as the
                    // completion listener, so onTaskCompleted receives the outcome.
                    JobQueueCreateActivityHandler handler = new JobQueueCreateActivityHandler(completePath, this);
                    SyncRequest task = new SyncRequest(handler, true, this);

                    // execute the task to submit the activity
                    task.execute();
                }
            }
        }

        // Submit and other items also fall through to the superclass, whose return value is passed
        // back.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onTaskCompleted(boolean success) {
        // Only on success does the screen report ACTIVITY_ADDED and close; JobQueueDetail then
        // sets the same result and finishes too. On failure the form stays open with its entries.
        if(success) {
            setResult(JobQueueDetail.ACTIVITY_ADDED);
            finish();
        }
    }
}
