/*
 * Renders each Part of a completed call's supply list as a card. Each card shows the item code, a
 * whole-number quantity, the unit price, a force-bill label, and whether the item was delivered or
 * ordered. Rows are recycled through a ViewHolder kept in the row tag. Tapping a card can play a
 * short select animation. After a short post, the part's fields are packed into an Intent for
 * CompleteEquipmentSupplies in edit mode, and that Intent and the position go to the
 * SupplyAdapterInterface listener, which decides what to do with it.
 */
package com.melbeno.forza.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.melbeno.forza.R;
import com.melbeno.forza.call.close.CompleteEquipmentSupplies;
import com.melbeno.forza.model.Part;
import com.melbeno.forza.util.PreferenceHelper;
import com.melbeno.forza.util.StringHelper;

import java.util.ArrayList;

public class CompleteEquipmentSuppliesArrayAdapter extends ArrayAdapter<Part> {

    private final int layoutResourceId;
    private final Context context;
    /**
     * Backing list, read both by getView and by the click handler when it runs. setData replaces
     * it with a shallow copy, so the Part objects stay shared with the caller.
     */
    private ArrayList<Part> data;

    /**
     * getView calls this without a null check, so it must be non-null before the first tap.
     */
    private SupplyAdapterInterface mListener;

    public interface SupplyAdapterInterface {
        /**
         * Receives the ready Intent and the tapped row's position. The call comes from a Handler
         * post on the main thread, after the click delay.
         */
        void supplySelected(Intent intent, int position);
    }

    /**
     * context must be an Activity, because getView casts it to get a layout inflater. The items
     * list is kept by reference, not copied.
     */
    public CompleteEquipmentSuppliesArrayAdapter(Context context, int layoutResourceId, ArrayList<Part> items, SupplyAdapterInterface listener) {
        super(context, layoutResourceId);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = items;
        this.mListener = listener;
    }

    public void setData(ArrayList<Part> repairs) {
        this.data = null;
        this.data = new ArrayList<Part>(repairs);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder;
        final ViewHolder viewHolder;


        // A null convertView means there is no recycled row. The layout is then inflated, its
        // views are looked up once, and they are cached in a ViewHolder on the row's tag; recycled
        // rows reuse that holder.
        if (convertView == null) {

            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
            holder = new ViewHolder();
            holder.cardView = (CardView) row.findViewById(R.id.card_view_equipment_supply);
            holder.supplyType = (TextView) row.findViewById(R.id.complete_equip_supply_type);
            holder.partType = (TextView) row.findViewById(R.id.complete_equip_part_type);
            holder.rate = (TextView) row.findViewById(R.id.complete_equip_rate);
            holder.partQty = (TextView) row.findViewById(R.id.complete_equip_qty_value);
            holder.forceBill = (TextView) row.findViewById(R.id.complete_equip_force_bill);

            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }
        final Part part = data.get(position);

        String serialContents = "";

        if (part.getSerial() != null && part.getSerial().length() > 0) {
            serialContents = part.getSerial();
        }

        holder.partType.setText(part.getItemCode());
        // The quantity is cast to int for display, so a fractional value is truncated toward zero,
        // e.g. 2.7 shows as 2.
        int pQty = (int) part.getQuantity();
        holder.partQty.setText(pQty + "");

        // The rate label is the currency-formatted unit price followed by the each-suffix string,
        // all wrapped in parentheses.
        String formattedPrice = StringHelper.getCurrencyFromDouble(part.getPrice());
        String eachText = context.getResources().getString(R.string.complete_summary_each);
        holder.rate.setText("(" + formattedPrice + eachText + ")");

        // Force-billed parts get an attention animation only when the user preference allows
        // animations, and the label text is set either way. Other rows clear the label so a
        // recycled row does not keep a stale one.
        if (part.getForceBill()) {
            if (new PreferenceHelper(context).isAllowAnimations()) {
                Animation animation = AnimationUtils.loadAnimation(context, R.anim.alternate_get_attention);
                holder.forceBill.setAnimation(animation);
                holder.forceBill.animate();
                animation.start();
            }
            holder.forceBill.setText(context.getResources().getString(R.string.complete_equipment_force_bill_capitalized));
        } else {
            holder.forceBill.setText("");
        }

        if (part.isDelivered()) {
            holder.supplyType.setText(context.getResources().getString(R.string.complete_equipment_delivered_item));
        } else {
            holder.supplyType.setText(context.getResources().getString(R.string.complete_equipment_ordered_item));
        }

        // Copied into a final local so the anonymous click listener can reach this row's card
        // view.
        viewHolder = holder;
        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // With animations enabled, handling is posted 10 ms after the select animation
                // starts. Otherwise it is posted with zero delay and still runs only after the
                // current click event returns.
                long selectDelay = 0;

                if (new PreferenceHelper(context).isAllowAnimations()) {
                    // animate cardview
                    selectDelay = 10;
                    Animation animation = AnimationUtils.loadAnimation(context, R.anim.fast_select);
                    viewHolder.cardView.startAnimation(animation);
                    viewHolder.cardView.animate();
                    animation.start();
                }

                // pause briefly before handling the selection
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // put data into intent to send along
                        Intent intent = new Intent(context, CompleteEquipmentSupplies.class);
                        intent.putExtra("equip_complete_passed_edit_mode", true);
                        // position is the index captured when the row was bound. data is read
                        // again at run time, so the extras reflect whatever list is installed
                        // then.
                        intent.putExtra("passed_index_complete_equip", position);
                        intent.putExtra("equip_complete_item_code", data.get(position).getItemCode());
                        intent.putExtra("complete_euqip_quantity_passed", (int) data.get(position).getQuantity());
                        intent.putExtra("passed_force_bill_complete_equip", data.get(position).getForceBill());
                        intent.putExtra("passed_price_complete_equip", data.get(position).getPrice());

                        // Delivered state is always sent as an explicit boolean extra, true or
                        // false.
                        if (data.get(position).isDelivered()) {
                            intent.putExtra("passed_delivered_complete_equip", true);
                        } else {
                            intent.putExtra("passed_delivered_complete_equip", false);
                        }

                        mListener.supplySelected(intent, position);
                    }
                }, selectDelay);
            }
        });

        return row;
    }

    /**
     * Caches the row's child views so recycled rows skip findViewById.
     */
    class ViewHolder {
        CardView cardView;
        TextView supplyType;
        TextView partType;
        TextView rate;
        TextView partQty;
        TextView forceBill;
    }
}
