/*
 * Shows the job queue as a cursor-backed list of cards. A spinner filters the list by queue ID,
 * and a panel shows the chosen queue's description and manager. refresh clears the list, calls
 * JobQueueTable.emptyTable and starts an AsyncRequest with a JobQueueHandler. While mRefreshing is
 * true, progress broadcasts write a percentage into the action bar title. onTaskCompleted clears
 * the flag, reloads the full cursor, rebuilds the spinner at "All" and shows the item count. Most
 * members read fields that onCreateView sets, so they depend on it having run first.
 */
package com.melbeno.forza.jobQueue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melbeno.forza.ForzaApp;
import com.melbeno.forza.ForzaMain;
import com.melbeno.forza.R;
import com.melbeno.forza.adapter.JobQueueCursorAdapter;
import com.melbeno.forza.database.JobQueueTable;
import com.melbeno.forza.handler.JobQueueHandler;
import com.melbeno.forza.transport.AsyncRequest;
import com.melbeno.forza.transport.OnTaskCompleted;
import com.melbeno.forza.util.DialogHelper;
import com.melbeno.forza.util.PreferenceHelper;
import com.melbeno.forza.util.SystemLog;

import java.util.Vector;

/**
 * Implements OnTaskCompleted so AsyncRequest can report the end of a fetch, and the adapter
 * interface so a tapped card can start a detail activity through jobSelected.
 */
public class JobQueueFragment extends Fragment implements OnTaskCompleted, JobQueueCursorAdapter.JobQueueAdapterInterface {

//    ********************   SPECIALIZED METHODS   ********************
    public static JobQueueFragment newInstance() {
        // Takes no arguments; every field is built later in onCreateView.
        return new JobQueueFragment();
    }
//    ********************   SPECIALIZED METHODS   ********************


//    ********************   INITIALIZE VARS   ********************
    private PreferenceHelper mPrefs;

    private LinearLayout queuePanel;
    private TextView queueDescTextView;
    private TextView queueManagerTextView;
    private Spinner queueIDSpinner;
    /**
     * Text of the spinner's current item; "All" means the full, unfiltered cursor.
     */
    private String queueSelected;

    private ListView mListView;
    private JobQueueCursorAdapter mAdapter;
    private TextView emptyLabel;

    /**
     * True from refresh until onTaskCompleted passes its fragment check; the progress receiver
     * ignores broadcasts while it is false.
     */
    private boolean mRefreshing = false;
//    ********************   INITIALIZE VARS   ********************



//    ********************   INITIALIZE LIFECYCLE METHODS   ********************
    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_job_queue, container, false);

        // The table is initiated before the first cursor query on the next line.
        JobQueueTable.initiate(getContext());

        mAdapter = new JobQueueCursorAdapter(getActivity(), JobQueueTable.getJobQueueList(), 0, R.layout.card_job_queue, this);
        mListView = (ListView) view.findViewById(R.id.job_queues_list);
        mListView.setAdapter(mAdapter);
        emptyLabel = (TextView) view.findViewById(R.id.job_queue_empty_label);
        emptyLabel.setVisibility(View.GONE);
        // Prefix for every action bar title this fragment sets.
        jobQueueStr = getResources().getString(R.string.job_queue_title);
        // The empty label reflects the cursor present at creation, which is cleared again at the
        // end of this method.
        if (mListView.getCount() == 0) {
            emptyLabel.setVisibility(View.VISIBLE);
        }

        queuePanel = (LinearLayout) view.findViewById(R.id.queue_panel);
        queueDescTextView = (TextView) view.findViewById(R.id.queue_description);
        queueManagerTextView = (TextView) view.findViewById(R.id.queue_manager);
        queueIDSpinner = (Spinner) view.findViewById(R.id.queue_id_spinner);
        queueDescTextView.setText("-- --");
        queueManagerTextView.setText("-- --");
        mPrefs = new PreferenceHelper(getContext());
        Vector<String> jobQueueIDList = mPrefs.getJobQueueIDList(getContext());
        // "All" is inserted at index 0, so spinner positions are one ahead of the preference
        // lists; updateQueueItems therefore matches by text, not by position.
        jobQueueIDList.add(0, "All");
        queueSelected = "All";
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_dropdown_item, jobQueueIDList);
        queueIDSpinner.setAdapter(spinnerArrayAdapter);
        queueIDSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // The cursor is set to null before the new one is attached. Choosing "Q1", for
                // example, loads getFilteredJobQueueList("Q1") and sets the title to "<title>
                // (n)", where n is the new row count.
                queueSelected = queueIDSpinner.getSelectedItem().toString();
                updateQueueItems();
                mListView.invalidate();
                mAdapter.changeCursor(null);
                if (!queueSelected.equalsIgnoreCase("All")) {
                    mAdapter.changeCursor(JobQueueTable.getFilteredJobQueueList(queueSelected));
                } else {
                    mAdapter.changeCursor(JobQueueTable.getJobQueueList());
                }
                // Re-enables card animation for the freshly loaded rows.
                mAdapter.mAllowedToAnimate = true;
                setTitle(jobQueueStr + " (" + mListView.getCount() + ")");
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {

            }
        });
        updateQueueItems();
        // animate queue panel
        if (mPrefs.isAllowAnimations()) {
            Animation loaded = AnimationUtils.loadAnimation(getContext(), R.anim.grow);
            queuePanel.setAnimation(loaded);
            queuePanel.animate();
            loaded.start();
        }

        // Registered on every view creation and unregistered in onDestroyView.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updateJobListPercentage,
                new IntentFilter("callback_update_jobqueue_list_percentage"));

        // Leaves the list empty; rows come back when the spinner reports a selection or a refresh
        // completes.
        mAdapter.changeCursor(null);
        mListView.invalidate();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes only when this is the primary selected fragment, so resuming while another
        // fragment is primary does not start a fetch.
        PreferenceHelper prefs = new PreferenceHelper(ForzaApp.getAppContext());
        if (prefs.getPrimarySelectedFragment() == ForzaMain.JOB_QUEUE_FRAGMENT) {
            refresh();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_job_queue, menu);
        super.onCreateOptionsMenu(menu, inflater);
        // The network indicator item from the inflated menu stays hidden on this screen.
        menu.findItem(R.id.menu_network_indicator).setVisible(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // After refreshing, the item still goes to the superclass, whose result is returned.
        if (id == R.id.job_queue_refresh) {
            refresh();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroyView() {
        // Pairs with the registration in onCreateView, so each created view holds exactly one
        // registration.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateJobListPercentage);
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
//    ********************   INITIALIZE LIFECYCLE METHODS   ********************

    void updateQueueItems() {
        Vector<String> jobQueueIDList = mPrefs.getJobQueueIDList(getContext());
        Vector<String> jobQueueDescList = mPrefs.getJobQueueDescList(getContext());
        Vector<String> jobQueueManagerList = mPrefs.getJobQueueManagerList(getContext());

        // Case-insensitive search of the ID list; if IDs repeat, the last match wins. The
        // description and manager lists are read at the same index, so they must be at least as
        // long as the ID list. "All" or an unknown ID shows the "-- --" placeholders.
        int foundInd = -1;
        for (int i=0; i<jobQueueIDList.size(); i++) {
            if (jobQueueIDList.get(i).equalsIgnoreCase(queueSelected)) {
                foundInd = i;
            }
        }

        if (foundInd != -1) {
            queueDescTextView.setText(jobQueueDescList.get(foundInd));
            queueManagerTextView.setText(jobQueueManagerList.get(foundInd));
        } else {
            queueDescTextView.setText("-- --");
            queueManagerTextView.setText("-- --");
        }
    }

    private String jobQueueStr;
    /**
     * Handles progress broadcasts only during a refresh. A missing "flag_percent" extra gives -1,
     * which shows the "updating" string instead of a number. Any exception, for example from
     * getResources while detached, is dropped silently.
     */
    private BroadcastReceiver updateJobListPercentage = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            if (!mRefreshing) return;

            try {
                // The double is truncated, not rounded: 42.7 becomes 42 and the title reads
                // "<title> 42%".
                Double percent = intent.getDoubleExtra("flag_percent", -1);
                int intPercent = percent.intValue();
                String updatingStr = getResources().getString(R.string.msg_updating);
                if (intPercent == -1)
                    setTitle(jobQueueStr + " " + updatingStr);
                else
                    setTitle(jobQueueStr + " " + intPercent + "%");
            } catch (Exception e) {
            }
        }
    };

    public void refresh() {

        // This text stays until the first progress broadcast or onTaskCompleted replaces it.
        setTitle(jobQueueStr + " Queue (updating...)");

        mRefreshing = true;

        // The list is emptied before the table is cleared and the fetch starts; the results come
        // back through onTaskCompleted.
        mAdapter.changeCursor(null);
        mListView.invalidate();

        JobQueueTable.emptyTable();

        new AsyncRequest(new JobQueueHandler(), this).execute();
    }

    private void setTitle(String title) {
        try {
            // Titles are applied only while this fragment is primary. The host is cast to
            // ForzaMain, and any failure, such as a null or different activity, is logged rather
            // than thrown.
            if (mPrefs.getPrimarySelectedFragment() == ForzaMain.JOB_QUEUE_FRAGMENT) {
                ForzaMain activity = (ForzaMain) getActivity();
                activity.setActionBarTitle(title);
            }
        } catch (Exception e) {
            SystemLog.LogException("JobQueueFragment", "Encountered exception with action bar title", e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // requestCode is ignored; only the ACTIVITY_ADDED result shows a 4000 ms stall dialog and
        // then refreshes.
        if (resultCode == JobQueueDetail.ACTIVITY_ADDED) {
            DialogHelper.createStallDialogue(getResources().getString(R.string.job_queue_updating_list), 4000, getContext());
            refresh();
        }
    }

    @Override
    public void onTaskCompleted(boolean endfetch) {
        // A completion that arrives while another fragment is primary returns here and leaves the
        // list and spinner untouched.
        if ( mPrefs.getPrimarySelectedFragment() != ForzaMain.JOB_QUEUE_FRAGMENT ) return;

        mRefreshing = false;

        mListView.invalidate();

        mAdapter.changeCursor(JobQueueTable.getJobQueueList());
        mAdapter.mAllowedToAnimate = true;

        // Unlike onCreateView, this branch can hide the label again when rows arrive.
        if (mListView.getCount() == 0) {
            emptyLabel.setVisibility(View.VISIBLE);
        } else {
            emptyLabel.setVisibility(View.GONE);
        }


        // The spinner is rebuilt from the current preference IDs and reset to "All". Exceptions
        // here are only logged, so the title may keep its earlier text.
        try {
            Vector<String> jobQueueIDList = mPrefs.getJobQueueIDList(getContext());
            jobQueueIDList.add(0, "All");
            queueSelected = "All";
            ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_dropdown_item, jobQueueIDList);
            queueIDSpinner.setAdapter(spinnerArrayAdapter);

            setTitle(jobQueueStr + " (" + mListView.getCount() + ")");
        } catch (Exception e) {
            Log.d("JobQueueFragment", "***** ERROR: exception caught! ***** ");
        }
    }

    @Override
    public void jobSelected(Intent intent) {
        // Request code 0 is used, and onActivityResult does not check it.
        startActivityForResult(intent, 0);
    }
}
