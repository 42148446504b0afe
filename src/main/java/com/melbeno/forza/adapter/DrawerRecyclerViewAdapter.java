/*
 * Feeds a RecyclerView navigation drawer with a greeting header at adapter position 0, followed by
 * one row per DrawerItem, so adapter position p maps to list index p - 1. getItemViewType picks
 * the row kind and onCreateViewHolder inflates the matching layout. ViewHolder records that kind
 * in Holderid, and onBindViewHolder branches on it. Items whose id is -1 become sub rows with
 * their text hidden, and other items show a name and an icon, tinted when their adapter position
 * equals the static selected_item. hideView and showView flip an item's hidden flag by list index
 * and redraw every row.
 */
package com.melbeno.forza.adapter;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melbeno.forza.ForzaApp;
import com.melbeno.forza.R;
import com.melbeno.forza.model.DrawerItem;

import java.util.List;

public class DrawerRecyclerViewAdapter extends RecyclerView.Adapter<DrawerRecyclerViewAdapter.ViewHolder> {
    private List<DrawerItem> drawerItemList;

    private static final int TYPE_HEADER = 0;  // Declaring Variable to Understand which View is being worked on
    // IF the view under inflation and population is header or Item
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_SUB = 2;

    /**
     * Adapter position of the highlighted row, counted with the header at 0, so the first
     * DrawerItem is 1. Because it is static, every instance shares it.
     */
    public static int selected_item;
    private String mName;
    private String mGreeting;

    public DrawerRecyclerViewAdapter(List<DrawerItem> drawerItems, String name, String greeting) {
        drawerItemList = drawerItems;
        mGreeting = greeting;
        mName = name;
    }

    @Override
    public DrawerRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_ITEM) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_nav_drawer, parent, false); //Inflating the layout
            ViewHolder vhItem = new ViewHolder(v, viewType); //Creating ViewHolder and passing the object of type view
            return vhItem;
        }

        if (viewType == TYPE_SUB) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_drawer_sub, parent, false); //Inflating the layout
            ViewHolder vhSub = new ViewHolder(v, viewType); //Creating ViewHolder and passing the object of type view
            return vhSub;
        }

        if (viewType == TYPE_HEADER) {

            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_drawer_header, parent, false); //Inflating the layout
            ViewHolder vhHeader = new ViewHolder(v, viewType); //Creating ViewHolder and passing the object of type view
            return vhHeader;

        }

        // Not reached for the three types that getItemViewType returns.
        return null;

    }

    @Override
    public void onBindViewHolder(DrawerRecyclerViewAdapter.ViewHolder holder, final int position) {
        // Holderid 1 is an item row. The list index is position - 1 because the header takes
        // position 0, e.g. position 3 binds drawerItemList.get(2).
        if (holder.Holderid == 1) {
            // A hidden item still has a row; only its text and icon are set to GONE.
            if (drawerItemList.get(position - 1).isHidden()) {
                holder.textView.setVisibility(View.GONE);
                holder.imageView.setVisibility(View.GONE);
            }
            else {
                holder.textView.setVisibility(View.VISIBLE);
                holder.imageView.setVisibility(View.VISIBLE);

                holder.textView.setText(drawerItemList.get(position - 1).getItemName());
                holder.imageView.setImageResource(drawerItemList.get(position - 1).getImgResID());
                // Both branches set the colour, typeface and filter, so a recycled holder never
                // carries the selected look onto another row.
                if (position == selected_item) {
                    holder.textView.setTextColor(ForzaApp.getAppContext().getResources().getColor(R.color.colorPrimary));
                    holder.textView.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
                    holder.imageView.setColorFilter(Color.parseColor("#0b5994"));
                }
                else {
                    holder.textView.setTextColor(ForzaApp.getAppContext().getResources().getColor(R.color.black));
                    holder.textView.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
                    holder.imageView.setColorFilter(null);
                }
            }
        }
        else if (holder.Holderid == 2) {
            holder.textView.setVisibility(View.GONE);
        }
        else {
            // Header row: fills in the greeting and name passed to the constructor.
            holder.textGreeting.setText(mGreeting);
            holder.textName.setText(mName);
        }

    }

    @Override
    public int getItemCount() {
        // One extra row for the header, e.g. three items give four rows.
        return drawerItemList.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is always the header, and higher positions look up item position - 1.
        if (position > 0) {
            if (drawerItemList.get(position - 1).getId() == -1) {
                return TYPE_SUB;
            }

            return TYPE_ITEM;
        }

        return TYPE_HEADER;
    }

    /**
     * pos is a list index, not an adapter position, so the header offset is not applied here, and
     * out-of-range values are ignored. notifyDataSetChanged rebinds every row, not just the one
     * that changed.
     */
    public void hideView(int pos) {
        if (pos >= 0 && pos < drawerItemList.size()) {
            drawerItemList.get(pos).setHidden(true);
            notifyDataSetChanged();
        }
    }

    public void showView(int pos) {
        if (pos >= 0 && pos < drawerItemList.size()) {
            drawerItemList.get(pos).setHidden(false);
            notifyDataSetChanged();
        }
    }

    /**
     * Only stores the value, so the adapter must be refreshed before the new highlight shows.
     */
    public static void setSelectedItem(int selected_item) {
        DrawerRecyclerViewAdapter.selected_item = selected_item;
    }

    public static int getSelectedItem() {
        return selected_item;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Holds 1, 2 or 0 for item, sub and header holders, matching TYPE_ITEM, TYPE_SUB and
         * TYPE_HEADER.
         */
        int Holderid;

        TextView textView, textName, textGreeting;
        ImageView imageView;
        View dividerView;
        View root;


        public ViewHolder(View itemView, int ViewType) {
            super(itemView);
            root = itemView;
            // Only the views of the given type are looked up and the rest stay null, so binding
            // code must check Holderid before touching them.
            if (ViewType == TYPE_ITEM) {
                textView = (TextView) itemView.findViewById(R.id.drawer_row_text);
                imageView = (ImageView) itemView.findViewById(R.id.drawer_row_icon);
                Holderid = 1;
            }
            else if (ViewType == TYPE_SUB) {
                textView = (TextView) itemView.findViewById(R.id.drawer_sub_text);
                dividerView = (View) itemView.findViewById(R.id.sub_divider);
                Holderid = 2;
            }
            else {
                textName = (TextView) itemView.findViewById(R.id.name);
                textGreeting = (TextView) itemView.findViewById(R.id.greeting);
                Holderid = 0;
            }
        }
    }
}
