/*
 * Fills a drawer list from DrawerItem entries, drawing each one either as a section header or as a
 * clickable row. getView chooses the kind from the item name: an empty name gives a header showing
 * the title, and any other name gives a row with an icon, a name and an optional detail. Each row
 * drawn as an item is recorded in mActiveItems, which isEnabled reads, so a position counts as
 * enabled only after getView has drawn it. highlightItem and unHighlightItem recolour the item
 * layout of a row view that the caller passes in.
 */
package com.melbeno.forza.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melbeno.forza.R;
import com.melbeno.forza.model.DrawerItem;

import java.util.ArrayList;
import java.util.List;

public class CustomDrawerAdapter extends ArrayAdapter<DrawerItem> {
    private Context context;
    private List<DrawerItem> drawerItemList;
    /**
     * Positions that getView has drawn as item rows. Header positions are never added, so they
     * stay disabled.
     */
    private List<Integer> mActiveItems;
    private int layoutResID;

    public CustomDrawerAdapter(Context context, int layoutResourceID,
                               List<DrawerItem> listItems) {
        super(context, layoutResourceID, listItems);
        this.context = context;
        this.drawerItemList = listItems;
        this.layoutResID = layoutResourceID;
        this.mActiveItems = new ArrayList<>();
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {

        View view = convertView;

        if (view == null) {
            // The context is cast to Activity to reach its inflater, so the adapter must be built
            // with an Activity context or this throws ClassCastException.
            view = ((Activity) context).getLayoutInflater().inflate(layoutResID, parent, false);
        }

        TextView itemName = (TextView) view
                .findViewById(R.id.drawer_itemName);
        ImageView icon = (ImageView) view.findViewById(R.id.drawer_icon);
        TextView title = (TextView) view.findViewById(R.id.drawerTitle);
        LinearLayout header = (LinearLayout) view.findViewById(R.id.headerLayout);
        LinearLayout content = (LinearLayout) view.findViewById(R.id.itemLayout);
        TextView detail = (TextView) view.findViewById(R.id.drawer_detailItem);

        DrawerItem dItem = this.drawerItemList.get(pos);
        view.setTag(dItem.getId());

        if (TextUtils.isEmpty(dItem.getItemName())) {
            header.setVisibility(View.VISIBLE);
            content.setVisibility(View.GONE);
            title.setText(dItem.getTitle());
        }
        else {
            mActiveItems.add(pos);
            header.setVisibility(View.GONE);
            content.setVisibility(View.VISIBLE);
            // An image id of -1 marks an item without an icon, and the icon view is then left
            // untouched.
            if (dItem.getImgResID() != -1)
                icon.setImageDrawable(view.getResources().getDrawable(
                        dItem.getImgResID()));
            itemName.setText(dItem.getItemName());
            if (!TextUtils.isEmpty(dItem.getDetail())) {
                detail.setText(dItem.getDetail());
                detail.setVisibility(View.VISIBLE);
            }
        }

        return view;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes the list ask isEnabled for each position, which is how header rows
        // become non-clickable.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return mActiveItems.contains(position);
    }

    public void highlightItem(View v) {
        v.findViewById(R.id.itemLayout).setBackgroundColor(context.getResources().getColor(R.color.forza_dark_blue));
    }

    public void unHighlightItem(View v) {
        v.findViewById(R.id.itemLayout).setBackgroundColor(context.getResources().getColor(R.color.drawer_item_bg));
    }
}
