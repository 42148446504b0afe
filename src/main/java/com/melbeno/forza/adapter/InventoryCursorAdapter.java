/*
 * Shows inventory rows from a Cursor as cards, binding each row through bindView and wiring up
 * taps on the card. bindView formats the Price column as a unit price and, when a total view id
 * was given, writes price times Qty into that view; every other column goes to the base class.
 * getView reuses or inflates a card and may start a shake animation. It then sets a tap handler
 * that packs the row's part fields into an Intent for InventoryDetail, and a long-press handler
 * that copies the part number to the clipboard. Both handlers move the shared cursor to their row
 * and read it through getValue.
 */
package com.melbeno.forza.adapter;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.melbeno.forza.ForzaApp;
import com.melbeno.forza.InventoryDetail;
import com.melbeno.forza.R;
import com.melbeno.forza.util.PreferenceHelper;
import com.melbeno.forza.util.StringHelper;

public class InventoryCursorAdapter extends BindingCursorAdapter implements Filterable {

    private static final String TAG = "InventoryCursorAdapter";

    /**
     * Set by the owner. Animations run only when this is true and the user preference also allows
     * them.
     */
    public boolean allowedToAnimate = false;

    /**
     * View id that receives the extended price; 0 means there is none.
     */
    private int mTotal;
    private Context mContext;
    private int layoutResourceId;

    public InventoryCursorAdapter(Context context, Cursor c, int flags, int layout,
                                  int total_id) {
        super(context, c, flags, layout);
        mTotal = total_id;
        mContext = context;
        layoutResourceId = layout;

    }



    @Override
    public void bindView(View view, Context context, Cursor c) {

        for(int i = 0; i < c.getColumnCount(); i++) {
            String columnName = c.getColumnName(i);
            if (columnName.toUpperCase().equalsIgnoreCase("PRICE")) {
                double unitPrice = c.getDouble(i);
                // Quantity comes from the Qty column of the same row, e.g. a unit price of 2.5 and
                // Qty of 4 show 2.5 as the unit value and 10.0, formatted, as the total.
                double qty = c.getDouble(c.getColumnIndex("Qty"));
                StringHelper.populateViewData(view, columnName, StringHelper.getCurrencyFromDouble(unitPrice));
                String price = StringHelper.getCurrencyFromDouble(unitPrice * qty);
                if (0 != mTotal) {
                    TextView tv = (TextView) view.findViewById(mTotal);
                    tv.setText(price);
                }
            } else {
                // Runs once for each column other than Price, so a row with five other columns
                // calls the base bindView five times.
                super.bindView(view, context, c);
            }
        }
    }


    public View getView(final int position, View convertView, ViewGroup parent) {

        View v = convertView;

        ViewHolder viewHolder;

        // first check to see if the view is null. if so, we have to inflate it.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with no parent, so layout params on the root of the XML are not applied.
            v = vi.inflate(layoutResourceId, null);

            // Create a ViewHolder for reuse with another view of the same type.
            viewHolder = new ViewHolder();
            viewHolder.position = position;

            viewHolder.cardView = (CardView) v.findViewById(R.id.item_card_view_inven);
            viewHolder.panel = (LinearLayout) v.findViewById(R.id.item_inventory_panel_cell);
            v.setTag(viewHolder);

        }
        else {
            // Recycle an existing ViewHolder object.
            viewHolder = (ViewHolder) v.getTag();
            // A recycled holder takes the new position, so the long-press handler reads the
            // current row.
            viewHolder.position = position;
        }

        if (new PreferenceHelper(mContext).isAllowAnimations() && allowedToAnimate) {
            Animation animSlide = AnimationUtils.loadAnimation(mContext, R.anim.item_shake);
            viewHolder.panel.setAnimation(animSlide);
            viewHolder.panel.animate();
            animSlide.start();
        }
        viewHolder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores taps while the base class reports a transition, then sets the flag so
                // that a second quick tap does nothing. The flag is not cleared in this class.
                if (isInTransition()) {
                    return;
                }
                setInTransition(true);
                PreferenceHelper preferenceHelper = new PreferenceHelper(mContext);

                Intent intent = new Intent(mContext, InventoryDetail.class);

                // The cursor is shared with the list, so it is moved to this card's row before
                // every read.
                getCursor().moveToPosition(position);
                String partNumber = getValue(getCursor(), "PartNumber");
                String vendorNumber = getValue(getCursor(), "VendorNumber");
                String description = getValue(getCursor(), "Description");
                intent.putExtra("part number", partNumber);
                intent.putExtra("part description", description);
                intent.putExtra("part vendor", vendorNumber);
                intent.putExtra("part quantity", getValue(getCursor(), "Qty"));
                intent.putExtra("part price", getValue(getCursor(), "Price"));
                intent.putExtra("part location code", preferenceHelper.getMainWarehouse());

                // Serialized counts as true for 1 or Y in any case; null or any other value gives
                // false.
                String serialized = getValue(getCursor(), "Serialized");
                boolean isPart = false;
                if (serialized != null) {
                    isPart = serialized.equalsIgnoreCase("1") || serialized.equalsIgnoreCase("Y");
                }

                intent.putExtra("part_is_serialized", isPart);


                // Started from the app's current activity with request code 0, so the result goes
                // back to that activity, not to this adapter.
                ForzaApp.getCurrentActivity().startActivityForResult(intent, 0);
            }
        });

        // A long press copies the part number to the clipboard.
        viewHolder.cardView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                if (new PreferenceHelper(mContext).isAllowAnimations() && allowedToAnimate) {
                    Animation animHeld = AnimationUtils.loadAnimation(mContext, R.anim.held_down);
                    viewHolder.panel.startAnimation(animHeld);
                    viewHolder.panel.animate();
                    animHeld.start();
                }

                // Uses the holder's position, which getView updates on every bind.
                getCursor().moveToPosition(viewHolder.position);
                String itemCode = getValue(getCursor(), "PartNumber");

                ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText(mContext.getResources().getString(R.string.inventory_part_item_code), itemCode);
                clipboard.setPrimaryClip(clip);

                Toast.makeText(mContext, mContext.getResources().getString(R.string.inventory_item_has_been_copied_to_clipboard, itemCode), Toast.LENGTH_SHORT).show();

                return true;
            }
        });

        // The cursor must reach the row before binding; otherwise bindView would read whatever row
        // the cursor is on.
        if (!getCursor().moveToPosition(position)) {
            throw new IllegalStateException("couldn't move inventory cursor to position " + position);
        }

        bindView(v, mContext, getCursor());

        return v;
    }

    /**
     * Returns one field of the cursor's current row as text, so the caller must position the
     * cursor first. The loop rereads the same named columns on every pass, and totalExtPrice ends
     * up holding the last column read as a double. Qty comes back as an integer string and a null
     * VendorNumber as N/A. Any other key, such as Price, falls through to that last column's value
     * formatted as currency. With no columns, the defaults are returned, e.g. 0 for Qty.
     */
    public String getValue(Cursor cursor, String valueType) {
        double totalExtPrice = 0.00;
        int qty = 0;
        String description = "";
        String vendorNumber = "";
        String partNumber = "";
        String serialized = "";

        for (int i = 0; i < cursor.getColumnCount(); i++) {
            cursor.getColumnName(i);
            totalExtPrice = cursor.getDouble(i);
            qty = cursor.getInt(cursor.getColumnIndex("Qty"));
            description = cursor.getString(cursor.getColumnIndex("Description"));
            vendorNumber = cursor.getString(cursor.getColumnIndex("VendorNumber"));
            partNumber = cursor.getString(cursor.getColumnIndex("PartNumber"));
            serialized = cursor.getString(cursor.getColumnIndex("Serialized"));
        }

        if (valueType.equals("PartNumber")) {
            return partNumber;
        }
        if (valueType.equals("Description")) {
            return description;
        }
        if (valueType.equals("VendorNumber")) {
            if (vendorNumber == null) {
                return "N/A";
            }
            return vendorNumber;
        }
        if (valueType.equals("Qty")) {
            return String.valueOf(qty);
        }
        if (valueType.equals("Serialized")) {
            return serialized;
        }

        return StringHelper.getCurrencyFromDouble(totalExtPrice);
    }

    /**
     * Cached views of one card, plus the position it last showed, stored as the card's tag.
     */
    static class ViewHolder {
        LinearLayout panel; // your inner view in xml, just wrap it in a LinearLayout
        /**
         * Adapter position last bound to this holder.
         */
        int position;
        CardView cardView;
    }

}
