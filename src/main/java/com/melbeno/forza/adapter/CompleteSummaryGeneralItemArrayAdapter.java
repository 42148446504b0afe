/*
 * Shows each CompleteSummary.GeneralItem as a row of three text cells, filled from its first,
 * second and third elements. Rows are recycled through a ViewHolder stored in the row tag.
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
import com.melbeno.forza.call.close.CompleteSummary;

import java.util.ArrayList;

public class CompleteSummaryGeneralItemArrayAdapter extends ArrayAdapter<CompleteSummary.GeneralItem> {
    private final int layoutResourceId;
    private ArrayList<CompleteSummary.GeneralItem> data;
    private final Context context;

    /**
     * context must be an Activity for the inflater cast in getView. The items list is kept by
     * reference, so later changes to it appear on the next getView call.
     */
    public CompleteSummaryGeneralItemArrayAdapter(Context context, int layoutResourceId,
                                                  ArrayList<CompleteSummary.GeneralItem> items) {
        super(context, layoutResourceId);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = items;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final View row;
        final ViewHolder holder;

        // New rows are inflated and their three cells cached in the tag, while recycled rows reuse
        // the cached holder.
        if (convertView == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
            holder = new ViewHolder();
            holder.firstElementTextView = (TextView) row.findViewById(R.id.item_complete_summary_first);
            holder.secondElementTextView = (TextView) row.findViewById(R.id.item_complete_summary_second);
            holder.thirdElementTextView = (TextView) row.findViewById(R.id.item_complete_summary_third);

            row.setTag(holder);
        } else {
            row = convertView;
            holder = (ViewHolder) row.getTag();
        }
        // get data item
        CompleteSummary.GeneralItem completeSummaryItem = data.get(position);

        // All three cells are set on every bind, so a recycled row never keeps text from its
        // previous item.
        holder.firstElementTextView.setText(completeSummaryItem.getFirstElement());
        holder.secondElementTextView.setText(completeSummaryItem.getSecondElement());
        holder.thirdElementTextView.setText(completeSummaryItem.getThirdElement());

        return row;
    }

    class ViewHolder {
        TextView firstElementTextView;
        TextView secondElementTextView;
        TextView thirdElementTextView;
    }

}
