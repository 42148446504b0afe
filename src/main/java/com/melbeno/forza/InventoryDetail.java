/*
 * Shows the details of one inventory part, passed in as intent extras, in five text views and the
 * title, with an optional grow animation when preferences allow it. The warehouse-return menu item
 * opens InventoryReturn only if the warehouse-transfer preference is set; otherwise a permission
 * dialog is shown. A 0xff result from that screen is passed back to the caller, and this screen
 * closes.
 */
package com.melbeno.forza;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.melbeno.forza.util.PreferenceHelper;

/**
 * Tech Inventory Detail page
 */
public class InventoryDetail extends AppCompatActivity
{
	private TextView partNumberText;
	private TextView partDescriptionText;
	private TextView partVendorText;
	private TextView partQuantityText;
	private TextView partPriceText;

    /**
     * Parsed from the quantity extra and forwarded to the return screen as an int.
     */
    private int mMaxQuantity;

    private boolean mIsSerialized;

	private LinearLayout panel;

    public static final String PASSED_PART_NUMBER = "part number";
    public static final String PASSED_PART_DESCRIPTION = "part description";
    public static final String PASSED_PART_VENDOR = "part vendor";
    public static final String PASSED_PART_QUANTITY = "part quantity";
    public static final String PASSED_LOCATION_CODE = "part location code";
    public static final String PASSED_PART_PRICE = "part price";
    public static final String PASSED_IS_SERIALIZED = "part_is_serialized";

    @Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_inventory_detail);
        // Registers this screen so ForzaApp's permission helpers have an activity to ask through.
        ForzaApp.setCurrentActivity(this);

        // The quantity extra arrives as a String. trim lets padded text such as " 5 " parse to 5,
        // while a missing extra or a non-numeric value throws and stops onCreate.
        mMaxQuantity = Integer.parseInt(getIntent().getStringExtra(PASSED_PART_QUANTITY).trim());
        mIsSerialized = getIntent().getBooleanExtra(PASSED_IS_SERIALIZED, false);

		partNumberText = (TextView) findViewById(R.id.part_number_text);
		partDescriptionText = (TextView) findViewById(R.id.part_description_text);
		partVendorText = (TextView) findViewById(R.id.part_vendor_text);
		partQuantityText = (TextView) findViewById(R.id.part_quantity_text);
		partPriceText = (TextView) findViewById(R.id.part_price_text);

        partNumberText.setText(getIntent().getStringExtra(PASSED_PART_NUMBER));
        partDescriptionText.setText(getIntent().getStringExtra(PASSED_PART_DESCRIPTION));
        partVendorText.setText(getIntent().getStringExtra(PASSED_PART_VENDOR));
        partQuantityText.setText(getIntent().getStringExtra(PASSED_PART_QUANTITY));
        partPriceText.setText(getIntent().getStringExtra(PASSED_PART_PRICE));

        // The title is the part-details string followed by the part number in parentheses.
        setTitle(getResources().getString(R.string.title_part_details) + " (" + getIntent().getStringExtra(PASSED_PART_NUMBER) + ")");

        panel = (LinearLayout) findViewById(R.id.inventory_animation_panel);
        PreferenceHelper prefs = new PreferenceHelper(this);
        // The panel animates only when the animation preference is on; otherwise it appears
        // without animation.
        if (prefs.isAllowAnimations())
        {
            Animation growFast = AnimationUtils.loadAnimation(this, R.anim.fast_grow);
            panel.setAnimation(growFast);
            panel.animate();
            growFast.start();
        }
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.menu_inventory_detail, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		if (id == android.R.id.home)
		{
			finish();
			return true;
		}
		if (id == R.id.inventory_detail_warehouse_return)
		{
			if (checkReturnPermissions())
            {
                Intent intent = new Intent(this, InventoryReturn.class);
                intent.putExtra(PASSED_PART_NUMBER, getIntent().getStringExtra(PASSED_PART_NUMBER));
                // Passed as an int under the same key that arrived here as a String, so the return
                // screen must read it as an int.
                intent.putExtra(PASSED_PART_QUANTITY, mMaxQuantity);
                intent.putExtra(PASSED_LOCATION_CODE, getIntent().getStringExtra(PASSED_LOCATION_CODE));
                intent.putExtra(PASSED_IS_SERIALIZED, getIntent().getBooleanExtra(PASSED_IS_SERIALIZED, false));
                // Request code 0; onActivityResult checks only the result code.
                startActivityForResult(intent, 0);
            }
		}

		// The return item is not marked as handled here; it falls through to the superclass.
		return super.onOptionsItemSelected(item);
	}

    public boolean checkReturnPermissions()
    {
        PreferenceHelper prefs = new PreferenceHelper(getBaseContext());
        // When the preference is off, shows a dialog with a single OK button and returns false.
        if (!prefs.isAllowWarehouseTransfer())
        {
            AlertDialog.Builder requestRefusedWarn = new AlertDialog.Builder(this);
            requestRefusedWarn.setTitle(R.string.result_permission_denied);
            requestRefusedWarn.setMessage(R.string.msg_requires_warehouse_transfer_permission);
            requestRefusedWarn.setNeutralButton(R.string.button_ok, null);
            requestRefusedWarn.show();
            return false;
        }
        return true;
    }

    public void returnItem()
    {

    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 0xff is forwarded with no data, so the screen that opened this one sees the same code.
		// Any other result leaves this screen open.
		if (resultCode == 0xff)
		{
			setResult(0xff, null);
            finish();
		}
	}
}
