/*
 * Hosts the multi-tab screen for completing one service call: a ViewPager shows seven section
 * fragments, built by the inner adapter, and each one gets the call id. An int array of
 * per-section flags is seeded in onCreate from the call's close status, its saved ordered parts
 * and its meter count. Fragments then update it through setValid, and the first two tab titles
 * show it as check or cross icons. Submitting saves the general section and checks the flags. It
 * can then ask for an equipment id, filled by a barcode scan, enqueue a retag request and open the
 * summary screen. Date and time picker callbacks are forwarded to the general fragment.
 */
package com.melbeno.forza.call.close;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import com.google.zxing.integration.android.IntentIntegrator;
import com.melbeno.forza.ForzaApp;
import com.melbeno.forza.R;
import com.melbeno.forza.database.MeterTable;
import com.melbeno.forza.database.ServiceCallTable;
import com.melbeno.forza.database.SupplyListTable;
import com.melbeno.forza.handler.RetagHandler;
import com.melbeno.forza.handler.SupplyListHandler;
import com.melbeno.forza.model.Part;
import com.melbeno.forza.transport.RequestQueue;
import com.melbeno.forza.util.DialogHelper;
import com.melbeno.forza.util.PreferenceHelper;
import com.melbeno.forza.util.SystemLog;

import java.util.ArrayList;
import java.util.List;

public class Complete extends AppCompatActivity implements DatePickerDialog.OnDateSetListener,
        TimePickerDialog.OnTimeSetListener {

    /**
     * Static, so it is shared by every instance. It is cleared when this activity starts a barcode
     * scan; onActivityResult writes an OK result into the equipment id field only while it is
     * false.
     */
    public static boolean needsToResolveNestedFragmentResult = false;

	/**
	 * Key for the call id, both as the incoming intent extra and as the argument handed to every
	 * section fragment.
	 */
	public static final String ID_EXTRA = "com.transport.call_id";
	public static final String PASSED_CALL_ID = "passed_call_id";
	public static final String PASSED_POSITION = "passed_position";
	public static final String PASSED_SELECTED_WHSE_CODE = "passed_selected_warehouse_code";
	/**
	 * Keys for per-call lists read through PreferenceHelper.getArrayListForCall; this class reads
	 * only the ordered-parts list.
	 */
	public static final String COMPLETED_PART_USED = "completed_part_used";
	public static final String COMPLETED_PART_ORDERED = "completed_part_ordered";
	public static final String COMPLETED_LABOR = "completed_labor";
	public static final String COMPLETED_SUPPLIES = "completed_supplies";

	public static final String PASSED_PART_NAME = "passed_part_name";
    public static final String PASSED_INTERNAL_SN = "passed_internal_SN";
	public static final String PASSED_PART_QUANTITY = "passed_part_quantity";
	public static final String PASSED_PRICE = "passed_part_price";
	public static final String PASSED_SERIALIZED = "passed_part_serialized";
	public static final String PASSED_FORCE_BILL = "passed_part_force_bill";
	public static final String PASSED_SERIAL = "passed_part_serial";
	public static final String PASSED_PART_CATEGORY = "passed_part_category";
	public static final String PASSED_IS_SEARCHED_PART = "passed_is_searched_part";
	public static final String PASSED_PART_TYPE = "passed_part_type";
	public static final String PASSED_BIN_LOCATION = "passed_bin_location";

	// Per-section completion flags (1 = valid), indexed by section
	private int[] mValid = { 0, 0, 0, 0, 0, 0, 0 };

	/**
	 * Section indices: they serve as ViewPager positions, tab title cases and mValid slots. All
	 * three rely on the same 0..6 order, so a new section needs a new flag slot and a higher
	 * getCount.
	 */
	public static final int GENERAL = 0;
	public static final int METERS = 1;
	public static final int USED_PARTS = 2;
	public static final int ORDERED_PARTS = 3;
	public static final int LABOR = 4;
	public static final int EXPENSES = 5;
	public static final int SUPPLIES = 6;

	public static final int COMPLETE_PART_ADD_ITEM = 1;
	public static final int COMPLETE_PART_EDIT_ITEM = 2;
	public static final int COMPLETE_PART_REMOVE_ITEM = 3;

	private Context mContext;

	private PreferenceHelper mPrefs;

	/**
	 * Builds the seven section fragments and their tab titles; a title's icon depends on mValid
	 * when the title is requested.
	 */
	public class CompleteSectionAdapter extends FragmentPagerAdapter {

		public CompleteSectionAdapter(FragmentManager fm) {
            // With this behaviour only the visible fragment is resumed; the other live fragments
            // stay started.
            super(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            mFragManager = fm;
		}

		@Override
		public Fragment getItem(int position) {
			Bundle arguments = new Bundle();
			arguments.putString(ID_EXTRA, mCallId);

			switch (position) {

			case GENERAL:
				// The general fragment is kept in a field so submission can save its data and the
				// picker callbacks can reach it.
				completeGeneralFragment = new CompleteGeneralFragment();
				completeGeneralFragment.setArguments(arguments);
				return completeGeneralFragment;

			case METERS:
				CompleteMeterFragment completeMeterFragment = new CompleteMeterFragment();
				completeMeterFragment.setArguments(arguments);
				return completeMeterFragment;

			case USED_PARTS:
				CompleteUsedPartFragment completeUsedPartFragment = new CompleteUsedPartFragment();
				completeUsedPartFragment.setArguments(arguments);
				return completeUsedPartFragment;

			case ORDERED_PARTS:
				CompleteOrderedPartFragment completeOrderedPartFragment = new CompleteOrderedPartFragment();
				completeOrderedPartFragment.setArguments(arguments);
				return completeOrderedPartFragment;

			case LABOR:

				CompleteLaborFragment completeLabourFragment = new CompleteLaborFragment();
				completeLabourFragment.setArguments(arguments);
				return completeLabourFragment;

			case EXPENSES:
				CompleteExpenseFragment completeExpenseFragment = new CompleteExpenseFragment();
				completeExpenseFragment.setArguments(arguments);
				return completeExpenseFragment;

			case SUPPLIES:
				CompleteEquipmentSuppliesFragment suppliesFragment = new CompleteEquipmentSuppliesFragment();
				suppliesFragment.setArguments(arguments);
				return suppliesFragment;

			// Unreachable while getCount returns 7.
			default:
				return null;
			}
		}

		@Override
		public CharSequence getPageTitle(int position) {
			String title;
			switch (position) {

			case GENERAL:
				title = getResources().getString(R.string.title_general);
				break;

			case METERS:
				title = getResources().getString(R.string.title_meters);
				break;

			case USED_PARTS:
				title = getResources().getString(R.string.title_used_parts);
				break;

			case ORDERED_PARTS:
				title = getResources().getString(R.string.title_ordered_parts);
				break;

			case LABOR:
				title = getResources().getString(R.string.title_labor);
				break;

			case EXPENSES:
				title = getResources().getString(R.string.title_expenses);
				break;

			case SUPPLIES:
				title = getResources().getString(R.string.title_equipment_supplies);
				break;

			default:
				title = "TEST";
			}

			// The four leading spaces give character 0 for the ImageSpan to replace, and they push
			// the text away from the icon. For example "General" becomes "    General": the icon
			// covers index 0 and the bold and colour spans cover 1 through 10.
			title = "    " + title;
			SpannableStringBuilder sb = new SpannableStringBuilder(title);

			// Only GENERAL and METERS get an icon, matching the two flags that validateSubmission
			// checks.
			if (position < 2) {
				int index = 0;
				Drawable d;
				if (mValid[position] == 1) {
					d = mContext.getResources().getDrawable(R.drawable.check_on);
				} else {
					d = mContext.getResources().getDrawable(R.drawable.red_x);
				}
				// An ImageSpan draws its drawable at its bounds, so they are set to the drawable's
				// intrinsic size.
				d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());

				ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BASELINE);

				sb.setSpan(span, index, index + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}

			StyleSpan bold = new StyleSpan(android.graphics.Typeface.BOLD);
			sb.setSpan(bold, 1, title.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			// As an ARGB int, -1 is 0xFFFFFFFF, which is opaque white.
			sb.setSpan(new ForegroundColorSpan(-1), 1, title.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

			return sb;
		}

		@Override
		public int getCount() {
			// Must match the number of sections; onCreate also uses it as the offscreen page
			// limit.
			return 7;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// When the activity is recreated, FragmentPagerAdapter returns the restored fragment
			// without calling getItem. Capturing it here keeps the general fragment field from
			// staying null.
			Object item = super.instantiateItem(container, position);
			if (position == GENERAL) {
				completeGeneralFragment = (CompleteGeneralFragment) item;
			}
			return item;
		}

        public final FragmentManager mFragManager;

    }

	/**
	 * Reads the first attribute of its styleable as the tab indicator colour, falling back to
	 * blue. The TypedArray is recycled once the value is read.
	 */
	public class MyPagerTabStrip extends PagerTabStrip {

		public MyPagerTabStrip(Context context, AttributeSet attrs) {
			super(context, attrs);

			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MyPagerTabStrip);

			setTabIndicatorColor(a.getColor(0, Color.BLUE));

			a.recycle();
		}
	}

	private CompleteSectionAdapter mAdapter;
	private String mCallId;
	private ViewPager mPager;
	private CompleteGeneralFragment completeGeneralFragment;
	/**
	 * Serial number passed in by the caller; it is sent as the old value in a retag request.
	 */
	private String mOriginalSN;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_complete);
        ForzaApp.setCurrentActivity(this);

		mContext = this;
		mPrefs = new PreferenceHelper(mContext);

		getSupportActionBar().setElevation(0);
		getSupportActionBar().setTitle(getResources().getString(R.string.title_complete_call));

		Intent intent = getIntent();
		mCallId = intent.getStringExtra(ID_EXTRA);
        mOriginalSN = intent.getStringExtra(PASSED_INTERNAL_SN);

		mAdapter = new CompleteSectionAdapter(getSupportFragmentManager());

		mPager = (ViewPager) findViewById(R.id.complete_pager);
		mPager.setAdapter(mAdapter);
		// Keeping all seven pages alive keeps each fragment and its entered data while the user
		// swipes between distant tabs.
		mPager.setOffscreenPageLimit(mAdapter.getCount());

		ServiceCallTable callTable = new ServiceCallTable(mContext);
		Cursor cursor = callTable.getServiceCallCursor(mCallId);
		// Assumes the call exists; the close status, item code and model are all read from this
		// first row.
		cursor.moveToFirst();
		String closeStatus = ServiceCallTable.getValue(cursor, "closeStatus");

		// For status "P" (any case), labor counts as valid only when at least one ordered part is
		// saved for the call. For example, "p" with an empty saved list sets mValid[LABOR] to 0;
		// any other status sets it to 1.
		if (!TextUtils.isEmpty(closeStatus) && closeStatus.equalsIgnoreCase("P")) {
			ArrayList<Part> mOrderedParts = new ArrayList<>();
			mOrderedParts = mPrefs.getArrayListForCall(this, mCallId, COMPLETED_PART_ORDERED);
			if (mOrderedParts.size() > 0) {
				mValid[LABOR] = 1;
			} else {
				mValid[LABOR] = 0;
			}
		} else {
			mValid[LABOR] = 1;
		}

		mValid[USED_PARTS] = 1;
		mValid[ORDERED_PARTS] = 1;

		// Any exception while preparing or emptying the supply list table is ignored, and the
		// supply list request is still enqueued below for this call's item code and model.
		try {
			SupplyListTable.initiate(ForzaApp.getAppContext());
			SupplyListTable.emptyTable();
		} catch (Exception e) {
		}

		// Read before the cursor is closed further down.
		String itemCode = ServiceCallTable.getValue(cursor, "ItemCode");
		String model = ServiceCallTable.getValue(cursor, "Model");

		SupplyListHandler handler = new SupplyListHandler(mCallId, itemCode, model);
		RequestQueue.getInstance().enqueue(handler);

		cursor.close();

		// METERS starts valid only when the call has no meters, meaning a null or empty cursor;
		// otherwise it stays 0 until a fragment calls setValid.
		cursor = MeterTable.getCallMeters(mCallId);
		if (cursor != null && cursor.getCount() != 0) {

		} else {
			mValid[METERS] = 1;
		}
		if (cursor != null) {
			cursor.close();
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.complete, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}

		// Submit flow: after validation, Yes opens the equipment id dialog, No opens the summary
		// directly, and Cancel does nothing.
		if (id == R.id.complete_submit) {
			if (validateSubmission()) {

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.title_would_you_like_to_scan_equipment_to_complete);
				builder.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						AlertDialog.Builder builder = new AlertDialog.Builder(Complete.this);
						builder.setTitle(R.string.title_update_equipment_id);
						builder.setMessage(R.string.msg_please_enter_the_equipment_id);
						// Kept in a field so onActivityResult can write the scanned value into it.
						// With TYPE_NULL no soft keyboard opens, and a long press starts the scan.
						inputId = new EditText(Complete.this);
						inputId.setInputType(InputType.TYPE_NULL);
						inputId.setHint(R.string.hint_hold_in_scan);
						inputId.setOnLongClickListener(new OnLongClickListener() {

							@Override
							public boolean onLongClick(View v) {
								IntentIntegrator iIntent = new IntentIntegrator(Complete.this);
								iIntent.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
								iIntent.setPrompt(getResources().getString(R.string.hint_please_scan_barcode_equipment_to_save));
								iIntent.setCameraId(0);
								iIntent.initiateScan();
                                // The scan result is handled by this activity, not a nested fragment
                                needsToResolveNestedFragmentResult = false;
								return true;
							}
						});

						LinearLayout container = new LinearLayout(Complete.this);
						container.setOrientation(LinearLayout.VERTICAL);
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
						container.setLayoutParams(params);
						container.setPadding(80, 80, 80, 80);
						container.addView(inputId);
						builder.setView(container);
						builder.setPositiveButton(R.string.button_confirm, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// An empty field does nothing, and the dialog closes without
								// opening the summary.
								if (!TextUtils.isEmpty(inputId.getText().toString())) {
									String newEquipmentId = inputId.getText().toString().trim();
									// The retag request is queued, and the summary opens without
									// waiting for that request to finish.
									RetagHandler handler = new RetagHandler(Complete.this, mOriginalSN, newEquipmentId, mCallId);
									RequestQueue.getInstance().enqueue(handler);

									Intent closeIntent = new Intent(Complete.this, CompleteSummary.class);
									closeIntent.putExtra("complete_summary_passed_call_id", mCallId);
									// The summary's result comes back through onActivityResult;
									// result code 444 is passed on to this activity's caller.
									startActivityForResult(closeIntent, 0);
								}
							}
						});
						builder.setNegativeButton(R.string.button_cancel, null);
						builder.show();
					}
				});
				builder.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent closeIntent = new Intent(Complete.this, CompleteSummary.class);
						closeIntent.putExtra("complete_summary_passed_call_id", mCallId);
						startActivityForResult(closeIntent, 0);
					}
				});
				builder.setNeutralButton(R.string.button_cancel, null);
				builder.show();
			}
		} else if (id == R.id.complete_reset) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getResources().getString(R.string.title_warning));
			builder.setMessage(R.string.msg_resetting_the_data_will_remove_all_changes);
			builder.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Resets the call's submission data through ServiceCallTable and then closes
					// this screen.
					ServiceCallTable.resetCallSubmission(mCallId, Complete.this);
					finish();
				}
			});
			builder.setNegativeButton(R.string.button_no, null);
			builder.show();
		} else if (id == android.R.id.home) {
			this.finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

    /**
     * Created anew each time the equipment id dialog opens; null before the first time.
     */
    private EditText inputId;


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {

	    super.onActivityResult(requestCode, resultCode, intent);

		// The summary's 444 result is handed to this activity's caller, and this screen closes
		// too.
		if (resultCode == 444) {
			setResult(444);
			finish();
		} else if (resultCode == Activity.RESULT_OK && !needsToResolveNestedFragmentResult) {
            // The scanned text is read under the extra key held in the BARCODE_CONTENT_DATA_ID
            // string resource.
            String content = intent.getStringExtra(getResources().getString(R.string.BARCODE_CONTENT_DATA_ID));
			inputId.setText(content);
		}
        else {
            List<Fragment> childFragments = getSupportFragmentManager().getFragments();
            for (Fragment fragment : childFragments) {
            }
        }
    }

	/**
	 * Returns false after showing a dialog when the call has status "P" but no saved ordered part,
	 * or when GENERAL or METERS is not flagged valid. The other flags are not checked here.
	 */
	private boolean validateSubmission() {

		try {
			// Saving comes first so the checks below see the stored general data. Any exception,
			// including one from a general fragment that was never created, is logged and
			// validation continues.
			completeGeneralFragment.saveCallData();
		} catch (Exception e) {
			SystemLog.LogException("Complete", "Unable to save information in general section!", e);
		}

		ServiceCallTable callTable = new ServiceCallTable(mContext);
		Cursor cursor = callTable.getServiceCallCursor(mCallId);
		cursor.moveToFirst();
		String closeStatus = ServiceCallTable.getValue(cursor, "closeStatus");
		cursor.close();

		// Only status "P" (any case) needs at least one saved ordered part.
		if (!"P".equalsIgnoreCase(closeStatus)) {
			;
		} else {
			ArrayList<Part> completedOrderedParts = new ArrayList<Part>();
			completedOrderedParts = mPrefs.getArrayListForCall(Complete.this, mCallId, COMPLETED_PART_ORDERED);
			if (completedOrderedParts.size() == 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.title_unable_to_submit);
				builder.setMessage(R.string.error_at_least_one_ordered_item_required_for_no_parts);
				builder.setNeutralButton(R.string.button_ok, null);
				builder.show();

				return false;
			}

		}

		if (mValid[GENERAL] != 1 || mValid[METERS] != 1) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.title_unable_to_submit);
			builder.setMessage(R.string.error_one_or_more_sections_are_still_missing);
			builder.setNeutralButton(R.string.button_ok, null);
			builder.show();

			return false;
		}

		return true;
	}

    /**
     * The date pickers report to this activity; the result is dropped if the general fragment has
     * not been created.
     */
    @Override
	public void onDateSet(DatePicker view, int year, int month, int day) {
        if (completeGeneralFragment != null) {
            completeGeneralFragment.onDateSet(view, year, month, day);
        }
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        if (completeGeneralFragment != null) {
            completeGeneralFragment.onTimeSet(view, hourOfDay, minute);
        }
	}

	/**
	 * Converts the boolean to 1 or 0 and returns early when the flag is unchanged, which avoids
	 * refreshing the pager. The index must be one of the section constants 0..6.
	 */
	public void setValid(int index, boolean newValid) {

		if (mValid[index] == (newValid ? 1 : 0))
			return;

		mValid[index] = (newValid ? 1 : 0);

		// Makes the ViewPager request its titles again, so the check or cross icons on the GENERAL
		// and METERS tabs follow the new flag.
		mAdapter.notifyDataSetChanged();
	}

	// Click handler for meter info views; shows the view's tag as a message
	public void meterInfoClickHandler(View view) {
		String tag;
		// The view must carry a tag; a tag that prints as an empty string shows no dialog.
		tag = view.getTag().toString();
		if (!TextUtils.isEmpty(tag)){
			DialogHelper.alertError(this, tag);
		}
	}
}
