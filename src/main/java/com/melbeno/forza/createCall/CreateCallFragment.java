/*
 * Lets the user pick a business partner and/or an equipment card as the starting point for
 * creating a service call. Each of two SearchViews runs a server search through `AsyncRequest` on
 * submit and filters the locally stored results while typing. Both searches share one results list
 * that swaps between two cursor adapters. Selections are kept in `PreferenceHelper`, and the
 * forward menu icon is fully opaque only while at least one is set; forward then opens
 * `CreateCallEntryActivity`. `mLastSearchedEquipment` records which result set is showing.
 * `resetData` needs the views from `onCreateView` and the menu items from `onCreateOptionsMenu`,
 * which is why `mInitialized` gates it.
 */
package com.melbeno.forza.createCall;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SearchView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.zxing.integration.android.IntentIntegrator;
import com.melbeno.forza.ForzaApp;
import com.melbeno.forza.ForzaMain;
import com.melbeno.forza.R;
import com.melbeno.forza.adapter.CreateCallCursorAdapter;
import com.melbeno.forza.database.CreateCallActiveCustomerTable;
import com.melbeno.forza.database.CreateCallEquipmentCardTable;
import com.melbeno.forza.database.ServiceCallTable;
import com.melbeno.forza.handler.CreateCallActiveCustomerHandler;
import com.melbeno.forza.handler.CreateCallEquipmentCardHandler;
import com.melbeno.forza.transport.AsyncRequest;
import com.melbeno.forza.transport.OnTaskCompleted;
import com.melbeno.forza.util.PreferenceHelper;
import com.melbeno.forza.util.SystemLog;

public class CreateCallFragment extends Fragment implements CreateCallCursorAdapter.CreateCallItemClickListener {

    public interface DrawerLocker {
        void setDrawerEnabled(boolean enabled);
    }

    private ListView resultsListView;
    private SearchView businessPartnerSearchView;
    private SearchView equipmentSearchView;
    private CreateCallCursorAdapter activeCustomerCursorAdapter;
    private CreateCallCursorAdapter equipmentCursorAdapter;
    private ImageButton scanButton;

    private String searchingBusinessPartnerStr;
    private String searchingEquipmentStr;

    /**
     * True while the list shows equipment results and false while it shows customer results. Each
     * search view's typing filter only re-queries when its own results are current.
     */
    private boolean mLastSearchedEquipment;

    /**
     * Alpha out of 255 used to dim the forward icon when nothing is selected.
     */
    private final int opacityMenuItemBlank = 80;

    private MenuItem forwardMenuItem;
    private MenuItem cancelMenuItem;

    private PreferenceHelper mPrefs;
    private ProgressDialog pDialog;

    private boolean mIsVisibleToUser;
    /**
     * Set only once `onCreateOptionsMenu` has stored the menu items. `resetData` dereferences
     * `forwardMenuItem`, so nothing may call it before this is true.
     */
    private boolean mInitialized;

    public CreateCallFragment()
    {
        // mandatory empty constructor
    }

    public static CreateCallFragment newInstance() {
        return new CreateCallFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Without this, `onCreateOptionsMenu` never runs, and the fragment never becomes
        // initialized.
        this.setHasOptionsMenu(true);

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_create_call, container, false);

        mPrefs = new PreferenceHelper(getContext());

        searchingBusinessPartnerStr = getResources()
                .getString(R.string.create_call_searching_business_partner);
        searchingEquipmentStr = getResources()
                .getString(R.string.create_call_searching_equipment);

        // Both adapters start empty and report row clicks back to this fragment through
        // `onCreateCallItemClick`.
        activeCustomerCursorAdapter =
                new CreateCallCursorAdapter(getContext(), null, 0, R.layout.item_create_call_active_customer, false, this);
        equipmentCursorAdapter =
                new CreateCallCursorAdapter(getContext(), null, 0, R.layout.item_create_call_equipment, true, this);

        mIsVisibleToUser = true;

        /***
         * Business Partner Search
         */
        businessPartnerSearchView = (SearchView) view.findViewById(R.id.create_call_customer_search_view);
        businessPartnerSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // From here on, typing in the customer field re-filters the customer results.
                mLastSearchedEquipment = false;

                CreateCallActiveCustomerHandler activeCustomerSearchHandler = new CreateCallActiveCustomerHandler(s);
                // On completion, any previously selected partner is cleared because the list now
                // holds new rows. The customer adapter is then attached to the shared list.
                new AsyncRequest(activeCustomerSearchHandler, new OnTaskCompleted() {
                    @Override
                    public void onTaskCompleted(boolean success) {
                        closeSearchDialog();
                        mPrefs.setCreateCallSelectedBp("");
                        activeCustomerCursorAdapter.changeCursor(CreateCallActiveCustomerTable.getActiveCustomerList());
                        resultsListView.setAdapter(activeCustomerCursorAdapter);
                        resultsListView.invalidate();
                    }
                }).execute();
                showSearchDialog(searchingBusinessPartnerStr);

                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // When equipment results are showing, typing here does not replace that list. The
                // current adapter is still invalidated.
                if (!mLastSearchedEquipment) {
                    activeCustomerCursorAdapter.changeCursor(CreateCallActiveCustomerTable.getFilteredActiveCustomerList(s));
                }
                activeCustomerCursorAdapter.notifyDataSetInvalidated();
                return false;
            }
        });

        /***
         * Equipment Search
         */
        equipmentSearchView = (SearchView) view.findViewById(R.id.create_call_equipment_search_view);
        equipmentSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Switches the typing filter to equipment and clears the chosen equipment once new
                // results arrive.
                mLastSearchedEquipment = true;

                CreateCallEquipmentCardHandler equipmentCardSearchHandler = new CreateCallEquipmentCardHandler(s, false);
                new AsyncRequest(equipmentCardSearchHandler, new OnTaskCompleted() {
                    @Override
                    public void onTaskCompleted(boolean success) {
                        closeSearchDialog();
                        mPrefs.setCreateCallSelectedEquipment("");
                        equipmentCursorAdapter.changeCursor(CreateCallEquipmentCardTable.getEquipmentCardList());
                        resultsListView.setAdapter(equipmentCursorAdapter);
                        resultsListView.invalidate();
                    }
                }).execute();
                showSearchDialog(searchingEquipmentStr);

                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // The filter only runs while this field has focus. Text written programmatically,
                // such as a selected item's display text or a reset, leaves the list unchanged.
                if (equipmentSearchView.hasFocus()) {
                    if (mLastSearchedEquipment) {
                        equipmentCursorAdapter.changeCursor(CreateCallEquipmentCardTable.getFilteredEquipmentCardList(s));
                    }
                    equipmentCursorAdapter.notifyDataSetInvalidated();
                }
                return false;
            }
        });

        scanButton = (ImageButton) view.findViewById(R.id.create_call_scan_button);
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Binding to the support fragment makes the scan result come back to this
                // fragment's `onActivityResult` rather than only the activity's.
                IntentIntegrator integrator = IntentIntegrator.forSupportFragment(CreateCallFragment.this);
                integrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
                integrator.setPrompt(getResources().
                        getString(R.string.hint_please_scan_barcode_equipment_to_search));
                // Always requests camera 0.
                integrator.setCameraId(0);
                integrator.initiateScan();
            }
        });

        resultsListView = (ListView) view.findViewById(R.id.create_call_results_list_view);
        resultsListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Hide the keyboard when the user starts scrolling
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(absListView.getWindowToken(), 0);
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
                // do nothing
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        mIsVisibleToUser = true;

        // On a return to this screen, all searches and selections are wiped and the drawer is
        // locked again. On first creation `mInitialized` is still false, and `onCreateOptionsMenu`
        // does the reset instead.
        if (isInCreateCallFragment() && mInitialized) {
            resetData();
            closeKeyboard();
            ((ForzaMain) getActivity()).setDrawerEnabled(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        mIsVisibleToUser = false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_create_call, menu);

        // The network indicator item is hidden on this screen.
        menu.findItem(R.id.menu_network_indicator).setVisible(false);
        forwardMenuItem = menu.findItem(R.id.menu_create_call_forward);
        cancelMenuItem = menu.findItem(R.id.menu_create_call_cancel);

        // Set the title and lock the drawer
        try {
            ((ForzaMain)getActivity()).setActionBarTitle(getResources().getString(R.string.create_call_title));
        }catch (Exception e) {}
        ((ForzaMain)getActivity()).setDrawerEnabled(false);

        // Must follow the menu lookups above, because `resetData` uses `forwardMenuItem`.
        mInitialized = true;
        resetData();

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.menu_create_call_forward)
        {
            // Forward does nothing until a partner or equipment is selected. Either stored key may
            // be empty when passed.
            if (isForwardAvailable()) {
                Intent entryIntent = new Intent(getActivity(), CreateCallEntryActivity.class);
                entryIntent.putExtra("create_call_passed_business_partner_bpId", mPrefs.getCreateCallSelectedBP());
                entryIntent.putExtra("create_call_passed_equipment_insid", mPrefs.getCreateCallSelectedEquipment());
                this.startActivityForResult(entryIntent, 0);
            }
        }
        else if (itemId == R.id.menu_create_call_cancel)
        {
            // The cancel dialog is built on the app's current activity. Confirming clears both
            // queries and the stored data, unlocks the drawer and leaves this screen.
            AlertDialog.Builder builder = new AlertDialog.Builder(ForzaApp.getCurrentActivity());
            builder.setTitle("Cancel Create Call");
            builder.setMessage("You will lose all data if you leave this screen");
            builder.setCancelable(true);
            builder.setNegativeButton("No", null);
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    closeKeyboard();
                    equipmentSearchView.setQuery("", false);
                    businessPartnerSearchView.setQuery("", false);
                    resetData();

                    ((ForzaMain)getActivity()).setDrawerEnabled(true);
                    ((ForzaMain)getActivity()).changeSelectedFragment(ForzaMain.CALLS_FRAGMENT); // return to calls screen
                }
            });
            builder.show();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){

        super.onActivityResult(requestCode, resultCode, data);

        // Scan result will be returned here if it is created and/or visible. ForzaMain also hands
        // every result to every fragment, with the fragment's request index in the upper bits, so
        // only this fragment's own codes (scan, entry screen) are taken, and each result once.
        if (mInitialized && isInCreateCallFragment() && (requestCode == IntentIntegrator.REQUEST_CODE || requestCode == 0)) {

            // -1 is `RESULT_OK`. The scanned text is read from the extra keyed by a string
            // resource and submitted as an equipment search, which starts the server request.
            if (resultCode == -1) { // Scan occurred

                String result = data.getStringExtra(getResources().getString(R.string.BARCODE_CONTENT_DATA_ID));
                equipmentSearchView.setQuery(result, true);
                businessPartnerSearchView.clearFocus();
                equipmentSearchView.clearFocus();
            }

            else if (resultCode == 33333333) {
                resetData();

                try {
                    ((ForzaMain) getActivity()).setDrawerEnabled(true);
                    ((ForzaMain) getActivity()).changeSelectedFragment(ForzaMain.CALLS_FRAGMENT); // return to calls screen

                    Intent intent = new Intent("callback_trigger_list_update");
                    LocalBroadcastManager.getInstance(ForzaApp.getAppContext()).sendBroadcast(intent);
                }catch(Exception e) {
                    SystemLog.LogException("CreateCallFrag", "Encountered exception while navigating to call list fragment.", e);
                }
            }
        }
    }

    private boolean isInCreateCallFragment() {
        // The fragment counts as current only when the stored primary fragment value is 1.
        return new PreferenceHelper(ForzaApp.getAppContext()).getPrimarySelectedFragment() == ForzaMain.CREATE_CALL_FRAGMENT;
    }

    private void resetData() {
        // Empties both local result tables, so the typing filters find nothing until a new server
        // search runs.
        CreateCallActiveCustomerTable.emptyTable();
        CreateCallEquipmentCardTable.emptyTable();
        equipmentSearchView.setQuery("", false);
        businessPartnerSearchView.setQuery("", false);
        // Runs after the queries are cleared, so the partner field can be prefilled with the
        // active call's customer.
        updateDefaultBusinessPartnerSearchText();

        mPrefs.setCreateCallSelectedBp("");
        mPrefs.setCreateCallSelectedEquipment("");

        resultsListView.setAdapter(null);

        // Both selections were just cleared, so this always applies alpha 80 here.
        forwardMenuItem.getIcon().setAlpha(isForwardAvailable() ? 255 : opacityMenuItemBlank);
    }

    private void updateDefaultBusinessPartnerSearchText() {
        ServiceCallTable activeTable = new ServiceCallTable(getContext());

        Cursor activeCursor = activeTable.getActiveCall();
        // With no active call the partner field stays empty. The cursor is closed in both cases.
        if (activeCursor.getCount() > 0) {
            activeCursor.moveToFirst();
            String name = ServiceCallTable.getValue(activeCursor, "CustomerName");
            // Passing false fills the field without submitting a server search.
            businessPartnerSearchView.setQuery(name, false);
        }
        activeCursor.close();
    }

    private void showSearchDialog(String searchMessage) {
        closeSearchDialog();

        pDialog = new ProgressDialog(getActivity());
        pDialog.setMessage(searchMessage);
        pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        pDialog.show();

    }

    private void closeSearchDialog() {
        if(pDialog != null) {
            if (pDialog.isShowing()) {
                pDialog.dismiss();
            }
            pDialog = null;
        }
    }

    private boolean isForwardAvailable() {
        // True if either key is non-empty. For example, partner "C1" with no equipment gives true,
        // and two empty strings give false.
        return !TextUtils.isEmpty(mPrefs.getCreateCallSelectedBP()) ||
                !TextUtils.isEmpty(mPrefs.getCreateCallSelectedEquipment());
    }

    private void closeKeyboard() {
        if (businessPartnerSearchView != null) {
            businessPartnerSearchView.clearFocus();
        }

        if (equipmentSearchView != null) {
            equipmentSearchView.clearFocus();
        }
    }

    /* Callback from the listview item click */
    @Override
    public void onCreateCallItemClick(View view, int position,
                                      boolean isSetForEquipment,
                                      String searchKey, String searchDisplayText, boolean isSelected) {
        if (isSelected) {
            // Scrolls the selected row toward the middle of the list. With a list 800 high and a
            // row 100 high, the offset is 400 − 50 = 350, so the row spans 350–450.
            int stripHeight = resultsListView.getHeight();
            int selectedItemHeight = view.getHeight();
            int centeringOffset = (stripHeight / 2) - (selectedItemHeight / 2);
            resultsListView.smoothScrollToPositionFromTop(position, centeringOffset);
        }

        if (isSetForEquipment) {
            // Deselecting stores an empty key, so the forward check treats it as no selection.
            mPrefs.setCreateCallSelectedEquipment(
                    isSelected ? searchKey : "");

            if (isSelected) {
                // The display text appears in the equipment field. The change listener only
                // re-filters while that field has focus.
                equipmentSearchView.setQuery(searchDisplayText, false);
            }
        }
        else {
            mPrefs.setCreateCallSelectedBp(
                    isSelected ? searchKey : "");

            if (isSelected) {
                // Selecting a partner immediately fetches that partner's equipment, passing true
                // to the handler. The shared list then switches to equipment results and the
                // equipment selection is cleared.
                mLastSearchedEquipment = true;

                CreateCallEquipmentCardHandler equipmentCardSearchHandler = new CreateCallEquipmentCardHandler(searchKey, true);
                new AsyncRequest(equipmentCardSearchHandler, new OnTaskCompleted() {
                    @Override
                    public void onTaskCompleted(boolean success) {
                        closeSearchDialog();
                        mPrefs.setCreateCallSelectedEquipment("");
                        equipmentCursorAdapter.changeCursor(CreateCallEquipmentCardTable.getEquipmentCardList());
                        resultsListView.setAdapter(equipmentCursorAdapter);
                        resultsListView.invalidate();
                    }
                }).execute();
                showSearchDialog(searchingEquipmentStr);
            }
        }

        closeKeyboard();
        // Refreshes the forward icon after every click, because either selection may have changed.
        forwardMenuItem.getIcon().setAlpha(isForwardAvailable() ? 255 : opacityMenuItemBlank);
    }
}
