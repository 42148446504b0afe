/*
 * Shows the supplies recorded for one call, keeps them in preferences under that call id, and
 * edits them through the CompleteEquipmentSupplies screen. The two add buttons and the adapter's
 * supplySelected callback all start that screen with request code 6. onActivityResult then adds,
 * updates or removes the entry in supplyList according to the result code, and hands a copy to
 * updateSupplyList, which refreshes the adapter and saves the list. supplyList and the adapter
 * must keep the same order, because the index returned by the screen is applied to both.
 */
package com.melbeno.forza.call.close;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.melbeno.forza.R;
import com.melbeno.forza.adapter.CompleteEquipmentSuppliesArrayAdapter;
import com.melbeno.forza.database.SupplyListTable;
import com.melbeno.forza.model.Part;
import com.melbeno.forza.util.PreferenceHelper;

import java.util.ArrayList;

public class CompleteEquipmentSuppliesFragment extends Fragment
		implements CompleteEquipmentSuppliesArrayAdapter.SupplyAdapterInterface {


	private ListView							supplyListView;
	private String								callId;

	/**
	 * Working list for the call. It is loaded in onCreateView and changed in place by
	 * onActivityResult, and its order gives the indexes the edit screen returns.
	 */
	private ArrayList<Part>						supplyList;
	private CompleteEquipmentSuppliesArrayAdapter	mAdapter;
	private Button								addOrderedSupplyButton;
	private Button								addDeliveredSupplyButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_complete_equipment_supplies, container, false);

		supplyListView = (ListView) rootView.findViewById(R.id.complete_equipment_supplies_listview);
		addDeliveredSupplyButton = (Button) rootView.findViewById(R.id.complete_add_delivered_button);
		addOrderedSupplyButton = (Button) rootView.findViewById(R.id.complete_add_ordered_button);

		addDeliveredSupplyButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Adding is refused with a dialog when the local supply table has no parts to pick
				// from.
				if (!isAllowedToAddSupplies()) {
					return;
				}
				Intent i = new Intent(getActivity(), CompleteEquipmentSupplies.class);
				i.putExtra(CompleteEquipmentSupplies.PASSED_EDIT_MODE, false);
				i.putExtra(CompleteEquipmentSupplies.PASSED_DELIVERED_MODE, true);
				// Both add buttons use request code 6 and differ only in the delivered flag.
				startActivityForResult(i, 6);
			}

		});
		addOrderedSupplyButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!isAllowedToAddSupplies()) {
					return;
				}
				Intent i = new Intent(getActivity(), CompleteEquipmentSupplies.class);
				i.putExtra(CompleteEquipmentSupplies.PASSED_EDIT_MODE, false);
				i.putExtra(CompleteEquipmentSupplies.PASSED_DELIVERED_MODE, false);
				startActivityForResult(i, 6);
			}

		});

		Bundle b = getArguments();
		// The call id must arrive in the arguments under this key; it is used both to load the
		// list and to save it.
		callId = b.getString("com.transport.call_id");

		PreferenceHelper prefs = new PreferenceHelper(getContext());
		supplyList = prefs.getArrayListForCall(getContext(), callId, "completed_supplies");

		mAdapter = new CompleteEquipmentSuppliesArrayAdapter(getActivity(), R.layout.item_equipment_supply, new ArrayList<Part>(supplyList),
				this);
		supplyListView.setAdapter(mAdapter);

		// Each part is also added to the adapter one by one through add.
		if (supplyList != null && supplyList.size() > 0) {
			for (int i = 0; i < supplyList.size(); i++) {
				mAdapter.add(supplyList.get(i));

			}
		}
		return rootView;
	}

	private boolean isAllowedToAddSupplies() {
		ArrayList<Part> serialList = SupplyListTable.getSupplyListAsArrayList(SupplyListTable.getSupplyList());

		if (serialList == null || serialList.isEmpty()) {
			AlertDialog.Builder warn = new AlertDialog.Builder(getActivity());
			warn.setTitle(R.string.title_error);
			warn.setMessage(R.string.error_there_are_no_supply_items_available_for_this_call);
			warn.setNeutralButton(R.string.button_ok, null);
			warn.show();
			return false;
		}

		else {
			return true;
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		Part newPart;

		// Leaving the edit screen through Up finishes without a result, so data is null and the
		// list stays unchanged.
		if (data == null) {
			return;
		}

		switch (requestCode) {
		case 6:
			// result codes: 458 = add, 459 = remove, 460 = update
			switch (resultCode) {
			// Remove: the part leaves supplyList first, then updateSupplyList drops the same index
			// from the adapter.
			case 459:
				int index = data.getIntExtra(CompleteEquipmentSupplies.PASSED_INDEX, 0);
				supplyList.remove(index);
				updateSupplyList(null, new ArrayList<Part>(supplyList), true, index);
				break;
			// Update: the part is changed in place and its delivered flag is kept. Passing -1
			// tells updateSupplyList to remove nothing.
			case 460:
				index = data.getIntExtra(CompleteEquipmentSupplies.PASSED_INDEX, 0);
				supplyList.get(index).setItemCode(data.getStringExtra(CompleteEquipmentSupplies.PASSED_ITEM_CODE));
				supplyList.get(index).setQuantity(data.getIntExtra(CompleteEquipmentSupplies.PASSED_EQUIP_QUANTITY, 0));
				supplyList.get(index).setForceBill(data.getBooleanExtra(CompleteEquipmentSupplies.PASSED_FORCE_BILL, false));
				supplyList.get(index).setPrice(data.getDoubleExtra(CompleteEquipmentSupplies.PASSED_PRICE, 0));

				updateSupplyList(null, new ArrayList<Part>(supplyList), true, -1);
				break;
			// Add: the part goes into supplyList and, because isEdit is false, is also added to
			// the adapter.
			case 458:
				newPart = new Part();
				newPart.setItemCode(data.getStringExtra(CompleteEquipmentSupplies.PASSED_ITEM_CODE));
				newPart.setQuantity(data.getIntExtra(CompleteEquipmentSupplies.PASSED_EQUIP_QUANTITY, 0));
				newPart.setForceBill(data.getBooleanExtra(CompleteEquipmentSupplies.PASSED_FORCE_BILL, false));
				newPart.setDelivered(data.getBooleanExtra(CompleteEquipmentSupplies.PASSED_DELIVERED_MODE, false));
				newPart.setPrice(data.getDoubleExtra(CompleteEquipmentSupplies.PASSED_PRICE, 0));
				supplyList.add(newPart);

				updateSupplyList(newPart, new ArrayList<Part>(supplyList), false, -1);
				break;
			}
			break;
		}

	}

	/**
	 * Gives the adapter the new data, removes the item at index unless index is -1, and adds
	 * partToAdd when isEdit is false, then saves a copy of data for the call. For example,
	 * removing entry 2 passes isEdit true and index 2, so one item is removed and nothing is
	 * added.
	 */
	public void updateSupplyList(Part partToAdd, ArrayList<Part> data, boolean isEdit, int index) {
		mAdapter.setData(data);
		if (index != -1) {
			mAdapter.remove(mAdapter.getItem(index));
		}
		if (!isEdit) {
			mAdapter.add(partToAdd);
		}
		mAdapter.notifyDataSetChanged();

		// here we save the data for the call in Preferences.
		PreferenceHelper prefs = new PreferenceHelper(getContext());
		prefs.setEnteredArrayListForCall(getContext(), callId, "completed_supplies", new ArrayList<Part>(data));
	}

	@Override
	public void supplySelected(Intent i, int position) {

		startActivityForResult(i, 6);

	}

}
