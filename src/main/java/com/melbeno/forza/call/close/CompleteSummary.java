/*
 * Shows a read-only summary of a completed service call and turns it into a queued close request.
 * updateData copies the call row from ServiceCallTable and the per-call part, labor and meter
 * lists into fields. onCreate and configureAllListViews then render those fields into header text
 * and fixed-height list views. A signature comes back from the Signature activity as image bytes
 * plus bounds; it is saved in preferences, and BitmapWorkerTask decodes, scales and Base64-encodes
 * it into the signature field. Submitting reloads the data, builds a CloseData XML string with
 * xmlNode, updates the local call, queues a ServerRequest and finishes.
 */
package com.melbeno.forza.call.close;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.melbeno.forza.ForzaApp;
import com.melbeno.forza.R;
import com.melbeno.forza.adapter.CompleteSummaryGeneralItemArrayAdapter;
import com.melbeno.forza.database.AppDataTable;
import com.melbeno.forza.database.MeterTable;
import com.melbeno.forza.database.ServiceCallTable;
import com.melbeno.forza.database.TechsTable;
import com.melbeno.forza.model.AppDataItem;
import com.melbeno.forza.model.Expense;
import com.melbeno.forza.model.Labor;
import com.melbeno.forza.model.Meter;
import com.melbeno.forza.model.Part;
import com.melbeno.forza.model.Tech;
import com.melbeno.forza.transport.ServerRequest;
import com.melbeno.forza.util.DialogHelper;
import com.melbeno.forza.util.PreferenceHelper;
import com.melbeno.forza.util.StringHelper;
import com.melbeno.forza.util.SystemLog;
import com.melbeno.forza.util.TimeHelper;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

/**
 * Keeps the loaded call values as instance state shared by onCreate, configureAllListViews and
 * submitCall. updateData must run before any of them reads those fields, and submitCall runs it
 * again so the XML uses what is stored at that moment.
 */
public class CompleteSummary extends AppCompatActivity {

    /**
     * Intent extra key for the call id. The database row, the stored part and labor lists and the
     * stored signature are all looked up by that id.
     */
    public static final String PASSED_CALL_ID = "complete_summary_passed_call_id";
    public static final String TAG = "CompleteSummary";

    private ImageView sig_preview;
    /**
     * Pixel height of the scaled signature bitmap; BitmapWorkerTask derives the width from the
     * aspect ratio of the signed area.
     */
    private static final int PREVIEW_HEIGHT = 180;
    /**
     * Base64 text of the scaled PNG preview, set only in BitmapWorkerTask.onPostExecute;
     * submitCall sends it as the Signature node, and the submit menu refuses while it is null.
     */
    private String signature;
    private PreferenceHelper mPrefs;

    private TextView editSigTextView;
    /**
     * Last preview task started. It stays null until a stored or returned signature reaches
     * generateSignaturePreview, and the submit menu checks it together with signature.
     */
    private BitmapWorkerTask signatureDrawTask;

    private ServiceCallTable svcTable;
    private Cursor callCursor;

    private ArrayList<Part> partV;
    private ArrayList<Meter> meterV;
    private ArrayList<Labor> laborV;
    private ArrayList<Expense> expenseV;

    private int scheduleId;
    /**
     * override is true only when the OverrideCall column is exactly "1". submittedCall stays true
     * after the first submit, so a second tap builds nothing.
     */
    private boolean override, submittedCall;
    private String callId;

    /**
     * Epoch milliseconds read from the call row; TimeHelper formats them for display, and
     * submitCall converts them to seconds.
     */
    private long disp_time, arrive_time, comp_time;
    /**
     * Both default to 0 when the stored text is empty; the completion scan also stays 0 for "n/a".
     */
    private long scan_arrive_time, scan_comp_time;
    private String milesDriven, shipToNotes, partNote, shipToMethod, shipToDestination, close_status, assistId;
    private String historyString, resolution_code;

    private EditText signedByEditText;
    private TextView  assistTechTextView, callIdTextView, statusTextView, milesDrivenTextView, dispatchTimeTextView, arriveTimeTextView;
    private TextView completeTimeTextView, resolutionTextView, solutionTextView, estimatedTotalTextView, defaultForceBillTextView;

    private LinearLayout orderedItemPanel, laborItemPanel, exepnseItemPanel, usedItemPanel, supplyItemPanel, meterItemPanel, totalItemPanel;

    private ListView usedItemsListView, orderedItemsListView, supplyItemsListView, meterEntriesListView, laborListListView, expensesListView ;

    /**
     * Running sum of price times quantity over used parts, added up in configureAllListViews. It
     * starts at 0.0 in onCreate, and a final value of 0 hides the total panel.
     */
    private double totalExepenseValue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_complete_summary);

        ForzaApp.setCurrentActivity(this);
        // callId must be read before updateData, since every per-call lookup there is keyed by it.
        callId = getIntent().getStringExtra(PASSED_CALL_ID);

        // Set the title in the app bar
        getSupportActionBar().setTitle(getResources().getString(R.string.complete_summary_summary));

        // Reset so that the submit check sees no signature until a preview task starts, either
        // below or from onActivityResult.
        signatureDrawTask = null;

        submittedCall = false;

        totalExepenseValue = 0.0;

        mPrefs = new PreferenceHelper(this);

        // Fills the call fields before the header views below read them. If it fails part way, the
        // fields not yet reached keep their defaults: null strings, 0 times and null lists.
        updateData();

        // PARTS
        orderedItemPanel = (LinearLayout) findViewById(R.id.ordered_item_panel);
        usedItemPanel = (LinearLayout) findViewById(R.id.used_item_panel);
        supplyItemPanel = (LinearLayout) findViewById(R.id.supply_item_panel);
        meterItemPanel = (LinearLayout) findViewById(R.id.meter_item_panel);
        laborItemPanel = (LinearLayout) findViewById(R.id.labor_item_panel);
        totalItemPanel = (LinearLayout) findViewById(R.id.total_item_panel);
        exepnseItemPanel = (LinearLayout) findViewById(R.id.expense_item_panel);

        // header
        callIdTextView = (TextView) findViewById(R.id.complete_summary_call_id);
        statusTextView = (TextView) findViewById(R.id.complete_summary_status);
        milesDrivenTextView = (TextView) findViewById(R.id.complete_summary_miles_driven);
        assistTechTextView = (TextView) findViewById(R.id.complete_summary_assist_tech);

        // Time Summary
        dispatchTimeTextView = (TextView) findViewById(R.id.complete_summary_dispatch_time);
        arriveTimeTextView = (TextView) findViewById(R.id.complete_summary_arrive_time);
        completeTimeTextView = (TextView) findViewById(R.id.complete_summary_complete_time);

        // Footer
        solutionTextView = (TextView) findViewById(R.id.complete_summary_solution);
        resolutionTextView = (TextView) findViewById(R.id.complete_summary_resolution);
        defaultForceBillTextView = (TextView) findViewById(R.id.complete_summary_default_force_bill);
        estimatedTotalTextView = (TextView) findViewById(R.id.complete_summary_estimated_total);

        usedItemsListView = (ListView) findViewById(R.id.complete_summary_used_items);
        orderedItemsListView = (ListView) findViewById(R.id.complete_summary_ordered_items);
        supplyItemsListView = (ListView) findViewById(R.id.complete_summary_supply_items);
        meterEntriesListView = (ListView) findViewById(R.id.complete_summary_meter_entries);
        laborListListView = (ListView) findViewById(R.id.complete_summary_labor_list);
        expensesListView = (ListView) findViewById(R.id.complete_summary_expense);

        sig_preview = (ImageView) findViewById(R.id.sig_preview);
        signedByEditText = (EditText) findViewById(R.id.signedby_editText);

        // The header and time rows show the values updateData just loaded.
        callIdTextView.setText(callId);
        statusTextView.setText(close_status);
        milesDrivenTextView.setText(getResources().getString(R.string.complete_summary_miles_driven, milesDriven));
        dispatchTimeTextView.setText(TimeHelper.getDateAndTimeDisplayString(disp_time));
        arriveTimeTextView.setText(TimeHelper.getDateAndTimeDisplayString(arrive_time));
        completeTimeTextView.setText(TimeHelper.getDateAndTimeDisplayString(comp_time));

        // A missing or empty resolution text shows "-- --" instead of a blank row.
        if (historyString != null && !historyString.equals("")) {
            resolutionTextView.setText(historyString);
        } else if (historyString == null || historyString.equals("")) {
            resolutionTextView.setText("-- --");
        }
        // resolution_code is a key; the text shown is looked up among the solution-type entries in
        // AppDataTable.
        solutionTextView.setText(AppDataTable.getValueFromKey(resolution_code, AppDataItem.SOLUTION_TYPE));

        if (override) {
            defaultForceBillTextView.setText("Y");
        } else {
            defaultForceBillTextView.setText("N");
        }
        // Null, "N/A", "na", "0" or empty (compared case-insensitively) all mean there is no
        // assisting tech and show "n/a". Any other id is turned into a display name by
        // decodeTechCode.
        if (assistId != null && !assistId.equalsIgnoreCase("N/A") && !assistId.equalsIgnoreCase("na") && !assistId.equalsIgnoreCase("0") && !assistId.equalsIgnoreCase("")) {
            String assistName = decodeTechCode(assistId);
            assistTechTextView.setText(assistName);
        } else {
            assistTechTextView.setText("n/a");
            assistId = "";
        }

        editSigTextView = (TextView) findViewById(R.id.edit_sig);

        // Tapping the edit link or the preview opens Signature with request code 0.
        // onActivityResult acts only on result code 2.
        editSigTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(CompleteSummary.this, Signature.class);
                startActivityForResult(intent, 0);
            }
        });

        sig_preview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(CompleteSummary.this, Signature.class);
                startActivityForResult(intent, 0);
            }
        });

        String sigString = mPrefs.getSignature(callId);
        String[] strs;

        // The stored signature is the Arrays.toString() form of the byte array
        if (sigString != null) try {
            // The four bounds are read from fixed keys that do not include callId, so they hold
            // whatever the last onActivityResult saved.
            int left = mPrefs.getSignatureDim("forza_signature_bytes_dimensions_left"), right = mPrefs.getSignatureDim("forza_signature_bytes_dimensions_right"), bottom = mPrefs.getSignatureDim("forza_signature_bytes_dimensions_bottom"), top = mPrefs.getSignatureDim("forza_signature_bytes_dimensions_top");
            // Rect takes its arguments in the order left, top, right, bottom, which is not the
            // order the values are read above.
            Rect dimens = new Rect(left, top, right, bottom);

            // Worked example: "[12, -7, 0]" loses its brackets to give "12, -7, 0", which splits
            // into "12", "-7" and "0" and parses into three signed bytes. "[]" leaves an empty
            // piece, and parseByte throws on it. Any such exception is caught below, leaving no
            // preview and signatureDrawTask null.
            strs = sigString.substring(1, sigString.length() - 1).split(", ");

            byte[] arr = new byte[strs.length];
            for (int i = 0; i < strs.length; i++) arr[i] = Byte.parseByte(strs[i]);

            generateSignaturePreview(arr, dimens);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs last because it writes to estimatedTotalTextView and to the panels looked up above.
        configureAllListViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_complete_summary, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Home returns true without calling super; the submit and signature branches fall through
        // to super.onOptionsItemSelected.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else if (item.getItemId() == R.id.complete_call_submit) {
            // Submit the call to the server
            // If the user hasn't signed this call, display a message asking them to do so
            if (signatureDrawTask == null || signature == null) {
                // Both checks are needed: the task is set as soon as bytes are handed to
                // generateSignaturePreview, but signature is set only after the background decode
                // and the encode both succeed.
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setTitle(R.string.title_error);
                alert.setMessage(R.string.msg_please_add_signature_to_finish_call);
                alert.setNeutralButton(R.string.button_ok, null);
                alert.show();
            } else {
                // submitCall ends by finishing the activity.
                submitCall();
            }
        } else if (item.getItemId() == R.id.menu_set_signature) {
            // Start signature activity directly from here
            Intent intent = new Intent(this, Signature.class);
            startActivityForResult(intent, 0);
        }

        return (super.onOptionsItemSelected(item));
    }

    // Called when the signature activity returns.
    // If there's valid bytemap data in the Intent object, store it and generate a preview to display it.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // With no Intent, nothing is stored and super is not called.
        if (data == null) return;
        // Only result code 2 carries a signature; any other code leaves the stored signature and
        // the preview unchanged.
        if (resultCode == 2) {
            byte[] signatureBytemap = data.getByteArrayExtra("result");
            // The bytes are saved as Arrays.toString text, so bytes 12 and -7 become "[12, -7]".
            // onCreate splits and parses that form when the screen is opened again.
            Rect signatureDimens = data.getParcelableExtra("dimens");

            // store the signature bitmap
            mPrefs.setSignature(Arrays.toString(signatureBytemap), callId);

            int left = signatureDimens.left, right = signatureDimens.right, top = signatureDimens.top, bottom = signatureDimens.bottom;
            mPrefs.setSignatureDim(left, "forza_signature_bytes_dimensions_left");
            mPrefs.setSignatureDim(right, "forza_signature_bytes_dimensions_right");
            mPrefs.setSignatureDim(top, "forza_signature_bytes_dimensions_top");
            mPrefs.setSignatureDim(bottom, "forza_signature_bytes_dimensions_bottom");

            try {
                // The new task replaces signatureDrawTask at once, while signature keeps its old
                // value until this task's onPostExecute overwrites it.
                generateSignaturePreview(signatureBytemap, signatureDimens);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Load the local call data used by the summary and the close request.
     */
    private void updateData() {
        // Update the basic info first
        try {
            // A fresh table object and cursor are made on each call, because the finally block
            // closes the cursor every time.
            svcTable = null;
            svcTable = new ServiceCallTable(this);
            callCursor = svcTable.getServiceCallCursor(callId);
            // Only the first row is used; getValue returns each column as text, and the numeric
            // columns are parsed in base 10.
            callCursor.moveToFirst();

            // A non-numeric ScheduleID or time throws NumberFormatException. That skips every
            // later assignment, including the meter, labor and part lists, and the exception is
            // only logged.
            scheduleId = Integer.parseInt(ServiceCallTable.getValue(callCursor, "ScheduleID"), 10);
            close_status = ServiceCallTable.getValue(callCursor, "closeStatus");
            milesDriven = ServiceCallTable.getValue(callCursor, "milesDriven");
            resolution_code = ServiceCallTable.getValue(callCursor, "solutionCode");
            historyString = ServiceCallTable.getValue(callCursor, "resolution");
            disp_time = Long.parseLong(ServiceCallTable.getValue(callCursor, "DispTimeLong"), 10);
            arrive_time = Long.parseLong(ServiceCallTable.getValue(callCursor, "ArriveTimeLong"), 10);
            comp_time = Long.parseLong(ServiceCallTable.getValue(callCursor, "completeTime"), 10);
            assistId = ServiceCallTable.getValue(callCursor, "assist");
            shipToMethod = ServiceCallTable.getValue(callCursor, "ShipMethod");
            shipToDestination = ServiceCallTable.getValue(callCursor, "ShipDestination");
            shipToNotes = ServiceCallTable.getValue(callCursor, "ShipNotes");
            partNote = ServiceCallTable.getValue(callCursor, "partNote");
            // Missing ship and part notes become "" so their XML nodes carry empty text.
            if (TextUtils.isEmpty(shipToNotes)) shipToNotes = "";
            if (TextUtils.isEmpty(partNote)) partNote = "";

            String scan_arrive = ServiceCallTable.getValue(callCursor, "scanArriveTime");
            // An empty scan arrival becomes "0" so that parseLong does not throw.
            if (scan_arrive == null || scan_arrive.equals("")) scan_arrive = "0";
            scan_arrive_time = Long.parseLong(scan_arrive, 10);

            String scan_comp = ServiceCallTable.getValue(callCursor, "scanCompleteTime");
            scan_comp_time = 0;
            // The completion scan is parsed only when it is neither "n/a" nor empty; otherwise
            // scan_comp_time stays 0.
            if (!scan_comp.equalsIgnoreCase("n/a") && !scan_comp.equalsIgnoreCase("") && scan_comp.length() > 0)
                scan_comp_time = Long.parseLong(scan_comp, 10);

            String ovrrd = ServiceCallTable.getValue(callCursor, "OverrideCall");
            // Only the exact text "1" turns override on; any other text, such as "Y" or "", gives
            // false.
            if (ovrrd.equals("1")) {
                override = true;
            } else {
                override = false;
            }

            // Meters, labor and parts
            meterV = MeterTable.getMeterList(MeterTable.getCallMeters(callId));

            laborV = mPrefs.getLaborListForCall(CompleteSummary.this, callId, "completed_labor");
            expenseV = new ArrayList<Expense>();
            // partV is assembled in the order supplies, used parts, ordered parts. That is the
            // order their PartEntry nodes take in the XML.
            partV = new ArrayList<Part>();
            partV.addAll(mPrefs.getArrayListForCall(CompleteSummary.this, callId, "completed_supplies"));
            partV.addAll(mPrefs.getArrayListForCall(CompleteSummary.this, callId, "completed_part_used"));
            partV.addAll(mPrefs.getArrayListForCall(CompleteSummary.this, callId, "completed_part_ordered"));
        } catch (Exception ex) {
            SystemLog.LogException(TAG, "Unable to update local call data for call close.", ex);
        } finally {
            // This close runs on success and on failure; the values already copied into fields
            // stay there.
            if (callCursor != null) callCursor.close();
        }
    }

    private void submitCall() {
        // Rereads every field and list from storage, so the request reflects what is saved now
        // rather than what onCreate displayed.
        updateData();

        // Don't allow duplicate submissions.
        if (submittedCall) return;
        // Set before any XML is built, so this activity instance never builds a second request,
        // even if a later step throws.
        submittedCall = true;

        // Build XML document
        String post_data = "<CloseData>" + xmlNode("CallID", callId, true) +
                xmlNode("ScheduleId", String.valueOf(scheduleId), false) +
                xmlNode("Status", close_status, true) +
                xmlNode("MilesDriven", String.valueOf(milesDriven), false) + xmlNode("AssistTech", assistId, false) + xmlNode("DeviceID", mPrefs.getDeviceId(), false) + xmlNode("PartNote", partNote, true) + xmlNode("ShipMethod", shipToMethod, false) + xmlNode("ShipDestination", shipToDestination, true) + xmlNode("ShipNotes", shipToNotes, true) + xmlNode("ResolutionCode", resolution_code, true);

        // The header nodes above escape free text such as status, notes and destination.
        // ScheduleId, MilesDriven, AssistTech, DeviceID and ShipMethod are written raw, and a null
        // raw value becomes the text null through string concatenation.
        String signedByString = signedByEditText.getText().toString();

        // A typed signer name is appended to the resolution text: a newline, then "Signed By:
        // <name> at <formatted comp_time>". With no name, the history text is sent alone.
        if (TextUtils.isEmpty(signedByString)) {
            post_data += xmlNode("Resolution", historyString, true);
        } else {
            post_data += xmlNode("Resolution", historyString + "    \nSigned By: " + signedByString + " at " + TimeHelper.getDateAndTimeDisplayString(comp_time), true);
        }

        // Times go out in whole seconds; integer division drops the milliseconds, so 90500 becomes
        // 90.
        post_data += xmlNode("DispatchTime", String.valueOf(disp_time / 1000), false) + xmlNode("ArriveTime", String.valueOf(arrive_time / 1000), false) + xmlNode("CompTime", String.valueOf(comp_time / 1000), false) + xmlNode("OverrideContract", override ? "Y" : "N", false);

        // A completion scan under one second, including the default 0, divides to 0 and is sent
        // empty. For example, 999 ms gives "0", which then becomes "".
        String scan_comp_string = String.valueOf(scan_comp_time / 1000);
        if (scan_comp_string.equalsIgnoreCase("0")) scan_comp_string = "";

        // Configure all of our parts
        post_data += xmlNode("ScanCompTime", scan_comp_string, false) + xmlNode("PartNote", "", true) + "<PartEntries>";

        // A null or empty list still produces an empty PartEntries element.
        if (partV != null && partV.size() > 0) {
            // Loop through the array and add the parts.
            for (Part p : partV) {
                // Reset values for safety before looping
                String serial = "";
                String forceBill_yn = "N";
                String category = "";
                // or becomes the Serialized flag and ds the Delivered flag; both start at "N" for
                // each part.
                String or = "N";
                String ds = "N";

                // Determine if this is serialized
                if (p.isSerialized()) or = "Y";

                // Determine if delivered
                if (p.isDelivered()) ds = "Y";

                // Determine if force bill
                if (p.getForceBill()) forceBill_yn = "Y";

                // Determine which wh location to use
                String whLocation = p.getWarehouseLocationCode();
                // A part with no warehouse code of its own falls back to the car stock location
                // from preferences. Only used parts send this value.
                if (TextUtils.isEmpty(p.getWarehouseLocationCode()))
					whLocation = mPrefs.getCarstock();

                // Determine type
                if (p.getCompleteType().equals("PART ORDERED")) {
                    // Put into list of parts ordered
                    category = "PARTORDER";
                } else if (p.getCompleteType().equals("PART USED")) {
                    // Put into list of parts used
                    category = "PARTUSED";
                } else {
                    // Put into list of supplies
                    category = "SUPPLY";
                }

                // Determine if serial
                serial = p.getSerial();
                // Any serial other than null, "n/a" or "na", including an empty string, sets
                // Serialized to Y on top of the part's own flag. Null, "n/a" and "na" are sent as
                // an empty SerialNumber.
                if (serial != null && !serial.equalsIgnoreCase("n/a") && !serial.equalsIgnoreCase("na")) {
                    or = "Y"; // Mark serialized status
                } else {
                    serial = "";
                }

                // Build the node
                post_data += "<PartEntry>";

                // PartNumber
                post_data += xmlNode("PartNumber", p.getItemCode(), true);

                // Qty
                post_data += xmlNode("Qty", String.valueOf(p.getQuantity()), false);

                // Note
                post_data += xmlNode("Note", p.getNote(), true);

                // Category is chosen by exact match on getCompleteType: only "PART ORDERED" and
                // "PART USED" map to PARTORDER and PARTUSED, and anything else is a supply.
                // PARTUSED adds the bin, override, location, serialized and serial nodes.
                // PARTORDER adds only its category. SUPPLY adds override, delivered and serial,
                // but no location.
                if (category.equals("PARTUSED")) {
                    // BinLocation is added only when a bin is selected, and it carries the bin's
                    // AbsEntry value rather than the displayed text.
                    if (!TextUtils.isEmpty(p.getSelectedBinLocationAsString()))
						post_data += xmlNode("BinLocation", p.getBinLocationAbsEntry(), false);

                    // Override Contract
                    post_data += xmlNode("OverrideContract", forceBill_yn, false) + xmlNode("Category", category, true) + xmlNode("LocationCode", whLocation, false) + xmlNode("Serialized", or, false) + xmlNode("SerialNumber", serial, true);
                } else if (category.equals("PARTORDER")) {
                    post_data += xmlNode("Category", category, true);
                } else if (category.equals("SUPPLY")) {
                    // Override Contract
                    post_data += xmlNode("OverrideContract", forceBill_yn, false) + xmlNode("Delivered", ds, false) + xmlNode("Category", category, true) + xmlNode("SerialNumber", serial, true);
                }

                post_data += "</PartEntry>";
            }
        }

        post_data += "</PartEntries>";

        // Configure all of our Meter readings
        post_data += "<MeterEntries>";
        // Each MeterEntry sends the meter's summary code, count, reset flag and, as Copies, the
        // value of getService.
        if (meterV != null && meterV.size() > 0) {
            // Loop through the array and add the meters.
            for (Meter m : meterV) {
                // Build the node
                post_data += "<MeterEntry>";
                post_data += xmlNode("Type", m.getCodeForCompleteSummary(), true);
                post_data += xmlNode("Count", String.valueOf(m.getCount()), false);
                post_data += xmlNode("Reset", m.getIsResetForCompleteSummary(), false);
                post_data += xmlNode("Copies", String.valueOf(m.getService()), false);
                post_data += "</MeterEntry>";
            }
        }
        post_data += "</MeterEntries>";

        post_data += "<LaborEntries>";
        /* Add labor entries */
        if (laborV != null && laborV.size() > 0) {
            for (Labor l : laborV) {
                // Reset values for safety
                String or = "N";
                String typeCode = "";

                // Determine if force bill
                if (l.isForceBill()) or = "Y";

                // Labor keeps its type as a display name. The key sent is found by reverse lookup
                // among the labor-type entries, and an unmatched name is sent as an empty Type.
                typeCode = AppDataTable.getKeyFromValue(l.getLaborType(), AppDataItem.LABOR_TYPE);

                if (typeCode == null) typeCode = "";

                // Add in labor info
                post_data += "<LaborEntry>";

                post_data += xmlNode("Type", typeCode, true);
                // Start and end are sent in seconds, while Duration is sent in minutes as computed
                // by Labor.
                post_data += xmlNode("StartTime", String.valueOf(l.getStartTime() / 1000), true);
                post_data += xmlNode("EndTime", String.valueOf(l.getEndTime() / 1000), true);
                post_data += xmlNode("Duration", String.valueOf(l.getLaborDurationInMinutes()), true);
                post_data += xmlNode("OverrideContract", or, false);
                post_data += "</LaborEntry>";
            }
        }

        post_data += "</LaborEntries>";

        /* Add expense entries */
        post_data += "<ExpenseEntries>";

        if (expenseV != null && expenseV.size() > 0) {
            for (Expense e : expenseV) {
                // Add in expense info
                post_data += "<ExpenseEntry>";
                post_data += xmlNode("Type", e.getType(), true);
                post_data += xmlNode("Price", String.valueOf(e.getPrice()), true);
                post_data += "</ExpenseEntry>";
            }
        }

        post_data += "</ExpenseEntries>";

        // signature is filled only when the preview task finishes. Until then, or if encoding
        // failed, submit is refused before reaching this point.
        post_data += xmlNode("Signature", signature, false);

        // Coordinates are appended only when the app holds a current location; otherwise the
        // request has no Longitude or Latitude nodes.
        if (ForzaApp.fCurrentLocation != null)
            post_data += xmlNode("Longitude", String.valueOf(ForzaApp.fCurrentLocation.getLongitude()), false) + xmlNode("Latitude", String.valueOf(ForzaApp.fCurrentLocation.getLatitude()), false);

        post_data += "</CloseData>";

        // Request type 23 closes the call
        ServerRequest sr = new ServerRequest(23, callId, scheduleId);
        sr.close_post_data = post_data;
        // Be sure to update locally *before* adding to queue to prevent the data from being messed up
        sr.updateLocalServiceCall();
        ForzaApp.queueManager.addToQueue(sr);

        // The launching activity receives result code 444 once this screen closes after queuing.
        setResult(444);
        finish();
    }

    /**
     * Take the node name and the data it provides and provide an XML node.
     *
     * @param nodeName String
     * @param nodeData String
     * @param doEscapeData boolean
     * @return String
     */
    public String xmlNode(String nodeName, String nodeData, boolean doEscapeData) {
        // Example: xmlNode("Qty", "2", false) returns "<Qty>2</Qty>". Raw data is inserted as is,
        // so null becomes "null"; with the flag set, the text goes through
        // StringHelper.getEscapedXmlString first. If anything throws, the failure is logged and ""
        // is returned, so the node is simply absent from the document.
        try {
            if (doEscapeData) {
                return ("<" + nodeName + ">" + StringHelper.getEscapedXmlString(nodeData) + "</" + nodeName + ">");
            }
            return ("<" + nodeName + ">" + nodeData + "</" + nodeName + ">");

        } catch (Exception ex) {
            SystemLog.LogException(TAG, "Failed building node " + nodeName + " data=[" + nodeData + "]", ex);
        }
        return ("");
    }

    /**
     * Decode the tech code given back and return his name.
     * If the matching tech's name is not valid, the assist field of the call is cleared.
     * @param val String. Represents the tech's id
     * @return String. The assistant tech's display name, or "n/a"
     */

    private String decodeTechCode(String val) {
        ArrayList<Tech> techList = null;
        String value = "n/a";

        // Read techs
        techList = TechsTable.getTechListAsModel(TechsTable.getTechList());

        try {
            // Compares each tech's employee number, as text, with val. The first match ends the
            // loop, and with no match the result stays "n/a".
            for (int i = 0; i < techList.size(); i++) {
                if (String.valueOf(techList.get(i).getEmployee_num()).equals(val)) {
                    // A match whose first or last name contains "(" is not displayed. Instead, the
                    // call's assist column is cleared in the database, an error dialog is shown
                    // and "n/a" is returned. Otherwise employee 42 yields "Last, First (42)".
                    if (!techList.get(i).getFirst_name().contains("(") && !techList.get(i).getLast_name().contains("(")) {
                        value = (techList.get(i).getLast_name() + ", " + techList.get(i).getFirst_name()) + " (" + techList.get(i).getEmployee_num() + ")";
                    } else {
                        String callID = callId;
                        ContentValues cv = new ContentValues();
                        cv.put("assist", "");
                        boolean errorOccured = new ServiceCallTable(this).updateServiceCall(callID, cv);

                        // A true result from updateServiceCall shows the saving-assistant message;
                        // false shows the saving-call-data message.
                        if (errorOccured) {
                            DialogHelper.alertError(this, getResources().getString(R.string.complete_summary_something_went_wrong_saving_assistant));
                        } else {
                            DialogHelper.alertError(this, getResources().getString(R.string.complete_summary_error_saving_call_data));
                        }
                        SystemLog.LogError(TAG, "Error decoding tech information. Unable to locate valid tech.");
                    }
                    break;
                }
            }

        } catch (Exception exempID) {
            SystemLog.LogException(TAG, "ERROR: Unable to convert empID:" + val + " into usable name.", exempID);
        }

        return value;
    }

    private void configureAllListViews() {
        // Builds the summary lists from the per-call preference lists and the meter table rather
        // than from partV, laborV and meterV. It then sets the used-parts total and hides panels
        // that have nothing to show.
        usedItemsListView = (ListView) findViewById(R.id.complete_summary_used_items);
        orderedItemsListView = (ListView) findViewById(R.id.complete_summary_ordered_items);
        supplyItemsListView = (ListView) findViewById(R.id.complete_summary_supply_items);
        meterEntriesListView = (ListView) findViewById(R.id.complete_summary_meter_entries);
        laborListListView = (ListView) findViewById(R.id.complete_summary_labor_list);
        expensesListView = (ListView) findViewById(R.id.complete_summary_expense);

        String each = getResources().getString(R.string.complete_summary_each);
        String mins = getResources().getString(R.string.complete_summary_mins);
        String current = getResources().getString(R.string.complete_summary_current);
        String qty = getResources().getString(R.string.complete_summary_qty);


        // Used  and Supply Items
        ArrayList<GeneralItem> itemArray = new ArrayList<GeneralItem>();

        // Row heights are converted from dp to pixels with rounding: at density 2.0, 27 dp gives
        // (int) 54.5 = 54 px, and 62 dp gives 124 px.
        float scale = getResources().getDisplayMetrics().density;
        int dpAsPixels = (int) (27 * scale + 0.5f);

        // itemArray is reused for every section, so each adapter gets its own copy before the next
        // clear.
        itemArray.clear();
        ArrayList<Part> usedParts = mPrefs.getArrayListForCall(CompleteSummary.this, callId, "completed_part_used");
        if (usedParts != null) {
            for (Part item : usedParts) {
				String price = StringHelper.getCurrencyFromDouble(item.getPrice()) + each;
                // A zero price shows nothing; otherwise the price carries the per-unit suffix. The
                // quantity is cast to int, so 2.7 shows as 2.
                if (item.getPrice() == 0) price = "";
                itemArray.add(new GeneralItem(item.getItemCode(), price, qty + " " + (int) item.getQuantity()));
            }
        }

        CompleteSummaryGeneralItemArrayAdapter adapter = new CompleteSummaryGeneralItemArrayAdapter(this, R.layout.item_complete_summary_general, new ArrayList<GeneralItem>(itemArray));
        usedItemsListView.setAdapter(adapter);
        // Each list's height is fixed at rows times row height: 3 used parts at 54 px give 162 px,
        // and an empty list gets height 0.
        usedItemsListView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (itemArray.size() * dpAsPixels)));
        for (GeneralItem item : itemArray) adapter.add(item);


        // Ordered Parts
        itemArray.clear();
        ArrayList<Part> orderedParts = mPrefs.getArrayListForCall(CompleteSummary.this, callId, "completed_part_ordered");
        if (orderedParts != null) {
            for (Part item : orderedParts) {
                // Ordered parts show no price column.
                itemArray.add(new GeneralItem(item.getItemCode(), "", qty + " " + (int) item.getQuantity()));
            }
        }

        adapter = new CompleteSummaryGeneralItemArrayAdapter(this, R.layout.item_complete_summary_general, new ArrayList<GeneralItem>(itemArray));
        orderedItemsListView.setAdapter(adapter);
        orderedItemsListView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (itemArray.size() * dpAsPixels)));
        for (GeneralItem item : itemArray) adapter.add(item);


        // Labor
        itemArray.clear();
        ArrayList<Labor> laborList = mPrefs.getLaborListForCall(CompleteSummary.this, callId, "completed_labor");
        for (Labor item : laborList) {
            itemArray.add(new GeneralItem(item.getLaborType(), "", item.getLaborDurationInMinutes() + " " + mins));
        }

        adapter = new CompleteSummaryGeneralItemArrayAdapter(this, R.layout.item_complete_summary_labor, new ArrayList<GeneralItem>(itemArray));
        laborListListView.setAdapter(adapter);
        // Labor rows use the taller 62 dp height and show the duration in minutes.
        dpAsPixels = (int) (62 * scale + 0.5f);
        laborListListView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (itemArray.size() * dpAsPixels)));
        for (GeneralItem item : itemArray) adapter.add(item);


        // Meter
        itemArray.clear();
        // MeterTable is initialised here before it is queried.
        MeterTable.initiate(this);
        ArrayList<Meter> meters = MeterTable.getMeterList(MeterTable.getCallMeters(callId));
        for (Meter item : meters) {
            itemArray.add(new GeneralItem(item.getCode(), "", current + " " + item.getCount()));
        }

        CompleteSummaryGeneralItemArrayAdapter meterAdapter = new CompleteSummaryGeneralItemArrayAdapter(this, R.layout.item_complete_summary_meters, new ArrayList<GeneralItem>(itemArray));
        meterEntriesListView.setAdapter(meterAdapter);
        // The height goes back to 27 dp, which is used by both the meter list and the supply list
        // below.
        dpAsPixels = (int) (27 * scale + 0.5f);
        meterEntriesListView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (itemArray.size() * dpAsPixels)));
        for (GeneralItem item : itemArray) meterAdapter.add(item);

        // supply
        itemArray.clear();
        ArrayList<Part> supplyParts = mPrefs.getArrayListForCall(CompleteSummary.this, callId, "completed_supplies");
        if (supplyParts != null) {
            for (Part item : supplyParts) {
                // Unlike used parts, supplies always show a price, even a zero one, and keep the
                // quantity uncast.
                itemArray.add(new GeneralItem(item.getItemCode(), StringHelper.getCurrencyFromDouble(item.getPrice()), qty + " " + item.getQuantity()));
            }
        }

        adapter = new CompleteSummaryGeneralItemArrayAdapter(this, R.layout.item_complete_summary_general, new ArrayList<GeneralItem>(itemArray));
        supplyItemsListView.setAdapter(adapter);
        supplyItemsListView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (itemArray.size() * dpAsPixels)));
        for (GeneralItem item : itemArray) adapter.add(item);

        // Expenses
        itemArray.clear();
        Vector<String> expenseList = new Vector<>();

        // The expense list is given one fixed row holding the no-expense message.
        itemArray.add(new GeneralItem(getResources().getString(R.string.complete_summary_there_is_no_expense_list), "", ""));

        adapter = new CompleteSummaryGeneralItemArrayAdapter(this, R.layout.item_complete_summary_labor, new ArrayList<>(itemArray));
        expensesListView.setAdapter(adapter);
        dpAsPixels = (int) (62 * scale + 0.5f);
        expensesListView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (itemArray.size() * dpAsPixels)));
        for (GeneralItem item : itemArray) adapter.add(item);


        // Set total - sum of used parts

        if (usedParts != null)
            for (Part p : usedParts) {
                // Add to total
                totalExepenseValue += p.getPrice() * p.getQuantity();
            }


        // The total counts used parts only. One part at 12.50 with quantity 2 plus one at 5.00
        // with quantity 1 gives 30.00, and supplies and labor add nothing. The += relies on
        // onCreate resetting the field to 0.0 before its single call here.
        estimatedTotalTextView.setText(StringHelper.getCurrencyFromDouble(totalExepenseValue));

        // Remove unused elements if empty
        if (orderedParts == null || orderedParts.size() == 0)
			orderedItemPanel.setVisibility(View.GONE);
        if (usedParts == null || usedParts.size() == 0)
			usedItemPanel.setVisibility(View.GONE);
        // expenseList is created empty above, so the expense panel is hidden.
        if (expenseList.size() == 0)
			exepnseItemPanel.setVisibility(View.GONE);
        if (supplyParts == null || supplyParts.size() == 0)
			supplyItemPanel.setVisibility(View.GONE);
        if (laborList == null || laborList.size() == 0)
			laborItemPanel.setVisibility(View.GONE);
        // The meter panel is hidden by the adapter's row count; the other panels are hidden when
        // their source lists are null or empty.
        if (meterAdapter.getCount() == 0)
			meterItemPanel.setVisibility(View.GONE);
        // A zero total hides the total panel; that includes the case where every used part is
        // priced 0.
        if (totalExepenseValue == 0) totalItemPanel.setVisibility(View.GONE);
    }

    /**
     * Use the starter byte data to render and create a Bitmap.
     * The bitmap is then (on a separate thread) rendered onto a
     * preview thumbnail displayed on the ticket itself.
     *
     */
    private void generateSignaturePreview(byte[] sigBytes, Rect sigDimens) {

        // The task is stored before it runs, so the first half of the submit check passes at once
        // while signature is still being produced.
        signatureDrawTask = new BitmapWorkerTask(sig_preview, sigDimens);
        signatureDrawTask.execute(sigBytes);
    }

    /**
     * Created, and its result delivered, on the thread that calls generateSignaturePreview; only
     * the decode runs in the background. On success it sets the outer signature field and the
     * preview image.
     */
    class BitmapWorkerTask extends AsyncTask<byte[], Void, Bitmap> {
        private final WeakReference<ImageView> imageViewRef;
        private int scale_width = 0;
        private byte[] data = null;
        private Rect dimen = null;

        public BitmapWorkerTask(ImageView imageView, Rect bounds) {
            // The status text shows the generating message until onPostExecute succeeds. If the
            // decode returns null, the message is never hidden.
            editSigTextView.setVisibility(View.VISIBLE);
            editSigTextView.setText(getResources().getString(R.string.msg_generating_signature_preview));

            float old_width = bounds.right - bounds.left;
            float old_height = bounds.bottom - bounds.top;

            // The width follows the aspect ratio of the signed area at a fixed 180 px height.
            // Bounds of 600 by 200 give a ratio of 3.0 and a width of round(180 × 3.0) = 540.
            float scale_ratio = old_width / old_height;

            scale_width = Math.round(PREVIEW_HEIGHT * scale_ratio);

            // Use a WeakReference to ensure the ImageView can be garbage collected
            imageViewRef = new WeakReference<>(imageView);

            dimen = bounds;
        }

        // Decode image in background.
        @Override
        protected Bitmap doInBackground(byte[]... params) {
            data = params[0];
            // BitmapFactory returns null for bytes it cannot decode, and onPostExecute then does
            // nothing.
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        }

        // Once complete, see if ImageView is still around and set bitmap.
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (imageViewRef != null && bitmap != null) {
                final ImageView imageView = imageViewRef.get();
                if (imageView != null) {
                    try {
                        // Scales to scale_width by 180 without bilinear filtering, then encodes as
                        // PNG; being lossless, PNG ignores the quality argument of 100.
                        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, scale_width, PREVIEW_HEIGHT, false);


                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        scaledBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);

                        editSigTextView.setVisibility(View.GONE);
                        byte[] b = baos.toByteArray();

                        // URL_SAFE Base64 uses - and _ in place of + and /. This string is what
                        // submitCall sends as the Signature node.
                        signature = Base64.encodeToString(b, Base64.URL_SAFE);

                        imageView.setImageBitmap(scaledBitmap);

                    } catch (Exception ex) {
                        // Any failure while scaling, encoding or showing the image displays the
                        // error text and leaves signature as it was.
                        editSigTextView.setVisibility(View.VISIBLE);
                        editSigTextView.setText(getString(R.string.error_generating_signature));
                        SystemLog.LogException(TAG, "Error Processing Signature", ex);
                    }
                }
            }
        }
    }

    /**
     * Holds the three display columns of one row passed to CompleteSummaryGeneralItemArrayAdapter.
     * In this class the first is an item code, labor type or meter code, the second a price or "",
     * and the third a quantity, duration or reading text.
     */
    public static class GeneralItem {
        private String firstElement;
        private String secondElement;
        private String thirdElement;

        /**
         * The no-argument constructor gives empty strings, not nulls.
         */
        public GeneralItem() {
            this.firstElement = "";
            this.secondElement = "";
            this.thirdElement = "";
        }

        public GeneralItem(String first, String second, String third) {
            this.firstElement = first;
            this.secondElement = second;
            this.thirdElement = third;
        }

        public String getFirstElement() {
            return this.firstElement;
        }

        public void setFirstElement(String firstElement) {
            this.firstElement = firstElement;
        }

        public String getSecondElement() {
            return this.secondElement;
        }

        public void setSecondElement(String secondElement) {
            this.secondElement = secondElement;
        }

        public String getThirdElement() {
            return this.thirdElement;
        }

        public void setThirdElement(String thirdElement) {
            this.thirdElement = thirdElement;
        }
    }

}
