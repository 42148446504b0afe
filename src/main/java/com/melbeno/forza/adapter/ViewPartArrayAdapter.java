/*
 * Shows a list of Part objects as cards, filling labelled text fields from each part and showing
 * N/A for an empty description, category or location. Long-pressing a card copies the part's item
 * code to the clipboard and confirms it with a toast. A preference decides whether a press
 * animation plays first.
 */
package com.melbeno.forza.adapter;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.melbeno.forza.R;
import com.melbeno.forza.model.Part;
import com.melbeno.forza.util.PreferenceHelper;

import java.util.ArrayList;

public class ViewPartArrayAdapter extends ArrayAdapter<Part> {
	private final Context mContext;
	private final int mLayoutResourceId;

	public ViewPartArrayAdapter(Context context, int layoutResourceId, ArrayList<Part> data) {
		super(context, layoutResourceId);
		mContext = context;
		mLayoutResourceId = layoutResourceId;

		// The parts go into the adapter's own internal list after construction, so the list passed
		// in is not the one the adapter holds.
		addAll(data);
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null) {
			// Inflation goes through the context cast to an Activity, so the adapter must be built
			// with an Activity context.
			view = ((Activity)mContext).getLayoutInflater().inflate(mLayoutResourceId, parent, false);
		}

		final Part p = getItem(position);

		TextView itemCodeTextView = view.findViewById(R.id.view_part_number_text);
		itemCodeTextView.setText(p.getItemCode());

		TextView callIdTextView = view.findViewById(R.id.view_part_call_id);
		callIdTextView.setText(p.getCallId());

		TextView descriptionTextView = view.findViewById(R.id.view_part_part_number);
		descriptionTextView.setText(p.getItemCode());

		TextView partNameTextView = view.findViewById(R.id.view_part_description_text);
		partNameTextView.setText(!TextUtils.isEmpty(p.getDescription()) ? p.getDescription() : "N/A");

		TextView categoryTextView = view.findViewById(R.id.view_part_category);
		categoryTextView.setText(!TextUtils.isEmpty(p.getCategory()) ? p.getCategory() : "N/A");

		TextView qtyTextView = view.findViewById(R.id.view_part_quantity_text);
		// The quantity is truncated to a whole number for display, so 2.7 shows as 2.
		qtyTextView.setText(String.valueOf((int)p.getQuantity()));

		TextView serializedTextView = view.findViewById(R.id.view_part_serialized);
		serializedTextView.setText(p.isSerialized() ? "Y": "N");

		TextView warehouseLocationCode = view.findViewById(R.id.view_part_location_code);
		warehouseLocationCode.setText(!TextUtils.isEmpty(p.getWarehouseLocationCode()) ? p.getWarehouseLocationCode() : "N/A");

		final CardView cardView = view.findViewById(R.id.item_call_part_entry_card);
		// The listener is set on every getView, so a recycled card always copies the item code of
		// the part it currently shows.
		cardView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {

				PreferenceHelper ph = new PreferenceHelper(mContext);
				if (ph.isAllowAnimations()) {
					Animation anim = AnimationUtils.loadAnimation(mContext, R.anim.held_down);
					cardView.startAnimation(anim);
					cardView.animate();
					anim.start();
				}

				ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData clip = android.content.ClipData.newPlainText(mContext.getResources().getString(R.string.card_part_number), p.getItemCode());
				clipboard.setPrimaryClip(clip);

				Toast.makeText(mContext, mContext.getResources().getString(R.string.call_list_part_number_has_been_copied_to_clipboard, p.getItemCode()), Toast.LENGTH_SHORT).show();

				// Returning true consumes the long press, so no ordinary click follows it.
				return true;
			}
		});

		return view;
	}
}
