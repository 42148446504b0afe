/*
 * Shows and edits the list of parts ordered for one service call while the call is being
 * completed, together with that call's ship method, ship destination and ship notes. The part list
 * lives in `completedParts` and is persisted through `PreferenceHelper` under the per-call key
 * "completed_part_ordered". The three shipping fields are written to the service call row as soon
 * as they change. Parts are added by hand through `CompletePartAddOrderedItem` or by barcode scan,
 * after the call's close status is confirmed as "P". Each launch uses request code 3, and
 * `onActivityResult` routes on the result code: 1 adds, 2 replaces, 3 deletes and -1 is a scan.
 */
package com.melbeno.forza.call.close;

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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.google.zxing.integration.android.IntentIntegrator;
import com.melbeno.forza.R;
import com.melbeno.forza.adapter.CompletePartArrayAdapter;
import com.melbeno.forza.database.AppDataTable;
import com.melbeno.forza.database.ServiceCallTable;
import com.melbeno.forza.model.AppDataItem;
import com.melbeno.forza.model.Part;
import com.melbeno.forza.util.DialogHelper;
import com.melbeno.forza.util.PreferenceHelper;
import com.melbeno.forza.util.SystemLog;

import java.util.ArrayList;
import java.util.Vector;

public class CompleteOrderedPartFragment extends Fragment implements CompletePartArrayAdapter.PartInterface{
    /**
     * Log tag passed to `SystemLog` for the index and barcode errors below.
     */
    public static final String TAG = "CompletePartOrderedFrag";

    private String mCallId;
    private ScrollView scrollView;
    private CompletePartArrayAdapter mAdapter;
    private ListView mListView;
    private PreferenceHelper mPrefs;
    private Button addOrderedButton;
    /**
     * Working list of ordered parts for this call; every change is made here first and a fresh
     * copy is then handed to `updatePartList`, which persists it.
     */
    private ArrayList<Part> completedParts;
    private Spinner shipMethodSpinner,shipDestinationSpinner;
    private LinearLayout shipMethodDestLayout;
    private EditText shipNotesEditText;
    /**
     * Kept for the lifetime of the view so the ship setting savers can write to the call row; it
     * is created in `onCreateView`, so those savers must not run before it.
     */
    private ServiceCallTable mSvcTable;

    //Barcode
    private ImageButton scanButton;
    /**
     * Scan state held between the scanner result and the quantity dialog's confirm button, because
     * that button's callback runs later.
     */
    private String mItemCode;
    private int mItemQuantity;
    private String mItemSerial;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_complete_ordered_parts,container,false);

        addOrderedButton = view.findViewById(R.id.complete_parts_add_ordered);
        scrollView = view.findViewById(R.id.fragment_completed_orderd_parts_scrollview);

        // The fragment must be created with arguments holding the call id under this key; without
        // arguments `getArguments()` returns null and this line throws.
        mCallId = getArguments().getString("com.transport.call_id");
        mPrefs = new PreferenceHelper(getActivity());

        mListView = view.findViewById(R.id.complete_parts_list_view);
        completedParts = mPrefs.getArrayListForCall(getContext(),mCallId,"completed_part_ordered");
        // The adapter is built from a copy, so edits to the adapter's list do not touch
        // `completedParts` directly.
        mAdapter = new CompletePartArrayAdapter(getActivity(),R.layout.item_complete_part,new ArrayList<>(completedParts),this,mCallId);
        mListView.setAdapter(mAdapter);

        if((completedParts != null) && (completedParts.size() > 0)){
            for(int i = 0; i < completedParts.size(); i++){
                mAdapter.add(completedParts.get(i));
            }
        }

        //Prepare ship method spinner
        shipMethodDestLayout = view.findViewById(R.id.complete_ordered_part_settings_layout);
        mSvcTable = new ServiceCallTable(getContext());
        Cursor callCursor = mSvcTable.getServiceCallCursor(mCallId);
        // The cursor is read at its first row, so the call row for `mCallId` is expected to exist.
        callCursor.moveToFirst();
        String savedShipMethod = mSvcTable.getValue(callCursor,"ShipMethod");
        String savedShipDestination = mSvcTable.getValue(callCursor,"ShipDestination");
        String savedShipNotes = mSvcTable.getValue(callCursor,"ShipNotes");
        callCursor.close();

        shipMethodSpinner = view.findViewById(R.id.ship_method_spinner);
        Vector<String> shipMethodValues = AppDataTable.getListAsString(AppDataTable.getDataList(AppDataItem.SHIP_METHOD_TYPE));
        // A value of -1 means no list entry matched, and the spinner is then left on its own first
        // item.
        int shipMethodSavedIndex = -1;
        // With nothing saved on the call, the user's default ship method is looked up instead;
        // both lookups compare case-insensitively, so a saved "ground" selects a list entry
        // "GROUND".
        if(TextUtils.isEmpty(savedShipMethod)){
            for(int i = 0; i < shipMethodValues.size(); i++){
                if(mPrefs.getDefaultShipMethod().equalsIgnoreCase(shipMethodValues.get(i))){
                    shipMethodSavedIndex = i;
                    break;
                }
            }
        }
        else{
            for(int i = 0; i < shipMethodValues.size(); i++){
                if(savedShipMethod.equalsIgnoreCase(shipMethodValues.get(i))){
                    shipMethodSavedIndex = i;
                    break;
                }
            }
        }
        ArrayAdapter<String> shipMethodAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, shipMethodValues);
        shipMethodSpinner.setAdapter(shipMethodAdapter);
        if(shipMethodSavedIndex != -1){
            shipMethodSpinner.setSelection(shipMethodSavedIndex);
        }
        // Each selection is written straight to the call row; a spinner also reports its initial
        // selection, so the preselected value is normally stored without user action.
        shipMethodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String selectedShipMethod = shipMethodSpinner.getSelectedItem().toString();
                saveShipMethod(selectedShipMethod);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        //Prepare ship destination spinner
        shipDestinationSpinner = view.findViewById(R.id.ship_destination_spinner);
        Vector<String> shipDestinationValues = AppDataTable.getListAsString(AppDataTable.getDataList(AppDataItem.SHIP_DESTINATION_TYPE));
        // Same matching as for the ship method: a saved value is preferred, then the default ship
        // destination, then the spinner's first entry.
        int shipDestinationSavedIndex = -1;
        if(TextUtils.isEmpty(savedShipDestination)){
            for(int i = 0; i < shipDestinationValues.size(); i++){
                if(mPrefs.getDefaultShipDestination().equalsIgnoreCase(shipDestinationValues.get(i))){
                    shipDestinationSavedIndex = i;
                    break;
                }
            }
        }
        else{
            for(int i = 0; i < shipDestinationValues.size(); i++){
                if(savedShipDestination.equalsIgnoreCase(shipDestinationValues.get(i))){
                    shipDestinationSavedIndex = i;
                    break;
                }
            }
        }
        ArrayAdapter<String> shipDestinationAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, shipDestinationValues);
        shipDestinationSpinner.setAdapter(shipDestinationAdapter);
        if(shipDestinationSavedIndex != -1){
            shipDestinationSpinner.setSelection(shipDestinationSavedIndex);
        }
        shipDestinationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String selectedShipDestination = shipDestinationSpinner.getSelectedItem().toString();
                saveShipDesintation(selectedShipDestination);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        //Ship notes
        shipNotesEditText = view.findViewById(R.id.complete_ordered_item_ship_notes);
        // Empty or null notes leave the field blank rather than showing the text "null".
        if(!TextUtils.isEmpty(savedShipNotes)){
            shipNotesEditText.setText(savedShipNotes);
        }
        shipNotesEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every keystroke writes the whole notes text to the call row, so the stored value
                // always matches the field.
                String notes = shipNotesEditText.getText().toString();
                saveShipNotes(notes);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        //Handle initial visibility
        shipMethodDestLayout.setVisibility(mAdapter.getCount() <= 0? View.GONE : View.VISIBLE);

        //Listener Implementations
        addOrderedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // `false` opens the manual entry screen; the scan button passes `true` to open the
                // barcode scanner instead.
                transitionToAddOrderedItem(false);
            }
        });

        scanButton = view.findViewById(R.id.complete_call_ordered_scan_button);
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                transitionToAddOrderedItem(true);
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Replaces the adapter's data with `updatedList`. A `passedIndex` other than -1 then removes
     * the adapter item at that position, and `isEdit` false appends `p`. `onActivityResult` calls
     * it with (false, -1) for an add, (true, -1) for an edit and (true, index) for a delete. The
     * same list is then saved under "completed_part_ordered". The ship settings section is shown
     * only while the adapter holds at least one part.
     */
    public void updatePartList(Part p, ArrayList<Part> updatedList, boolean isEdit, int passedIndex){
        //Update adapter
        mAdapter.setData(updatedList);
        if(passedIndex != -1){
            Part c = mAdapter.getItem(passedIndex);
            mAdapter.remove(c);
        }
        if(!isEdit) {
            //Append to adapter
            mAdapter.add(p);
        }
        mAdapter.notifyDataSetChanged();

        //Save preferences
        PreferenceHelper.setEnteredArrayListForCall(getContext(), mCallId, "completed_part_ordered", new ArrayList<Part>(updatedList));

        //Handle showing/hiding ship method
        shipMethodDestLayout.setVisibility(mAdapter.getCount() > 0? View.VISIBLE : View.GONE);

        //Reset view
        if(shipMethodDestLayout.getVisibility() == View.GONE){
            // When the last part is removed the shipping section collapses, so the view scrolls
            // back to the top.
            scrollView.scrollTo(0,0);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every launch from this fragment uses request code 3. A screen closed without `setResult`
        // (for example with the back button) returns null data and is ignored here.
        if((data == null) || (requestCode != 3)){
            return;
        }
        // Result 1 is sent by `CompletePartAddOrderedItem` when the item code is not yet in the
        // stored list.
        if(resultCode == 1){ //Succesfully got part, add to list
            Part completedPart = new Part();
            completedPart.setItemCode(data.getStringExtra("passed_part_name"));
            // A missing quantity extra is read as 1.
            completedPart.setQuantity(data.getIntExtra("passed_part_quantity",1));
            completedPart.setCompleteType(data.getStringExtra("passed_part_type"));
            completedPart.setForceBill(data.getBooleanExtra("passed_part_force_bill",false));
            completedPart.setSerial(data.getStringExtra("passed_part_serial"));

            completedParts.add(completedPart);
            updatePartList(completedPart,new ArrayList<Part>(completedParts),false,-1);
        }
        else if(resultCode == 2){ //Edited part at index
            Part completedPart = new Part();
            completedPart.setItemCode(data.getStringExtra("passed_part_name"));
            completedPart.setQuantity(data.getIntExtra("passed_part_quantity",1));
            completedPart.setCompleteType(data.getStringExtra("passed_part_type"));
            completedPart.setForceBill(data.getBooleanExtra("passed_part_force_bill",false));
            completedPart.setSerial(data.getStringExtra("passed_part_serial"));

            // A missing position extra gives -1, which fails the bounds check and is only logged.
            int indexToEdit = data.getIntExtra("passed_position",-1);
            if((indexToEdit >=0) && (indexToEdit < completedParts.size())){
                // The entry is replaced in place. `CompletePartAddOrderedItem` also sends result 2
                // when it merges a quantity into an existing entry; in that case the part at that
                // index is replaced by one holding the summed quantity.
                completedParts.set(indexToEdit,completedPart);
                updatePartList(completedPart,new ArrayList<Part>(completedParts),true,-1);
            }
            else{
                SystemLog.LogError(TAG,"ERROR! Index out of bounds. Index passed: " + indexToEdit);
            }
        }
        else if(resultCode == 3){ //Deleted part at index
            Part completedPart = new Part();
            completedPart.setItemCode(data.getStringExtra("passed_part_name"));
            completedPart.setQuantity(data.getIntExtra("passed_part_quantity",1));
            completedPart.setCompleteType(data.getStringExtra("passed_part_type"));
            completedPart.setForceBill(data.getBooleanExtra("passed_part_force_bill",false));
            completedPart.setSerial(data.getStringExtra("passed_part_serial"));

            int indexToDelete = data.getIntExtra("passed_position",-1);
            // The index must fall in 0..size-1. For a list of 3 parts, position 3 is logged and
            // nothing is removed.
            if((indexToDelete >=0) && (indexToDelete < completedParts.size())){
                completedParts.remove(indexToDelete);
                updatePartList(completedPart,new ArrayList<Part>(completedParts),true, indexToDelete);
            }
            else{
                SystemLog.LogError(TAG,"ERROR! Index out of bounds. Index passed: " + indexToDelete);
            }
        }
        else if(resultCode == -1){ //Scanned success

            // Result -1 is `Activity.RESULT_OK`, which the scanner started in
            // `startCameraActivity` returns; the scanned text is read from the extra named by a
            // string resource.
            String scanQr = data.getStringExtra(getResources().getString(R.string.BARCODE_CONTENT_DATA_ID));
            if(TextUtils.isEmpty(scanQr)){
                SystemLog.LogError(TAG,"Could not read barcode.");
            }
            else{
                mItemCode = scanQr;
                // The quantity is reset to 0 so that `addItemFromScan` adds nothing unless a
                // positive quantity is confirmed in the dialog.
                mItemQuantity = 0;
                mItemSerial = "";
                showQuantityInputView(scanQr);
            }
        }
    }

    //Barcode handling
    private void showQuantityInputView(String scanCode){
        // Builds a dialog titled with the scanned code, containing a numeric `EditText` inside a
        // padded vertical `LinearLayout`.
        AlertDialog.Builder quantityDialogBuilder = new AlertDialog.Builder(getContext(), R.style.AlertDialogTheme);
        quantityDialogBuilder.setTitle(getResources().getString(R.string.inventory_item_number_plain,scanCode));
        quantityDialogBuilder.setMessage(R.string.inventory_item_please_type_in_quantity);
        final EditText quantityInput = new EditText(getContext());
        quantityInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        quantityInput.setHint(getResources().getString(R.string.inventory_item_type_in_quantity));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        LinearLayout parent = new LinearLayout(getContext());
        parent.setOrientation(LinearLayout.VERTICAL);
        parent.setLayoutParams(lp);
        parent.setPadding(80, 80, 80, 80);
        parent.addView(quantityInput);

        quantityDialogBuilder.setView(parent);
        quantityDialogBuilder.setPositiveButton(R.string.button_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                quantityInput.clearFocus();
                DialogHelper.hideKeyboardFrom(getContext(),quantityInput);
                String quantityEntered = quantityInput.getText().toString().trim();

                // An empty entry closes the dialog without adding anything. Text that `parseInt`
                // rejects, such as a value beyond the int range, is logged and also adds nothing.
                // For example "12" sets `mItemQuantity` to 12 and the part is added.
                if(!TextUtils.isEmpty(quantityEntered)){
                    try {
                        mItemQuantity = Integer.parseInt(quantityEntered);
                    } catch (NumberFormatException e) {
                        SystemLog.LogError(TAG,"Invalid quantity: " + quantityEntered);
                        return;
                    }
                    addItemFromScan();
                }
            }
        });
        quantityDialogBuilder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                quantityInput.clearFocus();
            }
        });
        AlertDialog quantityDialog = quantityDialogBuilder.create();
        // Clearing these window flags lets the dialog's `EditText` take focus and bring up the
        // soft keyboard, and `SOFT_INPUT_STATE_VISIBLE` asks for the keyboard to open when the
        // dialog shows.
        quantityDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        quantityDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        quantityDialog.show();
        quantityInput.requestFocus();
    }

    private void addItemFromScan(){
        // Both a code and a quantity above zero are required, so a confirmed quantity of 0 is
        // silently dropped.
        if(!TextUtils.isEmpty(mItemCode) && (mItemQuantity > 0)) {
            Part scannedPart = new Part();
            scannedPart.setItemCode(mItemCode);
            scannedPart.setSerial(mItemSerial);
            scannedPart.setQuantity(mItemQuantity);
            scannedPart.setForceBill(false);
            // This type matches the one the manual entry screen sends. A scanned part is always
            // appended as a new entry, even when the same code is already in the list.
            scannedPart.setCompleteType("PART ORDERED");

            completedParts.add(scannedPart);
            updatePartList(scannedPart, new ArrayList<Part>(completedParts), false, -1);
        }
    }

    private void transitionToAddOrderedItem(final boolean isFromScan){
        ServiceCallTable svcTable = new ServiceCallTable(getContext());
        Cursor callCursor = svcTable.getServiceCallCursor(mCallId);
        callCursor.moveToFirst();
        String closeStatus = svcTable.getValue(callCursor,"closeStatus");
        callCursor.close();

        // Any close status other than "P" (case-insensitive), including an empty or null one,
        // requires the user to confirm first. Cancel closes the dialog and changes nothing.
        if(TextUtils.isEmpty(closeStatus) || (!closeStatus.equalsIgnoreCase("P"))){
            AlertDialog.Builder warningDialogBuilder = new AlertDialog.Builder(getContext());
            warningDialogBuilder.setTitle(getResources().getString(R.string.title_warning));
            warningDialogBuilder.setMessage(getResources().getString(R.string.complete_parts_this_operation_will_change_close_status_to_no_parts));
            warningDialogBuilder.setPositiveButton(getResources().getString(R.string.button_yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ContentValues cv = new ContentValues();
                    // The close status is stored before the add screen or scanner opens, and the
                    // static flag in `CompleteGeneralFragment` is set alongside it.
                    cv.put("closeStatus" ,"P");
                    new ServiceCallTable(getContext()).updateServiceCall(mCallId,cv);
                    CompleteGeneralFragment.needsToUpdateCloseStatus = true;
                    if(isFromScan){
                        startCameraActivity();
                    }
                    else {
                        Intent transitionIntent = new Intent(getActivity(), CompletePartAddOrderedItem.class);
                        transitionIntent.putExtra("passed_call_id", mCallId);
                        startActivityForResult(transitionIntent, 3);
                    }
                }
            });
            warningDialogBuilder.setNegativeButton(getResources().getString(R.string.button_cancel),null);
            warningDialogBuilder.show();
        }
        else{


            // The call is already in status "P", so the chosen input path opens with no prompt.
            if (isFromScan) {
                startCameraActivity();
            } else {
                Intent transitionIntent = new Intent(getActivity(), CompletePartAddOrderedItem.class);
                transitionIntent.putExtra("passed_call_id", mCallId);
                startActivityForResult(transitionIntent, 3);
            }
        }
    }

    private void startCameraActivity(){
        // `forSupportFragment` makes the scan result come back to this fragment's
        // `onActivityResult`. Because it shares request code 3 with the other screens, only result
        // code -1 marks a scan.
        IntentIntegrator scanIntegrator = IntentIntegrator.forSupportFragment(this);
        scanIntegrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
        scanIntegrator.setPrompt(getResources().getString(R.string.hint_please_scan_barcode_equipment_to_search));
        scanIntegrator.setCameraId(0);  // Use a specific camera of the device
        startActivityForResult(scanIntegrator.createScanIntent(),3);
        // The static flag on `Complete` is set right after the scanner is launched.
        Complete.needsToResolveNestedFragmentResult = true;
    }

    /**
     * Each of these three savers writes a single column of the call row for `mCallId`.
     */
    private void saveShipNotes(String shipNotes){
        ContentValues cv = new ContentValues();
        cv.put("ShipNotes",shipNotes);
        mSvcTable.updateServiceCall(mCallId,cv);
    }

    private void saveShipMethod(String shipMethod){
        ContentValues cv = new ContentValues();
        cv.put("ShipMethod",shipMethod);
        mSvcTable.updateServiceCall(mCallId,cv);
    }

    private void saveShipDesintation(String shipDestination){
        ContentValues cv = new ContentValues();
        cv.put("ShipDestination",shipDestination);
        mSvcTable.updateServiceCall(mCallId,cv);
    }

    /**
     * Called by `CompletePartArrayAdapter` when a list row is chosen. The detail screen is
     * launched with request code 3, so its result is handled by `onActivityResult` like the
     * others.
     */
    @Override
    public void partSelected(Intent detailIntent) {
        startActivityForResult(detailIntent,3);
    }

}
