/*
 * Fills each row of the ordered parts list from a Part. The item code and the quantity go through
 * formatted string resources, and the description is shown as plain text. getView reads rows by
 * position from the list given to the constructor, and recycled rows reuse the ViewHolder stored
 * in their tag.
 */
package com.melbeno.forza.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.melbeno.forza.R;
import com.melbeno.forza.model.Part;

import java.util.ArrayList;

/**
 * array adapter for managing views within the ordered parts list
 */
public class OrderedPartListArrayAdapter extends ArrayAdapter<Part> {

    private final int mLayoutResourceId;
    private final Context mContext;
    /**
     * Held as passed, not copied; getView reads from it by position.
     */
    private ArrayList<Part> data;

    public OrderedPartListArrayAdapter(Context context, int resource, ArrayList<Part> objects) {
        super(context, resource);
        mContext = context;
        mLayoutResourceId = resource;
        data = objects;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        final ViewHolder holder;

        if (row == null) {
            // The inflater comes from the Context cast to Activity, so the adapter must be built
            // with an Activity.
            final LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
            row = inflater.inflate(mLayoutResourceId, parent, false);

            holder = new ViewHolder();
            holder.itemCode = (TextView) row.findViewById(R.id.item_ordered_list_item_code);
            holder.itemDesc = (TextView) row.findViewById(R.id.item_ordered_list_desc);
            holder.itemQty = (TextView) row.findViewById(R.id.item_ordered_list_qty);

            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        Part part = data.get(position);
        // Item code and quantity are put into format strings, so the wording around them comes
        // from the resources.
        holder.itemCode.setText(mContext.getResources().getString(R.string.complete_parts_item_code, part.getItemCode()));
        holder.itemDesc.setText(part.getDescription());
        holder.itemQty.setText(mContext.getResources().getString(R.string.complete_parts_item_quantity, part.getQuantity()));

        return row;
    }

    class ViewHolder {
       TextView itemCode, itemDesc, itemQty;
    }
}
