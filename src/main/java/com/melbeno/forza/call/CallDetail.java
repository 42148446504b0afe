/*
 * Shows one of the technician's own service calls and offers the actions its status allows. onCreate
 * reads the call id, schedule id and status from the launching Intent (the map passes no status;
 * the CallDetailFragment it adds reports it through refreshMenu once the call row loads). The
 * options menu shows phone and directions, view parts when the call has part entries, call
 * history, the actions MenuHelper.getCallActions returns for the status (cancel and forward only
 * with their PreferenceHelper permissions) and, for the call being worked, its ordered parts and a
 * part search. Results of the started screens are handed back to CallsViewPagerFragment:
 * 453 after a local status change (dispatch, arrive, complete, undispatch), 445/446 after a cancel
 * or forward, 450 after parts were received on the server and 452 to go to part transfers.
 */
package com.melbeno.forza.call;

import android.Manifest;
import android.annotation.TargetApi;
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.melbeno.forza.ForzaApp;
import com.melbeno.forza.R;
import com.melbeno.forza.call.close.Complete;
import com.melbeno.forza.call.workingcall.WorkingOrderedItems;
import com.melbeno.forza.call.workingcall.WorkingPartSearch;
import com.melbeno.forza.database.ItemTable;
import com.melbeno.forza.database.ServiceCallTable;
import com.melbeno.forza.handler.ReceivePartsHandler;
import com.melbeno.forza.model.ServiceCall;
import com.melbeno.forza.transport.AsyncRequest;
import com.melbeno.forza.transport.ServerRequest;
import com.melbeno.forza.util.DialogHelper;
import com.melbeno.forza.util.MenuHelper;
import com.melbeno.forza.util.PreferenceHelper;
import com.melbeno.forza.util.SystemLog;

public class CallDetail extends AppCompatActivity implements ReceivePartsHandler.ReceivePartsHandlerInterface {

	public static final String TAG = "CallDetail";

	/**
	 * mStatusId is kept as a string and parsed to an int each time the menu is built; refreshMenu
	 * replaces it. It is null until refreshMenu when the screen was opened from the map.
	 */
	private String mCallId, mStatusId;
	/**
	 * Computed once in onCreate, so parts added later are not reflected until the activity is
	 * created again.
	 */
	private boolean mHasPartEntries;
	private int mScheduleId;
	private ServiceCallTable svcTable;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_call_detail);

		ForzaApp.setCurrentActivity(this);

		// A missing string extra leaves its field null; a missing schedule id gives 0.
		mCallId = getIntent().getStringExtra("com.melbeno.call_data.call_id");
		mScheduleId = getIntent().getIntExtra("com.melbeno.call_data.schedule_id", 0);
		mStatusId = getIntent().getStringExtra("com.melbeno.call_data.status_id");

		svcTable = new ServiceCallTable(this);

		// Any part entry for this call makes the view-parts item eligible in filterMenu.
		mHasPartEntries = ItemTable.getCallPartEntries(mCallId).size() > 0;

		setTitle(getResources().getString(R.string.call_detail_title, mCallId));

		// Only layouts with detail_fragment_container get the fragment; after a rotation the
		// fragment manager restores the earlier one, so adding another here would stack two.
		if ( findViewById(R.id.detail_fragment_container) != null ) {
			if ( savedInstanceState != null ) { // restore previous view on screen rotation
				return;
			}

			Bundle args = new Bundle();
			args.putString("com.melbeno.call_data.call_id", this.mCallId);

			CallDetailFragment detail = new CallDetailFragment();
			detail.setArguments(args);

			getSupportFragmentManager().beginTransaction().add(
					R.id.detail_fragment_container, detail)
					.commit();
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Dispatch is on resultCode rather than requestCode because every child screen here is
		// started with request code 0.
		switch (resultCode) {
		// Dispatch (447), arrive (448) and complete (444) have already changed the local call
		// row, so the call list only has to reload from the database.
		case 447:
		case 448:
		case 444:
			setResult(453);
			finish();
			break;
		// Cancel (445) and forward (446) changed the call on the server, so the list fetches the
		// calls again; 452 (from the part search) switches to the part transfers page.
		case 445:
		case 446:
		case 452:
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
		filterMenu(mStatusId, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		Intent intent;
		String callerId = null, callCustomer = null;
		Cursor c;

		switch ( item.getItemId() ) {
			case R.id.detail_phone_customer:
				this.callCustomer();
				break;
			case R.id.detail_do_get_directions:
				this.promptMapsApp();
				break;
			case R.id.detail_do_dispatch:
				intent = new Intent(this, Dispatch.class);
				intent.putExtra(Dispatch.CALL_ID, mCallId);
				intent.putExtra(Dispatch.SCHEDULE_ID, mScheduleId);
				startActivityForResult(intent, 0);
				break;
			case R.id.detail_do_arrive:
				intent = new Intent(this, Arrive.class);
				intent.putExtra(Arrive.ID_EXTRA, mCallId);
				startActivityForResult(intent, 0);
				break;
			case R.id.detail_do_complete:
				c = svcTable.getServiceCallCursor(mCallId);
				c.moveToFirst();
				intent = new Intent(this, Complete.class);
				intent.putExtra(Complete.ID_EXTRA, mCallId);
				intent.putExtra(Complete.PASSED_INTERNAL_SN, ServiceCallTable.getValue(c, "InternalSN"));
				c.close();
				startActivityForResult(intent, 0);
				break;
			case R.id.detail_set_eta:
				intent = new Intent(this, SetEta.class);
				intent.putExtra(SetEta.CALL_ID, mCallId);
				intent.putExtra(SetEta.SCHEDULE_ID, mScheduleId);
				startActivityForResult(intent, 0);
				break;
			case R.id.detail_do_undispatch:
				// Like dispatch and arrive, the local call is updated before the request is
				// queued, so the list shows the call as open right away.
				ServerRequest request = new ServerRequest(ServerRequest.REQUEST_UNDISPATCH, mCallId, mScheduleId);
				request.updateLocalServiceCall();
				ForzaApp.queueManager.addToQueue(request);

				setResult(453);
				finish();
				break;
			case R.id.detail_receive_parts:
				// The answer comes back through onReceiveCompleted.
				new AsyncRequest(new ReceivePartsHandler(mCallId, this), null).execute();
				break;
			case R.id.detail_forward:
				// The customer name is taken from the displayed TextView, not from the database,
				// so that view must be in the current layout when forward is chosen.
				callerId = ((TextView) findViewById(R.id.call_detail_customer_name)).getText().toString();

				intent = new Intent(this, CallForward.class);
				intent.putExtra(CallForward.PASSED_CALL_ID, mCallId);
				intent.putExtra(CallForward.PASSED_SCHEDULE_ID, mScheduleId);
				intent.putExtra(CallForward.PASSED_CUSTOMER_NAME, callerId);
				startActivityForResult(intent, 0);
				break;
			case R.id.detail_cancel:
				callCustomer = ((TextView) findViewById(R.id.call_detail_equip_cancel)).getText().toString();

				intent = new Intent(this, CallCancel.class);
				intent.putExtra(CallCancel.PASSED_CALL_ID, mCallId);
				intent.putExtra(CallCancel.PASSED_EQUIP_ID, callCustomer);
				intent.putExtra(CallCancel.PASSED_SCHEDULE_ID, mScheduleId);
				startActivityForResult(intent, 0);
				break;
			case R.id.detail_view_parts:
				intent = new Intent(this, CallViewPart.class);
				intent.putExtra(".call_id", mCallId);
				intent.putExtra(".comes_from_tech_list", false);
				startActivityForResult(intent, 0);
				break;
			case R.id.detail_call_history:
				c = svcTable.getServiceCallCursor(mCallId);
				c.moveToFirst();
				intent = new Intent(this, CallHistory.class);
				intent.putExtra("com.melbeno.call_data.call_id", mCallId);
				intent.putExtra(CallHistory.PASSED_INTERNAL_SN, ServiceCallTable.getValue(c, "InternalSN"));
				intent.putExtra(CallHistory.PASSED_MANUAL_SN, ServiceCallTable.getValue(c, "ManufSN"));
				intent.putExtra(CallHistory.PASSED_ITEM_CODE, ServiceCallTable.getValue(c, "ItemCode"));
				c.close();
				startActivityForResult(intent, 0);
				break;
			case R.id.detail_working_ordered_items:
				intent = new Intent(this, WorkingOrderedItems.class);
				intent.putExtra(WorkingOrderedItems.CALL_ID, mCallId);
				startActivityForResult(intent, 0);
				break;
			case R.id.detail_working_part_search:
				intent = new Intent(this, WorkingPartSearch.class);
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
	 * Phone, directions and call history are always offered, view parts when the call has part
	 * entries. The call actions come from MenuHelper for the status; showMenuItem maps their codes
	 * (and the local codes 204, 25, 206, 207, 208, 209) to menu ids. Without a status only the
	 * items that do not depend on it are shown.
	 */
	private void filterMenu(String statusId, Menu menu) {
		if ( menu != null ) {
			showMenuItem(menu, 204); // phone customer
			showMenuItem(menu, 25); // get directions
			showMenuItem(menu, 207); // call history

			if( mHasPartEntries )
				showMenuItem(menu, 206); // view parts

			if ( statusId != null ) {
				int status = Integer.parseInt(statusId);

				for ( int action : MenuHelper.getCallActions(status, hasActiveCall()) ) {
					showMenuItem(menu, action);
				}

				// Ordered parts and the part search belong to the call being worked.
				if ( ServiceCall.isLocked(status) ) {
					showMenuItem(menu, 208); // working ordered items
					showMenuItem(menu, 209); // working part search
				}
			}
		}
	}

	/**
	 * True when any stored call has a locked (active) local status, this one included.
	 */
	private boolean hasActiveCall() {
		Cursor c = svcTable.getActiveCall();
		boolean hasActive = c.getCount() > 0;
		c.close();
		return hasActive;
	}

	/**
	 * invalidateOptionsMenu makes the framework call onCreateOptionsMenu again, which parses the
	 * new mStatusId and refilters.
	 */
	public void refreshMenu(String statusId) {
		mStatusId = statusId;
		invalidateOptionsMenu();
	}

	@Override
	public void onReceiveCompleted(boolean success, String errorMSg) {
		if (success) {
			String msg = getResources().getString(R.string.call_detail_msg_parts_received, mCallId);
			SystemLog.LogInfo(TAG, msg);

			// The call's status changed on the server, so the list fetches the calls again (450)
			// once OK closes this screen.
			AlertDialog.Builder alertBldr = new AlertDialog.Builder(this);
			alertBldr.setTitle(getResources().getString(R.string.msg_success));
			alertBldr.setCancelable(false);
			alertBldr.setMessage(msg);
			alertBldr.setNeutralButton(R.string.button_ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					setResult(450);
					finish();
				}
			});
			alertBldr.show();
		} else {
			SystemLog.LogError(TAG, "Call " + mCallId + " Failed to receive parts. " + errorMSg);
			DialogHelper.alertError(this, getResources().getString(R.string.call_detail_msg_unable_to_receive_parts,
					mCallId, errorMSg == null ? "" : errorMSg));
		}
	}

	private void promptMapsApp() {
		String street = null;
		String city = null;
		String state = null;
		String zipCode = null;

		// With no row, all four parts stay null and go into the query as the text null.
		Cursor c = this.svcTable.getServiceCallCursor(this.mCallId);
		if( c.moveToFirst() ) {
			street = ServiceCallTable.getValue(c, "Street");
			city = ServiceCallTable.getValue(c, "City");
			state = ServiceCallTable.getValue(c, "State");
			zipCode = ServiceCallTable.getValue(c, "ZipCode");
		}
		c.close();

		// Final copies let the anonymous click listener capture the values.
		final String p_street = street;
		final String p_city = city;
		final String p_state = state;
		final String p_zipcode = zipCode;

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.title_warning);
		builder.setMessage(R.string.msg_ask_to_go_to_maps_app);
		builder.setPositiveButton(R.string.button_confirm, new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) {
				// Parts are joined with + as a search query; street S, city C, state T and zip Z
				// give geo:0,0?q=S+C+T+Z.
				Uri gmmIntentUri = Uri.parse("geo:0,0?q=" + Uri.encode(p_street) + "+" + Uri.encode(p_city) + "+" + Uri.encode(p_state) + "+" + Uri.encode(p_zipcode));
				Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
				// The intent is limited to the Google Maps package; if nothing resolves, Confirm
				// does nothing and shows no message.
				mapIntent.setPackage("com.google.android.apps.maps");
				if (mapIntent.resolveActivity(getPackageManager()) != null) {
					startActivity(mapIntent);
				}
			}
		});
		builder.setNegativeButton(R.string.button_cancel, null);
		builder.show();

	}

	/**
	 * Set by callCustomer and read later by onRequestPermissionsResult, because the permission
	 * answer arrives after callCustomer has returned.
	 */
	private String phoneNumber;
	private void callCustomer() {
		Cursor c = this.svcTable.getServiceCallCursor(this.mCallId);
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
			Toast.makeText(this, getResources().getString(R.string.msg_customers_phone_number_is_not_available), Toast.LENGTH_SHORT).show();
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
				callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED)
					return;

				startActivity(callIntent);
			} catch (Exception e) {
				Toast.makeText(this, getResources().getString(R.string.msg_unable_to_dial_from_device), Toast.LENGTH_SHORT).show();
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
				showMessageOKCancel(getResources().getString(R.string.msg_you_need_to_allow_access_to_dial),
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
				Toast.makeText(this, getResources().getString(R.string.msg_unable_to_dial_from_device), Toast.LENGTH_SHORT).show();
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
						Toast.makeText(this, getResources().getString(R.string.msg_unable_to_dial_from_device), Toast.LENGTH_SHORT).show();
					}
				} else {
					// denied
					Toast.makeText(this, getResources().getString(R.string.result_call_permission_denied), Toast.LENGTH_SHORT).show();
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
				.setPositiveButton(R.string.button_ok, okListener)
				.setNegativeButton(R.string.button_cancel, null)
				.create()
				.show();
	}


	/**
	 * Makes one item visible from its code: the MenuHelper call-action codes and the local codes
	 * of the items that do not depend on the status. Cancel and forward also need their
	 * PreferenceHelper permission, and an unknown code or missing item changes nothing.
	 */
	private void showMenuItem(Menu menu, int menuItem) {

		PreferenceHelper preferenceHelper = new PreferenceHelper(getBaseContext());

		MenuItem item = null;
		switch ( menuItem ) {
			case 3 : // dispatch
				item = menu.findItem(R.id.detail_do_dispatch);
				break;
			case 4 : // arrive
				item = menu.findItem(R.id.detail_do_arrive);
				break;
			case 5 : // complete
				item = menu.findItem(R.id.detail_do_complete);
				break;
			case -3 : // undispatch
				item = menu.findItem(R.id.detail_do_undispatch);
				break;
			case 8 : // receive parts
				item = menu.findItem(R.id.detail_receive_parts);
				break;
			case 200 : // set eta
				item = menu.findItem(R.id.detail_set_eta);
				break;
			case 201 : // cancel
				if( preferenceHelper.isAllowToCancelCall() )
					item = menu.findItem(R.id.detail_cancel);
				break;
			case 202 : // forward
				if( preferenceHelper.isAllowToForwardCall() )
					item = menu.findItem(R.id.detail_forward);
				break;
			case 204 : // phone customer
				item = menu.findItem(R.id.detail_phone_customer);
				break;
			case 25 : // get directions
				item = menu.findItem(R.id.detail_do_get_directions);
				break;
			case 206 : // view parts
				item = menu.findItem(R.id.detail_view_parts);
				break;
			case 207 : // call history
				item = menu.findItem(R.id.detail_call_history);
				break;
			case 208 : // working ordered items
				item = menu.findItem(R.id.detail_working_ordered_items);
				break;
			case 209 : // working part search
				item = menu.findItem(R.id.detail_working_part_search);
				break;
		}

		if ( item != null ) {
			item.setVisible(true);
		}
	}

}
