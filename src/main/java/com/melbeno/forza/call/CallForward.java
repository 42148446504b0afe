/*
 * Forwards a service call to another technician. onCreate reads the call id, schedule id and
 * customer name from the launching intent and fills a spinner with the techs TechsTable returns;
 * the forward menu item then sends the choice through a ServiceCallForwardHandler run by
 * SyncRequest. The sender id is the employee id stored in preferences, unless the screen was
 * opened from the tech list, in which case the passed tech id is used. SyncRequest reports back
 * through onTaskCompleted, which on success shows a dialog whose OK sets result code 446 and
 * closes the screen.
 */
package com.melbeno.forza.call;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.melbeno.forza.ForzaApp;
import com.melbeno.forza.R;
import com.melbeno.forza.database.TechsTable;
import com.melbeno.forza.handler.ServiceCallForwardHandler;
import com.melbeno.forza.model.Tech;
import com.melbeno.forza.transport.OnTaskCompleted;
import com.melbeno.forza.transport.SyncRequest;
import com.melbeno.forza.util.PreferenceHelper;
import com.melbeno.forza.util.SystemLog;

import java.util.ArrayList;

public class CallForward extends AppCompatActivity implements OnTaskCompleted {

    private TextView callIdTextView, customerNameTextView;
    private EditText commentEditText;
    private Spinner techListSpinner;
    /**
     * techEmpId is set only when the screen was opened from the tech list.
     */
    private String callId, scheduleId, customerName, techEmpId;

    private boolean isForTechCall;

    public static final String PASSED_CALL_ID = "call_forward_call_id";
    public static final String PASSED_SCHEDULE_ID = "call_forward_schedule_id";
    public static final String PASSED_CUSTOMER_NAME = "call_forward_customer_name";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_forward);
        // Registered as the current activity; onTaskCompleted builds its dialog on
        // ForzaApp.getCurrentActivity().
        ForzaApp.setCurrentActivity(this);

        callId = getIntent().getStringExtra(PASSED_CALL_ID);
        // Passed as an int extra but kept as a string; a missing extra gives "0".
        scheduleId = String.valueOf(getIntent().getIntExtra(PASSED_SCHEDULE_ID, 0));
        customerName = getIntent().getStringExtra(PASSED_CUSTOMER_NAME);

        isForTechCall = getIntent().getBooleanExtra(".comes_from_tech_list", false);
        if (isForTechCall) techEmpId = getIntent().getStringExtra("arg_passable_tech_id_mtv");

        commentEditText = (EditText) findViewById(R.id.call_forward_comment);
        callIdTextView = (TextView) findViewById(R.id.forward_call_call_id);
        customerNameTextView = (TextView) findViewById(R.id.forward_call_customer_name);
        techListSpinner = (Spinner) findViewById(R.id.call_forward_tech_list);

        callIdTextView.setText(callId);
        customerNameTextView.setText(customerName);

        ArrayList<Tech> techs = TechsTable.getTechListAsModel(TechsTable.getTechList());
        String[] techListArray = new String[techs.size()];
        for (int i = 0; i < techs.size(); i++) {
            // Label format is Last, First (EmployeeNum). The forward action passes this exact text
            // to TechsTable.getEmployeeIdFromStream, so changing the format here changes that
            // method's input.
            techListArray[i] = techs.get(i).getLast_name() + ", "
                    + techs.get(i).getFirst_name() + " (" + techs.get(i).getEmployee_num() + ")";

        }

        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_dropdown_item,
                techListArray);

        techListSpinner.setAdapter(spinnerArrayAdapter);

        setTitle(getResources().getString(R.string.title_forward_call));
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_call_forward, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        if (item.getItemId() == R.id.call_forward_forward) {
            // With an empty tech list, getSelectedItem returns null and the forward is refused.
            if (techListSpinner.getSelectedItem() == null) return true;
            String temporaryTechID = TechsTable.getEmployeeIdFromStream(techListSpinner.getSelectedItem().toString());
            String commentString = commentEditText.getText().toString().trim();
            String comment = "";

            // A blank comment is sent as "n/a" rather than empty.
            if (commentString != null && commentString.length() > 0) comment = commentString;
            else comment = "n/a";

            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(commentEditText.getWindowToken(), 0);

            String forwardDataStream = new PreferenceHelper(this).getEmpID();
            if (isForTechCall) forwardDataStream = techEmpId;

            ServiceCallForwardHandler forwardHandler = new ServiceCallForwardHandler(
                    this, callId, comment, forwardDataStream,
                    temporaryTechID, scheduleId);

            // This activity is passed as the OnTaskCompleted callback that receives the outcome.
            new SyncRequest(forwardHandler, true, this).execute();
        }

        // Forward also falls through to here, so the base class decides the return value for it
        // too.
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onTaskCompleted(boolean success) {
        // Nothing happens here on failure, and the screen stays open for another try.
        if (success) {
            String successMessage = getResources().getString(R.string.msg_call_forwarded_successfully);
            SystemLog.LogInfo("Call Forward", successMessage);

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ForzaApp.getCurrentActivity());

            alertDialogBuilder.setTitle(R.string.msg_success);

            /**
             * Force the users to read the information and touch the "OK" button
             */
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.setMessage(successMessage);

            alertDialogBuilder.setNeutralButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Result code 446 reaches the launching activity only through this success
                    // path.
                    setResult(446);
                    finish();
                }
            });

            alertDialogBuilder.show();
        }
    }
}
