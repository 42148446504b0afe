/*
 * Lists the technician's inventory from the local item table through a cursor adapter, and lets
 * the user filter it from the search view and sort it from the menu. A swipe, or resuming while
 * inventory is the selected main fragment, starts an AsyncRequest with an InventoryHandler.
 * onTaskCompleted then re-reads the table, shows the empty label when there are no rows and puts
 * the row count in the title. Every title change goes through setTitle, which writes only while
 * inventory is the selected fragment. A 0xff activity result offers a jump to the part transfers
 * screen.
 */
package com.melbeno.forza;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melbeno.forza.adapter.InventoryCursorAdapter;
import com.melbeno.forza.database.ItemTable;
import com.melbeno.forza.handler.InventoryHandler;
import com.melbeno.forza.transport.AsyncRequest;
import com.melbeno.forza.transport.OnTaskCompleted;
import com.melbeno.forza.util.PreferenceHelper;
import com.melbeno.forza.util.SystemLog;
import com.melbeno.forza.util.TaskCanceler;

public class InventoryFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, OnTaskCompleted
{
	// Log tag
	public static final String TAG = "InventoryFrag";

	private TextView emptyLabelTextView;

    /**
     * Includes "_id" because CursorAdapter requires that column; every query in this fragment uses
     * this same projection.
     */
    private String[] mProjection;

    private ItemTable itemTable;

	private InventoryCursorAdapter mAdapter = null;

    /**
     * Set by onResume so that, when that refresh completes, row animation stays off.
     */
    private boolean mIsAutomaticRefresh = false;

    /**
     * True once onCreateView has built the views, so onResume refreshes only when they exist.
     */
    private boolean mLoadedBefore;

	private PreferenceHelper mPrefs;

	private String myInventoryStr;

	private AsyncRequest updateRequest;

    private SearchView searchView;

    private SwipeRefreshLayout mSwipeView;

    private ListView mListView;

	public static InventoryFragment newInstance()
	{
		return new InventoryFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
	}

    /**
     * Re-initiates the static ItemTable with this context and queries again. It returns null on
     * any failure, and CursorAdapter shows no rows for a null cursor.
     */
    private Cursor forceInventoryTableReload() {
        Cursor result;
        try {
            ItemTable.initiate(getContext());
            result = ItemTable.getTechInventory(mProjection);
        }
        catch(Exception e)
        {
            SystemLog.LogException(TAG, "Unable to reload tech table", e);
            result = null;
        }
        return result;
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_inventory, container, false);
        itemTable = new ItemTable(getContext());

		// Load settings
        mProjection = new String[] {
                "_id",
                "PartNumber",
                "Description",
                "VendorNumber",
                "Serialized",
                "Qty",
                "Price",
        };
		mPrefs = new PreferenceHelper(getContext());

        mListView = (ListView) rootView.findViewById(R.id.inventory_list);
        Cursor mCursor;
        try {
            // If the first query throws, the table is re-initiated once through
            // forceInventoryTableReload.
            mCursor = ItemTable.getTechInventory(mProjection);
        }
        catch(Exception e)
        {
            SystemLog.LogWarn(TAG, "Unable to get tech inventory. Force Reload" + e.toString());
            mCursor = forceInventoryTableReload();
        }
        mAdapter = new InventoryCursorAdapter(getContext(), mCursor, 0, R.layout.item_inventory, R.id.inv_total);

		mListView.setAdapter(mAdapter);

        emptyLabelTextView = (TextView) rootView.findViewById(R.id.inventory_empty_label);
		emptyLabelTextView.setVisibility(View.GONE);

        mSwipeView = (SwipeRefreshLayout) rootView.findViewById(R.id.inventory_swipe_container);
        mSwipeView.setOnRefreshListener(this);
        mSwipeView.setColorSchemeResources(R.color.forza_light_blue, R.color.forza_light_gray, R.color.forza_dark_gray, R.color.forza_dark_blue);

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any scroll state change turns row animation back on.
                mAdapter.allowedToAnimate = true;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Only allow pull-to-refresh when the list is scrolled to the very top
                if (mListView.getChildAt(0) != null) {
                    // An empty list has no child at index 0, so the swipe's enabled state is left
                    // unchanged.
                    mSwipeView.setEnabled(mListView.getFirstVisiblePosition() == 0 && mListView.getChildAt(0).getTop() == 0);
                }
            }
        });

        myInventoryStr = getResources().getString(R.string.title_my_inventory);

        mLoadedBefore = true;
		return rootView;
	}

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes only when inventory is the selected main fragment and the view has been
        // created. The refresh is marked automatic and starts with animation off.
        if (new PreferenceHelper(getContext()).getPrimarySelectedFragment() == ForzaMain.INVENTORY_FRAGMENT && mLoadedBefore) {
            if (mAdapter != null) {
                mAdapter.setInTransition(false);
            }
            mAdapter.allowedToAnimate = false;
            mIsAutomaticRefresh = true;
            onRefresh();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_fragment_inventory, menu);
		SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_part_filter_search));
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
		{
			@Override
			public boolean onQueryTextSubmit(String query)
			{
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText)
			{
				// Runs a new filtered query on every keystroke; changeCursor closes the previous
				// cursor. Returning false leaves the SearchView's default handling in place.
				Cursor mCursor = itemTable.getTechInventory(mProjection, newText);
				mAdapter.changeCursor(mCursor);
				mAdapter.notifyDataSetChanged();
				return false;
			}
		});

		menu.findItem(R.id.menu_network_indicator).setVisible(false);

        // The title shows the row count as it stands when the menu is built.
        setTitle(myInventoryStr + " (" + mAdapter.getCount() + ")");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
        switch(item.getItemId())
        {
            case(R.id.menu_fragment_sort_part_number):
                // The part-number option uses the plain inventory query; the other two options use
                // their own sorted queries.
                Cursor sortedByItemId = ItemTable.getTechInventory(mProjection);
                mAdapter.changeCursor(sortedByItemId);
                mAdapter.notifyDataSetChanged();
                break;
            case(R.id.menu_fragment_sort_vendor_number):
                Cursor sortedByVendorNumber = ItemTable.getTechInventoryVendorSorted(mProjection);
                mAdapter.changeCursor(sortedByVendorNumber);
                mAdapter.notifyDataSetChanged();
                break;
            case (R.id.menu_fragment_sort_quantity):
                Cursor sortedByQuantity = ItemTable.getTechInventoryQuantitySorted(mProjection);
                mAdapter.changeCursor(sortedByQuantity);
                mAdapter.notifyDataSetChanged();
                break;
        }
        // Returns false for every item, including the handled sort options.
        return false;
	}

	@Override
	public void onRefresh()
	{
		// A running request is cancelled before a new one replaces it, so only one update is in
		// flight.
		if (updateRequest != null)
		{
			updateRequest.cancel(true);
			updateRequest = null;
		}
		updateRequest = new AsyncRequest(new InventoryHandler(mPrefs.getEmpID(), false), this);
		// TaskCanceler cancels the request after 20000 ms if it has not finished.
		new Handler().postDelayed(new TaskCanceler(updateRequest), 20000L);
		updateRequest.execute();
		// Hides the spinner after 10 s even if the request is still running, but only while
		// inventory is selected. Example: after a pull at 0 s, the spinner shows until completion
		// or 10 s, and an unfinished request is cancelled at 20 s.
		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				if (new PreferenceHelper(ForzaApp.getAppContext()).getPrimarySelectedFragment() == ForzaMain.INVENTORY_FRAGMENT) mSwipeView.setRefreshing(false);
			}
		}, 10000);
		String infoMsg = getResources().getString(R.string.msg_updating);
        // The title shows the updating message in place of the count until onTaskCompleted writes
        // the count back.
        setTitle(myInventoryStr + " (" + infoMsg + ")");
    }

    @Override
	public void onTaskCompleted(boolean result)
	{
		// An automatic refresh consumes its flag and keeps animation off; a manual one turns
		// animation on before the new rows arrive.
		if (mIsAutomaticRefresh)
        {
            mIsAutomaticRefresh = false;
        }
        else
        {
            mAdapter.allowedToAnimate = true;
        }
		// Re-reads the list from the local table whatever the result is, so a failed update still
		// shows the stored rows.
		mAdapter.changeCursor(ItemTable.getTechInventory(mProjection));
		mAdapter.notifyDataSetChanged();
		// With 0 rows the empty label is shown and the title ends in "(0)".
		if (mAdapter.getCount() == 0)
		{
			emptyLabelTextView.setVisibility(View.VISIBLE);
		}
		else
		{
			emptyLabelTextView.setVisibility(View.GONE);
		}
		if (mSwipeView.isRefreshing()) mSwipeView.setRefreshing(false);
        setTitle(myInventoryStr + " (" + mAdapter.getCount() + ")");
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// On 0xff, Yes switches to the part transfers fragment and No just closes the dialog.
		if (resultCode == 0xff)
		{
			// a new transaction was made through the return screen
			AlertDialog.Builder requestRedirect = new AlertDialog.Builder(getContext());
			requestRedirect.setTitle(R.string.msg_go_to_part_Transfers);
			requestRedirect.setMessage(R.string.msg_transaction_has_been_completed);
			requestRedirect.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					((ForzaMain) getActivity()).changeSelectedFragment(ForzaMain.PART_TRANSFERS_FRAGMENT);
				}
			});
			requestRedirect.setNegativeButton(R.string.button_no, null);
			requestRedirect.show();
		}
	}

    private void setTitle(String title)
    {
        try {
            // getActivity is cast to ForzaMain; any exception here, including when no activity is
            // attached, is logged instead of thrown.
            if (mPrefs.getPrimarySelectedFragment() == ForzaMain.INVENTORY_FRAGMENT) {
                ((ForzaMain) getActivity()).setActionBarTitle(title);
            }
        }
        catch (Exception e)
        {
            SystemLog.LogException(TAG, "Encountered exception with action bar title", e);
        }
    }
}
