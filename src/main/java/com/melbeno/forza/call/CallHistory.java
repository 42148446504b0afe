/*
 * Shows the stored service call records for one call in a list, and fetches them from the server
 * when none are stored locally or when the user swipes to refresh. onCreate reads the call id and
 * the serial and item codes from the launching intent, then queries the local record table. If
 * that query is empty, fetchCallHistory clears the record tables, shows a spinner and runs an
 * AsyncRequest with a ServiceCallRecordHandler. onTaskCompleted then re-queries the table and
 * binds a fresh adapter. The historyCursor, pDialog and historyRequest fields are shared across
 * these steps, and onDestroy cancels the request and closes the dialog and cursor.
 */
package com.melbeno.forza.call;

import android.app.ProgressDialog;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melbeno.forza.R;
import com.melbeno.forza.adapter.CallHistoryCursorAdapter;
import com.melbeno.forza.database.ServiceCallRecordTable;
import com.melbeno.forza.handler.ServiceCallRecordHandler;
import com.melbeno.forza.transport.AsyncRequest;
import com.melbeno.forza.transport.OnTaskCompleted;

/** Displays a list of ServiceCallRecords for a particular service call.
 *
 */
public class CallHistory extends AppCompatActivity implements OnTaskCompleted,
        SwipeRefreshLayout.OnRefreshListener {

    private CallHistoryCursorAdapter mAdapter;
    /**
     * Null while a fetch is pending, which onTaskCompleted uses as its signal to reload; it is
     * closed in fetchCallHistory and onDestroy.
     */
    private Cursor historyCursor = null;
    private ListView mListView;
    private LinearLayout warningLabel;
    private SwipeRefreshLayout mSwipeView;
    private TextView emptyLabel;
    private AsyncRequest historyRequest;
    private String mCallId;
    private String passedInternalSN;
    private String passedManufSN;
    private String passedItemCode;

    //keys used to retrieve extra data from intent
    public static final String PASSED_INTERNAL_SN = "passed_ISN";
    public static final String PASSED_MANUAL_SN = "passed_MSN";
    public static final String PASSED_ITEM_CODE = "passed_ITC";

    /**
     * Non-null only while a fetch is running, and onTaskCompleted acts only while it is set.
     */
    private ProgressDialog pDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_call_history);
        ServiceCallRecordTable.initiate(this);

        mListView = (ListView) findViewById(R.id.call_history_list);
        emptyLabel = (TextView) findViewById(R.id.history_empty_label);
        warningLabel = (LinearLayout) findViewById(R.id.call_history_fragment_warning_label);
        // Starts hidden; only onTaskCompleted shows it, when a fetch leaves the table with no
        // rows.
        emptyLabel.setVisibility(View.GONE);

        mSwipeView = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        mSwipeView.setOnRefreshListener(this);
        mSwipeView.setColorSchemeResources(R.color.forza_light_blue,
                R.color.forza_light_gray,
                R.color.forza_dark_gray,
                R.color.forza_dark_blue);

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) { }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // getChildAt(0) is null before any row is laid out, so the swipe state is left
                // unchanged until the list has children.
                if (mListView.getChildAt(0) != null) {
                    // Swipe-to-refresh is enabled only when the list is scrolled fully to the top:
                    // first visible position 0 with its top edge at 0. Otherwise a downward drag
                    // scrolls the list instead of refreshing.
                    mSwipeView.setEnabled(mListView.getFirstVisiblePosition() == 0 &&
                            mListView.getChildAt(0).getTop() == 0);
                }
            }
        });

        // prepare the card view adapter
        mAdapter = new CallHistoryCursorAdapter (CallHistory.this, null, 0, R.layout.item_call_history, mCallId);
        // Bound to a null cursor so the list has an adapter before the local query; it is replaced
        // below or in onTaskCompleted.
        mListView.setAdapter(mAdapter);

        mCallId = getIntent().getStringExtra("com.melbeno.call_data.call_id");
        passedInternalSN = getIntent().getStringExtra(PASSED_INTERNAL_SN);
        passedManufSN = getIntent().getStringExtra(PASSED_MANUAL_SN);
        passedItemCode = getIntent().getStringExtra(PASSED_ITEM_CODE);

        // A non-empty internal serial number hides the warning label; an empty one leaves it
        // showing.
        if (!passedInternalSN.equalsIgnoreCase("")) {
            warningLabel.setVisibility(View.GONE);
        }

        // load up the local history from the service call record table
        historyCursor = ServiceCallRecordTable.getCallHistory(mCallId);
        // The network fetch happens only when the local query gives null or zero rows; for
        // example, a call with three stored records is shown straight away without a request.
        if(historyCursor == null || historyCursor.getCount() <= 0) {
            fetchCallHistory(); // request the call history when nothing is stored locally
        } else {
            //if there are previous history records, automatically load them into the adapter
            mAdapter = new CallHistoryCursorAdapter(CallHistory.this, historyCursor, 0, R.layout.item_call_history, mCallId);
            mListView.setAdapter(mAdapter);
        }

        String callStr = getResources().getString(R.string.title_call);
        String historyStr = getResources().getString(R.string.title_history);
        setTitle(callStr + " #" + mCallId + " " + historyStr);
    }

    /**
     * Empties all four record tables before requesting, so earlier records are gone before the new
     * request runs.
     */
    private void fetchCallHistory() {
        ServiceCallRecordTable.emptyTable();
        ServiceCallRecordTable.MeterRecordTable.emptyTable();
        ServiceCallRecordTable.PartRecordTable.emptyTable();
        ServiceCallRecordTable.OrderedPartRecordTable.emptyTable();
        if(historyCursor != null) {
            // Detaches the adapter before closing so the list never reads from a closed cursor.
            mListView.setAdapter(null);
            historyCursor.close();
        }
        // A null cursor together with the dialog below marks a fetch as in progress for
        // onTaskCompleted.
        historyCursor = null;

        // Dismisses a dialog left from an earlier fetch so that only one spinner is ever held.
        if(pDialog != null) {
            pDialog.dismiss();
            pDialog = null;
        }

        pDialog = new ProgressDialog(this);
        pDialog.setMessage(getResources().getString(R.string.msg_fetching_call_history));
        pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pDialog.show();

        // Cancels an earlier request so that only the newest request is tracked in historyRequest.
        if(historyRequest != null) {
            historyRequest.cancel(true);
            historyRequest = null;
        }
        // This activity is passed as the OnTaskCompleted listener, so its onTaskCompleted is the
        // callback for this request.
        historyRequest = new AsyncRequest(new ServiceCallRecordHandler(CallHistory.this, passedInternalSN, passedManufSN, passedItemCode, mCallId), CallHistory.this);
        historyRequest.execute();

        // The spinner dialog takes over from the swipe indicator, so the refresh animation is
        // stopped here.
        if(mSwipeView.isRefreshing()) {
            mSwipeView.setRefreshing(false);
        }
    }

    @Override
    public void onRefresh() {
        // Clears the refresh indicator 10 seconds later whether or not the fetch has finished.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mSwipeView.setRefreshing(false);
            }
        }, 10000);

        fetchCallHistory();
    }

    @Override
    public void onTaskCompleted(boolean success) {
        // Acts only on a fetch started by fetchCallHistory, where the dialog is showing and the
        // cursor is null. The success flag is not read, so the table is re-queried either way.
        if (pDialog !=  null && historyCursor == null) {
            pDialog.dismiss();
            pDialog = null;
            if(mSwipeView.isRefreshing()) {
                mSwipeView.setRefreshing(false);
            }
            // load up the local history from the service call record table
            historyCursor = ServiceCallRecordTable.getCallHistory(mCallId);
            mAdapter = new CallHistoryCursorAdapter(CallHistory.this, historyCursor, 0, R.layout.item_call_history, mCallId);
            mListView.setAdapter(mAdapter);
            // A query with zero rows shows the empty label instead of a blank list.
            if(mAdapter.getCount() < 1) {
                emptyLabel.setVisibility(View.VISIBLE);
            } else {
                emptyLabel.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the request, dialog and cursor in that order before the activity goes away.
        if(historyRequest != null) {
            historyRequest.cancel(true);
            historyRequest = null;
        }
        if(pDialog != null) {
            pDialog.dismiss();
            pDialog = null;
        }
        if(historyCursor != null) {
            historyCursor.close();
            historyCursor = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_call_history, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home){
            // Leaving through the Up button cancels any pending fetch before finishing.
            if(historyRequest != null) {
                historyRequest.cancel(true);
                historyRequest = null;
            }
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
}
