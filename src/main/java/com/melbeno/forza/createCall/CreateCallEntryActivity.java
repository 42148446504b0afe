/*
 * Builds a service-call entry screen from an equipment card or an active customer, each looked up
 * by a key in the launching intent. It shows read-only details, fills the choice spinners from
 * local tables and sends the finished call as an XML string. When an equipment key was passed,
 * onCreate also starts an async contract search, and its callback reveals the contract spinner
 * only if contracts were found. A non-empty subject enables Submit, and submitNewCall maps each
 * spinner position to its backing list, builds the XML and hands it to CreateCallHandler with this
 * activity as listener. onPostCompleted closes the progress dialog and shows the outcome; the
 * processing flag is cleared only when that dialog is dismissed, and a success finishes with
 * COMPLETED_CREATE_CALL.
 */
package com.melbeno.forza.createCall;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melbeno.forza.ForzaApp;
import com.melbeno.forza.R;
import com.melbeno.forza.database.AppDataTable;
import com.melbeno.forza.database.CreateCallActiveCustomerTable;
import com.melbeno.forza.database.CreateCallEquipmentCardTable;
import com.melbeno.forza.database.CreateCallServiceContractTable;
import com.melbeno.forza.database.TechsTable;
import com.melbeno.forza.handler.CreateCallHandler;
import com.melbeno.forza.handler.CreateCallServiceContractHandler;
import com.melbeno.forza.model.AppDataItem;
import com.melbeno.forza.model.CreateCallActiveCustomer;
import com.melbeno.forza.model.CreateCallEquipmentCard;
import com.melbeno.forza.model.CreateCallServiceContract;
import com.melbeno.forza.model.Tech;
import com.melbeno.forza.transport.AsyncRequest;
import com.melbeno.forza.transport.OnTaskCompleted;
import com.melbeno.forza.util.SystemLog;

import java.util.ArrayList;
import java.util.Vector;

public class CreateCallEntryActivity extends AppCompatActivity implements CreateCallHandler.CreateCallHandlerListener {

  public final static String TAG = "CreateCallEntry";
  /**
   * Intent extra keys. When the equipment key is non-empty, it decides every displayed and
   * submitted customer value over the business partner key.
   */
  public final static String PASSED_BUSINESS_PARTNER_BPID = "create_call_passed_business_partner_bpId";
  public final static String PASSED_EQUIPMENT_INSID = "create_call_passed_equipment_insid";

  /**
   * Result code passed to setResult only when the success dialog is dismissed; other exits through
   * finish set no result here.
   */
  public final static int COMPLETED_CREATE_CALL = 33333333;

  /**
   * True while the subject field holds at least one character; it gates both the Submit item's
   * enabled state and the call to submitNewCall.
   */
  private boolean mAllowedToSubmitCall;
  /**
   * Blocks a second submission while one is in flight; submitNewCall sets it and the outcome
   * dialogs clear it.
   */
  private boolean mProcessingCreateCallRequest;

  /**
   * Kept so the subject watcher can toggle it; stays null until onCreateOptionsMenu runs.
   */
  private MenuItem submitMenuItem;

  /**
   * At most one progress dialog is held: showSearchDialog replaces any earlier one and
   * closeSearchDialog nulls the field.
   */
  private ProgressDialog pDialog;

  // Passed Values to Class
  private String mBusinessPartnerKey;
  private String mEquipmentKey;

  // Entity Models
  private CreateCallActiveCustomer activeCustomer;
  private CreateCallEquipmentCard equipmentCard;
  private ArrayList<Tech> techList;
  /**
   * Set from whether an equipment key was passed. It picks equipmentCard over activeCustomer in
   * every display and submission branch.
   */
  private boolean mEquipmentLoaded;
  /**
   * Each list is read by its spinner's selected position in submitNewCall, so it must keep the
   * same order and length as the labels in that spinner.
   */
  private Vector<AppDataItem> originList;
  private Vector<AppDataItem> problemTypeList;
  private Vector<AppDataItem> problemSubTypeList;
  private Vector<AppDataItem> callTypeList;
  /**
   * Filled only by the contract search callback, and read in submitNewCall only when the contract
   * layout is visible.
   */
  private Vector<CreateCallServiceContract> serviceContractList;

  // UI Elements
  private TextView customerNameTextView;
  private TextView machineAddressTextView;
  private TextView siteInformationTextView;
  private TextView locationTextView;
  private TextView equipmentIdTextView;
  private TextView serialTextView;
  private TextView itemCodeTextView;
  private TextView descriptionTextView;
  private TextView modelTextView;

  private EditText subjectEditText;
  private EditText callRemarksEditText;

  private Spinner prioritySpinner;
  private Spinner technicianSpinner;
  private Spinner originSpinner;
  private Spinner problemTypeSpinner;
  private Spinner problemSubTypeSpinner;
  private Spinner callTypeSpinner;

  private LinearLayout serviceContractLayout;
  private Spinner serviceContractSpinner;

  private static final String P_LOW = "Low";
  private static final String P_MEDIUM = "Medium";
  private static final String P_HIGH = "High";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_create_call_entry);
    ForzaApp.setCurrentActivity(this);
    setTitle(getResources().getString(R.string.create_call_entry_title));

    // Submit stays disallowed until the subject watcher sees text.
    mAllowedToSubmitCall = false;
    mProcessingCreateCallRequest = false;
    Intent intent = getIntent();
    mBusinessPartnerKey = intent.getStringExtra(PASSED_BUSINESS_PARTNER_BPID);
    mEquipmentKey = intent.getStringExtra(PASSED_EQUIPMENT_INSID);

    // Each table lookup runs only when its key is non-empty.
    if (!TextUtils.isEmpty(mBusinessPartnerKey)) {
      activeCustomer = CreateCallActiveCustomerTable.getActiveCustomer(mBusinessPartnerKey);
    }

    if (!TextUtils.isEmpty(mEquipmentKey)) {
      equipmentCard = CreateCallEquipmentCardTable.getEquipmentCardWithInsId(mEquipmentKey);
    }

    mEquipmentLoaded = (!TextUtils.isEmpty(mEquipmentKey));

    this.customerNameTextView = (TextView) this.findViewById(R.id.create_call_entry_customer_name);
    this.customerNameTextView.setText(this.mEquipmentLoaded ? this.equipmentCard.getCustmrName() : this.activeCustomer.getName());

    String machineAddress;
    String machineStreet = "";
    String machineBlock = "";
    String machineCity = "";
    String machineState = "";
    String machineZipCode = "";
    String machineAddressCombined = "";

    machineStreet = this.mEquipmentLoaded ? this.equipmentCard.getStreet() : this.activeCustomer.getAddress();
    machineBlock = this.mEquipmentLoaded ? this.equipmentCard.getBlock() : "";
    machineCity = this.mEquipmentLoaded ? this.equipmentCard.getCity() : this.activeCustomer.getCity();
    machineState = this.mEquipmentLoaded ? this.equipmentCard.getState() : this.activeCustomer.getState1();
    machineZipCode = this.mEquipmentLoaded ? this.equipmentCard.getZipCode() : this.activeCustomer.getZipCode();

    // Null or empty parts become "" so the concatenation below never shows the text null.
    machineStreet = TextUtils.isEmpty(machineStreet) ? "" : machineStreet;
    machineBlock = TextUtils.isEmpty(machineBlock) ? "" : machineBlock;
    machineCity = TextUtils.isEmpty(machineCity) ? "" : machineCity;
    machineState = TextUtils.isEmpty(machineState) ? "" : machineState;
    machineZipCode = TextUtils.isEmpty(machineZipCode) ? "" : machineZipCode;

    // Separators are kept whatever parts are empty. For example, street "12 Oak St", empty block,
    // city "Reno", state "NV" and zip "89501" give "12 Oak St  Reno, NV 89501", with a doubled
    // space where the block is missing.
    machineAddressCombined = machineStreet + " " + machineBlock + " " + machineCity + ", " + machineState + " " + machineZipCode;
    // Only when all five parts are empty does the label show "N/A". A single non-empty part yields
    // the combined string, separators included.
    machineAddress = (TextUtils.isEmpty(machineStreet) && TextUtils.isEmpty(machineBlock) && TextUtils.isEmpty(machineCity) && TextUtils.isEmpty(machineState) && TextUtils.isEmpty(machineZipCode)) ? "N/A" : machineAddressCombined;

    this.machineAddressTextView = (TextView) this.findViewById(R.id.create_call_entry_machine_address);
    this.machineAddressTextView.setText(machineAddress);

    this.siteInformationTextView = (TextView) this.findViewById(R.id.create_call_entry_site_information);
    // Site, location and the identifier fields below come only from the equipment card. In the
    // customer-only case, or when a card value is empty, they show "N/A".
    this.siteInformationTextView.setText(this.mEquipmentLoaded ? (TextUtils.isEmpty(this.equipmentCard.getSiteInfo()) ? "N/A" : this.equipmentCard.getSiteInfo()) : "N/A");

    this.locationTextView = (TextView) this.findViewById(R.id.create_call_entry_location);
    this.locationTextView.setText(this.mEquipmentLoaded ? (TextUtils.isEmpty(this.equipmentCard.getLocation()) ? "N/A" : this.equipmentCard.getLocation()) : "N/A");

    this.equipmentIdTextView = (TextView) this.findViewById(R.id.create_call_entry_equipment_id);
    this.equipmentIdTextView.setText(this.mEquipmentLoaded ? (TextUtils.isEmpty(this.equipmentCard.getEquipID()) ? "N/A" : this.equipmentCard.getEquipID()) : "N/A");

    this.serialTextView = (TextView) this.findViewById(R.id.create_call_entry_serial);
    this.serialTextView.setText(this.mEquipmentLoaded ? (TextUtils.isEmpty(this.equipmentCard.getManufSN()) ? "N/A" : this.equipmentCard.getManufSN()) : "N/A");

    this.itemCodeTextView = (TextView) this.findViewById(R.id.create_call_entry_item_code);
    this.itemCodeTextView.setText(this.mEquipmentLoaded ? (TextUtils.isEmpty(this.equipmentCard.getItemCode()) ? "N/A" : this.equipmentCard.getItemCode()) : "N/A");

    this.descriptionTextView = (TextView) this.findViewById(R.id.create_call_entry_description);
    this.descriptionTextView.setText(this.mEquipmentLoaded ? (TextUtils.isEmpty(this.equipmentCard.getItemName()) ? "N/A" : this.equipmentCard.getItemName()) : "N/A");

    this.modelTextView = (TextView) this.findViewById(R.id.create_call_entry_model);
    this.modelTextView.setText(this.mEquipmentLoaded ? (TextUtils.isEmpty(this.equipmentCard.getModel()) ? "N/A" : this.equipmentCard.getModel()) : "N/A");

    this.prioritySpinner = (Spinner) this.findViewById(R.id.create_call_entry_spinner_priority);
    Vector<String> priorities = new Vector<>();
    priorities.add(P_LOW);
    priorities.add(P_MEDIUM);
    priorities.add(P_HIGH);

    ArrayAdapter adapter_priority = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, priorities);
    this.prioritySpinner.setAdapter(adapter_priority);
    // Index 1 is Medium in the list built above; submitNewCall later turns the label into L, M or
    // H.
    this.prioritySpinner.setSelection(1); // defaulted to Medium

    this.technicianSpinner = (Spinner) this.findViewById(R.id.create_call_entry_spinner_technician);
    // Labels are built in techList order, so the selected position picks the same Tech in
    // submitNewCall.
    techList = TechsTable.getTechListAsModel(TechsTable.getTechList());
    Vector<String> techs = new Vector<>();
    for (Tech tech : techList) {
      // The address variable is reused as scratch here; each label is first name, comma, last
      // name, for example "Ann, Lee".
      machineAddressCombined = "";
      machineAddressCombined = machineAddressCombined + tech.getFirst_name() + ", " + tech.getLast_name();
      techs.add(machineAddressCombined);
    }

    ArrayAdapter adapter_tech = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, techs);
    this.technicianSpinner.setAdapter(adapter_tech);

    this.originSpinner = (Spinner) this.findViewById(R.id.create_call_entry_spinner_origin);
    // The item list and the labels are both read from this one cursor, which is closed only after
    // both reads.
    Cursor cursor = AppDataTable.getDataList(AppDataItem.ORIGIN_TYPE);
    this.originList = AppDataTable.getAsAppDataItemList(cursor);
    Vector<String> originItems = AppDataTable.getListAsString(cursor);
    ArrayAdapter adapter_origin = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, originItems);
    this.originSpinner.setAdapter(adapter_origin);
    cursor.close();

    this.problemTypeSpinner = (Spinner) this.findViewById(R.id.create_call_entry_spinner_problem_type);
    Cursor problemTypes = AppDataTable.getDataList(AppDataItem.PROBLEM_TYPE);
    this.problemTypeList = AppDataTable.getAsAppDataItemList(problemTypes);
    Vector<String> problemTypeItems = AppDataTable.getListAsString(problemTypes);
    ArrayAdapter adapter_problemType = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, problemTypeItems);
    problemTypes.close();
    this.problemTypeSpinner.setAdapter(adapter_problemType);

    this.problemSubTypeSpinner = (Spinner) this.findViewById(R.id.create_call_entry_spinner_problem_sub_type);
    Cursor problemSubTypes = AppDataTable.getDataList(12);
    this.problemSubTypeList = AppDataTable.getAsAppDataItemList(problemSubTypes);
    Vector<String> problemSubTypeItems = AppDataTable.getListAsString(problemSubTypes);
    ArrayAdapter adapter_problemSubType = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, problemSubTypeItems);
    problemSubTypes.close();
    this.problemSubTypeSpinner.setAdapter(adapter_problemSubType);

    this.callTypeSpinner = (Spinner) this.findViewById(R.id.create_call_entry_spinner_call_type);
    Cursor callTypes = AppDataTable.getDataList(AppDataItem.CALL_TYPE);
    this.callTypeList = AppDataTable.getAsAppDataItemList(callTypes);
    Vector<String> callTypeItems = AppDataTable.getListAsString(callTypes);
    ArrayAdapter adapter_callType = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, callTypeItems);
    callTypes.close();
    this.callTypeSpinner.setAdapter(adapter_callType);

    this.serviceContractSpinner = (Spinner) this.findViewById(R.id.create_call_entry_spinner_service_contract);
    this.serviceContractLayout = (LinearLayout) this.findViewById(R.id.create_call_entry_spinner_service_contract_layout);
    // Hidden by default. Only the contract search callback can reveal it, and submitNewCall uses
    // this visibility to decide whether to send a contract id.
    this.serviceContractLayout.setVisibility(View.GONE);
    if (this.mEquipmentLoaded) {
      // Get Service Contracts
      OnTaskCompleted contractSearchCompleted = new OnTaskCompleted() {
        @Override
        public void onTaskCompleted(boolean result) {
          CreateCallEntryActivity.this.closeSearchDialog();
          CreateCallEntryActivity.this.serviceContractList = CreateCallServiceContractTable.getServiceContracts();
          if (!CreateCallEntryActivity.this.serviceContractList.isEmpty()) {
            LinearLayout layout = (LinearLayout)findViewById(R.id.create_call_entry_spinner_service_contract_layout);
            layout.setVisibility(View.VISIBLE);

            // Setup Service Contract Spinner
            Vector<String> contractItems = new Vector<>();
            for (CreateCallServiceContract contract : CreateCallEntryActivity.this.serviceContractList) {
              contractItems.add(contract.getDescription());
            }
            ArrayAdapter adapter_contracts = new ArrayAdapter(CreateCallEntryActivity.this, android.R.layout.simple_spinner_dropdown_item, contractItems);
            CreateCallEntryActivity.this.serviceContractSpinner.setAdapter(adapter_contracts);
          }
        }
      };
      // The search is keyed by the card's customer and InsID values.
      CreateCallServiceContractHandler contractRequest = new CreateCallServiceContractHandler(this.equipmentCard.getCustomer(), this.equipmentCard.getInsID());
      AsyncRequest contractAsyncRequest = new AsyncRequest(contractRequest, contractSearchCompleted);
      contractAsyncRequest.execute();
      // The dialog is shown right after execute and is closed by closeSearchDialog in the callback
      // above.
      showSearchDialog(getResources().getString(R.string.create_call_entry_searching_contracts));
    }

    this.subjectEditText = (EditText) this.findViewById(R.id.create_call_entry_subject_edit_text);
    this.subjectEditText.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Any length above zero counts, so a subject of only spaces also enables Submit.
        mAllowedToSubmitCall = (s.length() > 0);
        // The menu may not be inflated yet; in that case onCreateOptionsMenu applies the flag
        // itself.
        if (CreateCallEntryActivity.this.submitMenuItem != null) {
          CreateCallEntryActivity.this.submitMenuItem.setEnabled(mAllowedToSubmitCall);
        }
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    });

    this.callRemarksEditText = (EditText) this.findViewById(R.id.create_call_entry_call_remarks_edit_text);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.menu_create_call_entry, menu);
    this.submitMenuItem = menu.findItem(R.id.menu_create_call_entry_submit);
    // Reapplies the flag in case the subject changed before the menu existed.
    this.submitMenuItem.setEnabled(mAllowedToSubmitCall);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The Up button leaves without submitting, and the overridden finish also hides the keyboard.
    if (item.getItemId() == android.R.id.home) {
      finish();
      return true;
    }

    if (item.getItemId() == R.id.menu_create_call_entry_submit) {
      // Both conditions are required: a non-empty subject and no submission already in flight.
      if (mAllowedToSubmitCall && !mProcessingCreateCallRequest) {
        submitNewCall();
      }
    }

    // The submit branch does not return early, so the superclass also sees the item and its result
    // is returned.
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void finish() {
    // Hides the keyboard on every exit through finish, including the one after a successful call.
    closeKeyboard();
    super.finish();
  }

  private void showSearchDialog(String message) {
    // Closing first keeps pDialog pointing at the only dialog on screen.
    closeSearchDialog();
    this.pDialog = new ProgressDialog(this);
    this.pDialog.setMessage(message);
    this.pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    this.pDialog.show();
  }

  private void closeSearchDialog() {
    if (this.pDialog != null) {
      if (this.pDialog.isShowing()) {
        this.pDialog.dismiss();
      }
      // Nulled so that a later close does nothing.
      this.pDialog = null;
    }
  }

  private void submitNewCall() {
    // Set first so that any further Submit taps are ignored. Only the dismiss listeners in
    // onPostCompleted clear it again; a failure to load the values shows the failure dialog.
    this.mProcessingCreateCallRequest = true;
    String subject = this.subjectEditText.getText().toString();
    subject = TextUtils.isEmpty(subject) ? "" : subject;
    String remarks = this.callRemarksEditText.getText().toString();
    remarks = TextUtils.isEmpty(remarks) ? "" : remarks;
    String serviceContractId = "";
    String priority = this.prioritySpinner.getSelectedItem().toString();
    // Maps the label to one letter: "Low" to L, "High" to H, and anything else, Medium included,
    // to M.
    priority = priority.equals(P_LOW) ? "L" : priority.equals(P_HIGH) ? "H" : "M";
    String origin = "";
    String problemType = "";
    String problemSubType = "";
    String callType = "";
    String customerId = "";
    String itemCode = "";
    String equipmentId = "";
    String serialNumber = "";
    String internalSerialNumber = "";
    String technicianId = "";
    try {
      // The layout is visible only if the contract search found at least one contract, so
      // serviceContractList is set whenever it is read here.
      if (this.serviceContractLayout.getVisibility() == View.VISIBLE) {
        CreateCallServiceContract contract = this.serviceContractList.get(this.serviceContractSpinner.getSelectedItemPosition());
        serviceContractId = contract.getContractId();
      }

      // Each spinner position indexes its backing list directly. An empty spinner reports position
      // -1, and Vector.get then throws, which lands in the catch below.
      origin = this.originList.get(this.originSpinner.getSelectedItemPosition()).getKey();
      problemType = this.problemTypeList.get(this.problemTypeSpinner.getSelectedItemPosition()).getKey();
      problemSubType = this.problemSubTypeList.get(this.problemSubTypeSpinner.getSelectedItemPosition()).getKey();
      callType = this.callTypeList.get(this.callTypeSpinner.getSelectedItemPosition()).getKey();
      // The customer code comes from the equipment card when one was loaded, otherwise from the
      // active customer's BpId; a null becomes "".
      customerId = (!this.mEquipmentLoaded) ? this.activeCustomer.getBpId() : "";
      customerId = this.mEquipmentLoaded ? this.equipmentCard.getCustomer() : customerId;
      customerId = TextUtils.isEmpty(customerId) ? "" : customerId;
      itemCode = this.mEquipmentLoaded ? this.equipmentCard.getItemCode() : "";
      itemCode = TextUtils.isEmpty(itemCode) ? "" : itemCode;
      equipmentId = this.mEquipmentLoaded ? this.equipmentCard.getInsID() : "";
      equipmentId = TextUtils.isEmpty(equipmentId) ? "" : equipmentId;
      serialNumber = this.mEquipmentLoaded ? this.equipmentCard.getManufSN() : "";
      serialNumber = TextUtils.isEmpty(serialNumber) ? "" : serialNumber;
      internalSerialNumber = this.mEquipmentLoaded ? this.equipmentCard.getEquipID() : "";
      internalSerialNumber = TextUtils.isEmpty(internalSerialNumber) ? "" : internalSerialNumber;
      // The technician id is the selected Tech's employee number converted with String.valueOf.
      technicianId = String.valueOf(this.techList.get(this.technicianSpinner.getSelectedItemPosition()).getEmployee_num());
    } catch (Exception ex) {
      // The internal serial number is dropped whenever any value fails to load
      internalSerialNumber = "";
      SystemLog.LogException(TAG, "Unable to set string value for create call submission.", ex);
      // Returning here means no request is sent; the empty message leaves only the fixed failure
      // text in the dialog.
      onPostCompleted(false, "");
      return;
    }

    // The body is built by string concatenation. Values go through TextUtils.htmlEncode so
    // characters such as < and & are written as entities; Technician and Priority are appended as
    // they are.
    String newServiceCallXmlData = "";
    newServiceCallXmlData += "<AddServiceCallData>";
    newServiceCallXmlData += "<CustomerCode>" + TextUtils.htmlEncode(customerId) + "</CustomerCode>";
    // Equipment elements are written only for equipment-based calls. A customer-only call goes
    // from CustomerCode straight to Subject.
    if (this.mEquipmentLoaded) {
      newServiceCallXmlData += "<ItemCode>" + TextUtils.htmlEncode(itemCode) + "</ItemCode>";
      newServiceCallXmlData += "<EquipmentCardId>" + TextUtils.htmlEncode(equipmentId) + "</EquipmentCardId>";
      newServiceCallXmlData += "<ManufSN>" + TextUtils.htmlEncode(serialNumber) + "</ManufSN>";
      newServiceCallXmlData += "<InternalSN>" + TextUtils.htmlEncode(internalSerialNumber) + "</InternalSN>";
    }
    newServiceCallXmlData += "<Subject>" + TextUtils.htmlEncode(subject) + "</Subject>";
    newServiceCallXmlData += "<Remarks>" + TextUtils.htmlEncode(remarks) + "</Remarks>";
    newServiceCallXmlData += "<Origin>" + TextUtils.htmlEncode(origin) + "</Origin>";
    newServiceCallXmlData += "<ProblemType>" + TextUtils.htmlEncode(problemType) + "</ProblemType>";
    newServiceCallXmlData += "<ProblemSubType>" + TextUtils.htmlEncode(problemSubType) + "</ProblemSubType>";
    newServiceCallXmlData += "<CallType>" + TextUtils.htmlEncode(callType) + "</CallType>";
    newServiceCallXmlData += "<Technician>" + technicianId + "</Technician>";
    newServiceCallXmlData += "<Priority>" + priority + "</Priority>";
    // ContractID is left out when no contract id was picked up, as when the contract layout stayed
    // hidden.
    if (serviceContractId.length() > 0) {
      newServiceCallXmlData += "<ContractID>" + TextUtils.htmlEncode(serviceContractId) + "</ContractID>";
    }
    newServiceCallXmlData += "</AddServiceCallData>";
    // The keyboard is hidden before the progress dialog appears.
    closeKeyboard();

    SystemLog.LogInfo(TAG, "Preparing Service Call to be created:\n" + newServiceCallXmlData);
    // This activity is passed as the listener, so the outcome arrives in onPostCompleted; the
    // AsyncRequest gets no completion callback of its own.
    CreateCallHandler request = new CreateCallHandler(newServiceCallXmlData, this);
    AsyncRequest asyncRequest = new AsyncRequest(request, null);
    asyncRequest.execute();
    showSearchDialog(getResources().getString(R.string.create_call_entry_adding_service_call));
  }

  private void closeKeyboard() {
    InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
    // Uses the subject field's window token, then takes focus from both text fields.
    imm.hideSoftInputFromWindow(subjectEditText.getWindowToken(), 0);
    subjectEditText.clearFocus();
    callRemarksEditText.clearFocus();
  }

  @Override
  public void onPostCompleted(boolean success, String returnMessage) {
    // Closes the progress dialog from submitNewCall before either outcome dialog is shown.
    closeSearchDialog();
    if (success) {
      SystemLog.LogInfo(TAG, "Successfully Create New Service Call. " + returnMessage);
      // The dialog is built on ForzaApp's current activity, which onCreate set to this one.
      AlertDialog.Builder alertDialog = new AlertDialog.Builder(ForzaApp.getCurrentActivity());
      alertDialog.setTitle("Successfully added Service Call");
      alertDialog.setMessage(returnMessage);
      alertDialog.setCancelable(false);
      alertDialog.setNeutralButton("OK", null);
      // Clearing the flag, setting the result and finishing all wait for dismissal. The OK button
      // has no listener of its own and simply dismisses the dialog.
      alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
          CreateCallEntryActivity.this.mProcessingCreateCallRequest = false;
          CreateCallEntryActivity.this.setResult(COMPLETED_CREATE_CALL);
          CreateCallEntryActivity.this.finish();
        }
      });
      alertDialog.show();
    } else {
      SystemLog.LogError(TAG, "Failed to submit New Call. Return Message: " + returnMessage);
      AlertDialog.Builder alertDialog = new AlertDialog.Builder(ForzaApp.getCurrentActivity());
      alertDialog.setTitle("Failed to add Service Call!");
      alertDialog.setMessage("Failed to add Service Call! Your Service call submission was not successful. Please try again or call into office. " + returnMessage);
      alertDialog.setCancelable(false);
      alertDialog.setNeutralButton("OK", null);
      // Only the flag is cleared, so the form keeps its values and the user can submit again.
      alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
          CreateCallEntryActivity.this.mProcessingCreateCallRequest = false;
        }
      });
      alertDialog.show();

      // Compares against this exact message, ignoring case. A match sends callback_session_expired
      // as a local broadcast in addition to showing the failure dialog.
      if (returnMessage.equalsIgnoreCase("Error adding service call: Invalid Session ID. Please try again or call into the office.")) {
        Intent intent = new Intent("callback_session_expired");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
      }
    }
  }
}
