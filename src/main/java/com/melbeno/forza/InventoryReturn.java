/*
 * Takes a quantity, and for serialized parts a serial, and sends a return to the warehouse through
 * PartTransferRequestHandler on a SyncRequest. onCreate reads the part number, available quantity,
 * warehouse code and serialized flag from InventoryDetail's extras. Those values bound the checks
 * sendReturn runs when the submit menu item is chosen. Only the handler's callback finishes the
 * screen with a result.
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
import com.melbeno.forza.transport.OnTaskCompleted;
import com.melbeno.forza.transport.SyncRequest;
import com.melbeno.forza.util.DialogHelper;
import com.melbeno.forza.util.PreferenceHelper;
import com.melbeno.forza.util.SystemLog;

/**
 * Returns a quantity of a tech inventory part to the warehouse (POST whse_transfer_request with
 * ToWarehouse=Y). The handler calls onTaskCompleted on success, and the screen closes with result
 * 0xff.
 */
public class InventoryReturn extends AppCompatActivity implements OnTaskCompleted
{
    private static final String TAG = "InventoryReturn";

    /** Result handed back to InventoryDetail once the return was created */
    private static final int RESULT_RETURN_CREATED = 0xff;

    private EditText quantityEditText;
    private EditText serialEditText;
    private EditText noteEditText;

    private String mPartNumber;
    private String mWarehouseCode;
    private int mMaxQuantity;
    private boolean mIsSerialized;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inventory_return);

        ForzaApp.setCurrentActivity(this);

        mPartNumber = getIntent().getStringExtra(InventoryDetail.PASSED_PART_NUMBER);
        // A missing extra gives 0, which makes every entered quantity fail the upper-bound check
        // in sendReturn.
        mMaxQuantity = getIntent().getIntExtra(InventoryDetail.PASSED_PART_QUANTITY, 0);
        mWarehouseCode = getIntent().getStringExtra(InventoryDetail.PASSED_LOCATION_CODE);
        // False by default, which hides the serial panel and makes sendReturn send a null serial.
        mIsSerialized = getIntent().getBooleanExtra(InventoryDetail.PASSED_IS_SERIALIZED, false);

        TextView partNumberTextView = (TextView) findViewById(R.id.inventory_return_part_number);
        TextView availableTextView = (TextView) findViewById(R.id.inventory_return_available);
        LinearLayout serialPanel = (LinearLayout) findViewById(R.id.inventory_return_serial_panel);
        quantityEditText = (EditText) findViewById(R.id.inventory_return_quantity);
        serialEditText = (EditText) findViewById(R.id.inventory_return_serial);
        noteEditText = (EditText) findViewById(R.id.inventory_return_note);

        partNumberTextView.setText(mPartNumber);
        availableTextView.setText(String.valueOf(mMaxQuantity));
        if (!mIsSerialized)
        {
            serialPanel.setVisibility(View.GONE);
        }

        setTitle(getResources().getString(R.string.menu_title_warehouse_return) + " (" + mPartNumber + ")");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_inventory_return, menu);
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
        else if (item.getItemId() == R.id.inventory_return_submit)
        {
            DialogHelper.hideKeyboardFrom(this, quantityEditText);
            sendReturn();
        }

        // After a submit the method still falls through here, returning the superclass result.
        return super.onOptionsItemSelected(item);
    }

    private void sendReturn()
    {
        // An empty field leaves qty at 0, so it gets the greater-than-zero message below.
        String quantity = quantityEditText.getText().toString().trim();
        int qty = 0;
        if (quantity.length() > 0)
        {
            try
            {
                qty = Integer.parseInt(quantity);
            }
            catch (NumberFormatException e)
            {
                // Text that is not an int, such as 2.5 or a number past the int range, gets the
                // available-quantity message instead of the zero message.
                DialogHelper.alertError(this, getString(R.string.complete_parts_has_quantity_of, mPartNumber, mMaxQuantity));
                return;
            }
        }

        if (qty <= 0)
        {
            DialogHelper.alertError(this, getString(R.string.error_please_enter_a_quantity_greater_than_0));
            return;
        }
        // With 3 available, 4 is rejected here and 3 passes.
        if (qty > mMaxQuantity)
        {
            DialogHelper.alertError(this, getString(R.string.complete_parts_has_quantity_of, mPartNumber, mMaxQuantity));
            return;
        }

        // Only a serialized part sends a serial number
        String serial = null;
        if (mIsSerialized)
        {
            // For a serialized part 1 is the only accepted quantity, and a nonblank serial is then
            // also required.
            if (qty != 1)
            {
                DialogHelper.alertError(this, getString(R.string.error_quantity_for_serialized_item_should_be_one));
                return;
            }
            serial = serialEditText.getText().toString().trim();
            if (TextUtils.isEmpty(serial))
            {
                DialogHelper.alertError(this, getString(R.string.msg_please_enter_valid_serial));
                return;
            }
        }

        String note = noteEditText.getText().toString().trim();
        PreferenceHelper prefs = new PreferenceHelper(this);
        // The trimmed text is sent, not the parsed qty, so an entry of 02 goes out as 02.
        PartTransferRequestHandler request = new PartTransferRequestHandler(this, true, mPartNumber, quantity, prefs.getEmpID(), mWarehouseCode, note, serial);
        // The handler shows its own progress dialog and calls onTaskCompleted itself on success
        new SyncRequest(request, false, null).execute();
    }

    /**
     * Called by PartTransferRequestHandler when the server created the return.
     */
    @Override
    public void onTaskCompleted(boolean success)
    {
        // On false nothing happens, so the screen stays open with the entered values for another
        // try.
        if (success)
        {
            SystemLog.LogInfo(TAG, "Warehouse return sent for part " + mPartNumber);
            // setResult has to come before finish for InventoryDetail to receive the code.
            setResult(RESULT_RETURN_CREATED);
            finish();
        }
    }
}
