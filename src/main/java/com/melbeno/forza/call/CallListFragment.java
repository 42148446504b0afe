package com.melbeno.forza.call;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melbeno.forza.ForzaApp;
import com.melbeno.forza.ForzaMain;
import com.melbeno.forza.R;
import com.melbeno.forza.adapter.CallListCursorAdapter;
import com.melbeno.forza.database.ServiceCallTable;
import com.melbeno.forza.handler.ServiceCallHandler;
import com.melbeno.forza.transport.AsyncRequest;
import com.melbeno.forza.util.DataHelper;
import com.melbeno.forza.util.PreferenceHelper;
import com.melbeno.forza.util.SystemLog;

import java.util.Arrays;

/**
 * Fragment that displays a list of service calls (calls).  Includes swipe-to-refresh
 * functionality and app bar percentage updates.
 *
 * Newly created instances should be done with the static newInstance() method for proper configuration.
 */
public class CallListFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<Cursor>, SwipeRefreshLayout.OnRefreshListener, CallListCursorAdapter.CallListCursorInterface, ServiceCallHandler.ServiceCallHandlerListener {

    /**
     * This ID identifies the loader in onLoadFinished and when destroying or restarting it; it
     * must stay unique within this fragment's LoaderManager.
     */
    private static final int CALL_LIST_LOADER_ID = 7;
    private AsyncRequest callListRequest;
    private ListView mCallListView;
    private SwipeRefreshLayout mSwipeView;
    /**
     * mRefreshing gates the percentage receiver, so title percentages show only during a
     * user-started refresh. mLoadedBefore lets onResume reload the list only after onCreateView
     * has run.
     */
    private boolean mRefreshing = false, mInitiallySorted = false, mLoadedBefore = false;
    private String mOrderBy;
    private CallListCursorAdapter mAdapter = null; // This is the Adapter being used to display the list's data.
    private PreferenceHelper mPrefs;
    private TextView emptyTextView;
    private String[] projection;
    private String callsStr;
    private Cursor mSortedCursor = null; // cursor queried by sortCallList, not owned by the loader

    // various strings, keys, etc.
    public final static String PROJECTION = "com.melbeno.call_projection";

    /**
     * This method should always be used to initialize a new instance of this fragment.  It sets
     * the appropriate projection so that the CursorLoader queries the service call table
     * correctly
     * @param proj the projection to be used on the service call table
     * @return the instance of the callListFragment to be used
     */
    public static CallListFragment newInstance(String[] proj) {
        CallListFragment f = new CallListFragment();

        // Store projections, pass to fragment for use when initializing cursor loader
        Bundle args = new Bundle();
        args.putStringArray(CallListFragment.PROJECTION, proj);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View ret = inflater.inflate(R.layout.fragment_call_list, container, false);

        // This requires the fragment to be built through newInstance. Without arguments,
        // getArguments() returns null and this line throws.
        projection = getArguments().getStringArray(CallListFragment.PROJECTION);
        mPrefs = new PreferenceHelper(getContext());
        callsStr = getResources().getString(R.string.title_calls);

        //setup swipe refresh
        mSwipeView = (SwipeRefreshLayout) ret.findViewById(R.id.swipe_container);
        mSwipeView.setOnRefreshListener(this);
        mSwipeView.setColorSchemeResources(R.color.forza_light_blue,
                R.color.forza_light_gray,
                R.color.forza_dark_gray,
                R.color.forza_dark_blue);

        mCallListView = (ListView) ret.findViewById(R.id.call_list_view);

        // prepare the card view adapter for the service call list
        mAdapter = new CallListCursorAdapter (
                getContext(),
                null, this, 0, R.layout.card_call_list);
        mCallListView.setAdapter(mAdapter);
        mCallListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) { }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // Swipe refresh is allowed only when the first child's top is not above the list
                // edge, meaning the list is scrolled to the top. An empty list counts as top 0,
                // which keeps refresh available.
                int top = (mCallListView == null || mCallListView.getChildCount() == 0) ?
                        0 :
                        mCallListView.getChildAt(0).getTop();
                mSwipeView.setEnabled(top >= 0);
            }
        });

        // label shown when the call list is empty
        emptyTextView = (TextView) ret.findViewById(R.id.call_list_empty_label);
        emptyTextView.setVisibility(View.GONE);

        // register an receiver to listen for percentage updates for the action bar
        LocalBroadcastManager.getInstance(ForzaApp.getAppContext()).registerReceiver(
                updateCallListPercentage,
                new IntentFilter("callback_update_call_list_percentage"));

        // initialize the loader to pull the data from the SQLite database in the background
        LoaderManager.getInstance(this).initLoader(CALL_LIST_LOADER_ID, null, this);
        mLoadedBefore = true;

        try {
            // The title changes only when the primary fragment index is 0 and the call list is
            // showing. A failed cast or a detached activity is logged rather than thrown.
            if (mPrefs.getPrimarySelectedFragment() == ForzaMain.CALLS_FRAGMENT && mPrefs.isInCallListFragment()) {
                ((ForzaMain) getActivity()).setActionBarTitle(getString(R.string.title_attempting_update));
            }
        } catch (Exception ex) {
            SystemLog.LogException("CallListFragment", "Encountered exception with action bar title", ex);
        }

        return ret;
    }

    @Override
    public void onResume() {
        super.onResume();

        // if loaded before, reload the call list with the current projection
        if(mPrefs.getPrimarySelectedFragment() == ForzaMain.CALLS_FRAGMENT && mLoadedBefore) {
            if(mAdapter != null) {mAdapter.setInTransition(false);}
            updateCallListProjection(mPrefs.buildCallListProjection());
        }
    }

    @Override
    public void onDestroyView() {
        LocalBroadcastManager.getInstance(ForzaApp.getAppContext()).unregisterReceiver(updateCallListPercentage);
        if (mSortedCursor != null) {
            mSortedCursor.close();
            mSortedCursor = null;
        }
        super.onDestroyView();
    }

    /**
     * Used as the OnRefreshListener for the CallListFragment's swipe-to-refresh layout.  Refresh only
     * proceeds if the following conditions are met: (1) the network connection is good, (2) the call
     * list fragment has been initially loaded, (3) no queue processing requests are waiting, and
     * (4) the token pool is not being built.
     */
    @Override
    public void onRefresh() {

        // if the network connection isn't working, warn the user
        if (!DataHelper.isInternetWorking()) {
            mSwipeView.setRefreshing(false);
            Intent networkIntent = new Intent("callback_update_network_indicator");
            networkIntent.putExtra("flag_success", false);
            LocalBroadcastManager.getInstance(ForzaApp.getAppContext()).sendBroadcast(networkIntent);
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(R.string.title_no_network);
            builder.setMessage(getResources().getString(R.string.error_check_network_and_try_again));
            builder.setNeutralButton(R.string.button_ok, null);
            builder.show();
        } else {
            // A refresh is refused until the first load has finished, the request queue is empty
            // and the token pool is no longer being built. This keeps a refetch from overlapping
            // background work.
            if (new PreferenceHelper(getContext()).getHasCallListFirstLoaded() && ForzaApp.queueManager.getQueue().size() == 0 && !ForzaApp.fBuildingTokenPool) {
                mRefreshing = true;

                // stop refreshing if nothing returns after 5 seconds
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mSwipeView.setRefreshing(false);
                    }
                }, 5000);
                Intent networkIntent = new Intent("callback_update_network_indicator");
                networkIntent.putExtra("flag_connecting", true);
                LocalBroadcastManager.getInstance(ForzaApp.getAppContext()).sendBroadcast(networkIntent);

                // initialize an async request to re-fetch the call list
                if (callListRequest != null) {
                    callListRequest.cancel(true);
                    callListRequest = null;
                }

                ServiceCallHandler mCallHandler = new ServiceCallHandler(this, mPrefs.getEmpID(), false, false);
                callListRequest = new AsyncRequest(mCallHandler, null);
                callListRequest.execute();

                setTitle(getResources().getString(R.string.title_attempting_update));
            } else {
                mSwipeView.setRefreshing(false);
                if (ForzaApp.fBuildingTokenPool) {
                    Toast.makeText(getContext(), R.string.msg_please_wait_to_establish_database_connection, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getContext(), R.string.msg_please_wait_for_background_processes, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * swaps out the adapter's cursor, ensures the call list title is up-to-date, sets appropriate views
     * invisible/visible, and sorts the call list.  Called within onLoadFinished.
     */
    public void updateCallListWithCursor(Cursor c) {
        // The loader owns cursor c, so swapCursor is used because it does not close the old
        // cursor. The title count below reads the list after the swap.
        mAdapter.swapCursor(c);
        mAdapter.notifyDataSetChanged();

        setTitle(callsStr + " (" + mCallListView.getCount() + ")");
        if (mCallListView.getCount() == 0) {
            emptyTextView.setVisibility(View.VISIBLE);
        } else {
            emptyTextView.setVisibility(View.GONE);
        }

        if (!mInitiallySorted) {
            mInitiallySorted = true;
        }
        // default sorting at this point
        sortCallList(mPrefs.getCallSortPref());
    }

    /**
     * Accepts a sorting type; translates that to an SQL orderBy parameter string
     * and re-queries the service calls with that ordering, swapping the result into the adapter.
     * @param sortType the type of sorting to use to communicate an SQL orderBy parameter string
     */
    public void sortCallList(int sortType) {

        // mOrderBy is kept so that later loader creations in onCreateLoader use the same ordering.
        mOrderBy = ServiceCallTable.getOrderBy(sortType);
        try {
            ServiceCallTable db = new ServiceCallTable(getContext());
            // This cursor is created outside the loader, so the LoaderManager does not manage or
            // close it. swapCursor leaves the replaced cursor open.
            Cursor mCursor = db.getServiceCalls(projection, null, null, null, null, mOrderBy);

            mAdapter.swapCursor(mCursor);
            mAdapter.notifyDataSetChanged();
            if (mSortedCursor != null && mSortedCursor != mCursor) {
                mSortedCursor.close();
            }
            mSortedCursor = mCursor;

        } catch (Exception ex) {
            SystemLog.LogException("CallListFrag", "Unable to sort call list", ex);
        }
    }

    /**
     * re-creates the loader if the projection changes, otherwise restarts it
     * @param proj the projection to be used on the service call table
     */
    public void updateCallListProjection(String[] proj) {

        // A changed projection needs a destroyed and re-initialised loader, because restartLoader
        // alone could deliver a cursor with the old column set.
        if (Arrays.equals(projection, proj) == false) {
            projection = proj;
            // this is necessary to load the new projection when using a change of config manually
            getLoaderManager().destroyLoader(CALL_LIST_LOADER_ID);
            // manually initialize a NEW cursor since the old one will be from a different projection
            getLoaderManager().initLoader(CALL_LIST_LOADER_ID, null, this);
        } else {
            getLoaderManager().restartLoader(CALL_LIST_LOADER_ID, null, this);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Creates a new cursor loader to query the database table.
        // Called when a new Loader needs to be created, use projection to determine the shape of Service Call query
        return new CursorLoader(getContext(),
                ServiceCallTable.CONTENT_URI,
                projection,
                null,
                null,
                mOrderBy);
    }

    /**
     * Called when the loader manager has finished loading the data.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The ID check ignores any other loader that shares these callbacks.
        if (loader.getId() == CALL_LIST_LOADER_ID) {
            updateCallListWithCursor(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // This is called when the last Cursor provided to onLoadFinished() above is about to be closed.
        // We need to make sure we are no longer using it.
        mAdapter.swapCursor(null);
        mAdapter.notifyDataSetInvalidated();
    }

    /**
     * Handles the Listener for a card in the Call List Fragment by starting the activity
     * for the given intent.
     *
     * @param i the intent created within the CardView in the CallCursorAdapter.
     */
    @Override
    public void callSelected(Intent i) {
        startActivityForResult(i, 0);
    }

    /**
     * used to update the fragment before completion so the call list fragment is correctly updated if a
     * service call was posted/transferred
     */
    @Override
    public void onPostCompleted(boolean success) {
        // UI is updated only when the call list is the primary fragment and its views exist.
        // Otherwise mRefreshing is left unchanged.
        if (mPrefs.getPrimarySelectedFragment() == ForzaMain.CALLS_FRAGMENT && mLoadedBefore) {
            mSwipeView.setRefreshing(false);
            mRefreshing = false;
            setTitle(callsStr + " (" + mCallListView.getCount() + ")");
            if (mCallListView.getCount() == 0) {
                emptyTextView.setVisibility(View.VISIBLE);
            } else {
                emptyTextView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Updates the action bar title with the call list update percentage while refreshing.
     */
    private BroadcastReceiver updateCallListPercentage = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(!mRefreshing) {
                return;
            }
            try {
                // -1 is the default when "flag_percent" is absent and shows the generic updating
                // text. The value is truncated, so 42.9 displays as 42%.
                Double percentDouble = intent.getDoubleExtra("flag_percent", -1);
                int percentInt = percentDouble.intValue();
                String updatingStr = getResources().getString(R.string.msg_updating);

                if(percentInt == -1) {
                    setTitle(callsStr + " " + updatingStr);
                } else {
                    setTitle(callsStr + " " + percentInt + "%");
                }
            } catch(Exception e) {
                SystemLog.LogException("CallListFragment", "Unable to update call list status%", e);
            }
        }
    };

    /**
     * Sets the action bar title if the call list has loaded and the call list fragment is showing
     */
    private void setTitle(String s) {
        try {
            // Every title change is suppressed until the call list has first loaded and the
            // fragment is visible, so progress text never overwrites another screen's title.
            if (new PreferenceHelper(ForzaApp.getAppContext()).getHasCallListFirstLoaded()
                    && mPrefs.getPrimarySelectedFragment() == ForzaMain.CALLS_FRAGMENT && mPrefs.isInCallListFragment()) {
                ((ForzaMain) getActivity()).setActionBarTitle(s);
            }
        } catch (Exception ex) {
            SystemLog.LogException("CallListFragment", "Encountered exception with action bar title", ex);
        }
    }
}
