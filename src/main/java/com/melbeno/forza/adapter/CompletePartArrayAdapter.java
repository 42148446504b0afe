/*
 * Renders each Part of a completed call as a card showing quantity, item code, serial and a
 * force-bill label. The warehouse location code is also shown, but only for the used-part layout.
 * Rows are recycled through a ViewHolder held in the row tag. Tapping a card can animate it. After
 * a short post, the part's fields and the call id are copied into an Intent for
 * CompletePartAddItem, which is passed to the PartInterface listener.
 */
package com.melbeno.forza.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.melbeno.forza.R;
import com.melbeno.forza.call.close.CompletePartAddItem;
import com.melbeno.forza.model.Part;
import com.melbeno.forza.util.PreferenceHelper;

import java.util.ArrayList;

public class CompletePartArrayAdapter extends ArrayAdapter<Part> {

    private final int layoutResourceId;
    private ArrayList<Part> data;
    /**
     * True only when the adapter is built with the used-part layout. It decides both whether the
     * warehouse code view is looked up and whether it is filled, so the two checks must stay in
     * step.
     */
    private final boolean showsWarehouseLocationCode;
    private PartInterface mListener;
    /**
     * Forwarded unchanged in the selection Intent as passed_call_id.
     */
    private String mCallId;

    public interface PartInterface {
        void partSelected(Intent intent);
    }

    /**
     * context must be an Activity, because getView casts it for the inflater. The items list is
     * kept by reference.
     */
    public CompletePartArrayAdapter(Context context, int layoutResourceId, ArrayList<Part> items,
                                    PartInterface listener, String callId) {
        super(context, layoutResourceId);
        this.layoutResourceId = layoutResourceId;
        this.data = items;
        this.mContext = context;
        this.mListener = listener;
        this.mCallId = callId;

        this.showsWarehouseLocationCode =
                layoutResourceId == R.layout.item_complete_used_part;
    }

    public void setData(ArrayList<Part> repairs) {
        this.data = null;
        this.data = new ArrayList<Part>(repairs);
    }

    private final Context mContext;

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final View row;
        final ViewHolder holder;
        final ViewHolder viewHolder;

        // With no recycled row, the layout is inflated and its views are cached in a ViewHolder on
        // the tag; otherwise the cached holder is reused.
        if (convertView == null) {

            final LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
            holder = new ViewHolder();
            holder.cardView = (CardView) row.findViewById(R.id.item_complete_part_cardview);
            holder.partType = (TextView) row.findViewById(R.id.complete_parts_type_of_part);
            holder.partQty = (TextView) row.findViewById(R.id.complete_part_adapter_qty);
            holder.partItemCode = (TextView) row.findViewById(R.id.complete_part_adapter_item_code);
            holder.partSerial = (TextView) row.findViewById(R.id.complete_part_adapter_serial);
            holder.forceBill = (TextView) row.findViewById(R.id.complete_part_adapter_force_bill);

            // For other layouts warehouseLocationCodeTextView stays null, and the matching check
            // below keeps it untouched.
            if (showsWarehouseLocationCode) {
                holder.warehouseLocationCodeTextView = (TextView) row.findViewById(R.id.item_complete_warehouse_location_code_location_textview);
            }

            row.setTag(holder);
        } else {
            row = convertView;
            holder = (ViewHolder) row.getTag();
        }
        // get data item
        final Part part = data.get(position);

        String serialContents;


        // A null or empty serial is displayed as N/A.
        if (!TextUtils.isEmpty(part.getSerial())) {
            serialContents = part.getSerial();
        } else {
            serialContents = "N/A";
        }

        // Only the exact, case-sensitive serial Missing turns red, and everything else, including
        // N/A, is gray. Both branches set a color so a recycled row cannot keep red text.
        if (!TextUtils.isEmpty(serialContents) && serialContents.equals("Missing")) {
            // set contents with highlight color
            holder.partSerial.setTextColor(Color.RED);

        } else {
            // set contents with normal color
            holder.partSerial.setTextColor(Color.GRAY);
        }

        // The quantity is cast to int, so a fractional value shows truncated, e.g. 3.9 as 3.
        holder.partQty.setText(String.valueOf((int) part.getQuantity()));
        holder.partItemCode.setText(part.getItemCode());
        // The serial text, or N/A, is inserted as the format argument of the complete_parts_serial
        // string.
        holder.partSerial.setText(mContext.getResources().getString(R.string.complete_parts_serial, serialContents));
        // The label text is set whenever the part is force-billed, but the attention animation
        // plays only if the preference allows animations.
        if (part.getForceBill()) {
            holder.forceBill.setText(mContext.getResources().getString(R.string.complete_equipment_force_bill_capitalized));

            if (new PreferenceHelper(mContext).isAllowAnimations()) {
                Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.alternate_get_attention);
                holder.forceBill.setAnimation(animation);
                holder.forceBill.animate();
                animation.start();
            }
        } else {
            holder.forceBill.setText("");

        }

        if (showsWarehouseLocationCode) {
            holder.warehouseLocationCodeTextView.setText(part.getWarehouseLocationCode());
        }

        viewHolder = holder;

        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With animations allowed, handling is deferred 10 ms after starting the select
                // animation; otherwise it is posted with zero delay.
                long selectDelay = 0;

                if (new PreferenceHelper(mContext).isAllowAnimations()) {

                    // animate cardview
                    selectDelay = 10;
                    Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.fast_select);
                    viewHolder.cardView.startAnimation(animation);
                    viewHolder.cardView.animate();
                    animation.start();
                }
                // pause briefly before handling the selection
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Values are read from data when the post runs, at the position bound to
                        // this row, so they reflect the list most recently given to setData.
                        int quantity = (int) data.get(position).getQuantity();
                        double price = data.get(position).getPrice();
                        boolean forceBill = data.get(position).getForceBill();
                        String itemCode = data.get(position).getItemCode();
                        // This is the raw serial, so a null or empty serial is sent as is, not as
                        // the N/A shown on the card.
                        String serialNumber = data.get(position).getSerial();

                        String completeType = data.get(position).getCompleteType();
                        String selectedBinLocationAsString = data.get(position).getSelectedBinLocationAsString();
                        String category = data.get(position).getCategory();

                        String warehouseLocationCode = data.get(position).getWarehouseLocationCode();

                        // put data into intent to send along
                        Intent intent = new Intent(mContext, CompletePartAddItem.class);

                        intent.putExtra("passed_position", position);
                        intent.putExtra("passed_part_quantity", quantity);
                        intent.putExtra("passed_part_name", itemCode);
                        intent.putExtra("passed_part_type", completeType);
                        intent.putExtra("passed_part_force_bill", forceBill);
                        intent.putExtra("passed_part_serial", serialNumber);
                        intent.putExtra("passed_bin_location", selectedBinLocationAsString);
                        intent.putExtra("passed_part_category", category);
                        intent.putExtra("passed_call_id", mCallId);
                        intent.putExtra("passed_part_price", price);
                        intent.putExtra("passed_selected_warehouse_code", warehouseLocationCode);

                        // The listener gets only the Intent, and the row index travels inside it
                        // as passed_position.
                        mListener.partSelected(intent);
                    }
                }, selectDelay);
            }
        });

        return row;
    }

    /**
     * Caches the row's child views. warehouseLocationCodeTextView is set only for the used-part
     * layout.
     */
    class ViewHolder {
        CardView cardView;
        TextView partType;
        TextView partQty;
        TextView partItemCode;
        TextView partSerial;
        TextView forceBill;

        TextView warehouseLocationCodeTextView;
    }
}
