/*
 * Pages through a cursor, creating one fragment of the given class per row. Each row's columns are
 * passed to the fragment as string arguments keyed by the projection names. swapCursor replaces
 * the cursor and refreshes the pager, and a null cursor yields zero pages.
 */
package com.melbeno.forza.adapter;

import android.database.Cursor;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

public class CursorPagerAdapter<F extends Fragment> extends FragmentStatePagerAdapter {

    private Cursor cursor;
    private final Class<F> fragmentClass;
    /**
     * Argument keys matched by index: projection[i] names cursor column i, so its order must match
     * the cursor's column order.
     */
    private final String[] projection;

    public CursorPagerAdapter(FragmentManager fm, Class<F> fragmentClass, String[] projection,
                              Cursor cursor) {
        super(fm);

        this.fragmentClass = fragmentClass;

        this.projection = projection;
        this.cursor = cursor;
    }

    @Override
    public F getItem(int position) {

        if (cursor == null) {
            return null;
        }

        cursor.moveToPosition(position);
        F fragment;
        try {
            // The fragment class needs an accessible no-argument constructor, and any reflection
            // failure is rethrown unchecked.
            fragment = fragmentClass.newInstance();
        } catch (Exception e) {
            throw new RuntimeException(e);

        }

        Bundle args = new Bundle();
        for (int i = 0; i < projection.length; i++) {
            // A non-string column whose projection name contains LONG, in any case, is sent as the
            // long's decimal text. Any other non-string column is sent as its int value, with 0
            // turned into an empty string, e.g. 5 gives "5" and 0 gives "".
            if (cursor.getType(i) == Cursor.FIELD_TYPE_STRING) {
                args.putString(projection[i], cursor.getString(i));
            } else {
                if (projection[i].toUpperCase().contains("LONG")) {
                    args.putString(projection[i], String.valueOf(cursor.getLong(i)));
                } else {
                    args.putString(projection[i], cursor.getInt(i) == 0 ? "" : String.valueOf(cursor.getInt(i)));

                }
            }
        }
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public int getCount() {
        return cursor == null ? 0 : cursor.getCount();
    }

    public void swapCursor(Cursor cursor) {
        // Passing the same cursor again does nothing. The previous cursor is not closed here.
        if (this.cursor == cursor) {
            return;
        }
        this.cursor = cursor;
        notifyDataSetChanged();
    }

    public Cursor getCursor() {
        return cursor;
    }
}
