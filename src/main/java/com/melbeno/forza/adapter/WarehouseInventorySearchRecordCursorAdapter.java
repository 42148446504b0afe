/*
 * Lists warehouse inventory search results from a cursor, writing each column's value into the row
 * view by column name. Tapping a row reads its price, quantity, part number, serialized flag and
 * bin location. It packs these with the call id into an intent aimed at CompletePartAddItem and
 * passes that intent to the listener instead of starting it. Long-pressing a row copies its part
 * number to the clipboard. Both handlers move the shared cursor, so getView always repositions it
 * before binding.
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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melbeno.forza.R;
import com.melbeno.forza.call.close.CompletePartAddItem;
import com.melbeno.forza.util.DataHelper;
import com.melbeno.forza.util.StringHelper;
import com.melbeno.forza.util.SystemLog;

public class WarehouseInventorySearchRecordCursorAdapter extends BindingCursorAdapter {
    private Context mContext;
    private int layoutResourceId;
    private String mCallId;
    private SearchedRecordInterface mListener;

    /**
     * Caches the panel and title views of an inflated row so that a recycled view skips the
     * lookups.
     */
    static class ViewHolder {
        int position;
        LinearLayout panel;
        TextView titleTextView;
    }

    public interface SearchedRecordInterface {
        void selectedSearchedRecord(Intent intent);
    }

    /**
     * Flags are fixed at 0, and call_id is sent along with every intent that the listener
     * receives.
     */
    public WarehouseInventorySearchRecordCursorAdapter(Context context, Cursor c, int layout, SearchedRecordInterface listener, String call_id) {
        super(context, c, 0, layout);
        this.mContext = context;
        this.mListener = listener;
        this.mCallId = call_id;
        this.layoutResourceId = layout;
    }

    @Override
    public void bindView(View v, Context context, Cursor c) {
        // Every column is passed on by name with its string value, and
        // StringHelper.populateViewData is left to find the matching view.
        for (int i = 0; i < c.getColumnCount(); i++) {
            StringHelper.populateViewData(v, c.getColumnName(i), c.getString(i));
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder viewHolder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The row is inflated without a parent, so it is not attached here; the list view
            // attaches the returned view.
            convertView = inflater.inflate(layoutResourceId, null);

            viewHolder = new ViewHolder();
            viewHolder.position = position;
            viewHolder.panel = convertView.findViewById(R.id.item_warehouse_inventory_search_record_panel);
            viewHolder.titleTextView = convertView.findViewById(R.id.warranty_item_title_textview);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Listeners are replaced on each getView and capture the current position, so a recycled
        // panel always acts on the row it now shows.
        viewHolder.panel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //Start CompletePartAddItem to add this Part to Complete Part Used screen
                getCursor().moveToPosition(position);

                //Price
                double part_price = 0.0d;
                // A missing or unparsable price is logged, and part_price stays 0.0.
                String mStringPrice = DataHelper.getCursorStringValue(getCursor(), "Price");
                try {
                    part_price = Double.parseDouble(mStringPrice);
                }
                catch(Exception e)
                {
                    SystemLog.LogException("WhseSearchRecordAdapter", "Unable to convert price information", e);
                }

                String quantity = DataHelper.getCursorStringValue(getCursor(), "Qty");

                //Part Name
                String part_number = DataHelper.getCursorStringValue(getCursor(), "PartNumber");

                String part_serialized = DataHelper.getCursorStringValue(getCursor(), "Serialized");
                String part_bin_location = DataHelper.getCursorStringValue(getCursor(), "BinLocation");

                Intent mIntent = new Intent(mContext, CompletePartAddItem.class);

                mIntent.putExtra("passed_position", -1);
                // Like price, an unparsable or missing quantity is logged and sent as 0.
                int part_quantity = 0;
                try {
                    // The quantity is parsed as a decimal and then truncated, so "3.0" becomes 3
                    // and "2.9" becomes 2.
                    part_quantity = (int) Double.parseDouble(quantity);
                }
                catch(Exception e)
                {
                    SystemLog.LogException("WhseSearchRecordAdapter", "Unable to convert quantity information", e);
                }
                mIntent.putExtra("passed_part_quantity", part_quantity);
                mIntent.putExtra("passed_part_serialized", part_serialized);
                mIntent.putExtra("passed_part_name", part_number);
                mIntent.putExtra("passed_part_force_bill", false);
                mIntent.putExtra("passed_part_type", "PART USED");
                mIntent.putExtra("passed_part_price", part_price);
                mIntent.putExtra("passed_is_searched_part", "Y");
                mIntent.putExtra("passed_bin_location", part_bin_location);
                mIntent.putExtra("passed_call_id", mCallId);
                mIntent.putExtra("passed_part_category", "SEARCHEDINV");

                // The listener decides what to do with the intent; nothing is started here.
                mListener.selectedSearchedRecord(mIntent);
            }
        });

        viewHolder.panel.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The cursor is repositioned because other rows' callbacks or binds may have moved
                // it since this row was shown.
                getCursor().moveToPosition(position);
                String mValue = DataHelper.getCursorStringValue(getCursor(), "PartNumber");

                ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = android.content.ClipData.newPlainText(mContext.getResources().getString(R.string.inventory_part_item_code), mValue);
                clipboard.setPrimaryClip(clip);

                Toast.makeText(mContext, mContext.getResources().getString(R.string.inventory_item_has_been_copied_to_clipboard, mValue), Toast.LENGTH_SHORT).show();

                return true;

            }
        });

        // move the cursor into position
        if (!getCursor().moveToPosition(position)) {
            // Thrown when position lies outside the cursor's rows, so a stale count cannot
            // silently bind a different row.
            throw new IllegalStateException("couldn't move warehouse inventory search record cursor to position " + position);
        }

        // Binding happens last, once the listeners are set and the cursor sits on this row.
        bindView(convertView, mContext, getCursor());

        return convertView;
    }
}
