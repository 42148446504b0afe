/*
 * Runs the screen where a technician adds a part used on a call, edits or removes a part already
 * entered, or edits a part that was ordered, and hands the result back to the calling screen.
 * onCreate reads the call, warehouse, part and edit details from the launching intent. It fills
 * the item field's suggestions from stored warehouse search records, or from the local item table
 * when record search is not allowed or there is no connection. A background warehouse search or
 * serial validation runs through SyncRequest with this activity as listener, and onTaskHandlerId
 * tells onTaskCompleted which one finished. Submitting validates the input, builds a Part from the
 * fields, and returns it with setResult code 1 for a new part, 2 for an update or 3 for a removal.
 */
package com.melbeno.forza.call.close;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.melbeno.forza.R;
import com.melbeno.forza.database.ItemTable;
import com.melbeno.forza.database.WarehouseInventorySearchRecordTable;
import com.melbeno.forza.handler.SerialValidationHandler;
import com.melbeno.forza.handler.WarehouseInventorySearchRecordHandler;
import com.melbeno.forza.model.Part;
import com.melbeno.forza.model.WarehouseInventorySearchRecord;
import com.melbeno.forza.transport.OnTaskCompleted;
import com.melbeno.forza.transport.SyncRequest;
import com.melbeno.forza.util.DataHelper;
import com.melbeno.forza.util.PreferenceHelper;
import com.melbeno.forza.util.StringHelper;
import com.melbeno.forza.util.SystemLog;

import java.util.ArrayList;

/**
 * Implements OnTaskCompleted so the SyncRequests it starts, which are given this activity as
 * listener, report back through onTaskCompleted.
 */
public class CompletePartAddItem extends AppCompatActivity implements OnTaskCompleted {
    private LinearLayout binLocationLayout;
    private Spinner binLocationSpinner;
    private CheckBox forceBillCheckBox;
    private AutoCompleteTextView itemNumberAutoComplete;
    private TextView serialTextView;

    /**
     * Read from preferences in onCreate. When false, searchItem returns before any request, the
     * serial is never checked with the server, and the suggestions come from the local item table.
     */
    private boolean mIsAllowedWhseRecordSearch = false;

    /**
     * Candidate parts matched against the typed item code by doesPartExist,
     * doesSerializedPartExist, checkPartQuantity and the text watcher. A successful warehouse
     * search replaces it.
     */
    private ArrayList<Part> mPartList;

    /**
     * Holds the trimmed text of the item field once the text watcher has run, and before that the
     * passed part name. getCurrentPart prefers it over the field text, so a cost suffix added to
     * the label in edit mode is not part of the item code.
     */
    private String mPartName;
    /**
     * Starts as the passed price but matchPartInfoWithSelection sets it to 0 on every text change,
     * so a part typed or picked here is returned with price 0.
     */
    private double mPartPrice;
    private String mCallId;
    /**
     * True only in edit mode for a part whose type is "PART ORDERED". It hides force bill and
     * makes doesSerializedPartExist return false.
     */
    private boolean isOrdered;

    /**
     * Stock limit for a searched part being edited. checkPartQuantity uses it in place of the list
     * quantity.
     */
    private int mOriginalSearchedQty;

    /**
     * Set when the item field is clicked or focused and used up when the quantity field is
     * selected, so a search on the typed code runs once the user moves on to the quantity.
     */
    private boolean mNeedsToTriggerPartSearch = false;

    /**
     * Bin locations of the current part, in the same order as the spinner entries, so a spinner
     * position indexes this list directly. A null or empty list means no bin is returned.
     */
    private ArrayList<WarehouseInventorySearchRecord.BinLocation> mBinLocation;
    /**
     * Records which request was started last, WAREHOUSE_SEARCH_HANDLER or SERIAL_HANDLER. A new
     * request overwrites it, so onTaskCompleted handles the result by the latest value.
     */
    private int onTaskHandlerId;

    private EditText quantityEditText;
    private EditText serialEditText;

    /**
     * True when the "passed_is_searched_part" extra is "Y" in any case. Such a part keeps the
     * flags passed in as long as its name is unchanged, and removePart does nothing for it.
     */
    private boolean mIsSearchedPart;

    /**
     * Name of the searched part as passed in, compared case-insensitively with the field so the
     * passed serialized flag applies only while the name is unchanged.
     */
    private String mOriginalSearchedPartName;
    /**
     * Edit mode is set when a list position is passed. It disables the item field and changes the
     * menu and the result code.
     */
    private boolean inEditMode;
    private Part editPart;
    /**
     * Position of the edited part in the caller's list, or -1 for a new part. It is returned so
     * the caller knows which entry to update or remove.
     */
    private int partIndex;


    private static final int WAREHOUSE_SEARCH_HANDLER = 2;
    private static final int SERIAL_HANDLER = 3;


    /**
     * Last item code sent to a warehouse search. An empty value means no search is on record, so
     * searchItem will not skip a request.
     */
    private String mLastSearchedPartName;

    /**
     * Serialized flag passed with a searched part, used only while the field still holds
     * mOriginalSearchedPartName.
     */
    private boolean mSearchedPartSerialized;

    private String mSelectedWarehouseCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_complete_parts_add_used);

        // The call id and warehouse code are copied into each returned Part, and the warehouse
        // code is also sent with both server requests.
        mCallId = getIntent().getStringExtra("passed_call_id");
        mSelectedWarehouseCode = getIntent().getStringExtra("passed_selected_warehouse_code");
        mPartPrice = getIntent().getDoubleExtra("passed_part_price", 0);
        mBinLocation = new ArrayList<>();
        PreferenceHelper mPreferenceHelper = new PreferenceHelper(this);
        // The preference is read once here, so a change in settings takes effect only when the
        // screen is opened again.
        mIsAllowedWhseRecordSearch = mPreferenceHelper.isAllowSelectWarehouse();
        itemNumberAutoComplete = (AutoCompleteTextView) findViewById(R.id.complete_parts_used_item_number);
        mPartName = getIntent().getStringExtra("passed_part_name");

        // This setText runs before the text watcher is attached, so it does not reset mPartName or
        // mPartPrice.
        if (!TextUtils.isEmpty(mPartName)) {
            itemNumberAutoComplete.setText(mPartName);
        }

        binLocationLayout = (LinearLayout) findViewById(R.id.complete_parts_add_used_bin_location_panel);
        forceBillCheckBox = (CheckBox) findViewById(R.id.complete_parts_used_force_bill);
        serialTextView = (TextView) findViewById(R.id.complete_parts_serialized_text);
        serialTextView.setVisibility(View.GONE);
        serialEditText = (EditText) findViewById(R.id.complete_parts_serial);
        serialEditText.setVisibility(View.GONE);
        // A long press on the serial field starts a barcode scan. The scanned text comes back
        // through onActivityResult into this field.
        serialEditText.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                IntentIntegrator integrator = new IntentIntegrator(CompletePartAddItem.this);
                integrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
                integrator.setPrompt(getResources().getString(R.string.complete_parts_scan_the_barcode_on_part_to_save));
                // Asks the scanner to use camera 0.
                integrator.setCameraId(0);
                integrator.initiateScan();
                return true;
            }
        });
        quantityEditText = (EditText) findViewById(R.id.complete_parts_used_quantity);
        // Gaining focus and clicking both run quantityEditTextSelected, so a pending search fires
        // whether the user taps the field or moves into it another way.
        quantityEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    quantityEditTextSelected();
                }
            }
        });

        quantityEditText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                quantityEditTextSelected();
            }
        });

        String passedCallIsSearchedPart = getIntent().getStringExtra("passed_is_searched_part");
        // A null or empty extra, or any value other than "Y", means not searched.
        mIsSearchedPart = !TextUtils.isEmpty(passedCallIsSearchedPart) && passedCallIsSearchedPart.equalsIgnoreCase("Y") ? true : false;

        if (mIsSearchedPart) {
            // Kept so the flags passed with a searched part apply only while the item field still
            // shows this name.
            mOriginalSearchedPartName = mPartName;
        }

        String passedPartSerialized = getIntent().getStringExtra("passed_part_serialized");
        mSearchedPartSerialized = !TextUtils.isEmpty(passedPartSerialized) && passedPartSerialized.equalsIgnoreCase("Y");
        // Check if we are editing a part.
        partIndex = getIntent().getIntExtra("passed_position", -1);
        // A non-negative position means an existing entry is being edited. The entry is rebuilt
        // from its intent extras below.
        if (partIndex > -1) {
            inEditMode = true;
            editPart = new Part();
            editPart.setForceBill(getIntent().getBooleanExtra("passed_part_force_bill", false));
            editPart.setItemCode(getIntent().getStringExtra("passed_part_name"));
            // Quantity defaults to -1 when the extra is missing.
            editPart.setQuantity(getIntent().getIntExtra("passed_part_quantity", -1));
            editPart.setCompleteType(getIntent().getStringExtra("passed_part_type"));
            editPart.setSerial(getIntent().getStringExtra("passed_part_serial"));
            editPart.setSelectedBinLocationString(getIntent().getStringExtra("passed_bin_location"));
            editPart.setCategory(getIntent().getStringExtra("passed_part_category"));

            // Ordered parts cannot be force billed or serialized, so the check box is hidden and
            // unchecked.
            if (editPart.getCompleteType().equals("PART ORDERED")) {
                isOrdered = true;
                forceBillCheckBox.setVisibility(View.GONE);
                forceBillCheckBox.setChecked(false);
                getSupportActionBar().setTitle(getResources().getString(R.string.complete_parts_edit_ordered_item));
            } else {
                getSupportActionBar().setTitle(getResources().getString(R.string.complete_parts_edit_used_item));
            }

            // The quantity is shown as a whole number, so 2.0 is displayed as "2".
            String quantity = String.valueOf((int) editPart.getQuantity());
            quantityEditText.setText(quantity);

            itemNumberAutoComplete.setText(editPart.getItemCode());
            forceBillCheckBox.setChecked(editPart.getForceBill());
            // The item cannot be changed while editing. doesPartExist therefore returns true in
            // edit mode.
            itemNumberAutoComplete.setEnabled(false);

            // During edit mode allow user to clearly see which part is being edited via the cost.
            if (!isOrdered) {
                // For a used part with a positive price, the cost is added to the label. For
                // example, "ABC" becomes "ABC (" plus the currency text and the "each" string plus
                // ")". The watcher is not attached yet, so mPartName stays "ABC".
                double partCost = getIntent().getDoubleExtra("passed_part_price", 0);

                if (partCost > 0) {
                    String formatedCost = StringHelper.getCurrencyFromDouble(partCost) + getString(R.string.complete_summary_each);
                    String newLabelText = itemNumberAutoComplete.getText() + " (" + formatedCost + ")";
                    itemNumberAutoComplete.setText(newLabelText);
                }
            }

            // Check for a serial number.
            String serial = editPart.getSerial();

            // A null serial leaves the field as it is, and then doesSerializedPartExist reports
            // the part as not serialized.
            if (serial != null) {
                serialEditText.setText(serial);
            }

            // If part selected was a searched part, we will want to reset quantity field.
            if (mIsSearchedPart) {
                // A searched part in edit mode is treated as a fresh entry: its old quantity
                // becomes the stock limit, the quantity field is cleared and the title reads as
                // new.
                mOriginalSearchedPartName = editPart.getItemCode();
                mOriginalSearchedQty = (int) editPart.getQuantity();
                quantityEditText.setText("");
                getSupportActionBar().setTitle(getResources().getString(R.string.complete_parts_new_used_item));
            }
        } else {
            inEditMode = false;
            editPart = null;
            getSupportActionBar().setTitle(getResources().getString(R.string.complete_parts_new_used_item));
        }

        // Stored warehouse search records are used only when the user may search and the
        // connection works. Otherwise the local item table is used.
        if (mIsAllowedWhseRecordSearch && DataHelper.isInternetWorking()) {
            mPartList = getSearchedRecordsAsPartList();
        } else {
            mPartList = ItemTable.getLocalList();
        }

        // Get the local list of item numbers for autocomplete population and assign it.
        ArrayList<String> itemNumberList = new ArrayList<>();

        // Load items into list.
        for (Part part : mPartList) {
            itemNumberList.add(part.getItemCode());
        }

        ArrayAdapter<String> itemNumberAdapter = new ArrayAdapter<>(this, android.R.layout.select_dialog_item, itemNumberList);
        // Suggestions start after one typed character.
        itemNumberAutoComplete.setThreshold(1); // Begin trying to list matches from single character.
        itemNumberAutoComplete.setAdapter(itemNumberAdapter);
        itemNumberAutoComplete.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // mPartName must be updated first, because serial visibility and the bin loop
                // below both match against it.
                matchPartInfoWithSelection();
                checkIfShowSerialFields();

                // The bin panel is hidden on every change and shown again only when the new name
                // matches a list part that has bin locations.
                binLocationLayout.setVisibility(View.GONE);

                // Need to check the part we are adding bin location fields for.
                for (Part part : mPartList) {
                    // Uses the first part whose code matches in any case and stops there.
                    if (part.getItemCode().equalsIgnoreCase(mPartName)) {
                        checkIfShowBinLocationFields(part.getAllRelatedBinLocationsAsString());
                        break;
                    }
                }
            }

            public void afterTextChanged(Editable s) {
                // Nothing here.
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Nothing here.
            }
        });

        itemNumberAutoComplete.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // On enter key press, search item.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    // Enter clears mLastSearchedPartName, so searchItem sends a request even for
                    // the code it searched last.
                    String itemCode = itemNumberAutoComplete.getText().toString().trim();
                    mLastSearchedPartName = "";
                    searchItem(itemCode);
                    return true;
                }
                return false;
            }
        });

        itemNumberAutoComplete.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View arg1, int pos, long id) {
                // Choosing a suggestion cancels the pending search and marks the current name as
                // already searched, so leaving for the quantity field does not search it again.
                mNeedsToTriggerPartSearch = false;
                mLastSearchedPartName = mPartName;
            }
        });

        itemNumberAutoComplete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Both a click and gaining focus only mark that a search may be needed. The search
                // itself waits for the quantity field.
                itemNumberFieldSelected();
            }
        });

        itemNumberAutoComplete.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (hasFocus) {
                    itemNumberFieldSelected();
                }
            }
        });

        // Sets the first visibility of the serial and bin fields from the state passed in, since
        // no text change has happened yet.
        checkIfShowSerialFields();
        checkIfShowBinLocationFields(getIntent().getStringExtra("passed_bin_location"));

        CardView mDetailsCardView = (CardView)findViewById(R.id.complete_part_add_used_card_view);

        // The card grows in only when animations are enabled in preferences.
        if (mPreferenceHelper.isAllowAnimations()) {
            Animation mAnimation = AnimationUtils.loadAnimation(CompletePartAddItem.this, R.anim.fast_grow);
            mDetailsCardView.setAnimation(mAnimation);
            mDetailsCardView.animate();
            mAnimation.start();
        }
    }

    /**
     * Clears the pending flag first. It returns without a request when the code equals the last
     * searched one or searching is not allowed. Otherwise it records the code and starts a
     * warehouse search whose result goes to onTaskCompleted. For example, searching "ABC" twice
     * sends one request.
     */
    private void searchItem(String itemCode) {
        mNeedsToTriggerPartSearch = false;

        if (!TextUtils.isEmpty(mLastSearchedPartName) && itemCode.equals(mLastSearchedPartName)) {
            return; // No need to do a part match search for info we already searched for.
        }

        if (!mIsAllowedWhseRecordSearch) {
            // Do not allow record search if the tech does not have that permission within App settings.
            return;
        }

        // Recorded before the result arrives, so a search that fails still counts as done for this
        // code.
        mLastSearchedPartName = itemCode;

        // Must be set before execute so onTaskCompleted takes the warehouse search branch.
        onTaskHandlerId = WAREHOUSE_SEARCH_HANDLER;
        WarehouseInventorySearchRecordHandler mWarehouseInventorySearchRecordHandler = new WarehouseInventorySearchRecordHandler(itemCode, mSelectedWarehouseCode);
        SyncRequest mSyncRequest = new SyncRequest(mWarehouseInventorySearchRecordHandler, true, CompletePartAddItem.this);
        mSyncRequest.execute();
    }

    /**
     * Runs a deferred search only once per visit to the item field, and only for a non-empty name
     * that differs from the last one searched.
     */
    private void quantityEditTextSelected() {
        if (mNeedsToTriggerPartSearch) {
            mNeedsToTriggerPartSearch = false;
            if (!TextUtils.isEmpty(mPartName)) {
                // Only perform search if the material added was not already searched.
                if (TextUtils.isEmpty(mLastSearchedPartName) || !mPartName.equals(mLastSearchedPartName)) {
                    searchItem(mPartName);
                }
            }
        }
    }

    private void itemNumberFieldSelected() {
        mNeedsToTriggerPartSearch = true;
    }

    /**
     * Copies the trimmed field text into mPartName and sets the price to 0. A non-empty bin list
     * is cleared and set to null, and checkIfShowBinLocationFields later creates a new one.
     */
    private void matchPartInfoWithSelection() {
        mPartName = itemNumberAutoComplete.getText().toString().trim();
        mPartPrice = 0.0;

        // Reset.
        if (mBinLocation != null) {
            if (!mBinLocation.isEmpty()) {
                mBinLocation.clear();
                mBinLocation = null;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    	// Any result code other than RESULT_OK leaves the serial field unchanged. The scanned text
    	// is read under the key held in a string resource.
    	if (resultCode == RESULT_OK) {
	    	String contents = intent.getStringExtra(getResources().getString(R.string.BARCODE_CONTENT_DATA_ID));
	        serialEditText.setText(contents);
    	}
    }

    /**
     * In edit mode the submit item is retitled as an update. For a new part the remove item is
     * hidden, so removal only happens for an existing entry.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.complete_add_used_item, menu);

        MenuItem removeAction = menu.findItem(R.id.complete_parts_add_used_remove);
        MenuItem submitAction = menu.findItem(R.id.complete_parts_add_used_submit);

        if (inEditMode) {
            submitAction.setTitle(getResources().getString(R.string.complete_parts_update));
        } else {
            removeAction.setVisible(false);
        }

        return true;
    }

    /**
     * Home closes the screen without a result. Remove asks for confirmation first. Submit runs the
     * validation chain below.
     */
    public boolean onOptionsItemSelected(MenuItem item) {

    	int id = item.getItemId();

    	if (id == android.R.id.home) {
    		// Navigate back.
    		finish();
    		return true;
    	} else if (id == R.id.complete_parts_add_used_remove) {
    		showThisWillRemovePartView();
    	} else if (id == R.id.complete_parts_add_used_submit) {
            // Checks run in this order: item code present, quantity present, then either the
            // serialized path or a check that the part exists. Each failed check stops the submit.
            if (CompleteUsedPartFragment.checkPartInputExists(itemNumberAutoComplete, CompletePartAddItem.this)) {
                if (CompleteUsedPartFragment.checkQuantityInputExists(quantityEditText, CompletePartAddItem.this)) {
                    if (doesSerializedPartExist()) {
                        // Can only have quantity of 1.
                        if (CompleteUsedPartFragment.checkSerialInputExists(serialEditText, CompletePartAddItem.this)) {
                            // A serialized part needs a serial and a quantity of exactly 1. It is
                            // then checked with the server when allowed and online, and added
                            // directly otherwise.
                            if (checkSerializedPartQuantity()) {
                                // Check with server here if serial exists.
                                if (mIsAllowedWhseRecordSearch) {
                                    if (DataHelper.isInternetWorking()) {
                                        onTaskHandlerId = SERIAL_HANDLER;

                                        // The serial is checked with a bin code of "0" together
                                        // with the part name and the selected warehouse.
                                        String binLocationCode = "0";
                                        String serialNumber = serialEditText.getText().toString().trim();

                                        SerialValidationHandler mSerialValidationHandler = new SerialValidationHandler(CompletePartAddItem.this, mPartName, mSelectedWarehouseCode, binLocationCode, serialNumber);
                                        SyncRequest mSyncRequest = new SyncRequest(mSerialValidationHandler, true, CompletePartAddItem.this);
                                        mSyncRequest.execute();
                                    } else {
                                        addOrUpdatePart();
                                    }
                                } else {
                                    addOrUpdatePart();
                                }
                            }
                        }
                    } else if (doesPartExist()) {
                        addOrUpdatePart();
                    } else {
                        showPartNotFoundInInventoryView();
                    }
                }
            }
    	}

        // Remove and submit also fall through to the superclass handler. Only home returns true
        // directly.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onTaskCompleted(boolean wasSuccessful) {
        PreferenceHelper mPreferenceHelper = new PreferenceHelper(this);
        if (!mPreferenceHelper.isUserLoggedIn() || !mPreferenceHelper.isInCallListFragment()) {
            return;
        }

        try {
            if (onTaskHandlerId == SERIAL_HANDLER) {
                // A validated serial is added at once. An unknown serial opens a dialog: "use
                // anyway" adds the part, and "re-enter" only closes the dialog so the user can
                // change the serial.
                if (wasSuccessful) {
                    // Add the part since its validated.
                    addOrUpdatePart();
                } else {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(CompletePartAddItem.this, R.style.AlertDialogTheme);
                    String serialNumber = serialEditText.getText().toString().trim();
                    String partSerialNotFoundText = getResources().getString(R.string.complete_entered_serial_is_not_found_in_warehouse, serialNumber, mSelectedWarehouseCode);
                    alertDialog.setMessage(partSerialNotFoundText);

                    alertDialog.setPositiveButton(R.string.complete_use_anyways, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            addOrUpdatePart();
                        }
                    });

                    alertDialog.setNegativeButton(R.string.complete_re_enter, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Do nothing.
                        }
                    });
                    alertDialog.show();
                }
            } else if (onTaskHandlerId == WAREHOUSE_SEARCH_HANDLER) {
                // After a successful search, the list and the suggestions are rebuilt from the
                // stored warehouse search records. The inputs are closed and the dropdown is
                // opened so the matches show.
                if (wasSuccessful) {
                    // Clear the current list of items.
                    if (mPartList != null) {
                        // Reset.
                        if (!mPartList.isEmpty()) {
                            // A non-empty list is cleared before the reference is replaced.
                            mPartList.clear();
                            mPartList = null;
                        }
                    }

                    mPartList = getSearchedRecordsAsPartList();

                    // Get the local list of item numbers for autocomplete population and assign it.
                    ArrayList<String> itemNumberList = new ArrayList<>();

                    // Load items into list.
                    for (Part part : mPartList) {
                        itemNumberList.add(part.getItemCode());
                    }

                    ArrayAdapter<String> itemNumberAdapter = new ArrayAdapter<>(CompletePartAddItem.this, android.R.layout.select_dialog_item, itemNumberList);
                    itemNumberAutoComplete.setThreshold(1); // Begin trying to list matches from single character.
                    itemNumberAutoComplete.setAdapter(itemNumberAdapter);
                    
                    CompleteUsedPartFragment.closeInputs(quantityEditText, itemNumberAutoComplete, serialEditText, CompletePartAddItem.this);

                    itemNumberAutoComplete.showDropDown();
                } else {
                    String errorText = getString(R.string.complete_parts_unable_to_search_records_for_whse_code, mSelectedWarehouseCode);
                    Toast.makeText(this, errorText, Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception ex) {
            SystemLog.LogException("Add Used Item", "Unable to handle task result.", ex);
            String errorText = onTaskHandlerId == WAREHOUSE_SEARCH_HANDLER
                    ? getString(R.string.complete_parts_unable_to_search_records_for_whse_code, mSelectedWarehouseCode)
                    : getString(R.string.complete_parts_error_submitting_part);
            Toast.makeText(this, errorText, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds the Part and blocks a new serialized part already entered on this call. A new part
     * whose match is already entered is offered as a quantity merge. Otherwise it returns code 1
     * for a new part or 2 for an edit, and closes the screen.
     */
    public void addOrUpdatePart() {
        // Hide the keyboard and close the fields.
        CompleteUsedPartFragment.closeInputs(quantityEditText, itemNumberAutoComplete, serialEditText, CompletePartAddItem.this);

        // Get the part to be added.
        final Part newPart = getCurrentPart();

        // Prevent duplicate serialized items from being added once again.
        if (!inEditMode && !TextUtils.isEmpty(newPart.getSerial())) {
            // Only new parts that carry a serial are checked against the parts already stored for
            // this call.
            boolean doesPartExist = new PreferenceHelper(CompletePartAddItem.this).doesEnteredPartExistForCall(CompletePartAddItem.this, mCallId, "completed_part_used", newPart);

            if (doesPartExist) {
                AlertDialog.Builder builder1 = new AlertDialog.Builder(CompletePartAddItem.this);
                builder1.setTitle(getResources().getString(R.string.title_error));
                builder1.setMessage(getResources().getString(R.string.msg_serialized_item_already_existed));
                builder1.setNeutralButton(getResources().getString(R.string.button_ok), null);
                builder1.show();
                return;
            }
        }

        // Check whether the same item was already entered for this call.
        boolean doesMatch = false;
        // Counts the entries before the matching one. For example, a match at the third stored
        // part gives index 2, which is returned so the caller updates that entry.
        int indexWithinList = 0;

        if (!inEditMode) {
            ArrayList<Part> partList = new PreferenceHelper(this).getArrayListForCall(this, mCallId, "completed_part_used");

            for (Part part : partList) {
                // Check if this part matches.
                if (newPart.isEqualToPartAtCallClose(part)) {
                    doesMatch = true;
                    // Alter the quantity based on what was already entered by tech.
                    int updatedQuantity = (int) newPart.getQuantity() + (int) part.getQuantity();
                    newPart.setQuantity(updatedQuantity);
                    break;
                }

                indexWithinList++;
            }
        }


        if (doesMatch) {
            String quantityString = String.valueOf((int) newPart.getQuantity());

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(CompletePartAddItem.this, R.style.AlertDialogTheme);
            String itemCode = newPart.getItemCode();
            alertDialog.setMessage(getString(R.string.inventory_item_part_has_already_been_entered_update_quantity, itemCode, quantityString));

            // A final copy is needed so the dialog's click listener can use the index.
            final int matchedIndex = indexWithinList;
            alertDialog.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Yes returns code 2 with the combined part, as an update of the matched
                    // entry. No closes the screen without setting a result.
                    setResult(2, CompleteUsedPartFragment.prepIntent(newPart, "PART USED", matchedIndex));
                    finish();
                }
            });

            alertDialog.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    finish(); // Just exit.
                }
            });

            alertDialog.show();
        } else {
            if (inEditMode) {
                // An edit keeps the entry's original type and position.
                setResult(2, CompleteUsedPartFragment.prepIntent(newPart, editPart.getCompleteType(), partIndex));
            } else {
                // A new part is returned as "PART USED" with position -1.
                setResult(1, CompleteUsedPartFragment.prepIntent(newPart, "PART USED", partIndex));
            }

            finish();
        }
    }

    /**
     * Returns code 3 with the current part, the original type and the position. It is reached only
     * in edit mode, where editPart is set. For a searched part nothing happens and the screen
     * stays open.
     */
    public void removePart() {
        // Hide the keyboard and close the fields.
        CompleteUsedPartFragment.closeInputs(quantityEditText, itemNumberAutoComplete, serialEditText, CompletePartAddItem.this);

        if (!mIsSearchedPart) {
            setResult(3, CompleteUsedPartFragment.prepIntent(getCurrentPart(), editPart.getCompleteType(), partIndex));
            finish();
        }
    }

    /**
     * Null or empty input hides the panel. Otherwise the bin string is parsed into mBinLocation
     * and the spinner is filled with the bin codes in the same order, with the first one selected.
     */
    private void checkIfShowBinLocationFields(String binLocationList) {
        if (TextUtils.isEmpty(binLocationList)) {
            binLocationLayout.setVisibility(View.GONE);
        } else {
            binLocationLayout.setVisibility(View.VISIBLE);

            mBinLocation = WarehouseInventorySearchRecord.getAllBinLocationsFromString(binLocationList);

            binLocationSpinner = (Spinner) findViewById(R.id.complete_parts_add_used_bin_location_spinner);

            ArrayList<String> mBinLocationCodeList = new ArrayList<>();

            for (WarehouseInventorySearchRecord.BinLocation binLocation : mBinLocation) {
                mBinLocationCodeList.add(binLocation.getBinCode());
            }

            ArrayAdapter<String> binLocationAdapter = new ArrayAdapter<>(CompletePartAddItem.this, android.R.layout.simple_spinner_dropdown_item, mBinLocationCodeList);
            // Set the adapter to be the list of storage inventory locations for this item.
            binLocationSpinner.setAdapter(binLocationAdapter);
            binLocationSpinner.setSelection(0);

            // Check if picker is to be disabled for when only one location exists to choose from.
            boolean isEnabled = mBinLocation.size() == 1 ? false : true;
            binLocationSpinner.setEnabled(isEnabled);
        }
    }

    /**
     * Hiding also clears the serial, so text left from an earlier serialized part is gone once the
     * item changes.
     */
    private void checkIfShowSerialFields() {
        if (doesSerializedPartExist()) {
            serialEditText.setVisibility(View.VISIBLE);
            serialTextView.setVisibility(View.VISIBLE);
        } else {
            serialEditText.setVisibility(View.GONE);
            serialTextView.setVisibility(View.GONE);
            serialEditText.setText("");
        }
    }

    /**
     * Checks run in this order: an ordered part is never serialized. In edit mode, a serial that
     * is set and not "N/A" counts. A searched part with an unchanged name uses the passed flag.
     * Otherwise any case-insensitive match flagged serialized counts, even after a non-serialized
     * match with the same code.
     */
    public boolean doesSerializedPartExist() {
        boolean doesSerExist = false;

        // An ordered part can never be serialized.
        if (isOrdered) return false;

        if (inEditMode) {
            doesSerExist = !TextUtils.isEmpty(editPart.getSerial()) && !editPart.getSerial().equalsIgnoreCase("N/A");

            return doesSerExist;
        }

        String newItemCode = itemNumberAutoComplete.getText().toString();

        if (mIsSearchedPart && newItemCode.equalsIgnoreCase(mOriginalSearchedPartName)) {
            return mSearchedPartSerialized;
        }

        // Check the local list.
        int partIndex = -1; // Will be set to the index within matched list if found.

        for (int i = 0; i < mPartList.size(); i++) {
            if (newItemCode.equalsIgnoreCase(mPartList.get(i).getItemCode())) {
                if (mPartList.get(i).isSerialized()) {
                    partIndex = i;
                    break;
                }
            }
        }

        if (partIndex == -1) {
            doesSerExist = false;
        } else {
            doesSerExist = true;
        }

        return doesSerExist;
    }

    // Check if part exists within local items.
    public boolean doesPartExist() {
        String newItemCode = itemNumberAutoComplete.getText().toString();

        if (mIsSearchedPart && newItemCode.equalsIgnoreCase(mOriginalSearchedPartName)) {
            return true;
        }

        if (inEditMode) {
            return true;
        }

        // Check the local list.
        int partIndex = -1; // Will be set to the index within matched list if found.

        for (int i = 0; i < mPartList.size(); i++) {
            if (newItemCode.equalsIgnoreCase(mPartList.get(i).getItemCode())) {
                partIndex = i;
                break;
            }
        }

        return partIndex != -1;
    }

    /**
     * The quantity text is parsed as an integer and must equal 1. Any other value shows an error
     * dialog and returns false.
     */
    public boolean checkSerializedPartQuantity() {
        // Make sure they enter a quantity of 1 if the tech is adding a serialized part.
        if (Integer.parseInt(quantityEditText.getText().toString().trim()) != 1) {
            AlertDialog.Builder builder1 = new AlertDialog.Builder(CompletePartAddItem.this);
            builder1.setTitle(R.string.title_error);
            builder1.setMessage(getString(R.string.error_quantity_for_serialized_item_should_be_one));
            builder1.setPositiveButton(R.string.button_ok, null);
            builder1.show();
            return false;
        }

        return true;
    }

    /**
     * Finds the first matching list entry. A non-searched part that is not found fails. The
     * entered quantity may not exceed the stock, taken from mOriginalSearchedQty for a searched
     * part and from the list otherwise; stock 3 with 4 entered fails. More than 1 is rejected
     * while the serial field is shown.
     */
    public boolean checkPartQuantity() {
        String newItemCode = itemNumberAutoComplete.getText().toString();
        int qty = Integer.parseInt(quantityEditText.getText().toString());
        int partIndex = -1;
        int originalPartQty;

        // Find the entered part within the local list.
        for (int i = 0; i < mPartList.size(); i++) {
            if (newItemCode.equalsIgnoreCase(mPartList.get(i).getItemCode())) {
                partIndex = i;
                break;
            }
        }

        if (!mIsSearchedPart) {
            if (partIndex == -1) {
                // Part not found within local list.
                AlertDialog.Builder builder = new AlertDialog.Builder(CompletePartAddItem.this);
                builder.setTitle(getResources().getString(R.string.title_error));
                builder.setMessage(getResources().getString(R.string.complete_parts_error_submitting_part));
                builder.setNeutralButton(getResources().getString(R.string.button_ok), null);
                builder.show();

                return false;
            }
        }

        originalPartQty = mIsSearchedPart ? mOriginalSearchedQty : (int) mPartList.get(partIndex).getQuantity();

        // Check quantity against local list.
        if (originalPartQty < qty) {
            AlertDialog.Builder builder = new AlertDialog.Builder(CompletePartAddItem.this);
            builder.setTitle(getResources().getString(R.string.title_error));
            String entryOutput = getResources().getString(R.string.complete_parts_has_quantity_of, newItemCode, originalPartQty);
            builder.setMessage(entryOutput);
            builder.setNeutralButton(getResources().getString(R.string.button_ok), null);
            builder.show();

            return false;
        }

        if (qty > 1 && serialEditText.getVisibility() == View.VISIBLE) {
            AlertDialog.Builder builder = new AlertDialog.Builder(CompletePartAddItem.this);
            builder.setTitle(getResources().getString(R.string.title_error));
            String entryOutput = getResources().getString(R.string.complete_parts_error_serialized_parts_can_only_have_quantity_of_one);
            builder.setMessage(entryOutput);
            builder.setNeutralButton(getResources().getString(R.string.button_ok), null);
            builder.show();

            return false;
        }

        return true; // Passed validation.
    }

    /**
     * The item code is mPartName, falling back to the trimmed field text when that is empty. If
     * the quantity does not parse, the exception is logged, the setters below never run and an
     * empty Part is returned.
     */
    private Part getCurrentPart() {
        Part part = new Part();
        try {
            String itemCode = mPartName;
            if (TextUtils.isEmpty(itemCode)) {
                itemCode = itemNumberAutoComplete.getText().toString().trim();
            }
            int quantity = Integer.parseInt(quantityEditText.getText().toString().trim());

            boolean forceBill = forceBillCheckBox.isChecked();

            if (inEditMode) {
                part.setCategory(editPart.getCategory());
            }

            String serial = "";
            // A serial is taken only while both serial views are visible, so hidden serial text is
            // never returned.
            boolean isSerializedPartField = serialTextView.getVisibility() == View.VISIBLE && serialEditText.getVisibility() == View.VISIBLE;

            if (isSerializedPartField) {
               serial = serialEditText.getText().toString().trim();
            }

            String selectedBinLocation = "";

            // The spinner position indexes mBinLocation, which was filled in the same order as the
            // spinner entries.
            if (mBinLocation != null && !mBinLocation.isEmpty()) {
                selectedBinLocation = WarehouseInventorySearchRecord.getBinLocationAsString(mBinLocation.get(binLocationSpinner.getSelectedItemPosition()));
            }

            // Let the fragment add this to the list of parts added.
            part.setItemCode(itemCode);
            part.setQuantity(quantity);
            part.setForceBill(forceBill);
            part.setCallId(mCallId);
            part.setPrice(mPartPrice);
            part.setWarehouseLocationCode(mSelectedWarehouseCode);
            part.setSerial(serial);
            part.setSelectedBinLocationString(selectedBinLocation);

        } catch (Exception ex) {
            SystemLog.LogException("Add Used Item", "Unable to build part from entered info.", ex);
        }

        return part;
    }

    private void showThisWillRemovePartView() {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(CompletePartAddItem.this);
        builder1.setTitle(R.string.title_warning);
        // The part name is added to the message so the user sees which entry will be removed.
        builder1.setMessage(getResources().getString(R.string.msg_this_will_remove_the_selected_part_continue_removing_part) + " (" + mPartName + ")?");
        builder1.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                removePart();
            }
        });
        builder1.setNegativeButton(R.string.button_no, null);
        builder1.show();
    }

    // Allow tech to include a part that they cannot see within their inventory.
    private void showPartNotFoundInInventoryView() {
        // Confirming adds the part through addOrUpdatePart even though it matches nothing in the
        // current list.
        final String partNumber = itemNumberAutoComplete.getText().toString();
        AlertDialog.Builder builder1 = new AlertDialog.Builder(CompletePartAddItem.this);
        builder1.setTitle(R.string.title_warning);
        builder1.setMessage(getResources().getString(R.string.msg_part_not_found_in_inventory_continue_adding_part) + " (" + partNumber + ")?");
        builder1.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                addOrUpdatePart();
            }
        });

        builder1.setNegativeButton(R.string.button_no, null);
        builder1.show();
    }

    /**
     * Turns each stored warehouse search record into a Part. Quantity and price are parsed from
     * their text, "Y" in any case marks a part as serialized, and the record's bin locations are
     * joined into the string that checkIfShowBinLocationFields parses again.
     */
    private ArrayList<Part> getSearchedRecordsAsPartList() {
            // Build a list of parts.
            ArrayList<WarehouseInventorySearchRecord> mWarehouseInventorySearchRecordList = WarehouseInventorySearchRecordTable.getWarehouseInventorySearchRecordsAsModel(WarehouseInventorySearchRecordTable.getList());

            ArrayList<Part> searchedPartList = new ArrayList<>();

            for (WarehouseInventorySearchRecord record : mWarehouseInventorySearchRecordList) {
                Part part = new Part();
                part.setItemCode(record.getPartNumber());
                part.setQuantity(Integer.parseInt(record.getQuantity()));
                part.setSerialized(record.getIsSerialized().equalsIgnoreCase("Y") ? true : false);
                part.setDescription(record.getDescription());
                part.setPrice(Double.parseDouble(record.getPrice()));
                part.setAllRelatedBinLocationsAsString(WarehouseInventorySearchRecord.getAllBinLocationsAsString(record.getBinLocations()));
                searchedPartList.add(part);
            }

        return searchedPartList;
    }
}
