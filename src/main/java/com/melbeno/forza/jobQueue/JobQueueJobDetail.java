/*
 * Shows the details of one job queue record. The call ID is read from the
 * "Job_queue_call_id_passed" intent extra, and the record is loaded with
 * JobQueueTable.getJobQueueObject. Its fields are copied into text views once, in onCreate.
 * Caller, PO number and model always read "N/A", and any timestamp equal to zero shows "-- --".
 * The home button finishes the activity.
 */
package com.melbeno.forza.jobQueue;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.melbeno.forza.ForzaApp;
import com.melbeno.forza.R;
import com.melbeno.forza.database.JobQueueTable;
import com.melbeno.forza.model.JobQueue;
import com.melbeno.forza.util.TimeHelper;

public class JobQueueJobDetail extends AppCompatActivity {

//    ********************   INITIALIZE VARS   ********************
    private String mCallId;

    /**
     * Looked up once in onCreate and written once; nothing refreshes them afterwards.
     */
    private TextView callIdTextView;
    private TextView openTimeTextView;
    private TextView dispatchTimeTextView;
    private TextView arriveTimeTextView;
    private TextView callTypeTextView;
    private TextView problemCodeTextView;
    private TextView priorityTextView;
    private TextView subjectTextView;
    private TextView commentsTextView;
    private TextView callerTextView;
    private TextView customerNameTextView;
    private TextView customerAddressTextView;
    private TextView blockTextView;
    private TextView buildingTextView;
    private TextView phoneNumberTextView;
    private TextView contactTextView;
    private TextView telNumberTextView;
    private TextView poNumberTextView;
    private TextView equipmentIDTextView;
    private TextView modelTextView;
    private TextView itemCodeTextView;
    private TextView serialTextView;
    private TextView locationTextView;
//    ********************   INITIALIZE VARS   ********************

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_job_queue_job_detail);

        // Registers this activity with ForzaApp as the current one before any data is loaded.
        ForzaApp.setCurrentActivity(this);

        // The same ID is used for the table lookup, the title and the call ID view.
        mCallId = getIntent().getStringExtra("Job_queue_call_id_passed");

        callIdTextView = (TextView) findViewById(R.id.job_detail_call_ID);
        openTimeTextView = (TextView) findViewById(R.id.job_detail_open_time);
        dispatchTimeTextView = (TextView) findViewById(R.id.job_detail_dispatch_time);
        arriveTimeTextView = (TextView) findViewById(R.id.job_detail_arrive_time);
        callTypeTextView = (TextView) findViewById(R.id.job_detail_call_type);
        problemCodeTextView = (TextView) findViewById(R.id.job_detail_problem_code);
        priorityTextView = (TextView) findViewById(R.id.job_detail_priority);
        subjectTextView = (TextView) findViewById(R.id.job_detail_subject);
        commentsTextView = (TextView) findViewById(R.id.job_detail_comments);
        callerTextView = (TextView) findViewById(R.id.job_detail_caller);
        customerNameTextView = (TextView) findViewById(R.id.job_detail_customer_name);
        customerAddressTextView = (TextView) findViewById(R.id.job_detail_customer_address);
        blockTextView = (TextView) findViewById(R.id.job_detail_block);
        buildingTextView = (TextView) findViewById(R.id.job_detail_building);
        phoneNumberTextView = (TextView) findViewById(R.id.job_detail_phone_number);
        contactTextView = (TextView) findViewById(R.id.job_detail_contact);
        telNumberTextView = (TextView) findViewById(R.id.job_detail_tel_number);
        poNumberTextView = (TextView) findViewById(R.id.job_detail_po_number);
        equipmentIDTextView = (TextView) findViewById(R.id.job_detail_equipment_id);
        modelTextView = (TextView) findViewById(R.id.job_detail_model);
        itemCodeTextView = (TextView) findViewById(R.id.job_detail_item_code);
        serialTextView = (TextView) findViewById(R.id.job_detail_serial);
        locationTextView = (TextView) findViewById(R.id.job_detail_location);

        // The returned record is dereferenced without a check, so a row for mCallId must exist in
        // the table.
        JobQueue jobQueue = JobQueueTable.getJobQueueObject(mCallId);
        callIdTextView.setText(jobQueue.callId);
        callTypeTextView.setText(jobQueue.callType);
        priorityTextView.setText(jobQueue.priority);
        subjectTextView.setText(jobQueue.subject);
        commentsTextView.setText(jobQueue.description);
        callerTextView.setText("N/A");
        customerNameTextView.setText(jobQueue.customerName);
        customerAddressTextView.setText(jobQueue.getAddress());
        buildingTextView.setText(jobQueue.building);
        phoneNumberTextView.setText(jobQueue.phone);
        contactTextView.setText(jobQueue.contactName);
        telNumberTextView.setText(jobQueue.tell);
        poNumberTextView.setText("N/A");
        equipmentIDTextView.setText(jobQueue.internalSn);
        modelTextView.setText("N/A");
        itemCodeTextView.setText(jobQueue.itemCode);
        serialTextView.setText(jobQueue.manufSn);
        locationTextView.setText(jobQueue.machineLocation);
        problemCodeTextView.setText(jobQueue.problemType);
        callTypeTextView.setText(jobQueue.callType);
        // block must be non-null because equalsIgnoreCase is called on it; an empty value is shown
        // as "N/A".
        if (jobQueue.block.equalsIgnoreCase("")) blockTextView.setText("N/A");
        else blockTextView.setText(jobQueue.block);

        // Zero means the timestamp is unset; any other value is formatted by TimeHelper. The
        // dispatch and arrive dates below follow the same rule.
        if (jobQueue.openDate != 0) {
            String d_str = TimeHelper.getDateAndTimeDisplayString(jobQueue.openDate);
            openTimeTextView.setText(d_str);
        } else {
            openTimeTextView.setText("-- --");
        }
        if (jobQueue.dispDate != 0) {
            String d_str = TimeHelper.getDateAndTimeDisplayString(jobQueue.dispDate);
            dispatchTimeTextView.setText(d_str);
        } else {
            dispatchTimeTextView.setText("-- --");
        }
        if (jobQueue.arriveDate != 0) {
            String d_str = TimeHelper.getDateAndTimeDisplayString(jobQueue.arriveDate);
            arriveTimeTextView.setText(d_str);
        } else {
            arriveTimeTextView.setText("-- --");
        }

        // For an ID of 123 the title reads "Call 123 Job Detail".
        setTitle("Call " + mCallId + " Job Detail");
        // Overwrites the record's callId, set earlier, with the ID from the intent.
        callIdTextView.setText(mCallId);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_job_queue_job_detail, menu);
        // Returning true makes the inflated menu appear.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up/home closes this activity rather than navigating to a parent.
        if (id == android.R.id.home) {
            finish();

            return true;
        }

        // Other items are not consumed here.
        return false;
    }
}
