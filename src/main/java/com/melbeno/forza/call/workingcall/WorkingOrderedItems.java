/*
 * An activity that lets a user keep the list of ordered parts for one service call, along with
 * that call's ship method, ship destination and ship notes. The parts list is read from
 * PreferenceHelper under the key "completed_part_ordered" and written back there after each
 * change, while the three shipping fields are read from and written to the call's ServiceCallTable
 * row. Adding a part first goes through transitionToAddOrderedItem, which makes sure the call's
 * closeStatus is "P" and then opens either the add-item screen or the barcode scanner. Their
 * results come back through onActivityResult, which branches on the result code. The shipping
 * settings are shown only while the list has at least one part.
 */
package com.melbeno.forza.call.workingcall;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.integration.android.IntentIntegrator;
import com.melbeno.forza.ForzaApp;
import com.melbeno.forza.R;
import com.melbeno.forza.adapter.CompletePartArrayAdapter;
import com.melbeno.forza.call.close.CompleteGeneralFragment;
import com.melbeno.forza.call.close.CompletePartAddOrderedItem;
import com.melbeno.forza.database.AppDataTable;
import com.melbeno.forza.database.ServiceCallTable;
import com.melbeno.forza.model.AppDataItem;
import com.melbeno.forza.model.Part;
import com.melbeno.forza.util.DialogHelper;
import com.melbeno.forza.util.PreferenceHelper;
import com.melbeno.forza.util.SystemLog;

import java.util.ArrayList;
import java.util.Vector;

/**
 * Implements CompletePartArrayAdapter.PartInterface so the list adapter can pass an Intent back
 * through partSelected, which starts it from this activity.
 */
public class WorkingOrderedItems extends AppCompatActivity implements CompletePartArrayAdapter.PartInterface {

    /**
     * Extra key the caller must set to the service call id; every preference and database read and
     * write here is keyed by that value.
     */
    public static final String CALL_ID = "working_call_extra_call_id";
    private String mCallId;

    private Button addOrderedButton;
    private ImageButton scanButton;

    private LinearLayout shipMethodDestLayout;
    private Spinner shipMethodSpinner;
    private Spinner shipDestinationSpinner;

    private EditText shipNotesEditText;

    private CompletePartArrayAdapter mAdapter;
    private ListView mListView;
    /**
     * The working list of ordered parts. Each add, replace or remove changes this list first and
     * then passes a copy of it to updatePartList, which shows and saves that copy.
     */
    private ArrayList<Part> completedParts;

    /**
     * Shared table helper that the three save methods use to write shipping fields as the user
     * edits them.
     */
    private ServiceCallTable mSvcTable;

    public static final String TAG = "WorkCompletePartOrderedFr";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_working_ordered_items);
        ForzaApp.setCurrentActivity(this);

        mCallId = getIntent().getStringExtra(CALL_ID);

        getSupportActionBar().setTitle(getResources().getString(R.string.title_ordered_parts));

        PreferenceHelper preferenceHelper = new PreferenceHelper(this);

        addOrderedButton = findViewById(R.id.working_complete_parts_add_ordered);

        mListView = findViewById(R.id.working_complete_parts_list_view);

        // Parts saved for this call from an earlier session are restored here, under the same key
        // that updatePartList writes.
        completedParts = preferenceHelper.getArrayListForCall(this, mCallId, "completed_part_ordered");

        // The adapter receives a copy, so later changes to completedParts do not reach the adapter
        // until updatePartList hands it a new list.
        mAdapter = new CompletePartArrayAdapter(this, R.layout.item_complete_part, new ArrayList<>(completedParts), this, mCallId);
        mListView.setAdapter(mAdapter);

        if (completedParts != null && completedParts.size() > 0) {
            for (int i = 0; i < completedParts.size(); i++) {
                Part partToAdd = completedParts.get(i);
                mAdapter.add(partToAdd);
            }
        }

        /*******************************/
        // Ship methods and destinations
        /*******************************/

        shipMethodDestLayout = (LinearLayout) findViewById(R.id.working_complete_ordered_part_settings_layout);

        mSvcTable = new ServiceCallTable(this);

        // moveToFirst places the cursor on the call's row, and all three values are read before
        // the cursor is closed.
        Cursor cursor = mSvcTable.getServiceCallCursor(mCallId);
        cursor.moveToFirst();
        String userShipMethod = ServiceCallTable.getValue(cursor, "ShipMethod");
        String userShipDest = ServiceCallTable.getValue(cursor, "ShipDestination");
        String userShipNotes = ServiceCallTable.getValue(cursor, "ShipNotes");
        cursor.close();

        shipMethodSpinner = findViewById(R.id.working_ship_method_spinner);
        Vector<String> shipMethodData = AppDataTable.getListAsString(AppDataTable.getDataList(AppDataItem.SHIP_METHOD_TYPE));

        // A value of -1 means no match was found, and the spinner then keeps its initial
        // selection. When the call has no stored method, the default from preferences is matched
        // instead. The match ignores case, so a stored "freight" selects a list entry "FREIGHT".
        int userShipMethodIndex = -1;
        if (TextUtils.isEmpty(userShipMethod)) {
            for (int i = 0; i < shipMethodData.size(); i++) {
                if (preferenceHelper.getDefaultShipMethod().equalsIgnoreCase(shipMethodData.get(i))) {
                    userShipMethodIndex = i;
                    break;
                }
            }
        } else {
            for (int i = 0; i < shipMethodData.size(); i++) {
                if (userShipMethod.equalsIgnoreCase(shipMethodData.get(i))) {
                    userShipMethodIndex = i;
                    break;
                }
            }
        }

        ArrayAdapter<String> shipMethodAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, shipMethodData);
        shipMethodSpinner.setAdapter(shipMethodAdapter);
        if (userShipMethodIndex != -1) {
            shipMethodSpinner.setSelection(userShipMethodIndex);
        }

        // Each selection writes the chosen text straight to the call row, so no separate save step
        // exists.
        shipMethodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                saveShipMethod(shipMethodSpinner.getSelectedItem().toString());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        shipDestinationSpinner = findViewById(R.id.working_ship_destination_spinner);
        Vector<String> shipDestinationData = AppDataTable.getListAsString(AppDataTable.getDataList(AppDataItem.SHIP_DESTINATION_TYPE));

        // Uses the same rule as the ship method: a stored destination wins, otherwise the
        // preference default is used, matched without regard to case, and -1 means no match.
        int userShipDestIndex = -1;
        if (TextUtils.isEmpty(userShipDest)) {
            for (int i = 0; i < shipDestinationData.size(); i++) {
                if (preferenceHelper.getDefaultShipDestination().equalsIgnoreCase(shipDestinationData.get(i))) {
                    userShipDestIndex = i;
                    break;
                }
            }
        } else {
            for (int i = 0; i < shipDestinationData.size(); i++) {
                if (userShipDest.equalsIgnoreCase(shipDestinationData.get(i))) {
                    userShipDestIndex = i;
                    break;
                }
            }
        }

        ArrayAdapter<String> shipDestinationAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, shipDestinationData);
        shipDestinationSpinner.setAdapter(shipDestinationAdapter);
        if (userShipDestIndex != -1) {
            shipDestinationSpinner.setSelection(userShipDestIndex);
        }

        shipDestinationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Persists the selected destination to the call row as soon as it changes.
                saveShipDesintation(shipDestinationSpinner.getSelectedItem().toString());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        shipNotesEditText = findViewById(R.id.working_complete_ordered_item_ship_notes);
        if (!TextUtils.isEmpty(userShipNotes)) {
            shipNotesEditText.setText(userShipNotes);
        }

        // Runs on every text change, so each keystroke issues its own database update of
        // ShipNotes.
        shipNotesEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                saveShipNotes(shipNotesEditText.getText().toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // The shipping settings only make sense once a part is ordered, so they are hidden while
        // the adapter is empty. updatePartList repeats this check after each change.
        if (mAdapter.getCount() > 0) {
            shipMethodDestLayout.setVisibility(View.VISIBLE);
        } else {
            shipMethodDestLayout.setVisibility(View.GONE);
        }

        addOrderedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                transitionToAddOrderedItem(false);
            }
        });

        scanButton = findViewById(R.id.working_complete_call_ordered_scan_button);
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                transitionToAddOrderedItem(true);
            }
        });
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_working_ordered_items, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The Up button finishes the activity with result code 2112 rather than a standard result,
        // for the caller to act on.
        if (id == android.R.id.home) {
            setResult(2112);
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result without data is ignored whatever its code, so a cancelled child screen changes
        // nothing.
        if (data == null) {
            // Do nothing
        } else {
            // Result code 1 means a new part. The part is built from the extras, with quantity
            // defaulting to 1 and force-bill to false, then appended and shown.
            if (resultCode == 1) {
                Part partOrdered = new Part();
                partOrdered.setItemCode(data.getStringExtra("passed_part_name"));
                partOrdered.setQuantity(data.getIntExtra("passed_part_quantity", 1));
                partOrdered.setCompleteType(data.getStringExtra("passed_part_type"));
                partOrdered.setForceBill(data.getBooleanExtra("passed_part_force_bill", false));
                partOrdered.setSerial(data.getStringExtra("passed_part_serial"));

                completedParts.add(partOrdered);
                updatePartList(partOrdered, new ArrayList<>(completedParts), false, -1);
            } else if (resultCode == 2) {
                Part partOrdered = new Part();
                partOrdered.setItemCode(data.getStringExtra("passed_part_name"));
                partOrdered.setQuantity(data.getIntExtra("passed_part_quantity", 1));
                partOrdered.setCompleteType(data.getStringExtra("passed_part_type"));
                partOrdered.setForceBill(data.getBooleanExtra("passed_part_force_bill", false));
                partOrdered.setSerial(data.getStringExtra("passed_part_serial"));

                int indexOfList = data.getIntExtra("passed_position", -1);

                // An index that is missing (-1) or past the end is logged and dropped, so the list
                // stays unchanged.
                if (indexOfList >= 0 && indexOfList < completedParts.size()) {
                    completedParts.set(indexOfList, partOrdered);
                    updatePartList(partOrdered, new ArrayList<>(completedParts), true, -1);
                } else {
                    SystemLog.LogError(TAG, "ERROR! Index out of bounds. Index passed: " + indexOfList);
                }

            } else if (resultCode == 3) {
                // Result code 3 means a deletion. The part is still built from the extras, but
                // only the index is used to remove the entry, and that index is passed on to
                // updatePartList as well.
                Part partOrdered = new Part();
                partOrdered.setItemCode(data.getStringExtra("passed_part_name"));
                partOrdered.setQuantity(data.getIntExtra("passed_part_quantity", 1));
                partOrdered.setCompleteType(data.getStringExtra("passed_part_type"));
                partOrdered.setForceBill(data.getBooleanExtra("passed_part_force_bill", false));
                partOrdered.setSerial(data.getStringExtra("passed_part_serial"));

                int indexOfList = data.getIntExtra("passed_position", -1);

                if (indexOfList >= 0 && indexOfList < completedParts.size()) {
                    completedParts.remove(indexOfList);
                    updatePartList(partOrdered, new ArrayList<>(completedParts), true, indexOfList);
                } else {
                    SystemLog.LogError(TAG, "ERROR! Index out of bounds. Index passed: " + indexOfList);
                }

            } else if (resultCode == -1) {
                // Result code -1 equals Activity.RESULT_OK and is taken as a scan result. The
                // scanned text becomes the item code, the quantity is reset to 0, and the user is
                // asked for a quantity before any part is added.
                String scanCode = data.getStringExtra(getResources().getString(R.string.BARCODE_CONTENT_DATA_ID));
                if (TextUtils.isEmpty(scanCode)) {
                    SystemLog.LogError(TAG, "Could not read barcode.");
                } else {
                    mItemCode = scanCode;
                    mItemQuantity = 0;

                    showQuantityInputView(mItemCode);
                }
            }
        }
    }

    /**
     * Parts chosen from the list use request code 1, the same code as adding. onActivityResult
     * never checks the request code and tells the cases apart only by result code.
     */
    @Override
    public void partSelected(Intent intent) {
        startActivityForResult(intent, 1);
    }

    /**
     * Rebuilds the adapter from partsList, optionally removes the adapter row at
     * indexOfListToDelete (-1 means none), and adds part when isEditingPart is false. It then
     * saves partsList itself, not the adapter's rows, to preferences and updates the shipping
     * layout's visibility.
     */
    public void updatePartList(Part part, ArrayList<Part> partsList, boolean isEditingPart, int indexOfListToDelete) {
        mAdapter.setData(partsList);
        if (indexOfListToDelete != -1) {
            // Means we have to delete this item
            mAdapter.remove(mAdapter.getItem(indexOfListToDelete));
        }

        if (!isEditingPart) {
            mAdapter.add(part);
        }
        mAdapter.notifyDataSetChanged();

        PreferenceHelper preferenceHelper = new PreferenceHelper(this);
        // The saved list is a further copy, so later changes to completedParts are stored only
        // through another call to this method.
        preferenceHelper.setEnteredArrayListForCall(this, mCallId, "completed_part_ordered", new ArrayList<>(partsList));

        if (mAdapter.getCount() > 0) {
            shipMethodDestLayout.setVisibility(View.VISIBLE);
        } else {
            shipMethodDestLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Scan state carried from onActivityResult to the quantity dialog's confirm button, and read
     * there by addItemFromScan.
     */
    private int mItemQuantity;
    private String mItemCode;

    /**
     * Builds a dialog with a single number field for the quantity of a scanned item. Only the
     * confirm button can lead to a part being added.
     */
    private void showQuantityInputView(String item_number) {
        final AlertDialog.Builder alert = new AlertDialog.Builder(this, R.style.AlertDialogTheme);

        alert.setTitle(getResources().getString(R.string.inventory_item_number_plain, item_number));
        alert.setMessage(R.string.inventory_item_please_type_in_quantity);

        final EditText quantityText = new EditText(this);
        quantityText.setInputType(InputType.TYPE_CLASS_NUMBER);
        quantityText.setHint(getResources().getString(R.string.inventory_item_type_in_quantity));

        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        container.setLayoutParams(params);
        // The padding is set in raw pixels, not density-independent units, so its visible size
        // depends on the screen density.
        container.setPadding(80, 80, 80, 80);
        container.addView(quantityText);

        alert.setView(container);

        alert.setPositiveButton(R.string.button_confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                quantityText.clearFocus();
                DialogHelper.hideKeyboardFrom(WorkingOrderedItems.this, quantityText);
                String inputText = quantityText.getText().toString().trim();

                // Blank input closes the dialog without adding anything. An input of "0" parses,
                // but addItemFromScan then rejects it.
                if (!TextUtils.isEmpty(inputText)) {
                    // The input type allows digits only, but a value beyond int range, for example
                    // "99999999999", makes parseInt throw. Such a value adds no part.
                    try {
                        mItemQuantity = Integer.parseInt(inputText);
                    } catch (NumberFormatException e) {
                        SystemLog.LogError(TAG, "Invalid quantity: " + inputText);
                        return;
                    }
                    addItemFromScan();
                }
            }
        });

        alert.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                quantityText.clearFocus();
            }
        });

        final AlertDialog theDialog = alert.create();
        // Clearing these flags lets the EditText inside the AlertDialog receive focus and keyboard
        // input, and the soft input mode opens the keyboard as soon as the dialog is shown.
        theDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        theDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        theDialog.show();
        quantityText.requestFocus();
    }

    private void addItemFromScan() {

        // A part is added only for a non-empty code and a quantity above zero. For example, code
        // "A1" with quantity 3 adds one part, while quantity 0 adds nothing. Scanned parts always
        // get type "PART ORDERED", force-bill false and no serial.
        if (!TextUtils.isEmpty(mItemCode) && mItemQuantity > 0) {
            Part partOrdered = new Part();
            partOrdered.setItemCode(mItemCode);
            partOrdered.setQuantity(mItemQuantity);
            partOrdered.setForceBill(false);
            partOrdered.setCompleteType("PART ORDERED");

            completedParts.add(partOrdered);
            updatePartList(partOrdered, new ArrayList<>(completedParts), false, -1);
        }
    }

    /**
     * Both the add button and the scan button come here. The child screen or scanner opens only
     * once the call's closeStatus is "P".
     */
    private void transitionToAddOrderedItem(final boolean isFromScanButton) {

        ServiceCallTable serviceCall = new ServiceCallTable(this);
        Cursor serviceCallCursor = serviceCall.getServiceCallCursor(mCallId);
        serviceCallCursor.moveToFirst();
        String closeStatus = ServiceCallTable.getValue(serviceCallCursor, "closeStatus");
        serviceCallCursor.close();

        // The check ignores case, so "p" also passes straight through. Any other value, or no
        // value, leads to the warning dialog below.
        if (!TextUtils.isEmpty(closeStatus) && closeStatus.equalsIgnoreCase("P")) {
            if (isFromScanButton) {
                startCameraActivity();
            } else {
                Intent intent = new Intent(this, CompletePartAddOrderedItem.class);
                intent.putExtra("passed_call_id", mCallId);
                startActivityForResult(intent, 1);
            }
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.title_warning));
            builder.setMessage(getResources().getString(R.string.complete_parts_this_operation_will_change_close_status_to_no_parts));
            builder.setPositiveButton(getResources().getString(R.string.button_yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // Confirming sets closeStatus to "P" on the call row and raises the static
                    // flag on CompleteGeneralFragment so that it knows the status changed. It then
                    // continues exactly as the already-"P" path does.
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("closeStatus", "P");
                    ServiceCallTable serviceCall = new ServiceCallTable(WorkingOrderedItems.this);
                    serviceCall.updateServiceCall(mCallId, contentValues);
                    CompleteGeneralFragment.needsToUpdateCloseStatus = true;

                    if (isFromScanButton) {
                        startCameraActivity();
                    } else {
                        Intent intent = new Intent(WorkingOrderedItems.this, CompletePartAddOrderedItem.class);
                        intent.putExtra("passed_call_id", mCallId);
                        startActivityForResult(intent, 1);
                    }
                }
            });
            // Cancel has no listener, so the status stays as it was and nothing is opened.
            builder.setNegativeButton(getResources().getString(R.string.button_cancel), null);
            builder.show();
        }
    }

    /**
     * Each save method writes one column to the call's row through mSvcTable and leaves the other
     * columns untouched.
     */
    private void saveShipNotes(String shipNotes) {
        ContentValues values = new ContentValues();
        values.put("ShipNotes", shipNotes);

        mSvcTable.updateServiceCall(mCallId, values);
    }

    private void saveShipMethod(String shipMethod) {
        ContentValues values = new ContentValues();
        values.put("ShipMethod", shipMethod);

        mSvcTable.updateServiceCall(mCallId, values);
    }

    private void saveShipDesintation(String shipDestination) {
        ContentValues values = new ContentValues();
        values.put("ShipDestination", shipDestination);

        mSvcTable.updateServiceCall(mCallId, values);
    }

    /**
     * Launches the ZXing scanner for every barcode format on camera 0. The scanned text comes back
     * through onActivityResult under the key named by BARCODE_CONTENT_DATA_ID.
     */
    private void startCameraActivity() {
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
        integrator.setPrompt(getResources().getString(R.string.hint_please_scan_barcode_equipment_to_search));
        integrator.setCameraId(0);  // Use a specific camera of the device
        integrator.initiateScan();
    }
}
