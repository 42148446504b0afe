/*
 * Collects one day's report: an expense amount, company-car and personal-car figures split into
 * business and personal, and hours plus minutes for work, school, sick, vacation and other time,
 * then submits it as an XML string. The date comes from a date picker result in onActivityResult,
 * or from the typed-date dialog, and is shown in a text view. Submitting from the menu, or with
 * the keyboard Done action on the last field, runs submitEOD, which refuses dates PreferenceHelper
 * already records and otherwise asks for confirmation. submitData then builds the XML and starts a
 * SyncRequest, which reports back through onTaskCompleted. All views, mCalendar and mPrefs are set
 * in onCreateView, so every submit path depends on that having run.
 */
package com.melbeno.forza;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.melbeno.forza.handler.EodHandler;
import com.melbeno.forza.transport.OnTaskCompleted;
import com.melbeno.forza.transport.SyncRequest;
import com.melbeno.forza.util.DatePickerFragment;
import com.melbeno.forza.util.PreferenceHelper;
import com.melbeno.forza.util.SystemLog;
import com.melbeno.forza.util.TimeHelper;

import java.util.Calendar;

/**
 * Implements OnTaskCompleted so that submitData can pass the fragment itself to SyncRequest as the
 * listener that receives the result.
 */
public class EodFragment extends Fragment implements OnTaskCompleted {

    /**
     * Log tag passed to every SystemLog call in this class.
     */
    public static String TAG = "EodFragment";

    /**
     * Kept after onCreateView so that onTaskCompleted can still reach resources through the
     * inflated view.
     */
    private View rootView;

    private TextView activityDateTextView;
    private EditText expenseEditText, companyVehicleForWorkEditText, companyVehicleForPersonalEditText,
            personalVehicleForWorkEditText, personalVehicleForPersonalEditText;

    private EditText workHoursEditText, workMinutesEditText, schoolHoursEditText, schoolMinutesEditText,
                     sickHoursEditText, sickMinutesEditText, vacationHoursEditText, vacationMinutesEditText,
                     otherHoursEditText, otherMinutesEditText;

    /**
     * Report date: onActivityResult changes its year, month and day, updateDateDisplay renders it,
     * and submitData sends its time in epoch seconds.
     */
    private Calendar mCalendar;

    /**
     * Hold the last values read by submitData, with blank inputs replaced by "0"; onCreateView
     * resets them to empty each time the view is rebuilt.
     */
    private String expense, companyVehicleForWork, companyVehicleForPersonal,
            personalVehicleForWork, personalVehicleForPersonal;

    /**
     * Per-category totals in minutes, as decimal strings returned by getMins.
     */
    private String workMins, schoolMins, sickMins, vacationMins, otherMins;
    /**
     * Created in onCreateView; records which report dates were already submitted and answers the
     * duplicate check.
     */
    private PreferenceHelper mPrefs;

    public EodFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment
     *
     * @return A new instance of fragment EodFragment.
     */
    public static EodFragment newInstance() {
        EodFragment fragment = new EodFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle bundle) {
        // Marks the fragment as contributing menu items, so onCreateOptionsMenu and
        // onOptionsItemSelected are called for it.
        setHasOptionsMenu(true);
        super.onCreate(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_eod, container, false);

        activityDateTextView = rootView.findViewById(R.id.activityDateTextView);
        expenseEditText = rootView.findViewById(R.id.expenseEditText);
        companyVehicleForWorkEditText = rootView.findViewById(R.id.companyVehicleForWorkEditText);
        companyVehicleForPersonalEditText = rootView.findViewById(R.id.companyVehicleForPersonalEditText);
        personalVehicleForWorkEditText = rootView.findViewById(R.id.personalVehicleForWorkEditText);
        personalVehicleForPersonalEditText = rootView.findViewById(R.id.personalVehicleForPersonalEditText);

        workHoursEditText = rootView.findViewById(R.id.workHoursEditText);
        workMinutesEditText = rootView.findViewById(R.id.workMinutesEditText);

        schoolHoursEditText = rootView.findViewById(R.id.schoolHoursEditText);
        schoolMinutesEditText = rootView.findViewById(R.id.schoolMinutesEditText);

        sickHoursEditText = rootView.findViewById(R.id.sickHoursEditText);
        sickMinutesEditText = rootView.findViewById(R.id.sickMinutesEditText);

        vacationHoursEditText = rootView.findViewById(R.id.vacationHoursEditText);
        vacationMinutesEditText = rootView.findViewById(R.id.vacationMinutesEditText);

        otherHoursEditText = rootView.findViewById(R.id.otherHoursEditText);
        otherMinutesEditText = rootView.findViewById(R.id.otherMinutesEditText);

        // Starts at the current date and time; the shown date and the submitted timestamp both
        // come from this calendar until a picker result changes it.
        mCalendar = Calendar.getInstance();

        expense = "";
        companyVehicleForWork = "";
        companyVehicleForPersonal = "";
        personalVehicleForWork  = "";
        personalVehicleForPersonal = "";

        workMins = "";
        schoolMins = "";
        sickMins = "";
        vacationMins = "";
        otherMins = "";

        // Built from the fragment's current context, which is available here because onCreateView
        // runs while the fragment is attached.
        mPrefs = new PreferenceHelper( getContext() );

        // The text view must hold a date before any submit, because submitEOD takes its
        // duplicate-check key from this text and not from mCalendar.
        updateDateDisplay();
        activityDateTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the picker through the activity's platform fragment manager, seeded with
                // mCalendar; the chosen date comes back through onActivityResult.
                DatePickerFragment.newInstance(mCalendar).show(getActivity().getFragmentManager(), "datePicker");
            }
        });

        otherMinutesEditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // Done on the last field behaves like the menu submit: the keyboard is toggled
                // away and submitEOD runs. Returning true consumes the action, and any other
                // action returns false so default handling continues.
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(0, 0);
                    submitEOD();
                    return true;
                }
                return false;
            }
        });

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.menu_eod, menu);

        // The network indicator item from the inflated menu is hidden on this screen.
        menu.findItem(R.id.menu_network_indicator).setVisible(false);

        // The cast sits inside the try so that a host of another type throws a ClassCastException
        // that is logged instead of crashing; a detached fragment gets null and skips the title.
        try {
            ForzaMain activity = (ForzaMain) getActivity();
            if ( activity != null ) {
                activity.setActionBarTitle (
                        getResources().getString(R.string.title_eod) );
            }
        } catch ( Exception e ) {
            SystemLog.LogException(TAG, "Encountered exception trying to rename action bar title", e);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        // Only the submit item is handled; returning false for any other item lets the host or
        // other fragments handle it.
        switch (menuItem.getItemId()) {
            case R.id.eod_menu_submit:
                // Hides the keyboard using the focused view's window token before the confirmation
                // dialog opens; with no focused view there is nothing to hide.
                View view = getActivity().getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                submitEOD();
                return true;
        }

        return false;
    }

    @Override
    public void onTaskCompleted(boolean success) {
        // Acts only on success. On failure the fields and the stored dates stay as they were, so
        // the user can submit again.
        if (success) {
            SystemLog.LogInfo(TAG, rootView.getResources().getString(R.string.eod_succeeded_in_submitting_report));
            // The displayed date is stored before the fields are cleared, so a later submitEOD for
            // the same date shows the already-submitted error.
            mPrefs.setEODSubmission(activityDateTextView.getText().toString());
            expenseEditText.getText().clear();
            companyVehicleForWorkEditText.getText().clear();
            companyVehicleForPersonalEditText.getText().clear();
            personalVehicleForPersonalEditText.getText().clear();
            personalVehicleForWorkEditText.getText().clear();
            workHoursEditText.getText().clear();
            workMinutesEditText.getText().clear();
            schoolHoursEditText.getText().clear();
            schoolMinutesEditText.getText().clear();
            sickHoursEditText.getText().clear();
            sickMinutesEditText.getText().clear();
            vacationHoursEditText.getText().clear();
            vacationMinutesEditText.getText().clear();
            otherHoursEditText.getText().clear();
            otherMinutesEditText.getText().clear();
            // The dialog is built on ForzaApp.getCurrentActivity() and cannot be cancelled, so the
            // user must press OK. OK switches ForzaMain to CALLS_FRAGMENT, but only while this
            // fragment is still attached.
            AlertDialog.Builder errorBuilder = new AlertDialog.Builder(ForzaApp.getCurrentActivity());
            errorBuilder.setTitle(R.string.msg_success);
            errorBuilder.setCancelable(false);
            errorBuilder.setMessage(R.string.eod_has_been_submitted);
            errorBuilder.setNeutralButton(R.string.button_ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            if (EodFragment.this.getActivity() != null) {
                                ((ForzaMain)EodFragment.this.getActivity()).changeSelectedFragment(ForzaMain.CALLS_FRAGMENT);
                            }
                        }
                    });
            errorBuilder.show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The picker result is applied only when requestCode is -1 and the result is OK. Fields 1,
        // 5 and 2 are Calendar.YEAR, DAY_OF_MONTH and MONTH, so the time of day is kept. A missing
        // extra yields -1.
        if (requestCode == -1 && resultCode == Activity.RESULT_OK) {
            this.mCalendar.set(1, data.getIntExtra("ON_DATE_SET_YEAR", -1));
            this.mCalendar.set(5, data.getIntExtra("ON_DATE_SET_DAY", -1));
            this.mCalendar.set(2, data.getIntExtra("ON_DATE_SET_MONTH", -1));
            updateDateDisplay();
        }
    }

    private void updateDateDisplay() {
        try {
            // The TimeHelper display string is split on spaces and its third token is shown as the
            // date. If there are fewer than three tokens the index throws, the toast appears and
            // the previous text stays.
            String dateAndTime = TimeHelper.getDateAndTimeDisplayString(this.mCalendar.getTimeInMillis());
            String[] dateAndTimeArray =  dateAndTime.split(" ");
            this.activityDateTextView.setText(dateAndTimeArray[2]);
        } catch (Exception unused) {
            Toast.makeText(getContext(), "Unable to parse date/time for End of Day", 1).show();
        }
    }

    private void submitEOD() {
        // The duplicate-check key is the trimmed displayed text, so whatever format
        // updateDateDisplay or openDateEntryWindow wrote must match the key stored by
        // onTaskCompleted.
        String activityDate = activityDateTextView.getText().toString().trim();

        // For a date already submitted, only an error dialog with OK is shown and nothing is sent.
        if ( mPrefs.isEODSubmitted(activityDate) ) {
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.title_error);

            String errorString = getResources().getString(R.string.title_unable_to_submit);
            builder.setMessage(getResources()
                .getString(R.string.eod_already_submitted_for_the_date) + " " +
                    activityDateTextView.getText().toString() + "." + " " +
                        errorString);
            builder.setPositiveButton(R.string.button_ok, null);
            androidx.appcompat.app.AlertDialog alertDialog = builder.create();
            alertDialog.show();

        } else {
            // The title and message views are built in code: setPadding takes pixels and
            // setTextSize takes scaled pixels.
            TextView myMsg = new TextView(getContext());
            myMsg.setText(R.string.title_warning);
            myMsg.setPadding(0, 20, 30, 10);
            myMsg.setGravity(Gravity.CENTER);
            myMsg.setTextColor(Color.BLACK);
            myMsg.setTextSize(28);

            TextView myMsg2 = new TextView(getContext());
            String firstPartMsg = getResources().getString(R.string.eod_about_to_submit_report_for);
            String secondPartMsg = getResources().getString(R.string.eod_once_submitted_will_not_be_able_to_resubmit);
            myMsg2.setText(firstPartMsg + " " + activityDateTextView.getText().toString()
                    + "." + " " + secondPartMsg);
            myMsg2.setPadding(15, 15, 15, 15);
            myMsg2.setGravity(Gravity.CENTER);
            myMsg2.setTextSize(17);

            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
            // The dialog cannot be cancelled, so it closes only through Yes or Cancel.
            builder.setCancelable(false);
            builder.setCustomTitle(myMsg);
            builder.setView(myMsg2);

            builder.setPositiveButton(R.string.button_yes_submit, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // getMins runs before the XML is built or the request starts, so a
                    // NumberFormatException from bad hours or minutes sends nothing; the user gets
                    // a toast and the fields are kept.
                    try {
                        submitData();
                    } catch (NumberFormatException e) {
                        SystemLog.LogException(TAG, "Unable to read hours or minutes for End of Day", e);
                        Toast.makeText(getContext(), "Please enter valid hours and minutes", Toast.LENGTH_LONG).show();
                    }
                }
            });
            builder.setNegativeButton(R.string.button_cancel, null);
            androidx.appcompat.app.AlertDialog alert = builder.create();
            alert.show();

            // getButton returns the buttons only after show(), so the realignment must follow
            // alert.show(). The positive button is centred and the negative one is left-aligned.
            Button nb = alert.getButton(DialogInterface.BUTTON_POSITIVE);
            LinearLayout.LayoutParams nbl = (LinearLayout.LayoutParams) nb.getLayoutParams();
            nbl.gravity = Gravity.CENTER;
            nb.setLayoutParams(nbl);

            Button pb = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
            LinearLayout.LayoutParams pbl = (LinearLayout.LayoutParams) pb.getLayoutParams();
            pbl.gravity = Gravity.LEFT;
            pb.setLayoutParams(pbl);
        }
    }

    public void submitData() {
        // Inputs are trimmed and blank ones become "0". Non-blank text is not validated here and
        // is only escaped when written into the XML.
        expense = expenseEditText.getText().toString().trim();
        companyVehicleForWork = companyVehicleForWorkEditText.getText().toString().trim();
        companyVehicleForPersonal = companyVehicleForPersonalEditText.getText().toString().trim();
        personalVehicleForWork = personalVehicleForWorkEditText.getText().toString().trim();
        personalVehicleForPersonal = personalVehicleForPersonalEditText.getText().toString().trim();

        if (TextUtils.isEmpty(expense)) {
            expense = "0";
        }
        if (TextUtils.isEmpty(companyVehicleForWork)) {
            companyVehicleForWork = "0";
        }
        if (TextUtils.isEmpty(companyVehicleForPersonal)) {
            companyVehicleForPersonal = "0";
        }
        if (TextUtils.isEmpty(personalVehicleForWork)) {
            personalVehicleForWork = "0";
        }
        if (TextUtils.isEmpty(personalVehicleForPersonal)) {
            personalVehicleForPersonal = "0";
        }

        // Each category becomes a single minutes value; any non-numeric hours or minutes text
        // throws NumberFormatException back to the dialog's click handler.
        workMins = getMins(workHoursEditText, workMinutesEditText);
        sickMins = getMins(sickHoursEditText, sickMinutesEditText);
        schoolMins = getMins(schoolHoursEditText, schoolMinutesEditText);
        vacationMins = getMins(vacationHoursEditText, vacationMinutesEditText);
        otherMins = getMins(otherHoursEditText, otherMinutesEditText);

        // Integer division drops the milliseconds, so 5,999 ms becomes 5 seconds.
        long date = mCalendar.getTimeInMillis()/1000;

        // The XML is built by concatenation with this order inside TechEODEntry: Date, Expense,
        // CompanyCar (Business, Personal), PersonalCar (Business, Personal), then the five minutes
        // elements.
        String output = "";

        //TopWrapper
        output += "<TechEODEntry>";
        //Date
        output += "<Date>" + date + "</Date>";
        //Expenses
        output += "<Expense>" + TextUtils.htmlEncode(expense) + "</Expense>";
        //CompanyCar
        output += "<CompanyCar>";
        //Work
        output += "<Business>" + TextUtils.htmlEncode(companyVehicleForWork) + "</Business>";
        //Personal
        output += "<Personal>" + TextUtils.htmlEncode(companyVehicleForPersonal) + "</Personal>";
        //CompanyCarEnd
        output += "</CompanyCar>";
        //PersonalCar
        output += "<PersonalCar>";
        //Work
        output += "<Business>" + TextUtils.htmlEncode(personalVehicleForWork) + "</Business>";
        //Personal
        output += "<Personal>" + TextUtils.htmlEncode(personalVehicleForPersonal) + "</Personal>";
        //PersonalCarEnd
        output += "</PersonalCar>";

        // After getMins these values are plain integers, possibly with a leading minus sign, so
        // the encoding changes nothing for them.
        output += "<WorkMins>" + TextUtils.htmlEncode(workMins) + "</WorkMins>";
        output += "<SchoolMins>" + TextUtils.htmlEncode(schoolMins) + "</SchoolMins>";
        output += "<SickMins>" + TextUtils.htmlEncode(sickMins) + "</SickMins>";
        output += "<VacationMins>" + TextUtils.htmlEncode(vacationMins) + "</VacationMins>";
        output += "<OtherMins>" + TextUtils.htmlEncode(otherMins) + "</OtherMins>";

        //BottomWrapper
        output += "</TechEODEntry>";

        // The handler gets the activity and the XML. Passing this as the SyncRequest listener
        // routes the result to onTaskCompleted.
        EodHandler handler = new EodHandler(getActivity(), output);
        new SyncRequest(handler, true, this).execute();
    }

    /**
     * Combines one hours field and one minutes field into total minutes. Both blank gives "0", a
     * single blank field counts as 0, and hours may be fractional because the conversion happens
     * before truncation.
     */
    private String getMins(EditText hoursEditText, EditText minutesEditText) {
        int totalMins = 0;
        String hours = hoursEditText.getText().toString().trim();
        String minutes = minutesEditText.getText().toString().trim();

        if ( TextUtils.isEmpty(hours) && TextUtils.isEmpty(minutes) ) {
            return "0";
        } else {
            if (TextUtils.isEmpty(hours)) {
                hours = "0";
            }
            if (TextUtils.isEmpty(minutes)) {
                minutes = "0";
            }
            // Worked examples: "1.5" and "20" give (int)90.0 + 20 = 110. "0.75" with blank minutes
            // gives 45. Blank hours with "7.9" gives 7. "-1" and "30" give -30, since negative
            // values are not rejected.
            totalMins = (int) (60 * Double.parseDouble(hours)) + (int) Double.parseDouble(minutes);
        }
        return totalMins + "";
    }

    /**
     * Empties every input except the date; openDateEntryWindow calls it after accepting a new
     * date, so values typed for the old date are not carried over.
     */
    private void clearAllEntries() {
        expenseEditText.setText("");
        companyVehicleForWorkEditText.setText("");
        companyVehicleForPersonalEditText.setText("");
        personalVehicleForWorkEditText.setText("");
        personalVehicleForPersonalEditText.setText("");

        workHoursEditText.setText("");
        workMinutesEditText.setText("");

        schoolHoursEditText.setText("");
        schoolMinutesEditText.setText("");

        sickHoursEditText.setText("");
        sickMinutesEditText.setText("");

        vacationHoursEditText.setText("");
        vacationMinutesEditText.setText("");

        otherHoursEditText.setText("");
        otherMinutesEditText.setText("");
    }

    /**
     * Returns false as soon as any of the fifteen inputs has zero length. Text is not trimmed
     * here, so an input holding only spaces counts as filled.
     */
    private boolean allEntriesCompleted() {
        boolean allCompleted = true;
        if (expenseEditText.getText().toString() == null || expenseEditText.getText().length() == 0) {
            return false;
        }
        if (companyVehicleForWorkEditText.getText().toString() == null || companyVehicleForWorkEditText.getText().length() == 0) {
            return false;
        }
        if (companyVehicleForPersonalEditText.getText().toString() == null || companyVehicleForPersonalEditText.getText().length() == 0) {
            return false;
        }
        if (personalVehicleForWorkEditText.getText().toString() == null || personalVehicleForWorkEditText.getText().length() == 0) {
            return false;
        }
        if (personalVehicleForPersonalEditText.getText().toString() == null || personalVehicleForPersonalEditText.getText().length() == 0) {
            return false;
        }
        if (workHoursEditText.getText().toString() == null || workHoursEditText.getText().length() == 0) {
            return false;
        }
        if (workMinutesEditText.getText().toString() == null || workMinutesEditText.getText().length() == 0) {
            return false;
        }
        if (schoolHoursEditText.getText().toString() == null || schoolHoursEditText.getText().length() == 0) {
            return false;
        }
        if (schoolMinutesEditText.getText().toString() == null || schoolMinutesEditText.getText().length() == 0) {
            return false;
        }
        if (sickHoursEditText.getText().toString() == null || sickHoursEditText.getText().length() == 0) {
            return false;
        }
        if (sickMinutesEditText.getText().toString() == null || sickMinutesEditText.getText().length() == 0) {
            return false;
        }
        if (vacationHoursEditText.getText().toString() == null || vacationHoursEditText.getText().length() == 0) {
            return false;
        }
        if (vacationMinutesEditText.getText().toString() == null || vacationMinutesEditText.getText().length() == 0) {
            return false;
        }
        if (otherHoursEditText.getText().toString() == null || otherHoursEditText.getText().length() == 0) {
            return false;
        }
        if (otherMinutesEditText.getText().toString() == null || otherMinutesEditText.getText().length() == 0) {
            return false;
        }
        return allCompleted;
    }

    /**
     * Lets the user type the report date instead of using the picker; the hint shows the date
     * currently displayed.
     */
    private void openDateEntryWindow() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getContext());
        builder.setTitle(R.string.title_set_activity_date);
        builder.setMessage(getResources().getString(R.string.eod_enter_valid_date_for_report));
        final EditText inputDate = new EditText(getContext());
        // Requests the numeric date/time keyboard, which still allows other characters to be
        // pasted, so the click handler validates the text itself.
        inputDate.setInputType(InputType.TYPE_CLASS_DATETIME);
        inputDate.setHint(activityDateTextView.getText().toString());

        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        linearLayout.setPadding( 80, 80, 80, 80 );
        linearLayout.addView(inputDate);
        builder.setView(linearLayout);


        // Replaced below so the dialog stays open while the entry is invalid
        builder.setPositiveButton(R.string.button_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {}
        });
        builder.setNegativeButton(R.string.button_cancel, null);
        final androidx.appcompat.app.AlertDialog alertDialog = builder.create();
        alertDialog.show();
        Button positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Text is accepted for parsing only if it is exactly 10 characters, contains '/'
                // and has no '-'. The already-submitted check runs on that exact text before any
                // parsing.
                boolean dateEntryValid = false;
                String inputString = inputDate.getText().toString().trim();
                if (TextUtils.isEmpty(inputString)) {
                    inputDate.setError(getResources().getString(R.string.error_please_enter_valid_date));

                } else if (inputString.contains("/") && !inputString.contains("-") && inputString.length() == 10) {

                    if ( mPrefs.isEODSubmitted(inputString) ) {
                        inputDate.setError(getResources().getString(R.string.eod_error_this_date_has_been_submitted_before));

                    } else {
                        try {
                            // Fixed positions read the text as MM/DD/YYYY: month from 0-2, day
                            // from 3-5, year from 6-10. The characters at positions 2 and 5 are
                            // not checked themselves. Any parse failure, such as "ab/12/2024", is
                            // caught and reported as a format error.
                            String monthString = inputString.substring(0, 2);
                            String dayString = inputString.substring(3, 5);
                            String yearString = inputString.substring(6, 10);
                            int month = Integer.parseInt(monthString);
                            int day = Integer.parseInt(dayString);
                            int year = Integer.parseInt(yearString);
                            // Days in month: 31 for the seven listed months, and for February 29
                            // when TimeHelper.isLeapYear says so, otherwise 28; every other month
                            // gets 30. For example, "02/29/2023" gives 28 and "04/31/2024" gives
                            // 30, and both fail the day check.
                            int daysInMonth = 30;
                            if (month == 1 || month == 3 || month == 5 || month == 7 || month == 8 || month == 10 || month == 12) {
                                daysInMonth = 31;
                            } else if (month == 2) {
                                daysInMonth = (TimeHelper.isLeapYear(year)) ? 29 : 28;
                            }
                            // The month is checked before the day, so "13/05/2024" reports a month
                            // error even though daysInMonth defaulted to 30.
                            if ( (month < 1) || (month > 12) ) {
                                inputDate.setError(getResources().getString(R.string.error_please_enter_valid_month));
                            } else if ( (day < 1) || (day > daysInMonth) ) {
                                inputDate.setError(getResources().getString(R.string.error_please_enter_valid_day));
                            } else {
                                dateEntryValid = true;
                            }
                        } catch (Exception e) {
                            inputDate.setError(getResources().getString(R.string.error_please_format_date_correctly));
                        }
                    }
                } else {
                    inputDate.setError(getResources().getString(R.string.error_please_format_date_correctly));
                }

                // Only a valid date replaces the displayed text, clears all fields and closes the
                // dialog. Otherwise the dialog stays open with the error shown on the input.
                if (dateEntryValid) {
                    activityDateTextView.setText(inputString);
                    clearAllEntries();
                    alertDialog.dismiss();
                }
            }
        });
    }
}
