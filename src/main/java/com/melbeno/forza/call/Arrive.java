/*
 * Records a technician's arrival at a service call and queues it for the server. onCreate loads
 * the call's row by the ID passed in the intent, shows the equipment serials and any stored scan
 * time, and defaults the arrival time to now. The date and time picker fragments read the shared
 * mCalendar, and onDateSet/onTimeSet write the chosen values back into it and into the read-only
 * time field. A long-press starts a barcode scan, and onActivityResult stamps the scan time. The
 * menu's arrive action runs isArriveInfoValid, which fills mArriveTime and mMilesDriven, then
 * builds a ServerRequest, updates the local call and queues the request.
 */
package com.melbeno.forza.call;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.integration.android.IntentIntegrator;
import com.melbeno.forza.ForzaApp;
import com.melbeno.forza.R;
import com.melbeno.forza.database.ServiceCallTable;
import com.melbeno.forza.transport.ServerRequest;
import com.melbeno.forza.util.DataHelper;
import com.melbeno.forza.util.DatePickerFragment;
import com.melbeno.forza.util.PreferenceHelper;
import com.melbeno.forza.util.StringHelper;
import com.melbeno.forza.util.SystemLog;
import com.melbeno.forza.util.TimeHelper;
import com.melbeno.forza.util.TimePickerFragment;

import java.util.Calendar;

/**
 * Activity used to process the call arrive request
 *
 */
public class Arrive extends AppCompatActivity implements TimePickerDialog.OnTimeSetListener,
        DatePickerDialog.OnDateSetListener {
	public static final String TAG = "Arrive";
	/**
	 * Intent extra key for the call ID read in onCreate.
	 */
	public static String ID_EXTRA = "com.transport.call_id";
	/**
	 * Set only by isArriveInfoValid and copied into the request after validation passes.
	 */
	private int mMilesDriven;
	private String mCallId;
	private int mScheduleId;
	private String mInternalSerial;
	private String mManufSerial;
	/**
	 * Epoch millis of the equipment scan, taken from the stored row or from a new scan; 0 means no
	 * scan yet.
	 */
	private long mScanTime;
	/**
	 * Parsed back from the time field's display text in isArriveInfoValid, not read from
	 * mCalendar.
	 */
	private long mArriveTime;

	private PreferenceHelper mPrefs;
	
	private EditText mArriveTimeEditText;
	private TextView mEntryTextView;
	private EditText mVerifyEditText;
	private EditText mMilesEditText;
	private TextView mEquipPreTextView;
	private TextView mSerialPreTextView;
	private TextView mEquipTextView;
	private TextView mSerialTextView;
	private Button mArriveTimeButton;
	private Button mArriveDateButton;
	/**
	 * Holds the chosen arrival date and time; the pickers open at its value and their callbacks
	 * change it in place.
	 */
	private Calendar mCalendar;
	/**
	 * Kept open for the activity's lifetime because isArriveInfoValid reads the dispatch time from
	 * it; closed in onDestroy.
	 */
	private Cursor mCallCursor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_arrive);
        
        mCallId = getIntent().getStringExtra(ID_EXTRA);
        getSupportActionBar().setTitle(getResources().getString(R.string.title_call_arrive));
		mPrefs = new PreferenceHelper(getBaseContext());
		ServiceCallTable dbCall = new ServiceCallTable(this);
		mCallCursor = dbCall.getServiceCallCursor(mCallId);
		
		// The reads below assume the call ID matched a row.
		mCallCursor.moveToFirst();
		mScheduleId = DataHelper.getCursorIntValue(mCallCursor, "ScheduleID");
		mInternalSerial = DataHelper.getCursorStringValue(mCallCursor, "InternalSN");
		mManufSerial = DataHelper.getCursorStringValue(mCallCursor, "ManufSN");
		String scanTimeStr = mCallCursor.getString(mCallCursor
				.getColumnIndex("scanArriveTime"));
		// A stored empty string means no scan and maps to 0; any other value is parsed as millis.
		if (scanTimeStr.equalsIgnoreCase("")) {
			mScanTime = 0;
		} else {
			mScanTime = Long.parseLong(scanTimeStr);
		}
		mMilesEditText = (EditText) findViewById(R.id.arrive_miles_driven);
        int prevMile = mPrefs.getEstimatedMilesDrivenAtDispatch();
        // The miles estimate saved at dispatch is prefilled only when positive; otherwise the
        // field stays empty.
        if( prevMile > 0 ) {
        	mMilesEditText.setText( String.valueOf(prevMile));
        }
    	
		mEquipPreTextView = (TextView) findViewById(R.id.arrive_equip_label);
		mSerialPreTextView = (TextView) findViewById(R.id.arrive_sn_label);
		mEquipTextView = (TextView) findViewById(R.id.arrive_equip);
		mSerialTextView = (TextView) findViewById(R.id.arrive_sn);
		mEntryTextView = (TextView) findViewById(R.id.arrive_scan_time);
		mArriveTimeEditText = (EditText) findViewById(R.id.arrive_time);
		mVerifyEditText = (EditText) findViewById(R.id.arrive_scan);
		mArriveTimeButton = (Button) findViewById(R.id.activity_arrive_set);
        mArriveDateButton = (Button) findViewById(R.id.activity_arrive_set_date);
        
        mArriveTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeKeyBoard();

                // mCalendar is assigned later in onCreate, but always before a click can run this.
                TimePickerFragment.newInstance(mCalendar).show(getFragmentManager(), TimePickerFragment.TAG);
            }
        });

        mArriveDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeKeyBoard();

                DatePickerFragment.newInstance(mCalendar).show(getFragmentManager(), "datePicker");
            }
        });
        
        // A serial's label and value are hidden together when it is empty; the text is still set
        // below either way.
        if (TextUtils.isEmpty(mInternalSerial)) {
			mEquipPreTextView.setVisibility(View.GONE);
			mEquipTextView.setVisibility(View.GONE);
		}
		if (TextUtils.isEmpty(mManufSerial)) {
			mSerialPreTextView.setVisibility(View.GONE);
			mSerialTextView.setVisibility(View.GONE);
		}

		mEquipTextView.setText(mInternalSerial);
		mSerialTextView.setText(mManufSerial);
		// The field is not focusable, so its text changes only through the pickers and stays
		// parseable by isArriveInfoValid.
		mArriveTimeEditText.setFocusable(false);

		if (mScanTime > 0) {
			mEntryTextView
					.setText(TimeHelper.getDateAndTimeDisplayString(mScanTime));
		} else {
			mEntryTextView.setText("-- --");
		}

        // Long-press starts a ZXing scan of any barcode type; its result arrives in
        // onActivityResult. Returning true consumes the long click.
        mVerifyEditText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                IntentIntegrator integrator = new IntentIntegrator(Arrive.this);
                integrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
                integrator.setPrompt(getResources().getString(R.string.hint_please_scan_barcode_equipment_to_save));
                integrator.setCameraId(0);// Use a specific camera of the device
                integrator.initiateScan();

                return true;
            }
        });
        
		mCalendar = Calendar.getInstance();
        // The arrival time defaults to the moment the screen opened.
        mArriveTimeEditText.setText(TimeHelper.getDateAndTimeDisplayString(mCalendar.getTimeInMillis()));
        mArriveTimeEditText.setFocusable(false);

        // Focuses miles and forces the soft keyboard open so the technician can type right away.
        mMilesEditText.requestFocus();
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    @Override
    protected void onDestroy() {
        if (mCallCursor != null) {
            mCallCursor.close();
        }
        super.onDestroy();
    }

    @Override
    public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
        // Only hour and minute change; the date and the seconds from mCalendar are kept, so
        // picking 14:05 on a calendar at 09:30:40 gives 14:05:40 on the same day.
        mCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        mCalendar.set(Calendar.MINUTE, minute);
        mArriveTimeEditText.setText(TimeHelper.getDateAndTimeDisplayString(mCalendar.getTimeInMillis()));
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
        // Only the date fields change, so the chosen time of day is kept.
        mCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        mCalendar.set(Calendar.MONTH, monthOfYear);
        mCalendar.set(Calendar.YEAR, year);
        mArriveTimeEditText.setText(TimeHelper.getDateAndTimeDisplayString(mCalendar.getTimeInMillis()));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.arrive, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if(id == R.id.arrive_do_arrive){
            // When validation fails, the screen stays open with the error shown on the failing
            // field.
            if (isArriveInfoValid()) {
                ServerRequest request = new ServerRequest(22, mCallId, mScheduleId);
                request.arrive_time = mArriveTime;
                request.arrive_scan_time = mScanTime;
                request.miles = mMilesDriven;

                // The local call row is updated before the request is queued for sending.
                request.updateLocalServiceCall();
                ForzaApp.queueManager.addToQueue(request);

                closeKeyBoard();
                // Result code 448 tells the caller that an arrive was recorded.
                setResult(448);
                finish();
            }
        }
        else if (id == android.R.id.home) {
            closeKeyBoard();
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Any OK result is treated as a barcode scan, and its content is read from the extra keyed
        // by a string resource.
        if (resultCode == RESULT_OK) {
            String contentData = intent.getStringExtra(getResources().getString(R.string.BARCODE_CONTENT_DATA_ID));
            mVerifyEditText.setText(contentData);
            // The scan time is when the result came back; disabling the field stops later edits to
            // the scanned value.
            mScanTime = System.currentTimeMillis();
            mVerifyEditText.setEnabled(false);
            mEntryTextView.setText(TimeHelper.getDateAndTimeDisplayString(mScanTime));
        }
    }
    
    
	/**
	 * Returns true only when the arrival time parses, the miles parse (and pass the checks below
	 * when the preference requires them), and the arrival passes the dispatch-time check; it fills
	 * mArriveTime and mMilesDriven as a side effect.
	 */
	private boolean isArriveInfoValid() {
		try {
            // Round-trips the display string into millis, so precision is limited to what the
            // display format carries.
            mArriveTime = TimeHelper.getMillisFromDateAndTimeDisplayString(mArriveTimeEditText.getText().toString());
		} catch (Exception e) {
			//Valid time should always be entered by the picker so first scenario would rarely occur
			//A valid arrive time is required to do an arrive.
			SystemLog.LogException(TAG, "Arrive time not in valid format. Arrive String: " + mArriveTimeEditText.getText().toString(), e);
			return false;
		}
		// Reset first so a failed parse leaves 0 rather than a value from an earlier attempt.
		mMilesDriven = 0;
		try {
            mMilesDriven = StringHelper.getIntFromString(mMilesEditText.getText().toString());
			String milesStr = mMilesEditText.getText().toString();
			// Empty and negative miles are rejected only when the tech-miles preference is on;
			// otherwise the parsed value is used as is.
			if( mPrefs.isAllowTechMiles()){
				if (milesStr == null || milesStr.length() < 1) {
		        	mMilesEditText.setError(getResources().getString(R.string.error_please_enter_a_value));
					return false;
				} else if (mMilesDriven < 0) {
					mMilesEditText.setError(getResources().getString(R.string.error_please_enter_a_valid_value));
					return false;
				}
			}
		} catch (Exception e) {
			SystemLog.LogException(TAG, "Unable to parse miles driven. milesEdit: " + mMilesEditText.getText().toString(), e);
			mMilesDriven = 0;
			return false;
		}
		long dispatchTime = 0;
		try {
			// The dispatch time comes from the row loaded in onCreate; if it cannot be read, the
			// arrive is refused.
			dispatchTime = mCallCursor.getLong(mCallCursor.getColumnIndex("DispTimeLong"));
		} catch (Exception e) {
			SystemLog.LogException(TAG, "Unable to get dispatch time. Unable to process arrive request.", e);
			return false;
		}
		
		// The arrival is checked against dispatch; on failure the message is shown both on the
		// field and as a toast.
		if (!TimeHelper.validateTime(mArriveTime, dispatchTime, true,false)) {
			String msg = getResources().getString(R.string.error_arrive_cannot_be_before_dispatch);
			mArriveTimeEditText.setError(msg);
			Toast toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
			toast.show();
			return false;
		}
		return true;
	}
	
    
	/**
	 * Hides the soft keyboard for whichever view has focus; with no focused view, nothing happens.
	 */
	private void closeKeyBoard(){
		View view = this.getCurrentFocus();
        if (view != null) {
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
    }
	 

}
