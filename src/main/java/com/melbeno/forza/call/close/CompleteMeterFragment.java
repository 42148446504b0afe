/*
 * Lists the meters recorded for one call and lets the user enter a reading and a copies count for
 * each, writing them to MeterTable and reporting whether this step is valid to the hosting
 * Complete activity through setValid(1, ...). onCreateView loads the call's meter cursor into a
 * ValidItemAdapter. A tap opens an entry dialog whose positive button compares the new reading
 * with the previous reading plus copies. A low reading leads to a reset question when meter rolls
 * are allowed, otherwise to an invalid-entry warning. Every save rewrites the adapter's cursor,
 * and verifyMeters then rescans all meters from it.
 */
package com.melbeno.forza.call.close;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.melbeno.forza.R;
import com.melbeno.forza.adapter.ValidItemAdapter;
import com.melbeno.forza.database.MeterTable;
import com.melbeno.forza.model.Meter;
import com.melbeno.forza.util.DialogHelper;
import com.melbeno.forza.util.PreferenceHelper;
import com.melbeno.forza.util.StringHelper;
import com.melbeno.forza.util.SystemLog;

/**
 * Step 1 of the Complete activity's validation; every validity update passes index 1.
 */
public class CompleteMeterFragment extends Fragment implements AdapterView.OnItemClickListener {

    private static final String TAG = "CompleteMeterFrag";
    private ListView mMeterListView;

    private PreferenceHelper prefs;

    /**
     * Call whose meters are shown; read from the fragment arguments and used as the key for every
     * MeterTable query and update.
     */
    private String mCallId;

    /**
     * Count and copies views of the most recently tapped card, reassigned on each click.
     */
    private TextView mCardCount;
    private TextView mCardCopies;
    /**
     * Set only at the end of onCreateView so onPause does not touch prefs or mAdapter before they
     * exist.
     */
    private boolean mInitialized = false;

   @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_complete_meters, container, false);

        Bundle b;
        b = getArguments();
        // The arguments must carry this key; getArguments() is used without a null check.
        mCallId = b.getString("com.transport.call_id");

        prefs = new PreferenceHelper(getContext());

        // METERS
        mMeterListView = rootView.findViewById(R.id.meter_list_view);

        // MeterTable is initiated with a context before the first query is run on it.
        MeterTable.initiate(getContext());

        Cursor meterCursor = MeterTable.getCallMeters(mCallId);

        mAdapter = new ValidItemAdapter(getContext(), "meter_data", meterCursor, 0, R.layout.card_meter_list,
                R.id.meter_card_name, R.id.meter_card_info);

        mMeterListView.setAdapter(mAdapter);

        // Taps are handled by onItemClick below, which opens the entry dialog for that row.
        mMeterListView.setOnItemClickListener(this);

        // TODO -- Should this be here?
        if (!prefs.isMeterReadingRequired()) {
            // The cast fails if the host activity is not Complete; the failure is logged and the
            // step keeps its previous validity.
            try {
                Complete a = (Complete) getActivity();
                a.setValid(1, true);
            } catch (Exception e) {
                SystemLog.LogException(TAG, "Unable to set validity", e);
            }
        }

        mInitialized = true;

        return rootView;
    }

    private ValidItemAdapter mAdapter;

    @Override
    public void onItemClick(final AdapterView<?> parent, View view, int i, long id) {

        mCardCount = view.findViewById(R.id.meter_card_count);
        mCardCopies = view.findViewById(R.id.meter_card_copies);

        // The meter code from the card identifies the row passed to every save call.
        final String m_code = ((TextView)view.findViewById(R.id.meter_card_code)).getText().toString();

        // Get the current values
        final String prev = ((TextView)view.findViewById(R.id.meter_card_prev)).getText().toString();
        final String count = mCardCount.getText().toString();
        final String copies = mCardCopies.getText().toString();
        String name = ((TextView)view.findViewById(R.id.meter_card_name)).getText().toString().trim();



        // Build a dialog
        View vg = LayoutInflater.from(getContext()).inflate(R.layout.dialog_meter_entry, null);

        TextView meterReadingLabel = vg.findViewById(R.id.dialog_meter_entry_reading_label);
        final EditText meterReading = vg.findViewById(R.id.meter_entry_current);
        final EditText meterCopies = vg.findViewById(R.id.meter_entry_copies);
        // Copies can still be prefilled below, but the user cannot edit them when service copies
        // are off.
        if (!prefs.isAllowServiceCopies()){
            meterCopies.setEnabled(false);
        }
        // "Not Set" is the card's placeholder text; in that case the previous reading is offered
        // as a hint rather than as text.
        if(count.equals("Not Set")){
            meterReading.setHint(prev);
        }else{
            meterReading.setText(count);
        }
        // A stored zero is shown as a hint so the user types into an empty field.
        if(meterReading.getText().toString().equalsIgnoreCase("0")) {
            meterReading.setText("");
            meterReading.setHint("0");
        }
        if(copies.equals("Not Set")){
            meterCopies.setHint("0");
        }else{
            meterCopies.setText(copies);
        }

        String label = getResources().getString(R.string.complete_meters_current_and_previous_reading, prev);
        meterReadingLabel.setText(label);

        // Create the dialog
        final AlertDialog.Builder alert = new AlertDialog.Builder(getContext())
                .setTitle(getResources().getString(R.string.complete_meters_enter_reading, name))
                .setView(vg)
                .setPositiveButton(getResources().getString(R.string.complete_meters_button_enter), new DialogInterface.OnClickListener() {
                    // The real positive handler is attached after show(), so this placeholder only
                    // makes the button appear.
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                })
                .setNegativeButton(getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                });

        final AlertDialog dial = alert.create();

        // The soft keyboard is requested once the dialog is on screen, since meterReading has no
        // window to receive input before that.
        dial.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                InputMethodManager mgr = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                mgr.showSoftInput(meterReading,InputMethodManager.SHOW_IMPLICIT);
            }
        });

        // show() must come before getButton(), because the dialog sets up its button views when it
        // is shown.
        dial.show();


        // Create a special onclick handlers so we don't get dismissed
        Button b = dial.getButton(AlertDialog.BUTTON_POSITIVE);
        // Replacing the button's click listener stops the dialog closing on its own; this handler
        // dismisses it explicitly.
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Hides the keyboard after entry; any failure, for example a detached
                    // activity, is ignored.
                    int mode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN |
                            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_UNSPECIFIED;
                    getActivity().getWindow().setSoftInputMode(mode);
                } catch (Exception e) {}

                dial.dismiss();

                long newRead = StringHelper.getLongFromString(meterReading.getText().toString());
                long newCopies = StringHelper.getLongFromString(meterCopies.getText().toString());


                // A negative parsed reading leaves the dialog dismissed with nothing saved.
                if (newRead >= 0) {

                    // Check for valid meter value (not being below previous reading)
                    if(newRead >= Long.parseLong(prev) + newCopies) {

                        // The raw copies text is passed on; saveMeter clamps a negative copies
                        // value to 0.
                        saveMeter(m_code, String.valueOf(newRead), meterCopies.getText().toString());

                        // An acceptable reading clears any earlier reset or suspect mark for this
                        // meter.
                        saveMeterReset(m_code, false);
                        saveMeterSuspect(m_code, false);

                        verifyMeters(Long.parseLong(prev), newRead, newCopies, m_code);

                    } else {
                        if (prefs.isAllowMeterRoll()) {
                            askAboutResettingMeter(Long.parseLong(prev), newRead, newCopies, m_code);
                        } else {
                            // Give the user the REALLY BAD WARNING about entering incorrect values
                            // and ask if they want send meter data off anyway

                            askAboutInvalidMeterEntry(Long.parseLong(prev), newRead, newCopies, m_code);
                        }
                    }


                }


            }


        });

    }

    /**
     * Asks whether a reading below prev plus copies means the meter rolled over; yes saves it as a
     * reset, no falls through to the invalid-entry warning.
     */
    private void askAboutResettingMeter(final long prev, final long newRead, final long newCopies, final String m_code) {

        AlertDialog.Builder set = new AlertDialog.Builder(getContext());
        set.setTitle(getResources().getString(R.string.complete_meters_value_less_than_a_previous));
        set.setMessage(getResources().getString(R.string.complete_meters_reset_this_meter));
        // Not cancelable, so the user must choose one of the two paths.
        set.setCancelable(false);

        set.setPositiveButton(getResources().getString(R.string.complete_meters_button_yes_reset), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                saveMeter(m_code, String.valueOf(newRead), String.valueOf(newCopies));

                saveMeterReset(m_code, true);
                saveMeterSuspect(m_code, false);

                verifyMeters(prev, newRead, newCopies, m_code);

            }
        });

        set.setNegativeButton(getResources().getString(R.string.button_no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                // Only the reset flag is cleared here; the reading is saved only if the next
                // dialog's send option is chosen.
                saveMeterReset(m_code, false);


                askAboutInvalidMeterEntry(prev, newRead, newCopies, m_code);


            }
        });

        set.show();

    }

    /**
     * Last chance for a low reading: sending saves it flagged as suspect, and cancelling leaves
     * the stored reading unchanged.
     */
    private void askAboutInvalidMeterEntry(final long prev, final long newRead, final long newCopies, final String m_code) {

        AlertDialog.Builder set = new AlertDialog.Builder(getContext());
        set.setTitle(getResources().getString(R.string.complete_meters_invalid_meter_entry));
        set.setMessage(getResources().getString(R.string.complete_meters_send_meter_entry_anyway));
        set.setCancelable(false);

        set.setPositiveButton(getResources().getString(R.string.complete_meters_button_yes_send), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                saveMeter(m_code, String.valueOf(newRead), String.valueOf(newCopies));

                saveMeterSuspect(m_code, true);

                verifyMeters(prev, newRead, newCopies, m_code);

            }

        });

        // The new reading is not saved here, but the suspect flag is still cleared and validity is
        // re-evaluated from the stored rows.
        set.setNegativeButton(getResources().getString(R.string.complete_meters_button_no_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                saveMeterSuspect(m_code, false);

                verifyMeters(prev, newRead, newCopies, m_code);

            }
        });

        set.show();

    }

    /**
     * Recomputes step validity from every stored meter rather than from the passed reading alone.
     */
    private void verifyMeters(long prev, long newRead, long newCopies, String m_code) {

        boolean valid = true;
        boolean allowResets = false;

        PreferenceHelper p = new PreferenceHelper(getContext());
        allowResets = p.isAllowMeterRoll();



        // Reads the adapter's current cursor, which the preceding save calls have just replaced
        // with fresh rows.
        for (Meter meter : MeterTable.getMeterList(mAdapter.getCursor())) {
            // A reading below the previous one is only acceptable as a permitted reset or when marked suspect
            if ((meter.getCount() < meter.getPrevious() &&(!allowResets || !meter.isReset())) && !meter.isSuspect()) {
                valid = false;
                break;
            }
        }

        try {
            // One failing meter is enough to mark the step invalid; an empty meter list leaves it
            // valid.
            if (!valid) {
                Complete a = (Complete) getActivity();
                a.setValid(1, false);
            } else {
                Complete a = (Complete) getActivity();
                a.setValid(1, true);
            }
        } catch (Exception e) {
            SystemLog.LogException(TAG, "Unable to validate meters", e);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Check validation

        if (mInitialized && prefs.isMeterReadingRequired()) {
            try {
                Complete a = (Complete) getActivity();
                // Uses the adapter's own all-valid check instead of the reset and suspect rules in
                // verifyMeters.
                a.setValid(1, mAdapter.isAllValid());
            } catch (Exception e) {
                SystemLog.LogException(TAG, "Unable to set validity", e);
            }
        }

    }

    /**
     * Writes the reading and copies for one meter, then requeries so the list and verifyMeters see
     * the new values.
     */
    private void saveMeter(String m_code, String readValue, String copyValue){

        // Parse the String to Long then save
        long read = StringHelper.getLongFromString(readValue);
        long copies = StringHelper.getLongFromString(copyValue);

        // Verify values before updating
        if (copies < 0) {
            copies = 0;
        }

        MeterTable.updateMeterEntry(mCallId, m_code, read, copies);

        Cursor c = MeterTable.getCallMeters(mCallId);
        mAdapter.changeCursor(c);

    }

    /**
     * Stores the reset flag that verifyMeters accepts for a low reading when rolls are allowed.
     */
    private void saveMeterReset(String m_code, boolean resetChanges) {
        MeterTable.updateMeterIsReset(mCallId, m_code, resetChanges);

        Cursor c = MeterTable.getCallMeters(mCallId);
        mAdapter.changeCursor(c);
    }

    /**
     * Stores the suspect flag, which makes verifyMeters accept a low reading regardless of reset
     * settings.
     */
    private void saveMeterSuspect(String m_code, boolean suspectChanges) {
        MeterTable.updateMeterIsSuspect(mCallId, m_code, suspectChanges);

        Cursor c = MeterTable.getCallMeters(mCallId);
        mAdapter.changeCursor(c);
    }

    /**
     * Shows the tapped view's tag text as an error dialog; an empty tag shows nothing.
     */
    public void meterInfoClickHandler(View view) {
        String info = view.getTag().toString();
        if (!TextUtils.isEmpty(info)) {
            DialogHelper.alertError(getContext(), info);
        }
    }


}
