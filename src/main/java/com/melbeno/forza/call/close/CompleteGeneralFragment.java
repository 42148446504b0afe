/*
 * Shows and edits the closing details of one service call: dispatch, arrive and complete times,
 * miles driven, resolution text, solution, close status, assistant and force-bill flag.
 * onCreateView reads the call row named by the fragment argument, fills the spinners and loads the
 * fields through loadCallData; onResume reloads them and onPause writes them back through
 * saveCallData, which also runs when the force-bill or close-status spinner changes. Date and time
 * buttons record a tag through mPrefs before showing a picker. onDateSet and onTimeSet read a tag
 * back from mPrefs to pick which of the three calendars to change, after isValidDate or
 * isValidTime checks the dispatch, arrive, complete order. Validity for this page is reported to
 * the hosting Complete activity as slot 0, and any ordered parts stored for the call force the
 * close status to "P".
 */
package com.melbeno.forza.call.close;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.Fragment;

import com.melbeno.forza.R;
import com.melbeno.forza.database.AppDataTable;
import com.melbeno.forza.database.ServiceCallTable;
import com.melbeno.forza.database.TechsTable;
import com.melbeno.forza.model.AppDataItem;
import com.melbeno.forza.model.Part;
import com.melbeno.forza.model.Tech;
import com.melbeno.forza.util.DataHelper;
import com.melbeno.forza.util.DatePickerFragment;
import com.melbeno.forza.util.DialogHelper;
import com.melbeno.forza.util.PreferenceHelper;
import com.melbeno.forza.util.StringHelper;
import com.melbeno.forza.util.SystemLog;
import com.melbeno.forza.util.TimeHelper;
import com.melbeno.forza.util.TimePickerFragment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

/**
 * Receives picked dates and times through onDateSet and onTimeSet, and shows the call's close data
 * in its own views; all view and calendar fields are set up in onCreateView and loadCallData
 * before any other method uses them.
 */
public class CompleteGeneralFragment extends Fragment implements AdapterView.OnItemSelectedListener, DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, Serializable {

    public static final String TAG = "Complete";

    private Spinner mCloseSpinner;
    private Spinner mForceBillSpinner;
    private EditText mDispatchTimeEditText;
    private EditText mArriveTimeEditText;
    private EditText mCompleteTimeEditText;
    private EditText mMilesDrivenEditText;
    private EditText mResolutionEditText;
    private EditText mPartNoteEditText;
    private Spinner mSolutionSpinner;
    private Spinner mAssistantSpinner;
    private LinearLayout mContainerLayout;
    private LinearLayout mPartNoteLayout;

    private ServiceCallTable mTable;
    private String mCallId;

    /**
     * Minimum trimmed length the resolution text must reach; zero or less makes the resolution
     * optional, and the same value drives the title text, doValidation and saveCallData.
     */
    private int mResolutionMin;
    private TextView mResolutionTitleTextView;

    /**
     * Editing state for the three times: loadCallData replaces them with fresh calendars on every
     * load, and the picker callbacks change only the date fields or only the hour and minute of
     * the matching one.
     */
    private Calendar mDispatchCalendar;
    private Calendar mArriveCalendar;
    private Calendar mCompleteCalendar;

    private TextView mEquipmentTextView;

    private Button mDispatchTimeButton;
    private Button mDispatchDateButton;
    private Button mArriveTimeButton;
    private Button mArriveDateButton;
    private Button mCompleteTimeButton;
    private Button mCompleteDateButton;

    private PreferenceHelper mPrefs;
    //specify tags for the currently selected picked date/time between disp, arrive and complete.
    private final String dispatchTag = "dispatch";
    private final String arriveTag = "arrive";
    private final String completeTag = "complete";

    /**
     * Static, so it is shared by every instance; when true, the next save without ordered parts
     * takes the close status from the stored call instead of the spinner, and the save clears it
     * again.
     */
    public static boolean needsToUpdateCloseStatus;

    /**
     * Set only once onCreateView has loaded the call, so onResume and onPause leave the views
     * alone before then.
     */
    private boolean mInitialized = false;

    public CompleteGeneralFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);    //tell this fragment that it should get menu call back.
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_complete_general, container, false);

        mTable = new ServiceCallTable(getActivity());
        // Throws if the fragment was created without arguments, because getArguments is
        // dereferenced directly.
        mCallId = getArguments().getString( "com.transport.call_id" );

        mPrefs = new PreferenceHelper(getContext());

        mResolutionMin = mPrefs.getResolutionMin();

        mDispatchTimeEditText = (EditText)view.findViewById(R.id.gen_disp);
        mArriveTimeEditText = (EditText)view.findViewById(R.id.gen_arrive);
        mCompleteTimeEditText = (EditText)view.findViewById(R.id.gen_complete);
        mMilesDrivenEditText = (EditText)view.findViewById(R.id.gen_miles_driven);
        mResolutionEditText = (EditText)view.findViewById(R.id.gen_resolution);
        mPartNoteEditText = (EditText)view.findViewById(R.id.gen_part_note);
        mContainerLayout = (LinearLayout)view.findViewById(R.id.close_general_parent);
        mPartNoteLayout = (LinearLayout)view.findViewById(R.id.gen_part_note_panel);

        mEquipmentTextView = (TextView)view.findViewById(R.id.complete_general_equipment_id_label);

        // The three time fields can't take focus, so their text changes only through loadCallData
        // and the picker callbacks.
        mDispatchTimeEditText.setFocusable(false);
        mArriveTimeEditText.setFocusable(false);
        mCompleteTimeEditText.setFocusable(false);

        mResolutionTitleTextView = (TextView)view.findViewById(R.id.fragment_complete_general_resolution_title);
        // Three cases for the title: 0 or less shows the optional text, exactly 1 shows the
        // one-character text, and e.g. 5 formats the count into the requires-characters text.
        if(mResolutionMin <= 0) {
            mResolutionTitleTextView.setText(getResources().getString(R.string.complete_general_resolution_optional));
        } else {
            if(mResolutionMin == 1) {
                mResolutionTitleTextView.setText(getResources().getString(R.string.complete_general_resolution_at_least_1_character));
            } else if(mResolutionMin > 1) {
                mResolutionTitleTextView.setText(getResources().getString(R.string.complete_general_resolution_requires_characters, mResolutionMin));
            }
        }

        mCloseSpinner = (Spinner)view.findViewById(R.id.gen_close_status);
        mSolutionSpinner = (Spinner)view.findViewById(R.id.gen_solution);
        mAssistantSpinner = (Spinner)view.findViewById(R.id.gen_assistnant_spinner);

        // The empty string appended last is the "nothing selected" placeholder; its position is
        // always the list size minus one.
        Vector solutionVector = AppDataTable.getListAsString(AppDataTable.getDataList(AppDataItem.SOLUTION_TYPE));
        solutionVector.add("");
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, solutionVector) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                View view = super.getView(position, convertView, parent);

                return view;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {

                View view = super.getDropDownView(position, convertView, parent);

                return view;
            }
        };

        mSolutionSpinner.setAdapter(spinnerArrayAdapter);

        // A stored index of -1 means no solution has been remembered yet; any other value is a
        // position in this list.
        int indexOfPreviousSolution = mPrefs.getPreviouslySetCallSolutionIndex();

        if(indexOfPreviousSolution == -1) {
            mSolutionSpinner.setSelection(solutionVector.size() - 1);    //select last item (custom empty item we added). this is the 'nothing selected' placeholder.
        } else {
            mSolutionSpinner.setSelection(indexOfPreviousSolution);
        }

        mSolutionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Choosing the placeholder always clears validity, while a real choice only raises
                // it when doValidation also passes, so a real choice with invalid fields leaves
                // validity as it was.
                if( (mSolutionSpinner.getSelectedItem().toString()).equalsIgnoreCase("") ) {
                    ((Complete)getActivity()).setValid(0, false);
                } else {
                    if( doValidation() && !(mSolutionSpinner.getSelectedItem().toString()).equalsIgnoreCase("") ) {
                        ((Complete)getActivity()).setValid(0, true);
                    }

                    // Only real choices are remembered, so the placeholder position is never
                    // stored as the previous solution.
                    mPrefs.setPreviouslySetCallSolutionIndex(position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        mForceBillSpinner = (Spinner)view.findViewById(R.id.gen_force_bill_spinner);
        mForceBillSpinner.setSelected(false);
        mForceBillSpinner.setSelection(0, true);
        // Any change of force bill saves every field of the call, not just the flag.
        mForceBillSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                saveCallData();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The call row is read once here for the force-bill and assistant values and closed after
        // the assistant lookup below.
        Cursor callCursor = mTable.getServiceCallCursor( mCallId );

        callCursor.moveToFirst();
        String forceBill = ServiceCallTable.getValue( callCursor, "OverrideCall" );

        //construct custom array adapter for force bill spinner
        String[] forceBillValues = new String[] { "N", "Y" };

        ArrayAdapter<String> forceBillArrayAdapter =
                new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, forceBillValues) {

                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {

                        View view = super.getView(position, convertView, parent);

                        return view;
                    }

                    @Override
                    public View getDropDownView(int position, View convertView, ViewGroup parent) {

                        View view = super.getDropDownView(position, convertView, parent);

                        return view;
                    }
                };

        mForceBillSpinner.setAdapter(forceBillArrayAdapter);

        // Only a stored "1" selects "Y" at position 1; null, empty or any other value selects "N".
        if( (forceBill != null && !TextUtils.isEmpty(forceBill)) && forceBill.equalsIgnoreCase("1") ) {
            mForceBillSpinner.setSelection(1);
        } else {
            mForceBillSpinner.setSelection(0);
        }

        // The tech cursor is closed as soon as it has been turned into models, since only the
        // models are used below.
        Cursor techsCursor = TechsTable.getTechList();
        ArrayList<Tech> techsList = TechsTable.getTechListAsModel(techsCursor);
        techsCursor.close();

        //get list of techs (employees)
        String[] items = new String[ techsList.size() + 1 ];

        // items has one slot more than there are techs; after the loop i points at that last slot,
        // which gets "n/a". With 3 techs, positions 0 to 2 hold tech names and position 3 holds
        // "n/a".
        int i = 0;
        for(Tech technician : techsList) {

            items[i] = technician.getDisplayAsSelectableTechName();
            i++;
        }
        items[i] = "n/a";

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, items) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                View view = super.getView(position, convertView, parent);

                return view;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {

                View view = super.getDropDownView(position, convertView, parent);

                return view;
            }
        };

        mAssistantSpinner.setAdapter(adapter);

        //get assistant from the selected call object
        callCursor.moveToFirst();

        String assist = ServiceCallTable.getValue( callCursor, "assist" );

        //match up assist employee id (i.e. assist) with a spinner item
        if( (assist != null) && (!assist.equals("0")) ) {

            // Starts at -1 so a failed match can be told apart from a match at position 0.
            i = -1;
            for(int id = 0; id < items.length; id++) {

                String currentItem = items[id];

                int posOfLParen = currentItem.lastIndexOf("(");
                int lengthOfItem = items[id].length();

                // Takes the text between the last "(" and the final character as the employee id,
                // so "Name (1234)" gives "1234". For "n/a" there is no "(", lastIndexOf gives -1,
                // and the result is "n/".
                String item = (currentItem.substring(posOfLParen +1,lengthOfItem -1));

                // No break, so if several items match, the last one wins.
                if(item.equals(assist)) {
                    i = id;
                }
            }

            // No item carries the stored id, so the n/a item at the end is used.
            if(i == -1) {
                //if couldn't get assist for some reason, default to n/a.
                i = items.length - 1;
            }

            mAssistantSpinner.setSelection(i);  //set spinner to selected call object assistant.
        } else {
            mAssistantSpinner.setSelection(items.length - 1);  //load the n/a item
        }

        callCursor.close();

        // The close-status spinner must have its cursor adapter before loadCallData, which casts
        // that adapter to CursorAdapter and selects by its "key" column.
        loadSpinnerData(AppDataItem.CLOSE_STATUS, mCloseSpinner);
        loadCallData();

        mInitialized = true;

        // Attached only after loadCallData has chosen the stored close status; each later change
        // saves every field.
        mCloseSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                saveCallData();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Raises validity at start-up when the fields and solution are already complete; it never
        // lowers it here.
        if(doValidation() && !(mSolutionSpinner.getSelectedItem().toString()).equalsIgnoreCase("")) {
            ((Complete) getActivity()).setValid(0, true);
        }

        mResolutionEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Unlike the other checks, every edit of the resolution text both raises and
                // lowers validity.
                if((doValidation()) && !(mSolutionSpinner.getSelectedItem().toString()).equalsIgnoreCase("")) {
                    ((Complete) getActivity()).setValid(0, true);
                } else {
                    ((Complete) getActivity()).setValid(0, false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        //setup buttons for setting date and time.
        mDispatchTimeButton = (Button)view.findViewById(R.id.activity_dispatch_button_time);
        mDispatchDateButton = (Button)view.findViewById(R.id.activity_dispatch_button_date);
        mArriveTimeButton = (Button)view.findViewById(R.id.activity_arrive_button_time);
        mArriveDateButton = (Button)view.findViewById(R.id.activity_arrive_button_date);
        mCompleteTimeButton = (Button)view.findViewById(R.id.activity_complete_button_time);
        mCompleteDateButton = (Button)view.findViewById(R.id.activity_complete_button_date);

        // Needs the calendars set by loadCallData and the buttons found just above.
        configureDateTimeUI();

        return view;
    }

    @Override
    public void onResume() {

        super.onResume();

        // Reloads from the database on every resume, which also replaces the three calendars with
        // fresh ones.
        if(mInitialized) {
            loadCallData();
        }
    }

    @Override
    public void onPause() {

        super.onPause();

        // Before initialization the views and calendars may not exist yet, so nothing is saved.
        if(mInitialized) {

            //move focus to the container before saving.
            mContainerLayout.requestFocus();

            // Saving on pause makes leaving the page persist all current edits.
            saveCallData();
        }
    }

    /**
     * Casts the adapter to SimpleCursorAdapter and toasts the selected row's "key" column, so it
     * only works for cursor-backed spinners such as close status.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        SimpleCursorAdapter adapter = (SimpleCursorAdapter)parent.getAdapter();

        Cursor cursor = adapter.getCursor();

        cursor.moveToPosition(position);
        DialogHelper.infoToast( getActivity().getBaseContext(), "Key = " + cursor.getString( cursor.getColumnIndex("key") ) );
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Opens a new ServiceCallTable and cursor each time and closes the cursor at the end; the
     * calendars are reset to the current time before any stored value is applied.
     */
    public void loadCallData() {

        //TODO could use activity level callCursor so that we don't keep querying the db here.
        Cursor callCursor = new ServiceCallTable(getContext()).getServiceCallCursor( mCallId );

        mDispatchCalendar = Calendar.getInstance();
        mArriveCalendar = Calendar.getInstance();
        mCompleteCalendar = Calendar.getInstance();

        // With no row for the call id, the fields keep their text and the calendars stay at the
        // current time.
        if( callCursor.moveToFirst() ) {

            long dispatch = DataHelper.getCursorLongValue(callCursor, "DispTimeLong");

            // A stored time of 0 or less leaves that field's text unchanged and its calendar at
            // the current time.
            if(dispatch > 0) {
                mDispatchTimeEditText.setText( TimeHelper.getDateAndTimeDisplayString(dispatch) );
                mDispatchCalendar.setTimeInMillis(dispatch);
            }

            long arrive = DataHelper.getCursorLongValue(callCursor, "ArriveTimeLong");

            if(arrive > 0) {
                mArriveTimeEditText.setText(TimeHelper.getDateAndTimeDisplayString(arrive));
                mArriveCalendar.setTimeInMillis(arrive);
            }

            long complete = DataHelper.getCursorLongValue(callCursor, "completeTime");

            // Only the complete field falls back to showing the current time; dispatch and arrive
            // stay as they were.
            if(complete > 0) {
                mCompleteTimeEditText.setText(TimeHelper.getDateAndTimeDisplayString(complete));
                mCompleteCalendar.setTimeInMillis(complete);
            } else {
                //if time wasn't set from service call then display the current time.
                mCompleteTimeEditText.setText(TimeHelper.getDateAndTimeDisplayString(mCompleteCalendar.getTimeInMillis()));
            }

            //sets up the miles driven field.
            mMilesDrivenEditText.setText( DataHelper.getCursorStringValue(callCursor, "milesDriven") );

            //load the equipment information
            mEquipmentTextView.setText( DataHelper.getCursorStringValue(callCursor, "InternalSN") );

            String closeStatus = DataHelper.getCursorStringValue(callCursor, "closeStatus");

            // An empty stored close status is treated as "C".
            if(TextUtils.isEmpty(closeStatus)) {
                closeStatus = "C";
            }

            CursorAdapter adapter = (CursorAdapter)mCloseSpinner.getAdapter();
            Cursor cursor = adapter.getCursor();

            // Any ordered part forces the "P" status, locks the spinner and shows the part note
            // panel; otherwise the stored status is selected and the spinner is unlocked.
            if(getOrderedPartsCount() > 0) {

                // getAdapterPosition finds the adapter position of the row whose "key" column
                // equals "P".
                mCloseSpinner.setSelection(DataHelper.getAdapterPosition(cursor, adapter, "P", "key"));
                mCloseSpinner.setClickable(false);
                mCloseSpinner.setEnabled(false);
                mPartNoteLayout.setVisibility(View.VISIBLE);

            } else {

                mPartNoteLayout.setVisibility(View.GONE);
                mCloseSpinner.setClickable(true);
                mCloseSpinner.setEnabled(true);
                mCloseSpinner.setSelection(DataHelper.getAdapterPosition(cursor, adapter, closeStatus, "key"));

            }

            mResolutionEditText.setText( DataHelper.getCursorStringValue(callCursor, "resolution") );
        }

        callCursor.close();
    }

    /**
     * Builds one ContentValues from every field; a field that fails its check is left out and
     * marks the save invalid, but the remaining fields are still written, and validity is reported
     * only after the update succeeds.
     */
    public void saveCallData() {

        ContentValues values = new ContentValues();
        boolean isValid = true;

        try {

            // A parse failure in any of the three time fields logs the exception and returns
            // before anything is written, leaving the reported validity unchanged.
            if(StringHelper.validateInput(mDispatchTimeEditText, -1, getResources().getString(R.string.complete_general_error_dispatch_time_required))) {
                values.put("DispTimeLong", TimeHelper.getMillisFromDateAndTimeDisplayString(mDispatchTimeEditText.getText().toString()));
            } else {
                isValid = false;
            }

            if(StringHelper.validateInput(mArriveTimeEditText, -1, getResources().getString(R.string.complete_general_error_arrive_time_required))) {
                values.put("ArriveTimeLong", TimeHelper.getMillisFromDateAndTimeDisplayString( mArriveTimeEditText.getText().toString()) );
            } else {
                isValid = false;
            }

            if(StringHelper.validateInput(mCompleteTimeEditText, -1, getResources().getString(R.string.complete_general_error_complete_time_required))) {
                values.put("completeTime", TimeHelper.getMillisFromDateAndTimeDisplayString(mCompleteTimeEditText.getText().toString()) );
            } else {
                isValid = false;
            }
        } catch(Exception e) {

            e.printStackTrace();

            SystemLog.LogException( TAG, "Unable to save date/time values for Dispatch, Arrive, Complete.", e);

            return;
        }

        // Miles driven is stored as the entered text, not as a number.
        if(StringHelper.validateInput(mMilesDrivenEditText, -1, getResources().getString(R.string.complete_general_error_miles_driven_required))) {
            values.put("milesDriven", mMilesDrivenEditText.getText().toString());
        } else {
            isValid = false;
        }

        String resolution = mResolutionEditText.getText().toString().trim();

        // With a minimum, the trimmed text is stored only if long enough: with a minimum of 10,
        // "Replaced fan" (12 characters) is stored, while "Reset" (5) shows an error and leaves
        // the stored resolution unchanged. Without a minimum, the text or an empty string is
        // always stored.
        if(mResolutionMin > 0) {

            if( !TextUtils.isEmpty(resolution) && ( resolution.length() >= mResolutionMin) ) {
                values.put("resolution", resolution);
            } else {
                mResolutionEditText.setError(getResources().getString(R.string.complete_general_error_resolution_needs_more_characters, mResolutionMin));
                isValid = false;
            }
        }  else {

            if( !TextUtils.isEmpty(resolution) && ( resolution.length() >= 1) ) {
                values.put("resolution", resolution);
            } else {
                values.put("resolution", "");
            }
        }

        String closeKey;

        try {
            // The close spinner is cursor-backed, so its selected item is a Cursor; if this block
            // throws, closeStatus is not written and the static flag is not cleared.
            closeKey = DataHelper.getCursorStringValue( (Cursor)mCloseSpinner.getSelectedItem(), "key");

            // Ordered parts override the spinner: the selection is moved back to "P", the part
            // note is stored, and "P" is saved whatever was chosen.
            if(getOrderedPartsCount() > 0) {
                CursorAdapter adapter = (CursorAdapter)mCloseSpinner.getAdapter();
                Cursor cursor = adapter.getCursor();
                mCloseSpinner.setSelection(DataHelper.getAdapterPosition(cursor, adapter, "P", "key"));

                String partNote = mPartNoteEditText.getText().toString();

                values.put("partNote", TextUtils.isEmpty(partNote) ? "" : partNote);
                closeKey = "P";
            } else {
                // Without ordered parts the part note is cleared both in the database and on
                // screen.
                values.put("partNote", "");
                mPartNoteEditText.setText("");

                // When flagged, the stored close status replaces the spinner's choice, with empty
                // again meaning "C"; if the row is missing, the spinner value is kept.
                if(needsToUpdateCloseStatus) {
                    Cursor cur = new ServiceCallTable(getContext()).getServiceCallCursor(mCallId);
                    if(cur.moveToFirst()) {
                        closeKey = DataHelper.getCursorStringValue(cur, "closeStatus");

                        if(TextUtils.isEmpty(closeKey)) {
                            closeKey = "C";
                        }
                    }
                    cur.close();
                }
            }
            needsToUpdateCloseStatus = false;

            values.put("closeStatus", closeKey);
        } catch(Exception e) {
            SystemLog.LogException(TAG, "Encountered exception when trying to save close status", e);
        }

        //save
        String solution = mSolutionSpinner.getSelectedItem().toString().trim();
        // The empty placeholder or "n/a" leaves the solution code unstored and marks the save
        // invalid; otherwise the shown text is turned back into its key.
        if(!TextUtils.isEmpty(solution) && !(solution.equalsIgnoreCase("n/a")) && !solution.equalsIgnoreCase("")) {
            values.put("solutionCode", AppDataTable.getKeyFromValue(solution, AppDataItem.SOLUTION_TYPE));
        } else {
            isValid = false;
        }

        String assist = mAssistantSpinner.getSelectedItem().toString().trim();
        // A null id, "n/", "n/a" or "0" from the selected item is stored as an empty assist, so
        // the n/a choice clears the assistant.
        String employeeId = TechsTable.getEmployeeIdFromStream(assist);

        values.put("assist", ( ((employeeId != null) && !(employeeId.equalsIgnoreCase("n/"))) &&  !(employeeId.equalsIgnoreCase("n/a") ) && !(employeeId.equalsIgnoreCase("0"))) ? employeeId : "" );

        // Stored as a boolean taken from whether "Y" is selected.
        boolean forceBill = mForceBillSpinner.getSelectedItem().toString().trim().equalsIgnoreCase("Y");
        values.put("OverrideCall", forceBill);

        // A successful update sets validity both ways from isValid; a failed update shows an error
        // and leaves validity as it was.
        if(mTable.updateServiceCall(mCallId, values)) {
            ((Complete) getActivity()).setValid(0, isValid);
        } else {

            DialogHelper.alertError(getActivity(), getResources().getString(R.string.complete_general_error_saving_call_data));
        }
    }



    /**
     * Fills a spinner with one app-data list through a SimpleCursorAdapter that shows the "value"
     * column; the cursor stays open as the adapter's data, and its "key" column is what
     * loadCallData and saveCallData select and read.
     */
    private void loadSpinnerData(int listNumber, Spinner spinner) {

        try {

            AppDataTable.initiate( getContext() );

            //get only the data for this selected listNumber
            Cursor cursor = AppDataTable.getDataList(listNumber);

            /*
             * populate the viewer for this listNumber
             */

            int[] to = new int[] { android.R.id.text1} ;

            //output cursor to log
            DataHelper.printCursor(cursor);

            SimpleCursorAdapter adapter = new SimpleCursorAdapter(getContext(), android.R.layout.simple_spinner_dropdown_item, cursor, new String[] { "value", "key"}, to, 0);

            spinner.setAdapter( adapter );
        } catch(Exception e) {

            // On failure the spinner gets no adapter; loadCallData and saveCallData depend on this
            // adapter being present.
            SystemLog.LogException(TAG, "Encountered exception when building spinner:" + listNumber, e);
        }
    }

    /**
     * Checks the resolution length first and marks that field with an error on failure, then the
     * four required fields with no error message; && stops at the first failing field. The
     * solution is not checked here, so each caller tests it separately.
     */
    private boolean doValidation() {

        if(mResolutionMin > 0) {

            String resolution = mResolutionEditText.getText().toString().trim();

            if(resolution != null && (resolution.length() >= mResolutionMin)) {

            } else {

                mResolutionEditText.setError(getResources().getString(R.string.complete_general_error_resolution_needs_more_characters, mResolutionMin) );
                return false;
            }
        }

        boolean isValidCommonInputs = StringHelper.validateInput(mDispatchTimeEditText, -1, null) &&
                StringHelper.validateInput(mArriveTimeEditText, -1, null) &&
                StringHelper.validateInput(mCompleteTimeEditText, -1, null) &&
                StringHelper.validateInput(mMilesDrivenEditText, -1, null) ;

        return isValidCommonInputs;
    }

    /**
     * A rejected time shows a toast from isValidTime and leaves the calendar and field untouched;
     * an accepted one changes only hour and minute of the calendar named by the stored tag.
     */
    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

        /* Can determine which picker (dispatch, arrive or complete) triggered
         * the fragment, by checking the preference PickedDateTime.
         * */

        String pickedDateTime = mPrefs.getPickedDateTime();

        // Validation runs on the candidate time before any calendar is changed, so a rejected pick
        // never alters state.
        boolean isValidDateTime = isValidTime(pickedDateTime, hourOfDay, minute);

        if(isValidDateTime == false) {
            return;
        }

        //check which calendar to set i.e. do we set the complete calendar as being selected or arrive or dispatch.
        if(pickedDateTime.equalsIgnoreCase(completeTag)) {

            mCompleteCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            mCompleteCalendar.set(Calendar.MINUTE, minute);

            mCompleteTimeEditText.setText( TimeHelper.getDateAndTimeDisplayString(mCompleteCalendar.getTimeInMillis()) );
        } else if(pickedDateTime.equalsIgnoreCase(dispatchTag)) {

            mDispatchCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            mDispatchCalendar.set(Calendar.MINUTE, minute);

            mDispatchTimeEditText.setText( TimeHelper.getDateAndTimeDisplayString(mDispatchCalendar.getTimeInMillis()) );
        } else if(pickedDateTime.equalsIgnoreCase(arriveTag)) {

            mArriveCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            mArriveCalendar.set(Calendar.MINUTE, minute);

            mArriveTimeEditText.setText( TimeHelper.getDateAndTimeDisplayString(mArriveCalendar.getTimeInMillis()) );
        }

        // Validity is only ever raised here, never lowered. A real solution must also be chosen.
        if(doValidation() && !(mSolutionSpinner.getSelectedItem().toString()).equalsIgnoreCase("")) {
            ((Complete)getActivity()).setValid(0, true);
        }
    }

    /**
     * The month arrives zero-based, matching Calendar.MONTH, so it is set as is: March comes in as
     * 2.
     */
    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int day) {

        String pickedDateTime = mPrefs.getPickedDateTime();

        // A rejected date shows a toast from isValidDate and returns with nothing changed.
        boolean isValidDateTime = isValidDate(pickedDateTime, year, month, day);

        if(isValidDateTime == false) {
            return;
        }

        //check which calendar to set i.e. do we set the complete calendar as being selected or arrive or dispatch.
        if(pickedDateTime.equalsIgnoreCase(completeTag)) {

            // Only the date fields change, so the calendar keeps its hour and minute.
            mCompleteCalendar.set(Calendar.DAY_OF_MONTH, day);
            mCompleteCalendar.set(Calendar.MONTH, month);
            mCompleteCalendar.set(Calendar.YEAR, year);

            mCompleteTimeEditText.setText( TimeHelper.getDateAndTimeDisplayString(mCompleteCalendar.getTimeInMillis()) );
        } else if(pickedDateTime.equalsIgnoreCase(dispatchTag)) {

            mDispatchCalendar.set(Calendar.DAY_OF_MONTH, day);
            mDispatchCalendar.set(Calendar.MONTH, month);
            mDispatchCalendar.set(Calendar.YEAR, year);

            mDispatchTimeEditText.setText( TimeHelper.getDateAndTimeDisplayString(mDispatchCalendar.getTimeInMillis()) );
        } else if(pickedDateTime.equalsIgnoreCase(arriveTag)) {

            mArriveCalendar.set(Calendar.DAY_OF_MONTH, day);
            mArriveCalendar.set(Calendar.MONTH, month);
            mArriveCalendar.set(Calendar.YEAR, year);

            mArriveTimeEditText.setText( TimeHelper.getDateAndTimeDisplayString(mArriveCalendar.getTimeInMillis()) );
        }

        // As in onTimeSet, validity is only raised here, never lowered.
        if(doValidation() && !(mSolutionSpinner.getSelectedItem().toString()).equalsIgnoreCase("")) {
            ((Complete)getActivity()).setValid(0, true);
        }
    }

    /**
     * Builds a candidate from the current time with the target calendar's hour and minute and the
     * picked date, so seconds and milliseconds come from the current time. Complete may not
     * precede arrive, dispatch may not follow arrive, and arrive must lie between dispatch and
     * complete. For example, with arrive at 10:00 on 5 March, a complete date of 4 March at 11:00
     * is rejected.
     */
    private boolean isValidDate(String cameFrom, int year, int month, int day) {

        boolean isValidDate = true;
        String validationMsg = "";

        if(cameFrom.equalsIgnoreCase(completeTag)) {

            Calendar tmpCompleteCalendar = Calendar.getInstance();

            //initialize calendar with previously assigned complete time but with entered date.
            tmpCompleteCalendar.set(Calendar.HOUR_OF_DAY, mCompleteCalendar.get(Calendar.HOUR_OF_DAY));
            tmpCompleteCalendar.set(Calendar.MINUTE, mCompleteCalendar.get(Calendar.MINUTE));
            tmpCompleteCalendar.set(Calendar.DAY_OF_MONTH, day);
            tmpCompleteCalendar.set(Calendar.MONTH, month);
            tmpCompleteCalendar.set(Calendar.YEAR, year);

            //check against arrive date.

            Date tmpCompleteDate = tmpCompleteCalendar.getTime();
            Date arriveDate = mArriveCalendar.getTime();

            if (tmpCompleteDate.getTime() < arriveDate.getTime()) {
                isValidDate = false;
                validationMsg = getResources().getString(R.string.complete_general_error_complete_date_cannot_be_after_arrive_date);
            }

        } else if(cameFrom.equalsIgnoreCase(dispatchTag)) {

            Calendar tmpDispatchCalendar = Calendar.getInstance();

            tmpDispatchCalendar.set(Calendar.HOUR_OF_DAY, mDispatchCalendar.get(Calendar.HOUR_OF_DAY));
            tmpDispatchCalendar.set(Calendar.MINUTE, mDispatchCalendar.get(Calendar.MINUTE));
            tmpDispatchCalendar.set(Calendar.DAY_OF_MONTH, day);
            tmpDispatchCalendar.set(Calendar.MONTH, month);
            tmpDispatchCalendar.set(Calendar.YEAR, year);

            Date tmpDispatchDate = tmpDispatchCalendar.getTime();
            Date arriveDate = mArriveCalendar.getTime();

            if(tmpDispatchDate.getTime() > arriveDate.getTime()) {
                isValidDate = false;
                validationMsg = getResources().getString(R.string.complete_general_error_dispatch_date_cannot_be_after_arrive_date);
            }
        } else if(cameFrom.equalsIgnoreCase(arriveTag)) {

            Calendar tmpArriveCalendar = Calendar.getInstance();

            tmpArriveCalendar.set(Calendar.HOUR_OF_DAY, mArriveCalendar.get(Calendar.HOUR_OF_DAY));
            tmpArriveCalendar.set(Calendar.MINUTE, mArriveCalendar.get(Calendar.MINUTE));
            tmpArriveCalendar.set(Calendar.DAY_OF_MONTH, day);
            tmpArriveCalendar.set(Calendar.MONTH, month);
            tmpArriveCalendar.set(Calendar.YEAR, year);

            //check against dispatch and complete dates.

            Date newArriveDate = tmpArriveCalendar.getTime();
            Date dispatchDate = mDispatchCalendar.getTime();
            Date completeDate = mCompleteCalendar.getTime();

            // Both arrive checks can fail; the second message then replaces the first, so only one
            // toast is shown.
            if (newArriveDate.getTime() < dispatchDate.getTime()) {
                isValidDate = false;
                validationMsg = getResources().getString(R.string.complete_general_error_arrive_date_cannot_be_before_dispatch_date);
            }
            if (newArriveDate.getTime() > completeDate.getTime()) {
                isValidDate = false;
                validationMsg = getResources().getString(R.string.complete_general_error_arrive_date_cannot_be_after_complete_date);
            }
        }

        if(isValidDate == false) {
            Toast.makeText(getActivity(), validationMsg, Toast.LENGTH_SHORT).show();
        }

        return isValidDate;
    }

    /**
     * Mirrors isValidDate, but the candidate takes the picked hour and minute with the target
     * calendar's date. With dispatch at 09:00 and complete at 17:00 on the same day, an arrive
     * time of 08:30 fails the dispatch check.
     */
    private boolean isValidTime(String cameFrom, int hourOfDay, int minute) {

        boolean isValidDate = true;
        String validationMsg = "";

        if(cameFrom.equalsIgnoreCase(completeTag)) {

            Calendar tmpCompleteCalendar = Calendar.getInstance();

            //initialize calendar with previously assigned complete date but with entered time.
            tmpCompleteCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            tmpCompleteCalendar.set(Calendar.MINUTE, minute);
            tmpCompleteCalendar.set(Calendar.DAY_OF_MONTH, mCompleteCalendar.get(Calendar.DAY_OF_MONTH));
            tmpCompleteCalendar.set(Calendar.MONTH, mCompleteCalendar.get(Calendar.MONTH));
            tmpCompleteCalendar.set(Calendar.YEAR, mCompleteCalendar.get(Calendar.YEAR));

            //check against arrive time.

            Date tmpCompleteDate = tmpCompleteCalendar.getTime();
            Date arriveDate = mArriveCalendar.getTime();

            if (tmpCompleteDate.getTime() < arriveDate.getTime()) {
                isValidDate = false;
                validationMsg = getResources().getString(R.string.complete_general_error_complete_time_cannot_be_before_arrive_time);
            }

        } else if(cameFrom.equalsIgnoreCase(dispatchTag)) {

            Calendar tmpDispatchCalendar = Calendar.getInstance();

            tmpDispatchCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            tmpDispatchCalendar.set(Calendar.MINUTE, minute);
            tmpDispatchCalendar.set(Calendar.DAY_OF_MONTH, mDispatchCalendar.get(Calendar.DAY_OF_MONTH) );
            tmpDispatchCalendar.set(Calendar.MONTH, mDispatchCalendar.get(Calendar.MONTH));
            tmpDispatchCalendar.set(Calendar.YEAR, mDispatchCalendar.get(Calendar.YEAR));

            Date tmpDispatchTime = tmpDispatchCalendar.getTime();
            Date arriveTime = mArriveCalendar.getTime();

            if(tmpDispatchTime.getTime() > arriveTime.getTime()) {
                isValidDate = false;
                validationMsg = getResources().getString(R.string.complete_general_error_dispatch_time_cannot_be_after_arrive_time);
            }
        } else if(cameFrom.equalsIgnoreCase(arriveTag)) {

            Calendar tmpArriveCalendar = Calendar.getInstance();

            tmpArriveCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            tmpArriveCalendar.set(Calendar.MINUTE, minute);
            tmpArriveCalendar.set(Calendar.DAY_OF_MONTH, mArriveCalendar.get(Calendar.DAY_OF_MONTH));
            tmpArriveCalendar.set(Calendar.MONTH, mArriveCalendar.get(Calendar.MONTH));
            tmpArriveCalendar.set(Calendar.YEAR, mArriveCalendar.get(Calendar.YEAR));

            //check against dispatch and complete times.

            Date newArriveTime = tmpArriveCalendar.getTime();
            Date dispatchTime = mDispatchCalendar.getTime();
            Date completeTime = mCompleteCalendar.getTime();

            if (newArriveTime.getTime() < dispatchTime.getTime()) {
                isValidDate = false;
                validationMsg = getResources().getString(R.string.complete_general_error_arrive_time_cannot_be_before_dispatch_time);
            }
            // If both checks fail, only the after-complete message is shown.
            if (newArriveTime.getTime() > completeTime.getTime()) {
                isValidDate = false;
                validationMsg = getResources().getString(R.string.complete_general_error_arrive_time_cannot_be_after_complete_time);
            }
        }

        if(isValidDate == false) {
            Toast.makeText(getActivity(), validationMsg, Toast.LENGTH_SHORT).show();
        }

        return isValidDate;
    }

    /**
     * Each button records its tag through mPrefs before showing its picker, seeded with that
     * time's calendar, so the tag is already set when the pick comes back.
     */
    private void configureDateTimeUI() {

        mDispatchTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                mPrefs.setCallClosePickedDateTime(dispatchTag);

                TimePickerFragment.newInstance( mDispatchCalendar )
                        .show(getActivity().getFragmentManager(), TimePickerFragment.TAG);
            }
        });

        mDispatchDateButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view)
            {
                mPrefs.setCallClosePickedDateTime(dispatchTag);

                DatePickerFragment.newInstance( mDispatchCalendar )
                        .show(getActivity().getFragmentManager(), "datePicker");
            }
        });

        mArriveTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                mPrefs.setCallClosePickedDateTime(arriveTag);

                TimePickerFragment.newInstance( mArriveCalendar )
                        .show(getActivity().getFragmentManager(), TimePickerFragment.TAG);
            }
        });

        mArriveDateButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view)
            {
                mPrefs.setCallClosePickedDateTime(arriveTag);

                DatePickerFragment.newInstance( mArriveCalendar )
                        .show(getActivity().getFragmentManager(), "datePicker");
            }
        });

        mCompleteTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                mPrefs.setCallClosePickedDateTime(completeTag);

                TimePickerFragment.newInstance( mCompleteCalendar )
                        .show(getActivity().getFragmentManager(), TimePickerFragment.TAG);
            }
        });

        mCompleteDateButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view)
            {
                mPrefs.setCallClosePickedDateTime(completeTag);

                DatePickerFragment.newInstance( mCompleteCalendar )
                        .show(getActivity().getFragmentManager(), "datePicker");
            }
        });

        // Checks the loaded complete date against arrive; if complete, which may be the
        // current-time default, is before arrive, a toast is shown and the complete field is
        // cleared.
        boolean isValidDate = isValidDate(completeTag, mCompleteCalendar.get(Calendar.YEAR), mCompleteCalendar.get(Calendar.MONTH), mCompleteCalendar.get(Calendar.DAY_OF_MONTH));

        if(isValidDate == false) {
            mCompleteTimeEditText.setText("");  //user will have to enter a valid complete time instead of the default
        }
    }

    /**
     * Turns a 12-hour hour into a 24-hour one using the letter just before the first "M" in time.
     * For example, 3 with "3:15 PM" gives 15, 12 PM stays 12, 12 AM gives 0 and 7 AM stays 7. A
     * string without "M" gives index -2, and substring throws.
     */
    private int tailorHourValue(int hour, String time) {

        int speHourOfDayficHour = 12;
        int newHOD = hour;

        int amTimeIndex = time.indexOf("M") -1; //the character before 'M' is either A or P
        boolean isPM = time.substring(amTimeIndex,amTimeIndex +1).equalsIgnoreCase("P");

        if(isPM) {
            //if the hour given is from pm then just add 12, unless the hour is already 12, then leave as is.
            if(hour != speHourOfDayficHour) {
                newHOD += 12;
            }
        } else if(hour == speHourOfDayficHour) {
            //12 am becomes hour 0 in 24hr time.
            newHOD = 0;
        }

        return newHOD;
    }

    /**
     * Counts the parts stored through mPrefs for this call under "completed_part_ordered"; any
     * count above zero makes loadCallData and saveCallData force the "P" close status.
     */
    private int getOrderedPartsCount() {

        ArrayList<Part> items = mPrefs.getArrayListForCall(getContext(), mCallId, "completed_part_ordered");

        return items.size();
    }
}
