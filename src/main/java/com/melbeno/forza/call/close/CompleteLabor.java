/*
 * Screen for adding or editing one labor entry (type, duration in minutes and force-bill Y/N) and
 * handing it back to the calling screen as an activity result. onCreate reads the edit flag from
 * the launching intent. It fills the labor-type spinner from app data rows and the force-bill
 * spinner from a fixed N/Y list. In edit mode it preloads the passed values; in add mode it
 * computes the minutes on call from the service call's stored arrive and complete times. The menu
 * offers add in add mode, and remove and update in edit mode. Add and update pass duration and
 * permission checks, then return the fields through prepIntent with result codes 455 or 457, while
 * remove returns 456 with no data.
 */
package com.melbeno.forza.call.close;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.melbeno.forza.ForzaApp;
import com.melbeno.forza.R;
import com.melbeno.forza.database.AppDataTable;
import com.melbeno.forza.database.ServiceCallTable;
import com.melbeno.forza.model.AppDataItem;
import com.melbeno.forza.util.PreferenceHelper;
import com.melbeno.forza.util.SystemLog;

import java.util.ArrayList;

public class CompleteLabor extends AppCompatActivity {

    /* Used for bundles to pass data around */
    public static final String PASSED_IS_EDIT_LABOR = "complete_labor_is_edit_labor";   //Flag so we know if we're editing or adding labor
    /**
     * Extra keys used both in the launch intent for edit mode and in the reply intent built by
     * prepIntent, so the caller reads results with the same keys.
     */
    public static final String PASSED_LABOR_TYPE = "complete_labor_passed_type";
    public static final String PASSED_LABOR_DURATION = "complete_labor_passed_duration";
    public static final String PASSED_LABOR_FORCE_BILL = "complete_labor_passed_force_bill";
    /**
     * Read only in add mode, to look up the service call whose arrive and complete times give the
     * default duration.
     */
    public static final String PASSED_CALL_ID = "complete_labor_passed_call_id";

    private EditText durationEditText;
    private Spinner laborTypeSpinner;
    private Spinner forceBillSpinner;
    private Button roundButton;

    /**
     * Fixed in onCreate from the launching intent; a missing extra gives false, which selects add
     * mode. It also decides which menu items are shown.
     */
    private boolean mIsEditLabor;
    /**
     * Holds the value column of each labor-type app data row in cursor order; it also backs the
     * labor-type spinner adapter, so an adapter position is an index here.
     */
    private ArrayList<String> mLaborTypes;

    /**
     * Whole minutes between arrive and complete time, set only in add mode; it stays 0 in edit
     * mode.
     */
    private int mOnCallForMin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_complete_labor);

        // Set the current activity
        ForzaApp.setCurrentActivity(this);

        mIsEditLabor = getIntent().getBooleanExtra(PASSED_IS_EDIT_LABOR, false);

        // Get our Labor Types
        mLaborTypes = new ArrayList<>();
        Cursor laborTypeCursor = AppDataTable.getDataList(AppDataItem.LABOR_TYPE);
        // On an empty cursor moveToFirst leaves it after the last row, so the loop runs zero times
        // and the spinner has no items.
        laborTypeCursor.moveToFirst();
        while (!laborTypeCursor.isAfterLast()){
            mLaborTypes.add(laborTypeCursor.getString(laborTypeCursor.getColumnIndex("value")));
            laborTypeCursor.moveToNext();
        }
        laborTypeCursor.close();
        laborTypeSpinner = findViewById(R.id.complete_labor_labor_type_spinner);
        ArrayAdapter<String> laborAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, mLaborTypes);
        laborTypeSpinner.setAdapter(laborAdapter);

        // Our Force Bill Adapter
        forceBillSpinner = findViewById(R.id.complete_labor_force_spinner);
        // Index 0 is N, so add mode defaults force bill to N.
        String[] forceArray = new String[]{"N", "Y"};
        ArrayAdapter<String> forceAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, forceArray);
        forceBillSpinner.setAdapter(forceAdapter);

        // Set up our Duration
        durationEditText = findViewById(R.id.complete_labor_duration);
        roundButton = findViewById(R.id.complete_labor_round);
        roundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PreferenceHelper pm = new PreferenceHelper(CompleteLabor.this);
                // Read at click time rather than in onCreate, so the current preference values are
                // used.
                int minimum = pm.getLaborMin();
                int increment = pm.getLaborIncrement();

                // Rounds the minutes spent on the call up to the next increment above the minimum.
                // For example, with minimum 30, increment 15 and 40 minutes on call, the result is
                // 30 + ((40-30-1)/15+1)*15 = 30 + 1*15 = 45. At or below the minimum the minimum is
                // used. In edit mode mOnCallForMin stays 0, so this always yields the minimum.
                int rounded = minimum;
                if (mOnCallForMin > minimum) {
                    // The minus one keeps an exact step from rounding past itself: with minimum
                    // 30, increment 15 and 45 minutes, (45-30-1)/15 is 0, plus 1 gives one step,
                    // so the result is 45.
                    rounded = minimum + ((mOnCallForMin - minimum - 1) / increment + 1) * increment;
                }
                String roundedString = rounded + "";
                // Replaces whatever was typed; the user can still edit the field afterwards.
                durationEditText.setText(roundedString);
            }
        });

        // Depending on if we're editing labor or adding labor...
        if (mIsEditLabor) {
            setTitle(getResources().getString(R.string.complete_labor_edit_labor));

            // Set the Duration
            String laborDuration = getIntent().getStringExtra(PASSED_LABOR_DURATION);
            // A missing extra leaves the field empty, which isValidDuration rejects on save.
            durationEditText.setText(laborDuration);

            // Set up our Force Bill Adapter
            String forceBill = getIntent().getStringExtra(PASSED_LABOR_FORCE_BILL);
            // Matched against the N/Y items exactly as passed.
            this.adjustSelection(forceBillSpinner, forceAdapter, forceBill);

            // Set up our Labor Type Adapter
            String laborType = getIntent().getStringExtra(PASSED_LABOR_TYPE);
            this.adjustSelection(laborTypeSpinner, laborAdapter, laborType);

        } else {
            // Otherwise just calculate a duration using the arrive and complete times of the service call.
            setTitle(getResources().getString(R.string.complete_labor_add_labor));

            // Get our passed call id
            String callId = getIntent().getStringExtra(PASSED_CALL_ID);

            // Get our Arrive Time Long
            ServiceCallTable serviceCallTable = new ServiceCallTable(this);
            Cursor serviceCallCursor = serviceCallTable.getServiceCallCursor(callId);
            serviceCallCursor.moveToFirst();
            String arriveTimeLongStr = ServiceCallTable.getValue(serviceCallCursor, "ArriveTimeLong");
            // parseLong throws NumberFormatException on null or non-numeric text, so the call
            // needs a row with numeric ArriveTimeLong and completeTime values.
            long arriveTimeLong = Long.parseLong(arriveTimeLongStr);

            // Get our Complete Time Long
            String completeTimeLongStr = ServiceCallTable.getValue(serviceCallCursor, "completeTime");
            long completeTimeLong = Long.parseLong(completeTimeLongStr);

            serviceCallCursor.close();

            // Now subtract the two to get the difference in milliseconds
            long diffInMilliseconds = completeTimeLong - arriveTimeLong;

            // Both divisions truncate, so partial minutes are dropped: 150000 ms gives 150 s and
            // then 2 minutes.
            long diffInSeconds = diffInMilliseconds/ 1000;
            long diffInMinutes = diffInSeconds/60;

            // Kept for the round button, which rounds this raw value rather than the field's
            // current text.
            mOnCallForMin = (int) diffInMinutes;
            String minutesStr = diffInMinutes + "";
            // Prefills the unrounded minutes; pressing round replaces them with the rounded value.
            durationEditText.setText(minutesStr);

        }

        // Start animation of card view
        CardView cardView = (CardView) findViewById(R.id.activity_complete_labor_card_view);
        PreferenceHelper pm = new PreferenceHelper(this);
        // The grow animation is applied only when the preference allows it; otherwise the card
        // appears without it.
        if (pm.isAllowAnimations()) {
            Animation grow = AnimationUtils.loadAnimation(this, R.anim.fast_grow);
            cardView.setAnimation(grow);
            cardView.animate();
            grow.start();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.complete_labor, menu);

        // Handle our visibility depending if we're editing labor or adding labor
        MenuItem addLabor = menu.findItem(R.id.complete_labor_add);
        MenuItem removeLabor = menu.findItem(R.id.complete_labor_remove);
        MenuItem updateLabor = menu.findItem(R.id.complete_labor_update);
        // Visibility is only turned on here, never off; the other items keep whatever visibility
        // the menu resource gives them.
        if (mIsEditLabor) {
            removeLabor.setVisible(true);
            updateLabor.setVisible(true);
        } else {
            addLabor.setVisible(true);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Closes without setting a result, so the caller gets the default canceled result and no
        // data.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else if (item.getItemId() == R.id.complete_labor_add) {

            // Check duration and permissions
            if (!isValidDuration()) {
                // On failure a dialog is shown and the screen stays open, so the user can correct
                // the input and try again.
                return super.onOptionsItemSelected(item);
            }

            if (!checkAddLaborPermissions()) {
                return super.onOptionsItemSelected(item);
            }

            // 455 tells the caller a new labor was added; the caller reads the three extras set by
            // prepIntent.
            setResult(455, prepIntent());
            finish();

        } else if (item.getItemId() == R.id.complete_labor_remove) {

            // Tell the caller to remove the selected labor item
            setResult(456, null);
            finish();

        } else if (item.getItemId() == R.id.complete_labor_update) {

            // Check duration and permissions
            if (!isValidDuration()) {
                return super.onOptionsItemSelected(item);
            }

            if (!checkAddLaborPermissions()) {
                return super.onOptionsItemSelected(item);
            }

            // 457 marks an update of the labor item the caller opened for editing.
            setResult(457, prepIntent());
            finish();
        }

        // Add, remove and update also reach this line after finish, so their return value comes
        // from the superclass.
        return super.onOptionsItemSelected(item);
    }

    private Intent prepIntent() {
        String forceBill = forceBillSpinner.getSelectedItem().toString().trim();
        String laborType = laborTypeSpinner.getSelectedItem().toString().trim();
        // The duration is sent as typed, without the trim that validation applies.
        String laborDuration = durationEditText.getText().toString();

        // Pass our labor info back to the caller
        Intent reply = new Intent();
        reply.putExtra(PASSED_LABOR_DURATION, laborDuration);
        reply.putExtra(PASSED_LABOR_FORCE_BILL, forceBill);
        reply.putExtra(PASSED_LABOR_TYPE, laborType);
        return reply;
    }

    private boolean isValidDuration() {
        // Trimmed first, so text made only of whitespace counts as empty.
        String duration = durationEditText.getText().toString().trim();

        // Rejects empty text, more than nine characters and exactly 0. Other text, such as 00,
        // passes because nothing parses it here. Nine digits at most stays below the int limit.
        if (duration == null || duration.length() <= 0 || duration.equals("") || duration.length() > 9 || duration.equalsIgnoreCase("0")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(this.getResources().getString(R.string.complete_labor_invalid_duration));
            builder.setMessage(this.getResources().getString(R.string.complete_labor_enter_valid_duration_to_save_labor));
            builder.setNeutralButton(this.getResources().getString(R.string.button_ok), null);
            // show does not block, so false is returned while the dialog is still on screen.
            builder.show();
            return false;
        } else {
            return true;
        }
    }

    private boolean checkAddLaborPermissions() {
        PreferenceHelper pm = new PreferenceHelper(this);
        // Read on each save, so a changed setting takes effect without reopening the screen.
        if (pm.isAllowAddLabor()) {
            return true;
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(this.getResources().getString(R.string.result_permission_denied));
            builder.setMessage(this.getResources().getString(R.string.complete_labor_need_labor_permission));
            builder.setNeutralButton(this.getResources().getString(R.string.button_ok), null);
            builder.show();
            return false;
        }
    }

    // Helper method for adjusting spinner selections
    private void adjustSelection(Spinner spinner, ArrayAdapter<String> adapter, String value) {
        // A missing extra leaves the spinner on its default first item.
        if (value == null) {
            SystemLog.LogError("CompleteLabor","Null value passed to adjustSelection!");
            return;
        }

        String spinnerValue;
        spinnerValue = value;
        // getPosition matches by equals against the adapter's items, and the value is not trimmed,
        // so stray spaces prevent a match.
        spinner.setSelection(adapter.getPosition(spinnerValue));
    }
}
