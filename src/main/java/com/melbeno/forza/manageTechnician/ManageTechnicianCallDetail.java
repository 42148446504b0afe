/*
 * Shows one technician's service call on a detail screen. onCreate reads the call id, schedule id,
 * status and serial from the launching Intent, adds a ManageTechnicianCallDetailFragment and
 * checks whether the call has part entries. filterMenu then makes options-menu items visible based
 * on the status, that part-entry flag and two preference permissions, and refreshMenu lets callers
 * swap the status and rebuild the menu. Menu actions start the forward, cancel and parts screens,
 * or read the call's row through TechServiceCallTable to open maps or dial the customer. Dialing
 * may pass through a CALL_PHONE request with code 461, whose answer reuses the phoneNumber field
 * stored by callCustomer.
 */
package com.melbeno.forza.manageTechnician;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.melbeno.forza.ForzaApp;
import com.melbeno.forza.R;
import com.melbeno.forza.call.CallCancel;
import com.melbeno.forza.call.CallForward;
import com.melbeno.forza.call.CallViewPart;
import com.melbeno.forza.database.ItemTable;
import com.melbeno.forza.database.ServiceCallTable;
import com.melbeno.forza.database.TechServiceCallTable;
import com.melbeno.forza.util.PreferenceHelper;

public class ManageTechnicianCallDetail extends AppCompatActivity {

	/**
	 * Extra key under which techId is passed on to the forward and cancel screens.
	 */
	public static final String ARG_PASSABLE_TECH_ID = "arg_passable_tech_id_mtv";

	/**
	 * mStatusId is kept as a string and parsed to an int each time the menu is built; refreshMenu
	 * replaces it.
	 */
	private String mCallId, mStatusId, techId;
	private EditText inputId;
	/**
	 * Computed once in onCreate, so parts added later are not reflected until the activity is
	 * created again.
	 */
	private boolean mHasPartEntries;
	private int mScheduleId;
	private ManageTechnicianCallDetailFragment mSelectedDetail;
	private TechServiceCallTable svcTable;
	private String mInternalSerial;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_call_detail);

		ForzaApp.setCurrentActivity(this);

		// A missing string extra leaves its field null; a missing schedule id gives 0.
		mCallId = getIntent().getStringExtra("com.melbeno.call_data.call_id");
		mScheduleId = getIntent().getIntExtra("com.melbeno.call_data.schedule_id", 0);
		mStatusId = getIntent().getStringExtra("com.melbeno.call_data.status_id");
		techId = getIntent().getStringExtra("com.melbeno.call_dataarg_passable_tech_id_mtv");
		mInternalSerial = getIntent().getStringExtra("com.melbeno.call_data.intenral_sn");

		svcTable = new TechServiceCallTable(this);

		// Any part entry for this call makes the view-parts item eligible in filterMenu.
		mHasPartEntries = ItemTable.getManageTechCallPartEntries(mCallId).size() > 0;

		setTitle("Call #" + mCallId);

		// Only layouts with detail_fragment_container get the fragment; after a rotation the
		// fragment manager restores the earlier one, so adding another here would stack two.
		if ( findViewById(R.id.detail_fragment_container) != null ) {
			if ( savedInstanceState != null ) { // restore previous view on screen rotation
				return;
			}

			Bundle args = new Bundle();
			args.putString("com.melbeno.call_data.call_id", this.mCallId);
			// has_active is always false when the fragment is opened from this screen.
			args.putBoolean("com.melbeno.call_data.has_active", false);
			args.putString("com.melbeno.call_data.status_id", this.mStatusId);

			mSelectedDetail = new ManageTechnicianCallDetailFragment();
			mSelectedDetail.setArguments(args);

			getSupportFragmentManager().beginTransaction().add(
					R.id.detail_fragment_container, mSelectedDetail)
					.commit();
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Dispatch is on resultCode rather than requestCode because every child screen here is
		// started with request code 0.
		switch (resultCode) {
		case Activity.RESULT_OK: // Scanner barcode
			String barcode = data.getStringExtra(getResources().getString(R.string.BARCODE_CONTENT_DATA_ID));
			String item = barcode;

			inputId.setText(item);
			break;
		// 445 falls through to 446, so either code finishes this activity and hands it on to its
		// caller.
		case 445:
		case 446: // result codes that close this screen
			setResult(resultCode);
			finish();
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.call_detail, menu);

		// filterMenu only turns items on, so any item it skips keeps the visibility set in
		// R.menu.call_detail.
		filterMenu(Integer.parseInt(mStatusId), menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		Intent intent;
		String callerId = null, callCustomer = null;

		switch ( item.getItemId() ) {
			case R.id.detail_phone_customer:
				this.callCustomer();
				break;
			case R.id.detail_do_get_directions:
				this.promptMapsApp();
				break;
			case R.id.detail_forward:
				// The customer name is taken from the displayed TextView, not from the database,
				// so that view must be in the current layout when forward is chosen.
				callerId = ((TextView) findViewById(R.id.call_detail_customer_name)).getText().toString();

				intent = new Intent(this, CallForward.class);
				intent.putExtra("call_forward_call_id", mCallId);
				intent.putExtra("call_forward_schedule_id", mScheduleId);
				intent.putExtra("call_forward_customer_name", callerId);
				intent.putExtra(".comes_from_tech_list", true);
				intent.putExtra(ARG_PASSABLE_TECH_ID, techId);
				startActivityForResult(intent, 0);
				break;
			case R.id.detail_cancel:
				callCustomer = ((TextView) findViewById(R.id.call_detail_equip_cancel)).getText().toString();

				intent = new Intent(this, CallCancel.class);
				intent.putExtra("call_cancel_call_id", mCallId);
				intent.putExtra("call_cancel_equip_id", callCustomer);
				intent.putExtra("call_cancel_schedule_id", mScheduleId);
				intent.putExtra(".comes_from_tech_list", true);
				intent.putExtra(ARG_PASSABLE_TECH_ID, techId);
				startActivityForResult(intent, 0);
				break;
			case R.id.detail_view_parts:
				intent = new Intent(this, CallViewPart.class);
				intent.putExtra(".call_id", mCallId);
				intent.putExtra(".comes_from_tech_list", true);
				startActivityForResult(intent, 0);
				break;
			case android.R.id.home:
				this.finish();
				break;
		}

		// Returning true marks every id as handled, including ids not listed above.
		return true;
	}

	/**
	 * 204, 25, 206, 201 and 202 are local codes that showMenuItem maps to menu ids. Phone and
	 * directions are always offered. For example, status -3 with parts offers all five, subject to
	 * the cancel and forward preferences, while any other status offers at most three.
	 */
	private void filterMenu(int statusId, Menu menu) {
		if ( menu != null ) {
			showMenuItem(menu, 204); // phone customer
			showMenuItem(menu, 25); // get directions

			if( mHasPartEntries )
				showMenuItem(menu, 206); // view parts

			if ( statusId == -3 ) {
				showMenuItem(menu, 201); // cancel
				showMenuItem(menu, 202); // forward
			}
		}
	}

	/**
	 * invalidateOptionsMenu makes the framework call onCreateOptionsMenu again, which parses the
	 * new mStatusId and refilters.
	 */
	public void refreshMenu(String callStatus) {
		mStatusId = callStatus;
		invalidateOptionsMenu();
	}

	private void promptMapsApp() {
		String street = null;
		String city = null;
		String state = null;
		String zipCode = null;

		// Every column of the first row is matched by name, so column order does not matter; with
		// no row, all four parts stay null and are left empty in the query.
		Cursor c = this.svcTable.getTechServiceCallCursor(this.mCallId);
		if( c.moveToFirst() ) {
			for(int i = 0; i < c.getColumnCount(); i++) {
				String columnTitle = c.getColumnName(i);
				String columnValue = c.getString(i);

				if( columnTitle.equals("Street") )
					street = columnValue;
				if( columnTitle.equals("City") )
					city = columnValue;
				if( columnTitle.equals("State") )
					state = columnValue;
				if( columnTitle.equals("ZipCode") )
					zipCode = columnValue;
			}
		}
		// The cursor can be closed before the dialog because the values were already copied out of
		// it.
		c.close();

		// Final copies let the anonymous click listener capture the values.
		final String p_street = street;
		final String p_city = city;
		final String p_state = state;
		final String p_zipcode = zipCode;

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Warning");
		builder.setMessage("You are about to go to Maps App. Are you sure you want to do this?");
		builder.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) {
				// Parts are joined with + as a search query; street S, city C, state T and zip Z
				// give geo:0,0?q=S+C+T+Z.
				Uri gmmIntentUri = Uri.parse("geo:0,0?q=" + encodeAddressPart(p_street) + "+" + encodeAddressPart(p_city) + "+" + encodeAddressPart(p_state) + "+" + encodeAddressPart(p_zipcode));
				Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
				// The intent is limited to the Google Maps package; if nothing resolves, Confirm
				// does nothing and shows no message.
				mapIntent.setPackage("com.google.android.apps.maps");
				if (mapIntent.resolveActivity(getPackageManager()) != null) {
					startActivity(mapIntent);
				}
			}
		});
		builder.setNegativeButton("Cancel", null);
		builder.show();

	}

	private static String encodeAddressPart(String part) {
		return part == null ? "" : Uri.encode(part);
	}

	/**
	 * Set by callCustomer and read later by onRequestPermissionsResult, because the permission
	 * answer arrives after callCustomer has returned.
	 */
	private String phoneNumber;
	private void callCustomer() {
		Cursor c = this.svcTable.getTechServiceCallCursor(this.mCallId);
		c.moveToFirst();

		// Any failure to read Phone1 is treated as having no number.
		try {
			phoneNumber = ServiceCallTable.getValue(c, "Phone1");
		} catch(Exception e) {
			phoneNumber = null;
		}
		c.close();

		// A null or empty number, or N/A in any letter case, stops before any dialing.
		if(phoneNumber == null || phoneNumber.length() == 0 || phoneNumber.equalsIgnoreCase("N/A")) {
			Toast.makeText(this, "Customer's phone number is not available", Toast.LENGTH_SHORT).show();
			return;
		}

		// From Marshmallow onward the runtime permission path is used; below it, dialing silently
		// does nothing if CALL_PHONE is not granted.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			// check permissions
			checkCallPermissions();
		} else {
			try {
				Intent callIntent = new Intent(Intent.ACTION_CALL);
				callIntent.setData(Uri.parse("tel:" + phoneNumber));
				// FLAG_ACTIVITY_NEW_TASK is set only on this pre-Marshmallow path.
				callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED)
					return;

				startActivity(callIntent);
			} catch (Exception e) {
				Toast.makeText(this, "Unable to dial from device.", Toast.LENGTH_SHORT).show();
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.M)
	private void checkCallPermissions() {
		// If CALL_PHONE is already granted, it dials at once. Otherwise it requests CALL_PHONE
		// with code 461, directly when a rationale should be shown, or only after OK in an
		// explanatory dialog when it should not.
		if ((checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED)) {
			if (!(shouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE))) {
				showMessageOKCancel("You need to allow access to dial",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								requestPermissions(new String[]{Manifest.permission.CALL_PHONE},
										461);
							}
						});
			} else {
				requestPermissions(new String[]{Manifest.permission.CALL_PHONE},
						461);
			}
		} else {
			try {
				Intent callIntent = new Intent(Intent.ACTION_CALL);
				callIntent.setData(Uri.parse("tel:" + phoneNumber));
				startActivity(callIntent);
			} catch (Exception e) {
				Toast.makeText(this, "Unable to dial from device.", Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 461: {
				// An empty grantResults, as when the request is interrupted, counts as denied.
				if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					// granted
					try {
						Intent callIntent = new Intent(Intent.ACTION_CALL);
						callIntent.setData(Uri.parse("tel:" + phoneNumber));
						// The permission is checked again right before startActivity.
						if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED)
							return;
						startActivity(callIntent);
					} catch (Exception e) {
						Toast.makeText(this, "Unable to dial from device.", Toast.LENGTH_SHORT).show();
					}
				} else {
					// denied
					Toast.makeText(this, "CALL_PHONE Denied", Toast.LENGTH_SHORT).show();
				}
			}
			break;
			default: {
				// Request codes other than 461 go to the superclass handler.
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
	}

	/**
	 * Uses the AppCompat dialog; Cancel only dismisses it, so no permission request is made.
	 */
	private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
		new androidx.appcompat.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton("OK", okListener)
				.setNegativeButton("Cancel", null)
				.create()
				.show();
	}


	/**
	 * Makes one item visible from its local code. Cancel and forward also need their
	 * PreferenceHelper permission, and an unknown code or missing item changes nothing. A new
	 * PreferenceHelper is built on every call.
	 */
	private void showMenuItem(Menu menu, int menuItem) {

		PreferenceHelper preferenceHelper = new PreferenceHelper(getBaseContext());

		MenuItem item = null;
		switch ( menuItem ) {
		case 201 : // cancel
			if( preferenceHelper.isAllowToCancelCall() )
				item = menu.findItem(R.id.detail_cancel);
			break;
		case 202 : // forward
			if( preferenceHelper.isAllowToForwardCall() )
				item = menu.findItem(R.id.detail_forward);
			break;
		case 206 : // view parts
			item = menu.findItem(R.id.detail_view_parts);
			break;
			case 204 : // phone customer
				item = menu.findItem(R.id.detail_phone_customer);
				break;
			case 25 : // get directions
				item = menu.findItem(R.id.detail_do_get_directions);
				break;
		}

		if ( item != null ) {
			item.setVisible(true);
		}
	}

}
