/*
 * Collects a quantity, and for a warehouse also a note, to request one part from the location
 * picked in PartSearchDetail. It checks the quantity against the available amount and the
 * serialized flag, then sends it through PartTransferRequestHandler on a SyncRequest. onCreate
 * reads every extra and decides from the provider employee id whether the source is a warehouse or
 * a tech. That choice also picks the provider label, hides the note panel and later selects the
 * handler constructor in sendRequest. Only the handler's later call to onRequestSucceeded sets a
 * result and closes the screen.
 */
package com.melbeno.forza;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.melbeno.forza.handler.PartTransferRequestHandler;
import com.melbeno.forza.transport.SyncRequest;
import com.melbeno.forza.util.DialogHelper;
import com.melbeno.forza.util.PreferenceHelper;
import com.melbeno.forza.util.SystemLog;

/**
 * Requests a part from the location picked in PartSearchDetail: a warehouse request (POST
 * whse_transfer_request) or a tech-to-tech request (POST add_transfer_request). The handler calls
 * onRequestSucceeded, and the screen closes with result 451.
 */
public class PartTransferRequest extends AppCompatActivity
{
    private static final String TAG = "PartTransferRequest";

    /**
     * Keys of the extras read in onCreate; the quantity extra travels as text and is parsed there.
     */
    public static final String PASSED_TYPE_OF_TRANSFER = "tech_type_of_transfer";
    public static final String PASSED_PART_NUMBER = "tech_part number";
    public static final String PASSED_PART_PRICE = "tech_part price";
    public static final String PASSED_PART_QUANTITY = "tech_part quantity";
    public static final String PASSED_PROVIDER_CODE = "tech_part provider_code";
    public static final String PASSED_PROVIDER = "tech_part provider";
    public static final String PASSED_EMP_ID = "tech_type_emp_id";
    public static final String PASSED_IS_SERIALIZED = "part_is_serialized";
    public static final String PASSED_TECH_NAME = "part_passed_tech_name_pt";

    /** Result handed back to PartSearchDetail once the request was created */
    private static final int RESULT_REQUEST_CREATED = 451;

    private EditText quantityEditText;
    private EditText noteEditText;

    private String mPartNumber;
    private String mProviderCode;
    private String mProviderEmpId;
    private boolean mIsWarehouseRequest;
    private boolean mIsSerialized;
    // -1 when the passed quantity is not a number; the upper bound is then not checked
    private int mMaxQuantity;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_part_transfer_request);

        ForzaApp.setCurrentActivity(this);

        mPartNumber = getIntent().getStringExtra(PASSED_PART_NUMBER);
        mProviderCode = getIntent().getStringExtra(PASSED_PROVIDER_CODE);
        mProviderEmpId = getIntent().getStringExtra(PASSED_EMP_ID);
        mIsSerialized = getIntent().getBooleanExtra(PASSED_IS_SERIALIZED, false);
        // A warehouse location is passed with an empty employee id
        mIsWarehouseRequest = TextUtils.isEmpty(mProviderEmpId);

        // The text may be decimal: 3.0 gives 3 and 2.7 is cut to 2; null or non-numeric text lands
        // in the catch.
        String quantityStr = getIntent().getStringExtra(PASSED_PART_QUANTITY);
        try
        {
            mMaxQuantity = (int) Double.parseDouble(quantityStr.trim());
        }
        catch (Exception e)
        {
            SystemLog.LogWarn(TAG, "Unable to read the available quantity: " + quantityStr);
            mMaxQuantity = -1;
        }

        TextView partNumberTextView = (TextView) findViewById(R.id.part_transfer_request_part_number);
        TextView priceTextView = (TextView) findViewById(R.id.part_transfer_request_price);
        TextView providerTextView = (TextView) findViewById(R.id.part_transfer_request_provider);
        TextView availableTextView = (TextView) findViewById(R.id.part_transfer_request_available);
        LinearLayout notePanel = (LinearLayout) findViewById(R.id.part_transfer_request_note_panel);
        quantityEditText = (EditText) findViewById(R.id.part_transfer_request_quantity);
        noteEditText = (EditText) findViewById(R.id.part_transfer_request_note);

        partNumberTextView.setText(mPartNumber);
        priceTextView.setText(getIntent().getStringExtra(PASSED_PART_PRICE));
        // The passed text is shown as it is, not the parsed number.
        availableTextView.setText(quantityStr);
        if (mIsWarehouseRequest)
        {
            providerTextView.setText(getIntent().getStringExtra(PASSED_PROVIDER));
        }
        else
        {
            providerTextView.setText(getIntent().getStringExtra(PASSED_TECH_NAME));
            // A tech-to-tech request carries no note
            notePanel.setVisibility(View.GONE);
        }

        // The caller's text for the kind of transfer becomes the title.
        setTitle(getIntent().getStringExtra(PASSED_TYPE_OF_TRANSFER));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_part_transfer_request, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            finish();
            return true;
        }
        else if (item.getItemId() == R.id.part_transfer_request_submit)
        {
            DialogHelper.hideKeyboardFrom(this, quantityEditText);
            sendRequest();
        }

        return super.onOptionsItemSelected(item);
    }

    private void sendRequest()
    {
        String quantity = quantityEditText.getText().toString().trim();
        if (!validateQuantity(quantity))
        {
            return;
        }

        PreferenceHelper prefs = new PreferenceHelper(this);
        PartTransferRequestHandler request;
        // The mode fixed in onCreate picks both the note and the constructor: a warehouse request
        // uses the eight-argument form with the provider code, a tech request the six-argument
        // form with the other tech's employee id.
        if (mIsWarehouseRequest)
        {
            // The note is read only for warehouse requests, matching the panel hidden for techs in
            // onCreate.
            String note = noteEditText.getText().toString().trim();
            // No serial is sent with a warehouse request
            request = new PartTransferRequestHandler(this, false, mPartNumber, quantity, prefs.getEmpID(), mProviderCode, note, null);
        }
        else
        {
            // The part comes from the other tech to this tech; the serial is given when the
            // transfer is completed (PartTransferDetail)
            request = new PartTransferRequestHandler(this, mPartNumber, quantity, mProviderEmpId, prefs.getEmpID(), "");
        }
        // The handler shows its own progress dialog and reports back through onRequestSucceeded
        new SyncRequest(request, false, null).execute();
    }

    private boolean validateQuantity(String quantity)
    {
        // Checks run in order and stop at the first failure, each with its own dialog; empty or
        // non-integer text counts as 0, so it gets the greater-than-zero message, unlike
        // InventoryReturn.
        int qty = 0;
        if (quantity.length() > 0)
        {
            try
            {
                qty = Integer.parseInt(quantity);
            }
            catch (NumberFormatException e)
            {
                qty = 0;
            }
        }

        if (qty <= 0)
        {
            DialogHelper.alertError(this, getString(R.string.error_please_enter_a_quantity_greater_than_0));
            return false;
        }
        // With 5 available, 6 fails; with mMaxQuantity at -1 the bound is skipped, so even 1000
        // passes.
        if (mMaxQuantity >= 0 && qty > mMaxQuantity)
        {
            DialogHelper.alertError(this, getString(R.string.complete_parts_has_quantity_of, mPartNumber, mMaxQuantity));
            return false;
        }
        // A serialized part can only be requested one at a time.
        if (mIsSerialized && qty != 1)
        {
            DialogHelper.alertError(this, getString(R.string.error_quantity_for_serialized_item_should_be_one));
            return false;
        }
        return true;
    }

    /**
     * Called by PartTransferRequestHandler when the server created the request.
     */
    public void onRequestSucceeded()
    {
        SystemLog.LogInfo(TAG, "Transfer request sent for part " + mPartNumber);
        // setResult before finish lets PartSearchDetail receive 451; a failed request never
        // reaches here, so the screen stays open.
        setResult(RESULT_REQUEST_CREATED);
        finish();
    }
}
