package com.melbeno.forza.adapter;

import android.content.Context;
import android.database.Cursor;

/**
 * Technician cards of TechsFragment, one per locate_techs row, bound by view tag (column name);
 * taps are handled by TechsFragment.
 */
public class TechsCursorAdapter extends BindingCursorAdapter {

    public TechsCursorAdapter(Context context, Cursor cursor, int flags, int layoutId) {
        super(context, cursor, flags, layoutId);
    }
}
