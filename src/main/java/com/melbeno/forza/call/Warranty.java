/*
 * Shows the warranty records for one installation id that arrives in the launching intent. The
 * records are fetched through an AsyncRequest and then read back from the local
 * WarrantyRecordTable in the sort order saved in preferences. onCreate starts an automatic
 * refresh, onRefresh sends the request, and onTaskCompleted requeries the table through
 * updateWarrantyRecordList, which asks getOrderBy for the ORDER BY clause. The saved sort
 * preference is the state shared between the options menu and the query. The menu item fields are
 * only filled once onCreateOptionsMenu has run.
 */
package com.melbeno.forza.call;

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
import com.melbeno.forza.adapter.WarrantyCursorAdapter;
import com.melbeno.forza.database.WarrantyRecordTable;
import com.melbeno.forza.handler.WarrantyHandler;
import com.melbeno.forza.transport.AsyncRequest;
import com.melbeno.forza.transport.OnTaskCompleted;
import com.melbeno.forza.util.PreferenceHelper;

import java.util.ArrayList;

public class Warranty extends AppCompatActivity
    implements SwipeRefreshLayout.OnRefreshListener, OnTaskCompleted{
    public static final String EXTRA_CALL_ID = "warranty_extra_call_id";
    public static final String EXTRA_INS_ID = "warranty_extra_ins_id";
    public static final String TAG = "Warranty";

    private SwipeRefreshLayout mSwipeView;
    private ListView warrantyRecordListView;
    private WarrantyCursorAdapter mAdapter;
    private TextView noWarrantyRecordsTextView;
    private LinearLayout insIdInvalidLayout;
    private PreferenceHelper mPrefs;

    private MenuItem sortByExpDateMenuItem;
    private MenuItem sortByInstallDateMenuItem;
    private MenuItem sortByItemCodeMenuItem;
    private MenuItem sortBySerialMenuItem;

    private String mCallId;
    private int mInsId;
    /**
     * True only for the refresh started from onCreate, so that onTaskCompleted can tell the first
     * load apart from a user pull-to-refresh.
     */
    private boolean mIsAutomaticRefresh = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_warranty);
        // The title count starts at 0, changes to an updating message in onRefresh and gets the
        // real row count in onTaskCompleted.
        setTitle(getString(R.string.warranty_title) + " (0)");

        // Initialize helpers
        mPrefs = new PreferenceHelper(Warranty.this);

        // Get call ID and ins ID from the intent
        mCallId = getIntent().getStringExtra(EXTRA_CALL_ID);
        // -999 marks a missing extra, and onCreate checks for that same value before it refreshes.
        mInsId = getIntent().getIntExtra(EXTRA_INS_ID, -999);

        // Initialize SwipeRefreshLayout
        mSwipeView = (SwipeRefreshLayout) findViewById(R.id.warranty_swipe_container);
        mSwipeView.setOnRefreshListener(Warranty.this);
        mSwipeView.setColorSchemeResources(R.color.forza_light_blue, R.color.forza_light_gray,
                R.color.forza_dark_gray, R.color.forza_dark_blue);

        noWarrantyRecordsTextView = (TextView) findViewById(R.id.warranty_no_records_textView);
        noWarrantyRecordsTextView.setVisibility(View.GONE);
        insIdInvalidLayout = (LinearLayout) findViewById(R.id.warranty_label_insid_invalid);
        insIdInvalidLayout.setVisibility(View.GONE);

        // Configure warranty record list view
        warrantyRecordListView = (ListView) findViewById(R.id.warranty_record_list);
        // The adapter starts with a null cursor and stays empty until updateWarrantyRecordList
        // swaps in a query result.
        mAdapter = new WarrantyCursorAdapter(this, null, 0, R.layout.item_warranty_record);
        warrantyRecordListView.setAdapter(mAdapter);
        warrantyRecordListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any change in scroll state lets the adapter animate rows from then on.
                mAdapter.allowedToAnimate = true;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The swipe gesture is enabled only while the top of the first visible row is at
                // or below the list's top edge. For example, a top of -40 means the list is
                // scrolled, so a downward drag scrolls the list instead of starting a refresh.
                int topRowVerticalPosition = (warrantyRecordListView == null || warrantyRecordListView.getChildCount() == 0) ? 0 : warrantyRecordListView.getChildAt(0).getTop();
                mSwipeView.setEnabled(topRowVerticalPosition >= 0);
            }
        });

        // Automatically refresh if given a valid ins ID, otherwise display error message
        if (mInsId != -999) {
            // The flag is set before onRefresh so the completion callback knows this load was
            // automatic.
            mIsAutomaticRefresh = true;
            onRefresh();
        }
        else {
            // With no valid id, no request is sent, and the error layout replaces the list.
            insIdInvalidLayout.setVisibility(View.VISIBLE);
            warrantyRecordListView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_warranty, menu);
        // The sort items are kept so onOptionsItemSelected can set their checked state; they are
        // null until the menu has been inflated.
        sortByExpDateMenuItem = menu.findItem(R.id.warranty_menu_sort_exp_date);
        sortByInstallDateMenuItem = menu.findItem(R.id.warranty_menu_sort_install_date);
        sortByItemCodeMenuItem = menu.findItem(R.id.warranty_menu_sort_item_code);
        sortBySerialMenuItem = menu.findItem(R.id.warranty_menu_sort_serial);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.warranty_menu_sort:
                // Opening the sort submenu checks the item that matches the saved preference. An
                // unset or unrecognised value falls back to expiration date, saves that choice and
                // requeries the list.
                String currentSort = mPrefs.getWarrantyRecordListSortPref();
                if (currentSort.equalsIgnoreCase(getString(R.string.warranty_record_sort_by_exp_date)))
                    sortByExpDateMenuItem.setChecked(true);
                else if (currentSort.equalsIgnoreCase(getString(R.string.warranty_record_sort_by_install_date)))
                    sortByInstallDateMenuItem.setChecked(true);
                else if (currentSort.equalsIgnoreCase(getString(R.string.warranty_record_sort_by_item_code)))
                    sortByItemCodeMenuItem.setChecked(true);
                else if (currentSort.equalsIgnoreCase(getString(R.string.warranty_record_sort_by_serial)))
                    sortBySerialMenuItem.setChecked(true);
                else {
                    sortByExpDateMenuItem.setChecked(true);
                    mPrefs.setWarrantyRecordListSortPref(getString(R.string.warranty_record_sort_by_exp_date));
                    updateWarrantyRecordList();
                }
                break;
            case R.id.warranty_menu_sort_exp_date:
                // Each sort choice checks its own item and saves the preference before requerying,
                // because getOrderBy reads the preference and not the menu.
                sortByExpDateMenuItem.setChecked(true);
                mPrefs.setWarrantyRecordListSortPref(getString(R.string.warranty_record_sort_by_exp_date));
                updateWarrantyRecordList();
                break;
            case R.id.warranty_menu_sort_item_code:
                sortByItemCodeMenuItem.setChecked(true);
                mPrefs.setWarrantyRecordListSortPref(getString(R.string.warranty_record_sort_by_item_code));
                updateWarrantyRecordList();
                break;
            case R.id.warranty_menu_sort_install_date:
                sortByInstallDateMenuItem.setChecked(true);
                mPrefs.setWarrantyRecordListSortPref(getString(R.string.warranty_record_sort_by_install_date));
                updateWarrantyRecordList();
                break;
            case R.id.warranty_menu_sort_serial:
                sortBySerialMenuItem.setChecked(true);
                mPrefs.setWarrantyRecordListSortPref(getString(R.string.warranty_record_sort_by_serial));
                updateWarrantyRecordList();
                break;
        }

        // Handled sort items still fall through to the superclass; only the home button returns
        // early.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRefresh() {
        // Send async request
        ArrayList<String> operatorList = new ArrayList<>();
        // The installation id is sent as the only operand, in string form.
        operatorList.add(String.valueOf(mInsId));
        // This activity is passed as the OnTaskCompleted callback, so onTaskCompleted runs when
        // the request finishes.
        AsyncRequest wr = new AsyncRequest(new WarrantyHandler(this, operatorList), this);
        wr.execute();

        // Configure SwipeRefreshLayout timeout
        final int refresh_timeout = 10000;
        // The spinner is forced off after 10 seconds even if no completion has arrived; the
        // request itself keeps running.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mSwipeView.setRefreshing(false);
            }
        }, refresh_timeout);
        setTitle(getString(R.string.warranty_title) + " (" + getString(R.string.msg_updating) + ")");
    }

    @Override
    public void onTaskCompleted(boolean success) {
        // The success flag is not checked: the list is requeried from the local table whether or
        // not the request succeeded. Only non-automatic refreshes turn animation on here.
        if (mIsAutomaticRefresh)
            mIsAutomaticRefresh = false;
        else
            mAdapter.allowedToAnimate = true;

        updateWarrantyRecordList();
        // The empty message appears when the requeried cursor has no rows, including after a
        // failed request that left the table empty.
        noWarrantyRecordsTextView.setVisibility((mAdapter.getCount() == 0) ? View.VISIBLE : View.GONE);

        if (mSwipeView.isRefreshing())
            mSwipeView.setRefreshing(false);
        setTitle(getString(R.string.warranty_title) + " (" + mAdapter.getCount() + ")");
    }

    private void updateWarrantyRecordList() {
        // The query is filtered by mInsId and ordered by whatever sort preference is saved at call
        // time.
        mAdapter.changeCursor(WarrantyRecordTable.getWarrantyRecordListWithInsId(mInsId,
                getOrderBy()));
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Maps the saved sort preference to a column, defaulting to ExpirationDate for the expiration
     * choice or any unmatched value. For example, a preference equal to the item code string gives
     * "ItemCode ASC".
     */
    private String getOrderBy() {
        String orderByColumn = "ExpirationDate";
        String currentSort = mPrefs.getWarrantyRecordListSortPref();
        if (currentSort.equalsIgnoreCase(getString(R.string.warranty_record_sort_by_install_date)))
            orderByColumn = "InstallDate";
        else if (currentSort.equalsIgnoreCase(getString(R.string.warranty_record_sort_by_item_code)))
            orderByColumn = "ItemCode";
        else if (currentSort.equalsIgnoreCase(getString(R.string.warranty_record_sort_by_serial)))
            orderByColumn = "ManufSerialNum";

        // The order is always ascending; no choice reverses it.
        return orderByColumn + " ASC";
    }
}
