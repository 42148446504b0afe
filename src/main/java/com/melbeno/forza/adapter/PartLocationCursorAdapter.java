/*
 * Binds a cursor of part locations into rows that name either a tech or a stock location. Each
 * row's icon holds the tech's phone or the location's address in its tag. Tapping a row checks a
 * transfer permission from PreferenceHelper, builds a PartTransferRequest Intent and hands it to
 * the listener. The Intent is a warehouse request or a tech-to-tech request, depending on the
 * employee ID. Long taps copy the name or the icon tag to the clipboard. getView fills the icon
 * and name itself, then calls bindView to pass each column on to StringHelper.
 */
package com.melbeno.forza.adapter;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melbeno.forza.PartTransferRequest;
import com.melbeno.forza.R;
import com.melbeno.forza.database.PartLocationTable;
import com.melbeno.forza.database.TechsTable;
import com.melbeno.forza.model.PartLocation;
import com.melbeno.forza.model.Tech;
import com.melbeno.forza.util.PreferenceHelper;
import com.melbeno.forza.util.StringHelper;

public class PartLocationCursorAdapter extends BindingCursorAdapter {

	private Context mContext;
	private PartLocationAdapterInterface mListener;

	private final int resourceLayoutId;
	private final int iconImageViewId;
	/**
	 * Passed unchanged into every transfer Intent as part_is_serialized.
	 */
	private boolean mIsSerialized;

	/**
	 * itemRow is handed to the base class and also kept for inflating rows in getView.
	 */
	public PartLocationCursorAdapter(Context context, PartLocationAdapterInterface listener, Cursor c,
									 boolean isSerialized, int itemRow) {
		super(context, c, 0, itemRow);
		this.resourceLayoutId = itemRow;
		mContext = context;
		mListener = listener;
		mIsSerialized = isSerialized;
		iconImageViewId = R.id.item_part_location_image;
	}

	@Override
	public void bindView(View row, Context context, Cursor cursor) {
		// Hands every column of the current cursor row to StringHelper.populateViewData, by column
		// name and string value, along with the row view.
		for (int i = 0; i < cursor.getColumnCount(); i++) {
			StringHelper.populateViewData(row, cursor.getColumnName(i), cursor.getString(i));
		}
	}

	@Override
	public View getView(final int position, View inView, ViewGroup parent) {
		View row = inView;
		final ViewHolder holder;
		
		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(resourceLayoutId, null);
			holder = new ViewHolder();
			holder.position = position;
			holder.icon = (ImageView) row.findViewById(iconImageViewId);
			// Remembers the icon the layout starts with, so each bind can restore it before
			// choosing a user, phone or address icon.
			holder.defaultIcon = holder.icon.getDrawable();
			holder.panel = (LinearLayout) row.findViewById(R.id.item_part_location_item_selectable_layout);
			holder.iconPanel = (LinearLayout) row.findViewById(R.id.item_part_location_icon_panel);
			holder.locationNameTextView = (TextView) row.findViewById(R.id.item_part_location_name);
			row.setTag(holder);
		} else {
			holder = (ViewHolder) row.getTag();
		}

        final ViewHolder viewHolder = holder;
        holder.panel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                // A tap is ignored while the base class's in-transition flag is set. Setting the
                // flag here makes further taps return early for as long as it stays set.
                if (isInTransition()) {
                    return;
                }
                setInTransition(true);

                // All rows share one cursor, which sits wherever the last bind left it, so it is
                // moved back to this row before the model is read.
                getCursor().moveToPosition(position);
				PartLocation partLocation = PartLocationTable.getPartLocationModelFromCursor(getCursor());

				// An employee ID of "-1", compared ignoring case, takes the warehouse branch; any
				// other value is treated as a tech.
				if (partLocation.getEmployeeID().equalsIgnoreCase("-1")){
					// When warehouse transfer isn't allowed, the check shows a dialog and no
					// Intent is built.
					if (checkAllowedWarehouseTransfer()){
						String typeOfTransfer = mContext.getResources().getString(R.string.title_warehouse_request);

						Intent partToPartIntent = new Intent(mContext, PartTransferRequest.class);
						partToPartIntent.putExtra("tech_type_of_transfer", typeOfTransfer);

						partToPartIntent.putExtra("tech_part number", partLocation.getPartNumber());
						partToPartIntent.putExtra("tech_part price", partLocation.getPrice());
						partToPartIntent.putExtra("tech_part quantity", partLocation.getQuantity());
						partToPartIntent.putExtra("tech_part provider_code", partLocation.getLocationCode());
						partToPartIntent.putExtra("tech_part provider", partLocation.getLocation());
						// A warehouse request sends an empty employee ID extra and true for
						// is_tech; the tech branch below sends the real ID and false.
						partToPartIntent.putExtra("tech_type_emp_id", "");
						partToPartIntent.putExtra("tech_part is_tech", true);
						partToPartIntent.putExtra("part_is_serialized", mIsSerialized);

						mListener.partLocationSelected(partToPartIntent);
					}
				} else {
					if (checkAllowedTechTransfer()) {
						// The tech's name is read from the row's text, which getView filled from
						// the tech record.
						String techName = viewHolder.locationNameTextView.getText().toString().trim();
						String typeOfTransfer = mContext.getResources().getString(R.string.title_tech_to_tech_request);

						Intent partToPartIntent = new Intent(mContext, PartTransferRequest.class);
						partToPartIntent.putExtra("part_passed_tech_name_pt", techName);
						partToPartIntent.putExtra("tech_type_of_transfer", typeOfTransfer);

						partToPartIntent.putExtra("tech_part number", partLocation.getPartNumber());
						partToPartIntent.putExtra("tech_part price", partLocation.getPrice());
						partToPartIntent.putExtra("tech_part quantity", partLocation.getQuantity());
						partToPartIntent.putExtra("tech_part provider", partLocation.getLocation());
						partToPartIntent.putExtra("tech_part provider_code", partLocation.getLocationCode());
						partToPartIntent.putExtra("tech_part is_tech", false);
						partToPartIntent.putExtra("tech_type_emp_id", partLocation.getEmployeeID());
						partToPartIntent.putExtra("part_is_serialized", mIsSerialized);

						mListener.partLocationSelected(partToPartIntent);
					}
				}
			}
		});

		// Returning true consumes the long press, so the click listener doesn't also fire. Nothing
		// is copied when the name is empty.
		holder.panel.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				String locationName = viewHolder.locationNameTextView.getText().toString().trim();
				if (!TextUtils.isEmpty(locationName)) {
					ClipboardManager clipboard =
							(ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
					ClipData clip = ClipData.newPlainText("Part Location", locationName);
					clipboard.setPrimaryClip(clip);

					String message = locationName + " " +
							mContext.getResources().getString(R.string.msg_saved_to_clipboard);
					Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
				}
				return true;
			}
		});

        holder.iconPanel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getCursor().moveToPosition(position);
				PartLocation partLocation = PartLocationTable.getPartLocationModelFromCursor(getCursor());
				// Binding sets the tag to "", a phone or an address, so it is not null when a tap
				// arrives.
				String tag = viewHolder.icon.getTag().toString();
				PreferenceHelper prefser = new PreferenceHelper(mContext);
				boolean allowAnimations = prefser.isAllowAnimations();
				if (allowAnimations) {
					// An empty tag, meaning no phone or address, gets a shake; a filled tag gets a
					// grow animation.
					if (TextUtils.isEmpty(tag)) {
						Animation anim = AnimationUtils.loadAnimation(mContext, R.anim.item_shake);
						viewHolder.icon.setAnimation(anim);
						viewHolder.icon.animate();
						anim.start();
					} else {
						Animation anim = AnimationUtils.loadAnimation(mContext, R.anim.fast_grow);
						viewHolder.icon.setAnimation(anim);
						viewHolder.icon.animate();
						anim.start();
					}
				}
				// The listener gets the tag even when it is empty and decides what to do with it.
				mListener.locationIconSelected(partLocation.isTechLocation(), tag);
			}
		});

		// Copies the phone or address held in the icon tag. An empty tag copies nothing and plays
		// no shake.
		holder.iconPanel.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				String tag = viewHolder.icon.getTag().toString();
				if (!TextUtils.isEmpty(tag)) {
					ClipboardManager clipboard =
							(ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
					ClipData clip = ClipData.newPlainText("Part Location", tag);
					clipboard.setPrimaryClip(clip);

					String message = tag + " " +
							mContext.getResources().getString(R.string.msg_saved_to_clipboard);
					Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();

					PreferenceHelper prefser = new PreferenceHelper(mContext);
					boolean allowAnimations = prefser.isAllowAnimations();
					if (allowAnimations) {
						Animation anim = AnimationUtils.loadAnimation(mContext, R.anim.item_shake);
						viewHolder.icon.setAnimation(anim);
						viewHolder.icon.animate();
						anim.start();
					}
				}
				return true;
			}
		});

		// The handlers above only read the cursor when tapped; from here on this row's data is
		// read directly, so a failed move is an error.
		if (! getCursor().moveToPosition(position)) {
			throw new IllegalStateException("couldn't move part location cursor to position " + position);
		}
		// Clears the tag and icon left by a recycled row before deciding whether this row has a phone or an
		// address.
		holder.icon.setTag("");
		holder.icon.setImageDrawable(holder.defaultIcon);
		PartLocation partLocation = PartLocationTable.getPartLocationModelFromCursor(getCursor());
		String locationName = "";
		if (partLocation.isTechLocation()) {

			// A tech row without an employee ID keeps the default icon, an empty tag and an empty
			// name.
			String employeeId = partLocation.getEmployeeID();
			if (!TextUtils.isEmpty(employeeId)) {

				// Looks up the tech record by the numeric employee ID; its cursor is closed once
				// the model is built.
				Cursor techCursor = TechsTable.getTechWithEmployeeId(partLocation.getEmployeeIDAsInt());
				techCursor.moveToFirst();
				Tech tech = TechsTable.getTechAsModel(techCursor);
				techCursor.close();
				locationName = tech.getDisplayName();
				// A tech shows the user icon. When a phone is on record, the phone icon replaces
				// it and the number becomes the tag.
				holder.icon.setImageResource(R.drawable.user);

				String phone = tech.getPhone();
				if (!TextUtils.isEmpty(phone)) {
					holder.icon.setTag(phone);
					holder.icon.setImageResource(R.drawable.call_phone_icon);
				}
			}
		} else {
			String address = partLocation.getFullAddress();
			if (!TextUtils.isEmpty(address)) {
				holder.icon.setTag(address);
				holder.icon.setImageResource(R.drawable.multiple_blue_marker2);
			}
		}
		// Text and color are set in both branches because recycled rows keep the values they had
		// before; tech names are shown in blue.
		if (partLocation.isTechLocation()) {
			holder.locationNameTextView.setText(locationName);
			holder.locationNameTextView.setTextColor(Color.parseColor("#1493c7"));
		} else {
			holder.locationNameTextView.setText(partLocation.getLocation());
			holder.locationNameTextView.setTextColor(Color.BLACK);
		}

		// Runs after the icon and name are set, with the cursor still at this row.
		bindView(row, mContext, getCursor());
		return row;
	}

	/**
	 * Returns the tech-transfer preference. When it is off, it first shows an alert, closed by its
	 * OK button, that names the permission needed.
	 */
	private boolean checkAllowedTechTransfer() {
	    PreferenceHelper prefser = new PreferenceHelper(mContext);
		boolean isAllowed = prefser.isAllowTechTransfer();
		if (!isAllowed) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(R.string.result_permission_denied);
			builder.setMessage(R.string.msg_requires_tech_transfer_permission);

			builder.setNeutralButton(R.string.button_ok, null);

			builder.show();
		}
		return isAllowed;
	}

	/**
	 * Works like checkAllowedTechTransfer, but uses the warehouse-transfer preference and its own
	 * message.
	 */
	private boolean checkAllowedWarehouseTransfer() {
        PreferenceHelper prefser = new PreferenceHelper(mContext);
		boolean isAllowed = prefser.isAllowWarehouseTransfer();
		if (!isAllowed) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(R.string.result_permission_denied);
			builder.setMessage(R.string.msg_requires_warehouse_transfer_permission);

			builder.setNeutralButton(R.string.button_ok, null);

			builder.show();
		}
		return isAllowed;
	}

	/**
	 * partLocationSelected receives a built transfer Intent. locationIconSelected receives whether
	 * the row is a tech and the icon tag, which holds a phone, an address or nothing.
	 */
	public interface PartLocationAdapterInterface {
		void partLocationSelected(Intent transferPartIntent);
		void locationIconSelected(boolean isTech, String tag);
	}

	static class ViewHolder {
		int position;
		ImageView icon;
		/**
		 * The drawable the layout was inflated with, restored on every bind.
		 */
		Drawable defaultIcon;
		LinearLayout panel;
		LinearLayout iconPanel;
		TextView locationNameTextView;
	}
}
