package com.melbeno.forza.jobQueue;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.melbeno.forza.ForzaApp;
import com.melbeno.forza.R;
import com.melbeno.forza.adapter.JobQueueActivityCursorAdapter;
import com.melbeno.forza.database.ActivityTable;
import com.melbeno.forza.transport.OnTaskCompleted;

/**
 Class to host the detail of a job queue item, hosting a list of activities associated and providing
 access to the Job queue Details
 */
public class JobQueueDetail extends AppCompatActivity implements OnTaskCompleted {

    /**
     * A result code, not a request code. The create screen sets it on success, and
     * onActivityResult acts only on this value.
     */
    public static final int ACTIVITY_ADDED = 116;

    // extra to pass the job Id between activities
    public static final String PASSED_JOB_CALL_ID =  "Job_queue_call_id_passed";

    // store the call Id for this job
    private String callId;

    // store the ListViews and their emptyViews
    private TextView emptyLabel;
    /**
     * Lists the activities stored for this call. It is filled once, from the database, when the
     * screen is created.
     */
    private ListView mListView;
    private JobQueueActivityCursorAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_job_queue_detail);

        ForzaApp.setCurrentActivity(this);

        // get the intent and its data
        callId = getIntent().getStringExtra(PASSED_JOB_CALL_ID);

        // Create an instance of CursorAdapter for the job queue list view
        mAdapter = new JobQueueActivityCursorAdapter(this, ActivityTable.getJobQueueActivityList(callId), 0, R.layout.card_job_queue_activity);

        /*
         * Locate the listview for viewing the items and attach the adapter
         */
        mListView = findViewById(R.id.job_queues_activities_list);
        // Rows are clickable, but selecting one does nothing.
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int p, long id) {

            }
        });

        /*
         * Setup the empty state for the listview
         */
        emptyLabel = findViewById(R.id.job_queue_activity_empty_label);
        emptyLabel.setVisibility(View.GONE);

        // The empty label is hidden by default and shown only when the list has no rows at
        // creation.
        if (mListView.getCount() == 0)
            emptyLabel.setVisibility(View.VISIBLE);

        // update the title as well
        setTitle("Call " + callId + " Activities (" + mListView.getCount() + ")");
    }

    @Override
    protected void onDestroy() {
        if (mAdapter != null && mAdapter.getCursor() != null)
            mAdapter.getCursor().close();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_job_queue_detail, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        if (item.getItemId() == R.id.job_queue_detail_show_job_detail) {
            Intent intent = new Intent(this, JobQueueJobDetail.class);
            intent.putExtra(PASSED_JOB_CALL_ID, callId);
            // Both child screens use request code 0. onActivityResult tells them apart by result
            // code alone.
            startActivityForResult(intent, 0);
        } else if (item.getItemId() == R.id.job_queue_detail_create_activity) {
            Intent intent = new Intent(this, JobQueueCreateActivity.class);
            intent.putExtra(PASSED_JOB_CALL_ID, callId);
            startActivityForResult(intent, 0);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Re-evaluates the empty label from the current row count whenever a task completes.
     */
    @Override
    public void onTaskCompleted(boolean success) {
        // Show empty state label
        if (mListView.getCount() == 0)
            emptyLabel.setVisibility(View.VISIBLE);
        else {
            emptyLabel.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A newly added activity closes this screen as well and passes ACTIVITY_ADDED up to its
        // own caller. Any other result leaves the screen open with its original list.
        if(resultCode == ACTIVITY_ADDED) {
            // return the result
            setResult(ACTIVITY_ADDED);

            // close the activity
            finish();
        }
    }
}
