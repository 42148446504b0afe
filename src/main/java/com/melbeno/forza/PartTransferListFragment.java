package com.melbeno.forza;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melbeno.forza.adapter.PartTransferListCursorAdapter;
import com.melbeno.forza.database.PartTransferListTable;
import com.melbeno.forza.handler.PartTransferListHandler;
import com.melbeno.forza.model.PartTransfer;
import com.melbeno.forza.transport.AsyncRequest;
import com.melbeno.forza.transport.OnTaskCompleted;
import com.melbeno.forza.util.PreferenceHelper;
import com.melbeno.forza.util.SystemLog;

/**
 * Part transfers page (drawer 7): the part_transfer_list rows in card_part_transfer_list cards,
 * refreshed with PartTransferListHandler by pull-to-refresh and whenever the page is shown. A tap
 * opens PartTransferDetail with the one action allowed for the row's status.
 */
public class PartTransferListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
        OnTaskCompleted
{
    public static final String TAG = "PartTransferListFrag";

    // Position of this page in ForzaMain's pager and drawer
    private static final int PART_TRANSFERS_FRAGMENT = 7;

    private SwipeRefreshLayout mSwipeView;
    private ListView mListView;
    private PartTransferListCursorAdapter mAdapter;
    private PreferenceHelper mPrefs;
    private String partTransfersStr;

    public static PartTransferListFragment newInstance()
    {
        return new PartTransferListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_part_transfer_list, container, false);
        mPrefs = new PreferenceHelper(getContext());
        partTransfersStr = getResources().getString(R.string.title_part_transfers);

        mSwipeView = (SwipeRefreshLayout) rootView.findViewById(R.id.part_transfer_list_swipe_container);
        mSwipeView.setOnRefreshListener(this);
        mSwipeView.setColorSchemeResources(R.color.forza_light_blue, R.color.forza_light_gray, R.color.forza_dark_gray, R.color.forza_dark_blue);

        Cursor transferCursor = null;
        try
        {
            transferCursor = PartTransferListTable.getPartTransferList();
        }
        catch (Exception e)
        {
            SystemLog.LogException(TAG, "Unable to get part transfer list", e);
        }

        mAdapter = new PartTransferListCursorAdapter(getContext(), transferCursor, 0, R.layout.card_part_transfer_list);

        mListView = (ListView) rootView.findViewById(R.id.part_transfer_list);
        mListView.setAdapter(mAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Guards against double taps; cleared in onResume
                if (mAdapter.isInTransition())
                {
                    return;
                }
                mAdapter.setInTransition(true);

                Cursor cursor = mAdapter.getCursor();
                cursor.moveToPosition(position);
                TextView messageTextView = (TextView) view.findViewById(R.id.card_part_transfer_first_message);
                transferSelected(cursor, messageTextView.getText().toString());
            }
        });

        mListView.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                // Only allow pull-to-refresh when the list is scrolled to the very top
                if (mListView.getChildAt(0) != null)
                {
                    mSwipeView.setEnabled(mListView.getFirstVisiblePosition() == 0 && mListView.getChildAt(0).getTop() == 0);
                }
            }
        });

        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (isInPartTransfersFragment())
        {
            if (mAdapter != null)
            {
                mAdapter.setInTransition(false);
            }
            // The user navigated here through the drawer (or a "go to part transfers" prompt):
            // hold the screen with the transfer list stall dialog while the list is fetched.
            // PartTransferListHandler.processResponse closes it.
            if (mPrefs.getUserTappedTransfers())
            {
                mPrefs.setUserTappedTransfers(false);
                ForzaApp.startItrStallDialogue(getActivity());
            }
            onRefresh();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        menu.findItem(R.id.menu_network_indicator).setVisible(false);
    }

    @Override
    public void onRefresh()
    {
        setTitle(partTransfersStr + " (" + getResources().getString(R.string.msg_updating) + ")");
        // The list and title are updated in onTaskCompleted
        new AsyncRequest(new PartTransferListHandler(), this).execute();
    }

    /**
     * PartTransferListHandler.processResponse always reports false, so the table is re-read
     * whatever the status.
     */
    @Override
    public void onTaskCompleted(boolean status)
    {
        if (mSwipeView.isRefreshing()) mSwipeView.setRefreshing(false);
        reloadList();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Results of PartTransferDetail (REQUEST_WAS_CANCELLED .. COMPLETED_REQUEST_CONFIRMED);
        // the detail has already removed the row unless the request was approved
        if (resultCode >= PartTransferDetail.REQUEST_WAS_CANCELLED && resultCode <= PartTransferDetail.COMPLETED_REQUEST_CONFIRMED)
        {
            reloadList();
        }
    }

    private void reloadList()
    {
        try
        {
            mAdapter.changeCursor(PartTransferListTable.getPartTransferList());
            mAdapter.notifyDataSetChanged();
        }
        catch (Exception e)
        {
            SystemLog.LogException(TAG, "Unable to reload part transfer list", e);
        }
        setTitle(partTransfersStr + " (" + mAdapter.getCount() + ")");
    }

    /**
     * Opens PartTransferDetail for the row the cursor is on. message is the text the row shows.
     */
    private void transferSelected(Cursor cursor, String message)
    {
        boolean isWarehouseTransfer = Boolean.TRUE.equals(PartTransferListTable.getSpecificValueBoolean(cursor, PartTransferListTable.IS_WHSE_TRANSFER));
        boolean isSerialized = Boolean.TRUE.equals(PartTransferListTable.getSpecificValueBoolean(cursor, PartTransferListTable.IS_SERIALIZED));

        Intent intent = new Intent(getActivity(), PartTransferDetail.class);
        intent.putExtra(PartTransferDetail.PASSED_PART_ACTION, getAllowedAction(cursor, isWarehouseTransfer));
        intent.putExtra(PartTransferDetail.PASSED_PART_NUMBER, PartTransferListTable.getSpecificValue(cursor, PartTransferListTable.PART_NUMBER_NODE));
        intent.putExtra(PartTransferDetail.PASSED_PART_QUANTITY, PartTransferListTable.getSpecificValue(cursor, PartTransferListTable.PART_QUANTITY_NODE));
        intent.putExtra(PartTransferDetail.PASSED_TRANSFER_NUMBER, PartTransferListTable.getSpecificValue(cursor, PartTransferListTable.DOC_NUM_NODE));
        intent.putExtra(PartTransferDetail.PASSED_STATUS, PartTransferListTable.getSpecificValue(cursor, PartTransferListTable.STATUS_NODE));
        intent.putExtra(PartTransferDetail.PASSED_PART_IS_SERIALIZED, isSerialized);
        intent.putExtra(PartTransferDetail.PASSED_TRANSFER_DATE, PartTransferListTable.getSpecificValue(cursor, PartTransferListTable.DOC_DATE_NODE));
        // The detail tells a tech transfer from a warehouse transfer by this note
        if (isWarehouseTransfer)
        {
            intent.putExtra(PartTransferDetail.PASSED_TRANSFER_NOTE, PartTransferListTable.getSpecificValue(cursor, PartTransferListTable.NOTE_NODE));
        }
        else
        {
            intent.putExtra(PartTransferDetail.PASSED_TRANSFER_NOTE, PartTransferDetail.EXTRA_NULL_TECH_TRANSFER);
        }
        intent.putExtra(PartTransferDetail.PASSED_PART_TRANSFER_MESSAGE, message);

        // Started from the activity: ForzaMain hands every result to all its fragments
        getActivity().startActivityForResult(intent, 0);
    }

    /**
     * Picks the PartTransferDetail action for the row's status. The status message is worked out
     * the way PartTransferListCursorAdapter does for the row text (the stored TransferStatusMessage
     * column keeps the old message of rows marked denied).
     */
    private int getAllowedAction(Cursor cursor, boolean isWarehouseTransfer)
    {
        boolean toWarehouse = PartTransferListTable.getSpecificValue(cursor, PartTransferListTable.TO_WAREHOUSE_NODE).equalsIgnoreCase("Y");
        String transferFrom = PartTransferListTable.getSpecificValue(cursor, PartTransferListTable.TRANSFER_FROM_NODE);
        String transferTo = PartTransferListTable.getSpecificValue(cursor, PartTransferListTable.TRANSFER_TO_NODE);
        String status = PartTransferListTable.getSpecificValue(cursor, PartTransferListTable.STATUS_NODE);

        // Same receiving-party test as the adapter: car stock for warehouse, employee id for tech
        boolean techIsRequestingParts;
        if (isWarehouseTransfer)
        {
            techIsRequestingParts = mPrefs.getCarstock().equals(transferTo);
        }
        else
        {
            techIsRequestingParts = mPrefs.getEmpID().equals(transferTo);
        }

        String message = PartTransfer.getTransferStatusMessage(status, transferFrom, transferTo, toWarehouse, isWarehouseTransfer, techIsRequestingParts);

        switch (message)
        {
            // our own pending request or return
            case PartTransfer.WarehouseRequestRequested:
            case PartTransfer.WarehouseReturnRequested:
            case PartTransfer.TechOutgoingRequested:
                return PartTransferDetail.CAN_CANCEL_TRANSFER;
            // another tech asks us for a part
            case PartTransfer.TechIncomingRequested:
                return PartTransferDetail.CAN_APPROVE_OR_DENY_TECH_TRANSFER;
            // our request was approved: complete it once the part is received
            case PartTransfer.WarehouseRequestIncomingApproved:
            case PartTransfer.TechIncomingApproved:
                return PartTransferDetail.CAN_COMPLETE_TRANSFER;
            // we approved another tech's request: hand the part over or cancel
            case PartTransfer.TechOutgoingApproved:
                return PartTransferDetail.CAN_COMPLETE_OR_CANCEL_TRANSFER;
            case PartTransfer.TechIncomingDenied:
                return PartTransferDetail.CAN_CONFIRM_DENIED_TRANSFER;
            case PartTransfer.TechIncomingCancelled:
                return PartTransferDetail.CAN_CONFIRM_CANCELLED_TRANSFER;
            case PartTransfer.TechIncomingCompleted:
                return PartTransferDetail.CAN_CONFIRM_COMPLETED_TRANSFER;
            case PartTransfer.WarehouseRequestIncomingCancelled:
            case PartTransfer.WarehouseReturnIncomingCancelled:
                return PartTransferDetail.CAN_CONFIRM_WAREHOUSE_CANCELLED;
            // rows marked denied because they left the server, finished or unknown statuses:
            // only the local removal is left
            default:
                return PartTransferDetail.CAN_REMOVE_TRANSFER;
        }
    }

    /**
     * Title changes are dropped when another page is selected.
     */
    private void setTitle(String title)
    {
        try
        {
            if (isInPartTransfersFragment())
            {
                ((ForzaMain) getActivity()).setActionBarTitle(title);
            }
        }
        catch (Exception e)
        {
            SystemLog.LogException(TAG, "Encountered exception with action bar title", e);
        }
    }

    private boolean isInPartTransfersFragment()
    {
        PreferenceHelper prefs = new PreferenceHelper(ForzaApp.getAppContext());
        return prefs.getPrimarySelectedFragment() == PART_TRANSFERS_FRAGMENT;
    }
}
