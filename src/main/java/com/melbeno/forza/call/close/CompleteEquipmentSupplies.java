/*
 * Lets the user pick one supply part for a call, as ordered or delivered, and returns it to the
 * caller in a result intent. Parts are read from SupplyListTable into the list adapter. Tapping a
 * part fills the part field, and any text in that field hides the list and shows the quantity and
 * force-bill controls. The action bar offers add in new mode, or update and remove in edit mode.
 * Each of these closes the screen with a result code and extras built by prepIntent; add and
 * update first pass validateSubmission.
 */
package com.melbeno.forza.call.close;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.melbeno.forza.R;
import com.melbeno.forza.database.SupplyListTable;
import com.melbeno.forza.model.Part;
import com.melbeno.forza.util.StringHelper;

import java.util.ArrayList;

public class CompleteEquipmentSupplies extends AppCompatActivity {

	/**
	 * Row adapter for the supply list. The superclass is built without a list, so the count and
	 * getItem come from items added through add, while getView reads the data field by position.
	 * Both must hold the same parts in the same order, or rows show the wrong part or read past
	 * the end of data.
	 */
	public class supplyListArrayAdapter extends ArrayAdapter<Part> {

		private ArrayList<Part> data;
		private final int layoutResourceId;
		private final Context context;

		public supplyListArrayAdapter(Context context, int layoutResourceId, ArrayList<Part> data) {
			super(context, layoutResourceId);
			this.layoutResourceId = layoutResourceId;
			this.context = context;
			this.data = data;
		}

		/**
		 * Replaces the list getView reads with a copy of the given one. It does not change the
		 * items the superclass counts, so callers must keep the two in step.
		 */
		public void setData(ArrayList<Part> data) {
			this.data = null;
			this.data = new ArrayList<Part>(data);
		}

		@Override
		public View getView(int position, View row, ViewGroup parent) {
			ViewHolder holder = null;
			// A recycled row already carries its ViewHolder in its tag, so the id lookups run only
			// when a row is first inflated.
			if (row == null) {
				// The context is cast to Activity, so the adapter must be built with an Activity,
				// as onCreate does.
				LayoutInflater inflater = ((Activity) context).getLayoutInflater();
				row = inflater.inflate(layoutResourceId, parent, false);

				holder = new ViewHolder();
				holder.partNumberTextView = (TextView) row.findViewById(R.id.supply_complete_equip_part_number);
				holder.rateTextView = (TextView) row.findViewById(R.id.supply_complete_equip_rate);
				holder.descTextView = (TextView) row.findViewById(R.id.supply_complete_equip_supply_desc);

				row.setTag(holder);
			} else {
				holder = (ViewHolder) row.getTag();
			}

			Part objectDataRow = data.get(position);

			String serialDisplay = "";
			if (objectDataRow.getSerial() != null && objectDataRow.getSerial().length() > 0) {
				serialDisplay = objectDataRow.getSerial();
			}
			holder.partNumberTextView.setText(objectDataRow.getItemCode());
			holder.descTextView.setText(objectDataRow.getDescription());

			// The rate cell shows the formatted price and the word_each string inside parentheses,
			// as (rate/word).
			String rate = StringHelper.getCurrencyFromDouble(objectDataRow.getPrice());

			String word = getResources().getString(R.string.word_each);
			holder.rateTextView.setText("(" + rate + "/" + word + ")");

			return row;

		}

		class ViewHolder {
			TextView partNumberTextView;
			TextView rateTextView;
			TextView descTextView;
		}
	}

	/**
	 * Extra keys used for launching this screen. All of them except edit mode and call id also
	 * name the extras in the result it returns.
	 */
	public static final String	PASSED_PRICE			= "passed_price_complete_equip";

	public static final String	PASSED_EDIT_MODE		= "equip_complete_passed_edit_mode";
	public static final String	PASSED_INDEX			= "passed_index_complete_equip";
	public static final String	PASSED_DELIVERED_MODE	= "passed_delivered_complete_equip";
	public static final String	PASSED_FORCE_BILL		= "passed_force_bill_complete_equip";
	public static final String	PASSED_EQUIP_QUANTITY	= "complete_euqip_quantity_passed";
	public static final String	PASSED_ITEM_CODE		= "equip_complete_item_code";
	public static final String	PASSED_CALL_ID			= "equip_complete_call_id";

	private boolean				inEditMode;

	private boolean				inDeliveredMode;

	private String				mCallId;

	/**
	 * Price given by the caller. It is set to 0 once the user taps a list item, so that prepIntent
	 * returns selectedItemPrice instead.
	 */
	private double				passedPrice;

	/**
	 * Position of the edited part in the caller's list, returned unchanged so the caller can find
	 * the entry. It defaults to 0 when the extra is absent.
	 */
	private int					passedIndex;

	private supplyListArrayAdapter	mAdapter;

	private CheckBox			forceBillCheckBox;

	private double				selectedItemPrice;

	private TextView			quantityLabelTextView;

	private TextView			forceBillLabelTextView;

	private LinearLayout		layoutList;

	private EditText			inputPartQuantity;

	private EditText			inputPartEditText;

	private ListView			supplyListFromServer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_complete_equipment_supplies);

		passedPrice = getIntent().getDoubleExtra(CompleteEquipmentSupplies.PASSED_PRICE, 0);
		inEditMode = getIntent().getBooleanExtra(CompleteEquipmentSupplies.PASSED_EDIT_MODE, false);
		inDeliveredMode = getIntent().getBooleanExtra(CompleteEquipmentSupplies.PASSED_DELIVERED_MODE, false);
		mCallId = getIntent().getStringExtra(CompleteEquipmentSupplies.PASSED_CALL_ID);
		passedIndex = getIntent().getIntExtra(CompleteEquipmentSupplies.PASSED_INDEX, 0);
		selectedItemPrice = 0;
		// The title comes from the delivered and edit flags, one string for each of the four
		// combinations.
		if (inDeliveredMode) {

			if (inEditMode) {
				setTitle(getResources().getString(R.string.title_edit_delivered_supply));
			} else {
				setTitle(getResources().getString(R.string.title_add_delivered_supply));
			}
		} else {
			if (inEditMode) {
				setTitle(getResources().getString(R.string.title_edit_ordered_supply));
			} else {
				setTitle(getResources().getString(R.string.title_add_ordered_supply));
			}

		}

		forceBillCheckBox = (CheckBox) findViewById(R.id.force_bill_spinner_complete_equip);
		quantityLabelTextView = (TextView) findViewById(R.id.quantity_label_complete_equip);
		forceBillLabelTextView = (TextView) findViewById(R.id.force_bill_label_complete_equip);
		layoutList = (LinearLayout) findViewById(R.id.supply_list_layout);
		inputPartQuantity = (EditText) findViewById(R.id.complete_equip_input_quant);
		inputPartEditText = (EditText) findViewById(R.id.input_part_complete_equip);
		supplyListFromServer = (ListView) findViewById(R.id.complete_equip_supply_server_list);

		// The quantity and force-bill controls start hidden; the text watcher below shows them
		// once a part code is present.
		forceBillCheckBox.setChecked(false);
		quantityLabelTextView.setVisibility(View.GONE);
		inputPartQuantity.setVisibility(View.GONE);
		forceBillLabelTextView.setVisibility(View.GONE);
		forceBillCheckBox.setVisibility(View.GONE);

		supplyListFromServer.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Setting the text fires the text watcher, which swaps the list for the quantity
				// controls. The price is taken from the same tapped part.
				inputPartEditText.setText(mAdapter.getItem(position).getItemCode());
				selectedItemPrice = mAdapter.getItem(position).getPrice();
				passedPrice = 0;

			}
		});

		inputPartEditText.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
				// Any non-empty text, whether typed or set by a list tap, hides the list and shows
				// the quantity and force-bill controls. An empty field swaps them back.
				if (cs != null && cs.length() > 0) {
					layoutList.setVisibility(View.GONE);
					quantityLabelTextView.setVisibility(View.VISIBLE);
					inputPartQuantity.setVisibility(View.VISIBLE);
					forceBillLabelTextView.setVisibility(View.VISIBLE);
					forceBillCheckBox.setVisibility(View.VISIBLE);
				} else {
					layoutList.setVisibility(View.VISIBLE);
					quantityLabelTextView.setVisibility(View.GONE);
					inputPartQuantity.setVisibility(View.GONE);
					forceBillLabelTextView.setVisibility(View.GONE);
					forceBillCheckBox.setVisibility(View.GONE);
				}

			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			public void afterTextChanged(Editable s) {

			}
		});

		// The adapter gets a copy of the parts for getView, and each part is also added through
		// add so that the superclass count matches.
		ArrayList<Part> serialList = SupplyListTable.getSupplyListAsArrayList(SupplyListTable.getSupplyList());

		mAdapter = new supplyListArrayAdapter(this, R.layout.item_complete_equipment_supplies_supply, new ArrayList<Part>(serialList));

		if (serialList != null && serialList.size() > 0) {
			for (int i = 0; i < serialList.size(); i++) {
				mAdapter.add(serialList.get(i));

			}
		}
		supplyListFromServer.setAdapter(mAdapter);

		// In edit mode the fields are filled from the caller's extras. Setting the item code fires
		// the watcher, so the quantity controls are visible at once, and a missing quantity shows
		// as 0.
		if (inEditMode) {
			inputPartEditText.setText(getIntent().getStringExtra(CompleteEquipmentSupplies.PASSED_ITEM_CODE));
			int qty = getIntent().getIntExtra(CompleteEquipmentSupplies.PASSED_EQUIP_QUANTITY, 0);
			inputPartQuantity.setText("" + qty);
			if (getIntent().getBooleanExtra(CompleteEquipmentSupplies.PASSED_FORCE_BILL, false)) {
				forceBillCheckBox.setChecked(true);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_complete_equipment_supplies, menu);

		MenuItem removeMenuItem = menu.findItem(R.id.menu_complete_equip_remove);
		MenuItem updateMenuItem = menu.findItem(R.id.menu_complete_equip_update);
		MenuItem addMenuItem = menu.findItem(R.id.menu_complete_equip_add);

		// Edit mode offers update and remove; new mode offers only add.
		if (inEditMode) {
			addMenuItem.setVisible(false);
		} else {

			removeMenuItem.setVisible(false);
			updateMenuItem.setVisible(false);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Respond to the action bar's Up/Home button
		if (id == android.R.id.home) {

			// Hides the keyboard before leaving. Finishing without setResult gives the caller a
			// cancelled result with no data.
			if (inputPartEditText != null) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(inputPartEditText.getWindowToken(), 0);

			}

			else if (inputPartQuantity != null) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(inputPartQuantity.getWindowToken(), 0);

			}
			finish();
			return true;

		}
		// result codes: 458 = add, 459 = remove, 460 = update
		if (id == R.id.menu_complete_equip_remove) {

			// Remove returns the current fields without running validateSubmission.
			setResult(459, prepIntent());
			finish();
		} else if (id == R.id.menu_complete_equip_update) {

			// Add and update finish only when validateSubmission accepts the input; otherwise its
			// dialog shows and the screen stays open.
			if (validateSubmission()) {
				setResult(460, prepIntent());
				finish();
			}

		} else if (id == R.id.menu_complete_equip_add) {

			if (validateSubmission()) {
				setResult(458, prepIntent());
				finish();
			}

		}
		return super.onOptionsItemSelected(item);
	}

	private Intent prepIntent() {

		if (inputPartEditText != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(inputPartEditText.getWindowToken(), 0);

		}

		else if (inputPartQuantity != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(inputPartQuantity.getWindowToken(), 0);

		}
		Intent result = new Intent();
		result.putExtra(PASSED_FORCE_BILL, forceBillCheckBox.isChecked());
		String quantity = inputPartQuantity.getText().toString();
		// An empty quantity field is returned as 0. Other text is parsed as an int, which
		// validateSubmission has already checked on the add and update paths.
		if (quantity == null || quantity.equalsIgnoreCase("") || quantity.length() < 1) {
			result.putExtra(PASSED_EQUIP_QUANTITY, 0);
		} else {
			result.putExtra(PASSED_EQUIP_QUANTITY, Integer.parseInt(quantity));
		}

		result.putExtra(PASSED_ITEM_CODE, inputPartEditText.getText().toString());
		result.putExtra(PASSED_DELIVERED_MODE, inDeliveredMode);

		// A nonzero price from the caller is used until an item is picked from the list.
		if (passedPrice != 0) {
			result.putExtra(CompleteEquipmentSupplies.PASSED_PRICE, passedPrice);
		} else {
			result.putExtra(CompleteEquipmentSupplies.PASSED_PRICE, selectedItemPrice);
		}
		// In edit mode the index is read again from the launching intent with the same key and
		// default, so it equals passedIndex.
		result.putExtra(PASSED_INDEX, passedIndex);
		if (inEditMode) {
			result.putExtra(PASSED_INDEX, getIntent().getIntExtra(PASSED_INDEX, 0));
		}

		return result;
	}

	private boolean validateSubmission() {
		// The part code must hold at least one non-space character. Checks stop at the first
		// failure, which shows its own error dialog and returns false.
		if (inputPartEditText.getText().toString().trim().length() <= 0) {
			AlertDialog.Builder warn = new AlertDialog.Builder(this);
			warn.setTitle(R.string.title_error);
			warn.setMessage(R.string.msg_please_enter_valid_part_number);
			warn.setNeutralButton(R.string.button_ok, null);
			warn.show();
			return false;
		}

		String qtyString = inputPartQuantity.getText().toString();
		// An empty quantity is rejected before parsing. A number too large for an int counts as 0.
		if (qtyString == null || qtyString.length() <= 0) {
			AlertDialog.Builder warn = new AlertDialog.Builder(this);
			warn.setTitle(R.string.title_error);
			warn.setMessage(R.string.error_please_enter_a_quantity_for_this_supply);
			warn.setNeutralButton(R.string.button_ok, null);
			warn.show();
			return false;
		}

		int inputQty;
		try {
			inputQty = Integer.parseInt(qtyString);
		} catch (NumberFormatException e) {
			// Non-numeric text also lands here, so input such as abc is reported as needing a
			// quantity greater than 0.
			inputQty = 0;
		}

		if (inputQty == 0) {
			AlertDialog.Builder warn = new AlertDialog.Builder(this);
			warn.setTitle(R.string.title_error);
			warn.setMessage(R.string.error_please_enter_a_quantity_greater_than_0);
			warn.setNeutralButton(R.string.button_ok, null);
			warn.show();
			return false;
		}

		return true;

	}
}
