package com.melbeno.forza.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;

import com.melbeno.forza.util.StringHelper;

/**
 * Part search results (menu_part_search rows or the tech's own inventory), bound by view tag with
 * the price shown as currency. Taps are handled by the hosting list (PartSearchFragment,
 * WorkingPartSearch), whose listeners read the tapped row straight from getCursor(): the list asks
 * CursorAdapter.getItemId for the tapped position right before it calls them, which moves the
 * cursor to that row.
 */
public class PartSearchCursorAdapter extends BindingCursorAdapter {

    private static final String PRICE = "Price";

    public PartSearchCursorAdapter(Context context, Cursor cursor, int flags, int layoutId) {
        super(context, cursor, flags, layoutId);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        super.bindView(view, context, cursor);

        int priceIndex = cursor.getColumnIndex(PRICE);
        if (priceIndex >= 0) {
            StringHelper.populateViewData(view, PRICE, StringHelper.getCurrencyFromDouble(cursor.getDouble(priceIndex)));
        }
    }
}
