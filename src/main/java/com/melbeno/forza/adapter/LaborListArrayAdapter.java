/*
 * Shows each labor entry as a card with its type, its duration in minutes and a force-bill label.
 * A tap on a card builds an Intent aimed at CompleteLabor and hands it to a listener instead of
 * starting it here. Rows are read from the adapter's own data list, and recycled rows reuse the
 * ViewHolder kept in their tag. Animations run only when the PreferenceHelper animations setting
 * is on.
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
import com.melbeno.forza.call.close.CompleteLabor;
import com.melbeno.forza.model.Labor;
import com.melbeno.forza.util.PreferenceHelper;

import java.util.ArrayList;

public class LaborListArrayAdapter extends ArrayAdapter<Labor> {
    private Context mContext;
    /**
     * getView reads every row from this list. The constructor keeps the caller's list as is, so
     * the caller's later edits show up here, while setData swaps in a private copy.
     */
    private ArrayList<Labor> data;
    private LaborAdapterInterface mListener;

    private final int layoutResourceId;

    public LaborListArrayAdapter(Context context, int layoutResourceId, ArrayList<Labor> laborList, LaborAdapterInterface listener) {
        super(context, layoutResourceId);
        this.layoutResourceId = layoutResourceId;
        mContext = context;
        data = laborList;
        mListener = listener;
    }

    /**
     * Copies the given list, so later changes to the caller's list don't reach the adapter. It
     * does not itself tell the list view to redraw.
     */
    public void setData(ArrayList<Labor> data) {
        this.data = new ArrayList<>(data);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;
        final ViewHolder holder;
       
        if (row == null) {
            // mContext must be an Activity, since the inflater is taken from it; any other Context
            // fails this cast.
            LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new ViewHolder();
            holder.laborTypeTextView = (TextView) row.findViewById(R.id.item_complete_labor_labor_type);
            holder.durationTextView = (TextView) row.findViewById(R.id.item_complete_labor_duration);
            holder.forceBillTextView = (TextView) row.findViewById(R.id.complete_labor_item_force_bill);
            holder.cardView = (CardView) row.findViewById(R.id.item_complete_labor_card_view);

            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        holder.laborTypeTextView.setText(data.get(position).getLaborType());
        final String minutesText = mContext.getResources().getString(R.string.complete_summary_mins);
        // The minutes string follows the number after a space, so a duration of 45 shows as "45 "
        // followed by that string.
        holder.durationTextView.setText(data.get(position).getLaborDurationInMinutes() + " " + minutesText);
        // Visibility is set in both branches because a recycled row may still carry the label
        // state of the entry it showed before.
        if (!data.get(position).isForceBill()) {
            holder.forceBillTextView.setVisibility(View.GONE);
        } else {
            holder.forceBillTextView.setVisibility(View.VISIBLE);

            boolean allowAnimations = new PreferenceHelper(mContext).isAllowAnimations();
            if (allowAnimations) {
                Animation flash = AnimationUtils.loadAnimation(mContext, R.anim.alternate_get_attention);
                holder.forceBillTextView.setAnimation(flash);
                holder.forceBillTextView.animate();
                flash.start();
            }
        }
        final ViewHolder viewHolder = holder;
        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With animations on, the Intent is posted 10 ms later, after the selection
                // animation has started; otherwise it is posted with no delay.
                long delayMillis;
                boolean allowAnimations = new PreferenceHelper(mContext).isAllowAnimations();
                if (allowAnimations) {
                    delayMillis = 10;
                    Animation anim = AnimationUtils.loadAnimation(mContext, R.anim.fast_select);
                    viewHolder.cardView.startAnimation(anim);
                    viewHolder.cardView.animate();
                    anim.start();
                } else {
                    delayMillis = 0;
                }

                // The Handler is bound to the looper of the thread running onClick, which is the
                // UI thread, so the Runnable runs there too.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The extras carry the entry's type, duration and force-bill response and
                        // mark it for editing; position is the one captured when this row was last
                        // bound.
                        Intent completeLaborIntent = new Intent(mContext, CompleteLabor.class);
                        completeLaborIntent.putExtra("complete_labor_passed_type", data.get(position).getLaborType());
                        completeLaborIntent.putExtra("complete_labor_passed_duration", data.get(position).getLaborDurationInMinutes());

                        completeLaborIntent.putExtra("complete_labor_passed_force_bill", data.get(position).getForceBillResponse());
                        completeLaborIntent.putExtra("complete_labor_is_edit_labor", true);

                        // The listener decides how to launch the Intent, and it can use position
                        // to find the entry.
                        mListener.laborSelected(completeLaborIntent, position);
                    }
                }, delayMillis);
            }
        });

        return row;
    }

    public interface LaborAdapterInterface {
        void laborSelected(Intent completeLaborIntent, int position);
    }

    /**
     * Caches the row's child views so findViewById runs only when a row is first inflated.
     */
    class ViewHolder {
        TextView laborTypeTextView;
        TextView durationTextView;
        TextView forceBillTextView;
        CardView cardView;
    }
}
