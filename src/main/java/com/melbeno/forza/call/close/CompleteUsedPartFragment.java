/*
 * Records the parts used on a service call while it is being closed, keeping the list in
 * completedParts and saving it to preferences for that call after each change. Parts come in four
 * ways: from the add-item activity, from a barcode scan followed by quantity, bin and serial
 * prompts, from a tapped warehouse search record, and from the one-time consume button that copies
 * the call's ordered part entries into the list. The warehouse spinner starts with the name saved
 * on the call and is refilled once warehouse locations load in onResume. The selected warehouse
 * decides where searches and checks look, and a user's choice is written back to the service call.
 * The add-item activity, the scanner and a tapped record or list entry all start with request code
 * 2, so onActivityResult tells them apart by result code. Finished requests come back to
 * onTaskCompleted, which tells them apart only by onTaskHandlerId, and each request start
 * overwrites that field.
 */
package com.melbeno.forza.call.close;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.zxing.integration.android.IntentIntegrator;
import com.melbeno.forza.ForzaApp;
import com.melbeno.forza.R;
import com.melbeno.forza.adapter.CompletePartArrayAdapter;
import com.melbeno.forza.adapter.WarehouseInventorySearchRecordCursorAdapter;
import com.melbeno.forza.database.AppDataTable;
import com.melbeno.forza.database.ItemTable;
import com.melbeno.forza.database.PartSearchTable;
import com.melbeno.forza.database.ServiceCallTable;
import com.melbeno.forza.database.WarehouseInventorySearchRecordTable;
import com.melbeno.forza.handler.SerialValidationHandler;
import com.melbeno.forza.handler.WarehouseInventorySearchRecordHandler;
import com.melbeno.forza.handler.WarehouseLocationHandler;
import com.melbeno.forza.model.AppDataItem;
import com.melbeno.forza.model.Part;
import com.melbeno.forza.model.WarehouseInventorySearchRecord;
import com.melbeno.forza.transport.AsyncRequest;
import com.melbeno.forza.transport.OnTaskCompleted;
import com.melbeno.forza.transport.SyncRequest;
import com.melbeno.forza.util.DataHelper;
import com.melbeno.forza.util.DialogHelper;
import com.melbeno.forza.util.PreferenceHelper;
import com.melbeno.forza.util.SystemLog;

import java.util.ArrayList;
import java.util.Vector;

/**
 * Receives taps on added parts through partSelected, taps on search records through
 * selectedSearchedRecord, request completions through onTaskCompleted, and per-part consume checks
 * through onConsumedPartVerified.
 */
public class CompleteUsedPartFragment extends Fragment implements CompletePartArrayAdapter.PartInterface, OnTaskCompleted, WarehouseInventorySearchRecordCursorAdapter.SearchedRecordInterface, WarehouseInventorySearchRecordHandler.WarehouseSearchListener
{

    public static final String TAG = "CompletePartUsedFrag";

    /**
     * Request kinds stored in onTaskHandlerId so that onTaskCompleted can pick its branch; only
     * their being distinct matters.
     */
    private static final int PART_CHECK_SEARCH_HANDLER = 2;
    private static final int SERIAL_HANDLER = 3;
    private static final int WAREHOUSE_LOCATION_HANDLER = 4;
    private static final int VERIFY_CONSUMED_PART_HANDLER = 5;
    private static final int WAREHOUSE_SEARCH_HANDLER = 1;

    private ListView addedPartsListView;
    private CompletePartArrayAdapter mAddedPartsAdapter;
    private Button consumePartsButton;
    private Button addUsedButton;

    /**
     * Part being built by the scan flow: the barcode sets the code, the quantity dialog sets the
     * quantity, and the serial prompts set the serial. addItemFromScan then reads all three.
     */
    private String mItemCode;
    private String mItemSerial;
    private int mItemQuantity;

    /**
     * Parts recorded as used for this call, saved under "completed_part_used". Positions returned
     * by the add-item activity index into this list, so its order must match what the adapter
     * shows.
     */
    private ArrayList<Part> completedParts;
    private ArrayList<Part> partEntries; // part entries of this call

    /**
     * Parallel lists filled in onTaskCompleted, where index i holds the name and code of spinner
     * entry i; they stay null until warehouse locations load.
     */
    private ArrayList<String> mWarehouseLocationName;
    private ArrayList<String> mWarehouseLocationCode;
    private Spinner warehouseSpinner;
    private String mCallId;

    private PreferenceHelper mPrefs;

    private ImageButton scanButton;
    private LinearLayout consumePartsLayout;
    private SearchView searchView;
    private TextView noRecordsFoundTextView;
    private WarehouseInventorySearchRecordCursorAdapter mSearchedRecordAdapter;
    private ListView searchedRecordsListView;
    private SyncRequest mWarehouseSearchRequest;
    /**
     * Set only when a search is submitted and cleared when the user changes warehouse; while it is
     * false the no-records text stays hidden even when the list is empty.
     */
    private boolean mPartWasSearched = false;

    private ItemTable itemTable;
    /**
     * Local item list that doesLocalSerializedPartExist scans; it stays null if getLocalList
     * throws.
     */
    private ArrayList<Part> mLocalInventory;

    /**
     * Decides what the next barcode result fills: the serial of the pending part when true, or a
     * new item code when false.
     */
    private boolean mScanningForSerial = false;

    /**
     * Ensures the warehouse location request is started only on the first onResume of this
     * fragment instance.
     */
    private boolean mHasLoadedWarehouses = false;
    /**
     * Warehouse name saved on the call, kept only so that the first location load can preselect
     * it, then cleared.
     */
    private String originallySelectedWarehouseLocationName;

    private String mSelectedWarehouseName;
    private String mSelectedWarehouseCode;
    /**
     * Bin entry chosen for the next scanned part; addItemFromScan uses it once and clears it.
     */
    private String mSelectedBinLocation;
    /**
     * Kind of the most recently started request, read by onTaskCompleted; each new request start
     * replaces it.
     */
    private int onTaskHandlerId;

    /**
     * Set on the spinner just before a setSelection made by this code, so that the selection
     * listener ignores that one callback and does not clear results or save the selection.
     */
    private static final String TAG_SPINNER_SKIP = "SpinnerSkipTaggg";

    @Override
    public void onCreate(Bundle b)
    {
        super.onCreate(b);
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle b)
    {
        View rootView = inflater.inflate(R.layout.fragment_complete_used_parts, container, false);

        // The caller must pass the call id under this key; everything stored here, such as the
        // part list, the consume flag and the warehouse choice, is keyed by it.
        mCallId = getArguments().getString("com.transport.call_id");

        mPrefs = new PreferenceHelper(getContext());
        // Until locations load, the carstock code stands in as both the selected warehouse code
        // and its display name.
        mSelectedWarehouseCode = mPrefs.getCarstock();
        mSelectedWarehouseName = mSelectedWarehouseCode;

        // need to initiate item table to pull from local db for comparison
        try
        {
            ItemTable.initiate(getContext());
        }
        catch (Exception e)
        {
            SystemLog.LogException(TAG, "Unable to initiate Item Table", e);
        }


        itemTable = new ItemTable(getContext());
        try
        {
            // If this throws, mLocalInventory stays null.
            mLocalInventory = ItemTable.getLocalList();
        }
        catch (Exception e)
        {
            SystemLog.LogException(TAG, "Unable to get local list of parts.", e);
        }


        consumePartsLayout = rootView.findViewById(R.id.complete_parts_consume_parts_layout);
        consumePartsButton = rootView.findViewById(R.id.complete_parts_consume_parts_button);
        consumePartsButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                consumeCallPartEntries();
            }
        });
        // The consume row appears only when the call has ordered part entries; the layout copies
        // the button's visibility so that an empty call shows neither.
        partEntries = ItemTable.getCallPartEntries(mCallId);
        int buttonVisibility = partEntries.isEmpty()? View.GONE : View.VISIBLE;
        consumePartsButton.setVisibility(buttonVisibility);
        consumePartsLayout.setVisibility(consumePartsButton.getVisibility());
        // The consume flag is stored per call in preferences, so after one tap the button stays
        // disabled when the screen is reopened, and the same entries cannot be copied into the
        // list again.
        if (mPrefs.isConsumeOrderedPartsTappedForCall(mCallId))
            disableConsumePartsButton();


        addUsedButton = rootView.findViewById(R.id.complete_parts_add_used);
        addUsedButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The add-item activity works on the technician inventory category and the current
                // warehouse; its add, update and delete results come back as result codes 1, 2 and
                // 3.
                Intent intent = new Intent(getContext(), CompletePartAddItem.class);
                intent.putExtra("passed_call_id", mCallId);
                intent.putExtra("passed_part_category", "TECHINV");
                intent.putExtra("passed_selected_warehouse_code", mSelectedWarehouseCode);
                startActivityForResult(intent, 2);
            }
        });


        addedPartsListView = rootView.findViewById(R.id.complete_parts_list_view);


        // The adapter gets its own copy of the stored list, so changes made through the adapter do
        // not alter completedParts.
        completedParts = mPrefs.getArrayListForCall(getContext(), mCallId, "completed_part_used");
        mAddedPartsAdapter = new CompletePartArrayAdapter(getContext(), R.layout.item_complete_used_part, new ArrayList<Part>(completedParts), this, mCallId);
        addedPartsListView.setAdapter(mAddedPartsAdapter);
        if (completedParts != null && completedParts.size() > 0)
        {
            for (int i = 0 ; i < completedParts.size() ; i++)
                mAddedPartsAdapter.add(completedParts.get(i));
        }


        scanButton = rootView.findViewById(R.id.complete_call_used_scan_button);
        scanButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // False means the scan result will be treated as an item code that starts a new
                // part, not as a serial.
                startCameraActivity(false);

            }
        }); // end onClick


        warehouseSpinner = rootView.findViewById(R.id.call_close_warehouse_spinner);
        searchView = rootView.findViewById(R.id.call_close_record_searchview);
        // Keeps the search field expanded but unfocused, so the keyboard does not open as the
        // screen appears.
        clearSearchViewFocus();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
        {
            @Override
            public boolean onQueryTextSubmit(String query)
            {
                // A disabled spinner means no warehouse locations were loaded, so no remote search
                // is made and typing filters local inventory in onQueryTextChange. Returning false
                // leaves the SearchView's own submit handling in place.
                if (!warehouseSpinner.isEnabled())
                    return false;

                mPartWasSearched = true;

                // A search still running is cancelled before the new one starts. Its results are
                // stored in WarehouseInventorySearchRecordTable and loaded into the list by the
                // WAREHOUSE_SEARCH_HANDLER branch of onTaskCompleted.
                WarehouseInventorySearchRecordHandler wisrh = new WarehouseInventorySearchRecordHandler(query, mSelectedWarehouseCode);
                if (mWarehouseSearchRequest != null)
                {
                    mWarehouseSearchRequest.cancel(true);
                    mWarehouseSearchRequest = null;
                }
                mWarehouseSearchRequest = new SyncRequest(wisrh, true, CompleteUsedPartFragment.this);
                mWarehouseSearchRequest.execute();
                onTaskHandlerId = WAREHOUSE_SEARCH_HANDLER;
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText)
            {
            // With locations loaded, typing filters the records kept from the last remote search.
            // Without them it searches tech inventory over PartSearchTable.keys, and an empty
            // query clears the list instead of listing everything.
            if (warehouseSpinner.isEnabled())
            {
                mSearchedRecordAdapter.changeCursor(WarehouseInventorySearchRecordTable.getListWithConstraint(newText));
            }
            else
            {
                if (TextUtils.isEmpty(newText))
                    mSearchedRecordAdapter.changeCursor(null);
                else
                    mSearchedRecordAdapter.changeCursor(ItemTable.getTechInventory(PartSearchTable.keys, newText));
            }
            mSearchedRecordAdapter.notifyDataSetChanged();

            // Before any submit, an empty list means nothing was searched yet, so the no-records
            // text stays hidden; after a submit, an empty filter result shows it.
            if (mPartWasSearched)
            {
                int visibility = mSearchedRecordAdapter.getCount() == 0? View.VISIBLE : View.GONE;
                noRecordsFoundTextView.setVisibility(visibility);
            }
            else
                noRecordsFoundTextView.setVisibility(View.GONE);

            return false;
            }
        });

        noRecordsFoundTextView = rootView.findViewById(R.id.call_close_no_searched_records_textview);
        noRecordsFoundTextView.setVisibility(View.GONE);
        // The list starts with no cursor; a search or typing supplies one.
        mSearchedRecordAdapter = new WarehouseInventorySearchRecordCursorAdapter(getContext(), null, R.layout.item_warehouse_inventory_search_record, this, mCallId);
        searchedRecordsListView = rootView.findViewById(R.id.complete_searched_part_list);
        searchedRecordsListView.setAdapter(mSearchedRecordAdapter);

        warehouseSpinner = rootView.findViewById(R.id.call_close_warehouse_spinner);
        warehouseSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
            {

                // Every tag this class sets is a string, and the skip value is used up by exactly
                // one callback before being cleared to "".
                if (warehouseSpinner.getTag().equals(TAG_SPINNER_SKIP))
                {
                    warehouseSpinner.setTag("");
                    return;
                }
                // A user's pick invalidates the results of the previous warehouse, so the list,
                // the shown cursor and the stored search table are all emptied before the new
                // choice is saved on the call.
                mPartWasSearched = false;

                mSearchedRecordAdapter.changeCursor(null);
                mSearchedRecordAdapter.notifyDataSetChanged();
                WarehouseInventorySearchRecordTable.emptyTable();

                saveCurrentWarehouseSelection();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Before locations load, the spinner holds one entry: the warehouse name saved on the
        // call, or the carstock code when none is saved. onTaskCompleted later swaps in the loaded
        // list.
        ArrayList<String> currentCallWarehouseName = new ArrayList<>();
        ServiceCallTable serviceCallTable = new ServiceCallTable(getContext());
        Cursor serviceCallCursor = serviceCallTable.getServiceCallCursor(mCallId);
        // The call row is assumed to exist; the saved warehouse name is read from its first row.
        serviceCallCursor.moveToFirst();
        String originalWarehouseName = DataHelper.getCursorStringValue(serviceCallCursor, "selectedWarehouseLocationName");
        serviceCallCursor.close();

        if (TextUtils.isEmpty(originalWarehouseName))
            currentCallWarehouseName.add(mPrefs.getCarstock());
        else
        {
            originallySelectedWarehouseLocationName = originalWarehouseName;
            currentCallWarehouseName.add(originalWarehouseName);
        }

        ArrayAdapter spinnerAdapter = new ArrayAdapter(getContext(), android.R.layout.simple_spinner_dropdown_item, currentCallWarehouseName);
        warehouseSpinner.setAdapter(spinnerAdapter);
        // The skip tag keeps this first selection from reaching saveCurrentWarehouseSelection
        // while mWarehouseLocationName is still null.
        warehouseSpinner.setTag(TAG_SPINNER_SKIP);
        warehouseSpinner.setSelection(0);

        return rootView;
    }

    /**
     * For each ordered part entry, checks online whether the part is available and adds it through
     * onConsumedPartVerified when the check answers; offline it shows a toast and adds the part as
     * is. The consume flag is saved and the button disabled once the loop ends, without waiting
     * for the checks, so verified parts can appear in the list afterwards.
     */
    private void consumeCallPartEntries()
    {
        for (Part part : partEntries)
        {
            if (DataHelper.isInternetWorking())
            {
                WarehouseInventorySearchRecordHandler warehouseInventorySearchRecordHandler = new WarehouseInventorySearchRecordHandler(part, this);
                AsyncRequest asyncRequest = new AsyncRequest(warehouseInventorySearchRecordHandler, this);
                // onTaskCompleted has no branch for this id, so the completion itself does
                // nothing; the part reaches the list through onConsumedPartVerified.
                onTaskHandlerId = VERIFY_CONSUMED_PART_HANDLER;
                asyncRequest.execute();
            }
            else
            {
                try
                {
                    Toast.makeText(getContext(), getString(R.string.error_cannot_verify_consumed_part_location_code), Toast.LENGTH_SHORT).show();
                }
                catch (Exception e)
                {
                    SystemLog.LogWarn(TAG, "Cannot display error for consumed part location code" + e.toString());
                }
                manuallyAddConsumedPart(part);
            }
        }

        // Written per call so that the button stays disabled when the screen is rebuilt.
        mPrefs.setCallConsumeOrderedParts(mCallId, true);
        disableConsumePartsButton();
    }

    /**
     * Gives an ordered part the same defaults as a scanned one, a PART USED entry that is not
     * force billed, then appends it and saves the list.
     */
    private void manuallyAddConsumedPart(Part consumedPart)
    {
        consumedPart.setCompleteType("PART USED");
        consumedPart.setForceBill(false);
        // A serialized part with no serial is marked "Missing" instead of being left empty.
        if (consumedPart.isSerialized() && TextUtils.isEmpty(consumedPart.getSerial()))
            consumedPart.setSerial("Missing");
        if (TextUtils.isEmpty(consumedPart.getWarehouseLocationCode()))
        {
            // fall back to the carstock when the part has no location code
            consumedPart.setWarehouseLocationCode(mPrefs.getCarstock());
            SystemLog.LogWarn(TAG, "No Location Code for call part:" + consumedPart.getItemCode() + " with call id:" + consumedPart.getCallId());
        }
        // The new entry goes into completedParts first; updatePartList then receives a copy of the
        // updated list.
        completedParts.add(consumedPart);
        updatePartList(consumedPart, new ArrayList<Part>(completedParts), false, -1);
    }

    /**
     * Splits an ordered part across stock when needed. For example, an ordered quantity of 5 with
     * 3 available becomes two entries: a copy with quantity 3 and the original with 2. Only the
     * fully covered case sets the carstock as location here; the other cases keep the part's own
     * location, and an empty one is filled with the carstock by manuallyAddConsumedPart. A
     * different item code, or no match at all, adds the part unchanged.
     */
    @Override
    public void onConsumedPartVerified(boolean partFound, String itemCode, int availableQuantity, Part verifyingPart)
    {
        if (partFound)
        {
            if (itemCode.equalsIgnoreCase(verifyingPart.getItemCode()))
            {
                // same item code and has enough quantity, assign it and move on
                if (availableQuantity >= verifyingPart.getQuantity())
                {
                    verifyingPart.setWarehouseLocationCode(mPrefs.getCarstock());
                    manuallyAddConsumedPart(verifyingPart);
                }
                // same item code, but does not have enough quantity, split up the part entry
                else
                {
                    // The copy takes every field of the original before its quantity is lowered,
                    // so both entries share code, serial and location.
                    Part clonePart = new Part();
                    clonePart.copyFromOtherPart(verifyingPart);
                    int leftoverQuantity = (int) verifyingPart.getQuantity() - availableQuantity;

                    clonePart.setQuantity(availableQuantity);
                    verifyingPart.setQuantity(leftoverQuantity);
                    manuallyAddConsumedPart(clonePart);
                    manuallyAddConsumedPart(verifyingPart);
                }
            }
            // different item code
            else
                manuallyAddConsumedPart(verifyingPart);
        }
        // part not found
        else
            manuallyAddConsumedPart(verifyingPart);
    }

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them; the call
     * id comes from the arguments, not from here.
     */
    public CompleteUsedPartFragment() {}

    @Override
    public void onResume()
    {
        super.onResume();

        // The flag is set as soon as the request starts, not when it succeeds, so a failed load is
        // not retried on later resumes of this instance.
        if (!mHasLoadedWarehouses)
        {
            WarehouseLocationHandler locationHandler = new WarehouseLocationHandler(getActivity(), mCallId, ForzaApp.fCurrentLocation);
            SyncRequest syncRequest = new SyncRequest(locationHandler, true, this);
            syncRequest.execute();
            onTaskHandlerId = WAREHOUSE_LOCATION_HANDLER;
            mHasLoadedWarehouses = true;
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);

        // A result without data is ignored for every request code.
        if (intent == null)
            return;

        // Request code 2 is shared by the add-item activity and the scanner, so the result code
        // tells them apart: 1 for add, 2 for update, 3 for delete, and Activity.RESULT_OK (-1) for
        // a barcode.
        if (requestCode == 2)
        {
            if (resultCode == 1)
            {
                // new part added
                Part addedPart = getPartFromActivityResult(intent);
                completedParts.add(addedPart);
                updatePartList(addedPart, new ArrayList<Part>(completedParts), false, -1);
            }
            else if (resultCode == 2)
            {
                // part updated
                Part updatedPart = getPartFromActivityResult(intent);
                // The activity returns the position it was given, and the same index in
                // completedParts is replaced.
                int position = intent.getIntExtra("passed_position", -1);
                completedParts.set(position, updatedPart);

                updatePartList(updatedPart, new ArrayList<Part>(completedParts), true, -1);
            }
            else if (resultCode == 3)
            {
                // part deleted
                Part deletedPart = getPartFromActivityResult(intent);
                // The entry is removed from completedParts at the returned index, and that index
                // is also passed to updatePartList.
                int position = intent.getIntExtra("passed_position", -1);
                completedParts.remove(position);
                updatePartList(deletedPart, new ArrayList<Part>(completedParts), true, position);
            }
            else if (resultCode == Activity.RESULT_OK)
            {
                // The barcode text is read from the extra named by this string resource; an empty
                // read adds nothing and leaves the pending part as it was.
                String contents = intent.getStringExtra(getResources().getString(R.string.BARCODE_CONTENT_DATA_ID));
                if (TextUtils.isEmpty(contents))
                {
                    SystemLog.LogError(TAG, "Could not read barcode.");
                    return;
                }

                // A serial scan completes the pending part directly, without the online serial
                // check that a typed serial goes through. A code scan resets quantity and serial
                // before asking for a quantity.
                if (mScanningForSerial)
                {
                    mItemSerial = contents;
                    addItemFromScan();
                }
                else
                {
                    mItemCode = contents;
                    mItemQuantity = 0;
                    mItemSerial = "";
                    showQuantityInputView(contents);
                }
            }
        }
    }

    /**
     * Replaces the adapter's data with the given list, removes the adapter item at position unless
     * position is -1, and appends updatedPart unless adjacentList is true. It then saves the list
     * for the call. Callers pass a fresh copy of completedParts.
     */
    public void updatePartList(Part updatedPart, ArrayList<Part> completePartArrayList, boolean adjacentList, int position)
    {
        mAddedPartsAdapter.setData(completePartArrayList);
        if (position != -1)
            mAddedPartsAdapter.remove(mAddedPartsAdapter.getItem(position));
        if (!adjacentList)
            mAddedPartsAdapter.add(updatedPart);
        mAddedPartsAdapter.notifyDataSetChanged();

        // This saved list is the one onCreateView reads back, so this call is what keeps entries
        // across screen rebuilds.
        PreferenceHelper.setEnteredArrayListForCall(getContext(), mCallId, "completed_part_used", completePartArrayList);
    }

    /**
     * Reverses prepIntent's extras into a new Part. A missing quantity becomes 1, a missing price
     * 0.0 and a missing force bill flag false, while missing strings stay null. Any exception is
     * logged and the partly filled part is still returned.
     */
    public static Part getPartFromActivityResult(Intent intent)
    {
        Part p = new Part();
        try
        {
            p.setItemCode(intent.getStringExtra("passed_part_name"));
            p.setQuantity(intent.getIntExtra("passed_part_quantity", 1));
            p.setCompleteType(intent.getStringExtra("passed_part_type"));
            p.setForceBill(intent.getBooleanExtra("passed_part_force_bill", false));
            p.setSerial(intent.getStringExtra("passed_part_serial"));
            p.setCategory(intent.getStringExtra("passed_part_category"));
            p.setSelectedBinLocationString(intent.getStringExtra("passed_bin_location"));
            p.setPrice(intent.getDoubleExtra("passed_part_price", 0.00));
            p.setWarehouseLocationCode(intent.getStringExtra("passed_selected_warehouse_code"));
        }
        catch (Exception e)
        {
            SystemLog.LogException(TAG, "Unable to get part from activity.", e);
        }

        return p;
    }

    /**
     * Changes the given part as well as building the intent: an empty serial becomes "N/A" and a
     * quantity of 0 or less becomes -1, so a part with quantity 0 goes out as -1. The keys match
     * those read by getPartFromActivityResult, plus passed_position and passed_call_id.
     */
    public static Intent prepIntent(Part part, String entryType, int position)
    {
        if (TextUtils.isEmpty(part.getSerial()))
            part.setSerial("N/A");

        if (TextUtils.isEmpty(entryType))
            entryType = "N/A";

        if (((int) part.getQuantity()) <= 0)
            part.setQuantity(-1);

        Intent intent = new Intent();
        intent.putExtra("passed_position", position);
        intent.putExtra("passed_part_name", part.getItemCode());
        intent.putExtra("passed_part_quantity", (int) part.getQuantity());
        intent.putExtra("passed_part_type", entryType);
        intent.putExtra("passed_part_force_bill", part.getForceBill());
        intent.putExtra("passed_part_serial", part.getSerial());
        intent.putExtra("passed_call_id", part.getCallId());
        intent.putExtra("passed_part_category", part.getCategory());
        intent.putExtra("passed_bin_location", part.getSelectedBinLocationAsString());
        intent.putExtra("passed_part_price", part.getPrice());
        intent.putExtra("passed_selected_warehouse_code", part.getWarehouseLocationCode());

        return intent;
    }

    /**
     * On invalid input it shows an error dialog on the given context, takes its strings from
     * ForzaApp's current activity, and returns false. Because only the exact text "0" is rejected,
     * "00" passes, and so does "-3", which parseInt accepts.
     */
    public static boolean checkQuantityInputExists(EditText quantityInput, Context context)
    {
        String quantityInputText = quantityInput.getText().toString();
        // Rejects an empty string, exactly "0", or a number too large for an int. Other digit
        // strings pass.
        boolean fitsInt = true;
        try {
            Integer.parseInt(quantityInputText);
        } catch (NumberFormatException e) {
            fitsInt = false;
        }
        if (quantityInputText == null || quantityInputText.length() == 0 || quantityInputText.equals("0") || !fitsInt)
        {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
            alertDialogBuilder.setTitle(ForzaApp.getCurrentActivity().getResources().getString(R.string.title_error));
            alertDialogBuilder.setMessage(ForzaApp.getCurrentActivity().getResources().getString(R.string.complete_parts_quantity_required));
            alertDialogBuilder.setNeutralButton(ForzaApp.getCurrentActivity().getResources().getString(R.string.button_ok), null);
            alertDialogBuilder.show();
            return false;
        }
        else
            return true;
    }

    /**
     * Only empty text is rejected; TextUtils.isEmpty does not trim, so a name made only of spaces
     * passes.
     */
    public static boolean checkPartInputExists(EditText partInput, Context context)
    {
        String partName = partInput.getText().toString();
        if (TextUtils.isEmpty(partName))
        {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
            alertDialogBuilder.setTitle(ForzaApp.getCurrentActivity().getResources().getString(R.string.title_error));
            alertDialogBuilder.setMessage(ForzaApp.getCurrentActivity().getResources().getString(R.string.complete_parts_item_number_required));
            alertDialogBuilder.setNeutralButton(ForzaApp.getCurrentActivity().getResources().getString(R.string.button_ok), null);
            alertDialogBuilder.show();
            return false;
        }
        else
            return true;
    }

    /**
     * "N/A" in any case is rejected along with empty text and "0". That is the placeholder
     * prepIntent writes for a missing serial, so an unchanged placeholder counts as no serial.
     */
    public static boolean checkSerialInputExists(EditText serialInput, Context context)
    {
        String serialString = serialInput.getText().toString();
        if (TextUtils.isEmpty(serialString) || serialString.equals("0") || serialString.equalsIgnoreCase("N/A"))
        {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
            alertDialogBuilder.setTitle(ForzaApp.getCurrentActivity().getResources().getString(R.string.title_error));
            alertDialogBuilder.setMessage(ForzaApp.getCurrentActivity().getResources().getString(R.string.complete_parts_serial_required));
            alertDialogBuilder.setNeutralButton(ForzaApp.getCurrentActivity().getResources().getString(R.string.button_ok), null);
            alertDialogBuilder.show();
            return false;
        }
        else
            return true;
    }

    /**
     * Only the first non-null field is used, checked in the order part, serial, quantity; when all
     * three are null nothing happens.
     */
    public static void closeInputs(EditText partEditText, EditText serialEditText, EditText quantityEditText, Context context)
    {
        if (partEditText != null)
        {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(partEditText.getWindowToken(), 0);
        }
        else if (serialEditText != null)
        {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(serialEditText.getWindowToken(), 0);
        }
        else if (quantityEditText != null)
        {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(quantityEditText.getWindowToken(), 0);
        }
    }

    /**
     * Offers to type the serial, which is then validated, or to scan it. A scan sets
     * mScanningForSerial, so the barcode result fills mItemSerial and adds the part at once.
     */
    private void showPartIsSerializedView()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AlertDialogTheme);
        builder.setMessage(R.string.inventory_item_part_is_serialized_message);
        builder.setPositiveButton(R.string.inventory_type, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                showTypePartSerialView();
            }
        });
        builder.setNegativeButton(R.string.inventory_scan, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // The serial comes back through onActivityResult, not through this dialog.
                startCameraActivity(true);
            }
        });
        AlertDialog dialog = builder.show();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    /**
     * Copies the spinner's current choice onto the service call and into the selected warehouse
     * fields. Any exception is logged and the fields are left unchanged, for example when the
     * location lists are still null.
     */
    private void saveCurrentWarehouseSelection()
    {
        try
        {
            ContentValues callValues = new ContentValues();
            int spinnerPosition = warehouseSpinner.getSelectedItemPosition();
            // The spinner position indexes both parallel lists, which onTaskCompleted fills
            // together from the same items.
            String warehouseLocationName = mWarehouseLocationName.get(spinnerPosition);
            String warehouseLocationCode = mWarehouseLocationCode.get(spinnerPosition);

            // The fields and values change only when both name and code are non-empty; otherwise
            // the update runs with no values added.
            if (!TextUtils.isEmpty(warehouseLocationName) && !TextUtils.isEmpty(warehouseLocationCode))
            {
                callValues.put("selectedWarehouseLocationName", warehouseLocationName);
                callValues.put("selectedWarehouseLocationCode", warehouseLocationCode);
                mSelectedWarehouseName = warehouseLocationName;
                mSelectedWarehouseCode = warehouseLocationCode;
            }

            ServiceCallTable serviceCallTable = new ServiceCallTable(getContext());
            // A failed update shows an error dialog; the in-memory selection changed above is
            // kept.
            if (!serviceCallTable.updateServiceCall(mCallId, callValues))
                DialogHelper.alertError(getContext(), getResources().getString(R.string.complete_general_error_saving_call_data));
        }
        catch (Exception e)
        {
            SystemLog.LogException(TAG,"Unable to save current warehouse selection for call Id " + mCallId, e);
        }
    }

    /**
     * Validates the serial online only when warehouse selection is allowed and the internet works;
     * the answer arrives in the SERIAL_HANDLER branch of onTaskCompleted. In every other case the
     * part is added without a check, with a toast when the device is offline.
     */
    private void checkAndAddValidSerial(String serial)
    {
        if (mPrefs.isAllowSelectWarehouse())
        {
            if (DataHelper.isInternetWorking())
            {
                SerialValidationHandler svh = new SerialValidationHandler(getActivity(), mItemCode, mSelectedWarehouseCode, "0", mItemSerial);
                SyncRequest sync = new SyncRequest(svh, true, this);
                sync.execute();
                onTaskHandlerId = SERIAL_HANDLER;
            }
            else
            {
                String messageNoInternet = getResources().getString(R.string.complete_cannot_check_serial, serial);
                Toast.makeText(getContext(), messageNoInternet, Toast.LENGTH_SHORT).show();
                addItemFromScan();
            }
        }
        else
            addItemFromScan();
    }

    /*
    Called when the item code and quantity has been found and serial check is finished
     */
    private void addItemFromScan()
    {
        // A part needs a non-empty code and a positive quantity. For example, after a code scan
        // resets the quantity to 0 and the quantity dialog is cancelled, a later serial scan adds
        // nothing.
        if (!TextUtils.isEmpty(mItemCode) && mItemQuantity > 0)
        {
            Part part = new Part();
            part.setItemCode(mItemCode);
            part.setSerial(mItemSerial);
            part.setQuantity(mItemQuantity);
            part.setForceBill(false);
            part.setCompleteType("PART USED");
            part.setWarehouseLocationCode(mSelectedWarehouseCode);

            // The bin is used once and cleared, so the next scanned part does not inherit it.
            if (!TextUtils.isEmpty(mSelectedBinLocation))
            {
                part.setSelectedBinLocationString(mSelectedBinLocation);
                mSelectedBinLocation = "";
            }

            completedParts.add(part);
            updatePartList(part, new ArrayList<Part>(completedParts), false, -1);
        }
    }

    /**
     * The button stays in the layout but is faded and cannot be tapped again.
     */
    private void disableConsumePartsButton()
    {
        consumePartsButton.setEnabled(false);
        consumePartsButton.setAlpha(0.25f);
    }

    /**
     * forSupportFragment makes the scan intent for this fragment, and starting it here with
     * request code 2 brings the result to this fragment's onActivityResult beside the add-item
     * results.
     */
    private void startCameraActivity(boolean scanForSerial)
    {
        mScanningForSerial = scanForSerial;
        //Create an instance of the ZXing Integrator
        IntentIntegrator integrator = IntentIntegrator.forSupportFragment(CompleteUsedPartFragment.this);
        integrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
        integrator.setPrompt(getResources().getString(R.string.hint_please_scan_barcode_equipment_to_search));
        integrator.setCameraId(0);
        Intent intent = integrator.createScanIntent();
        // Complete.needsToResolveNestedFragmentResult is set only after the scanner has been
        // started.
        startActivityForResult(intent, 2);
        Complete.needsToResolveNestedFragmentResult = true;
    }

    /**
     * Not iconified keeps the field open, while clearing focus and making it unfocusable keeps the
     * keyboard closed until the user taps in.
     */
    private void clearSearchViewFocus()
    {
        searchView.setIconified(false);
        searchView.clearFocus();
        searchView.setFocusable(false);
    }

    /*
    Called when a request finishes; onTaskHandlerId tells which request it was
     */
    @Override
    public void onTaskCompleted(boolean result)
    {
        // Location load: the location list is read from AppDataTable and copied into the parallel
        // code and name lists, with the key as the code and the value as the name. No locations
        // disables the spinner, which also switches the search to local inventory. Otherwise the
        // spinner gets the loaded names with the first selected, and the name saved on the call is
        // preselected if it matches one case-insensitively.
        if (onTaskHandlerId == WAREHOUSE_LOCATION_HANDLER)
        {
            try
            {
                Cursor locationCursor = AppDataTable.getDataList(13);
                Vector<AppDataItem> vectorList = AppDataTable.getAsAppDataItemList(locationCursor);
                int locationCount = locationCursor.getCount();
                locationCursor.close();
                mWarehouseLocationCode = new ArrayList<>();
                mWarehouseLocationName = new ArrayList<>();
                for (AppDataItem item : vectorList)
                {
                    mWarehouseLocationCode.add(item.getKey());
                    mWarehouseLocationName.add(item.getValue());
                }

                // When no locations load, the spinner keeps its placeholder entry and the selected
                // warehouse stays the carstock.
                if (locationCount == 0)
                {
                    warehouseSpinner.setEnabled(false);
                    return;
                }
                else
                    warehouseSpinner.setEnabled(true);

                ArrayAdapter spinnerAdapter = new ArrayAdapter(getContext(), android.R.layout.simple_spinner_dropdown_item, mWarehouseLocationName);
                warehouseSpinner.setAdapter(spinnerAdapter);
                // Both this selection and the preselection below are made by code, so the skip tag
                // stops the listener from clearing results or writing the choice back to the call.
                warehouseSpinner.setTag(TAG_SPINNER_SKIP);
                warehouseSpinner.setSelection(0);
                mSelectedWarehouseCode = mWarehouseLocationCode.get(0);
                mSelectedWarehouseName = mWarehouseLocationName.get(0);

                // select warehouse that user previously selected
                if (!TextUtils.isEmpty(originallySelectedWarehouseLocationName))
                {
                    // Example: if the saved name is "main van" and the loaded names are "Depot"
                    // and "Main Van", position 1 is selected and its code becomes the selected
                    // warehouse code.
                    int position = 0;
                    for (String name : mWarehouseLocationName)
                    {
                        if (name.equalsIgnoreCase(originallySelectedWarehouseLocationName))
                        {
                            warehouseSpinner.setTag(TAG_SPINNER_SKIP);
                            warehouseSpinner.setSelection(position);
                            mSelectedWarehouseCode = mWarehouseLocationCode.get(position);
                            mSelectedWarehouseName = mWarehouseLocationName.get(position);
                            break;
                        }
                        position++;
                    }
                    // The saved name is used only on the first load of this instance.
                    originallySelectedWarehouseLocationName = "";
                }
            }
            catch (Exception e)
            {
                SystemLog.LogException(TAG, "Unable to organize warehouse location records.", e);
            }
        }
        else if (onTaskHandlerId == SERIAL_HANDLER)
        {
            if (result)
                addItemFromScan();
            else
                showSerialNotFoundView();
        }
        else if (onTaskHandlerId == WAREHOUSE_SEARCH_HANDLER)
        {
            // The search request filled WarehouseInventorySearchRecordTable, so the list is
            // reloaded from it, and the no-records text shows when nothing came back.
            mSearchedRecordAdapter.changeCursor(WarehouseInventorySearchRecordTable.getList());
            mSearchedRecordAdapter.notifyDataSetChanged();

            int visibility = mSearchedRecordAdapter.getCount() > 0? View.GONE : View.VISIBLE;
            noRecordsFoundTextView.setVisibility(visibility);
        }
        else if (onTaskHandlerId == PART_CHECK_SEARCH_HANDLER)
        {
            // Part check after a quantity entry: an empty result asks whether to use the part
            // anyway, and otherwise only the first record is looked at.
            Cursor wisrCursor = WarehouseInventorySearchRecordTable.getList();
            ArrayList<WarehouseInventorySearchRecord> records = WarehouseInventorySearchRecordTable.getWarehouseInventorySearchRecordsAsModel(wisrCursor);
            wisrCursor.close();

            if (records.isEmpty())
                showInvalidItemView();
            else
            {
                WarehouseInventorySearchRecord record = records.get(0);
                mSelectedBinLocation = "";
                // Bins are checked before the serialized flag, so a part stocked in bins is never
                // asked for a serial on this path. Several bins bring up a choice, while exactly
                // one is used directly.
                if (!record.getBinLocations().isEmpty())
                {
                    if (record.getBinLocations().size() > 1)
                        showBinLocationSelectionView(record.getBinLocations());
                    else
                    {
                        mSelectedBinLocation = record.getBinLocations().get(0).getAbsEntry();
                        addItemFromScan();
                    }
                }
                else if (record.getIsSerialized().equalsIgnoreCase("Y"))
                    showPartIsSerializedView();
                else
                    addItemFromScan();
            }
        }
    }

    /**
     * The current warehouse code is added to the record's intent, and request code 2 sends the
     * result to the same add handling as the add-item button.
     */
    @Override
    public void selectedSearchedRecord(Intent intent)
    {
        clearSearchViewFocus();
        intent.putExtra("passed_selected_warehouse_code", mSelectedWarehouseCode);
        startActivityForResult(intent, 2);
    }

    /**
     * The intent comes from the added-parts adapter; starting it with request code 2 sends its
     * update and delete results to onActivityResult.
     */
    @Override
    public void partSelected(Intent intent)
    {
        startActivityForResult(intent, 2);
    }

    /**
     * Returns true only if a local item with the same code, compared without case, is serialized.
     * If the first match is not serialized the scan goes on, so with two entries of code "A12",
     * the first plain and the second serialized, the result is true.
     */
    private boolean doesLocalSerializedPartExist(String scannedItemCode)
    {
        int index = -1;
        for (int i = 0 ; i < mLocalInventory.size() ; i++)
        {
            if (scannedItemCode.equalsIgnoreCase(mLocalInventory.get(i).getItemCode()))
            {
                if (mLocalInventory.get(i).isSerialized())
                {
                    index = i;
                    break;
                }
            }
        }
        return index != -1;
    }

    // show prompt for user to select location code
    private void showBinLocationSelectionView(ArrayList<WarehouseInventorySearchRecord.BinLocation> binLocations)
    {
        // Lets the user pick one of several bins for the pending part; cancelling adds nothing and
        // leaves mSelectedBinLocation empty.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AlertDialogTheme);
        builder.setMessage(getResources().getString(R.string.complete_please_select_bin_for_item, mItemCode));

        final Spinner spinner = new Spinner(getContext());
        ArrayList<String> binCodeList = new ArrayList<>();
        final ArrayList<String> locationCodeList = new ArrayList<>();

        // Bin codes are shown, while the matching entry values are kept at the same index to be
        // stored on the part.
        for (WarehouseInventorySearchRecord.BinLocation binLocation : binLocations)
        {
            binCodeList.add(binLocation.getBinCode());
            locationCodeList.add(binLocation.getAbsEntry());
        }

        ArrayAdapter spinnerAdapter = new ArrayAdapter(getContext(), android.R.layout.simple_spinner_dropdown_item, binCodeList);
        spinner.setAdapter(spinnerAdapter);

        LinearLayout layout = new LinearLayout(getContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(params);
        layout.addView(spinner);

        builder.setView(layout);
        builder.setPositiveButton(R.string.button_confirm, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // The selected spinner index maps to the stored entry value, not to the shown bin
                // code.
                int position = spinner.getSelectedItemPosition();
                String selectedLocationCode = locationCodeList.get(position);
                mSelectedBinLocation = selectedLocationCode;
                addItemFromScan();
            }
        });
        builder.setNegativeButton(R.string.button_cancel, null);
        builder.show();
    }

    /*
    Item was not found in the selected warehouse
     */
    private void showInvalidItemView()
    {
        // Shown when the part check found no record for the code in the selected warehouse; the
        // message names the code, the warehouse code and the warehouse name.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AlertDialogTheme);
        builder.setMessage(getResources().getString(R.string.complete_item_not_found_in_warehouse, mItemCode, mSelectedWarehouseCode, mSelectedWarehouseName));

        // Using the part anyway adds it with the pending code, quantity and serial, without a bin.
        builder.setPositiveButton(R.string.complete_use_anyways, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                addItemFromScan();
            }
        });
        builder.setNegativeButton(R.string.button_ok, null);
        builder.show();
    }

    /*
    User entered an invalid serial
     */
    private void showSerialNotFoundView()
    {
        // The entered serial was not confirmed for the selected warehouse; using it anyway adds
        // the part with that serial.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AlertDialogTheme);
        builder.setMessage(getResources().getString(R.string.complete_entered_serial_is_not_found_in_warehouse, mItemSerial, mSelectedWarehouseCode));

        builder.setPositiveButton(R.string.complete_use_anyways, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                addItemFromScan();
            }
        });
        // Re-enter goes back to the type-or-scan choice, keeping the pending code and quantity.
        builder.setNegativeButton(R.string.complete_re_enter, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                showPartIsSerializedView();
            }
        });
        builder.show();
    }

    /**
     * Asks for the quantity of a scanned code, then picks the check. If warehouse selection is
     * allowed and the carstock is selected, the local list decides whether a serial is asked for.
     * If another warehouse is selected and the device is online, the part check search runs.
     * Offline the part is added without checks. When warehouse selection is not allowed, the local
     * list decides.
     */
    private void showQuantityInputView(String itemCode)
    {
        // ask for quantity
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AlertDialogTheme);
        builder.setTitle(getResources().getString(R.string.inventory_item_number_plain, itemCode));
        builder.setMessage(R.string.inventory_item_please_type_in_quantity);

        final EditText quantityEditText = new EditText(getContext());
        quantityEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        quantityEditText.setHint(getResources().getString(R.string.inventory_item_type_in_quantity));

        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) getResources().getDimension(R.dimen.standard_padding);
        layout.setPadding(padding, padding, padding, padding);
        layout.addView(quantityEditText);

        builder.setView(layout);

        builder.setPositiveButton(R.string.button_confirm, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                quantityEditText.clearFocus();
                DialogHelper.hideKeyboardFrom(getContext(), quantityEditText);

                // The text is trimmed, so input of only spaces counts as empty and adds nothing.
                String quantityString = quantityEditText.getText().toString().trim();
                if (TextUtils.isEmpty(quantityString))
                {
                    String errorMessage = getResources().getString(R.string.complete_parts_quantity_required);
                    Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                }
                else
                {
                    // The field accepts digits only, but a number too large for an int, such as
                    // "99999999999", makes parseInt throw. Such a value adds no part.
                    try {
                        mItemQuantity = Integer.parseInt(quantityString);
                    } catch (NumberFormatException e) {
                        SystemLog.LogError(TAG, "Invalid quantity: " + quantityString);
                        return;
                    }
                    // mItemQuantity is already set here, so any path from this point that reaches
                    // addItemFromScan uses it.
                    if (mPrefs.isAllowSelectWarehouse())
                    {
                        // The carstock is the technician's own stock, so it is checked against the
                        // local inventory, not by a request.
                        if (mSelectedWarehouseCode.equals(mPrefs.getCarstock()))
                        {
                            // warehouse selected is local
                            if (doesLocalSerializedPartExist(mItemCode))
                                showPartIsSerializedView();
                            else
                                addItemFromScan();
                        }
                        else if (DataHelper.isInternetWorking())
                        {
                            // The search result is handled in the PART_CHECK_SEARCH_HANDLER branch
                            // of onTaskCompleted, which leads to bin choice, a serial prompt or
                            // adding the part.
                            WarehouseInventorySearchRecordHandler warehouseInventorySearchRecordHandler = new WarehouseInventorySearchRecordHandler(mItemCode, mSelectedWarehouseCode);
                            SyncRequest syncRequest = new SyncRequest(warehouseInventorySearchRecordHandler, true, CompleteUsedPartFragment.this);
                            syncRequest.execute();
                            onTaskHandlerId = PART_CHECK_SEARCH_HANDLER;
                        }
                        else
                            addItemFromScan();
                    }
                    else
                    {
                        // Without warehouse selection, the selected warehouse is not considered
                        // and only the local inventory decides whether a serial is needed.
                        if (doesLocalSerializedPartExist(mItemCode))
                            showPartIsSerializedView();
                        else
                            addItemFromScan();
                    }
                }
            }
        });
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                quantityEditText.clearFocus();
                DialogHelper.hideKeyboardFrom(getContext(), quantityEditText);
            }
        });

        // The flags are cleared after create(), and focus is requested after show(), so that the
        // soft keyboard can open for the field inside the dialog.
        AlertDialog alertDialog = builder.create();
        alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        alertDialog.show();
        quantityEditText.requestFocus();
    }

    /**
     * Asks the user to type a serial for the pending part. A trimmed, non-empty entry is stored
     * and checked through checkAndAddValidSerial, while an empty one only shows a toast.
     */
    private void showTypePartSerialView()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AlertDialogTheme);
        builder.setTitle(getResources().getString(R.string.inventory_item_number_plain, mItemCode));
        builder.setMessage(R.string.inventory_item_please_type_in_serial);

        final EditText serialEditText = new EditText(getContext());
        serialEditText.setInputType(InputType.TYPE_CLASS_TEXT);
        serialEditText.setHint(getResources().getString(R.string.inventory_item_type_in_serial));

        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(params);
        layout.addView(serialEditText);

        builder.setView(layout);

        builder.setPositiveButton(R.string.button_confirm, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                serialEditText.clearFocus();
                DialogHelper.hideKeyboardFrom(getContext(), serialEditText);

                String serialString = serialEditText.getText().toString().trim();

                if (TextUtils.isEmpty(serialString))
                {
                    String errorMessage = getString(R.string.msg_please_enter_valid_serial);
                    Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                }
                else
                {
                    mItemSerial = serialString;
                    checkAndAddValidSerial(mItemSerial);
                }
            }
        });
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                serialEditText.clearFocus();
                DialogHelper.hideKeyboardFrom(getContext(), serialEditText);
            }
        });

        // Here the dialog is shown before the window flags change, with the keyboard kept visible;
        // the field then takes focus so typing can start at once.
        AlertDialog alertDialog = builder.show();
        alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        serialEditText.requestFocus();
    }
}
