/*
 * Binds each cursor row into a view inflated from one layout resource, passing every column whose
 * name does not contain "Long" to StringHelper.populateViewData under its column name. It also
 * holds a transition flag that subclasses and callers set and test; the adapter itself only clears
 * it when constructed.
 */
package com.melbeno.forza.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.cursoradapter.widget.CursorAdapter;

import com.melbeno.forza.util.StringHelper;

public class BindingCursorAdapter extends CursorAdapter {
    private static final String TAG = "BindingCursorAdapter";
    private LayoutInflater mInflater;
    private int mLayoutId;
    private boolean isInTransition;

    public BindingCursorAdapter(Context context, Cursor cursor, int flags, int layoutId) {
        super(context, cursor, flags);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  // cache the LayoutInflater
        mLayoutId = layoutId;   // save the layout ID
        isInTransition = false;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // loop through each column, skipping the raw "Long" columns
        String columnName, columnValue;

        for (int i=0; i < cursor.getColumnCount(); i++) {
            columnName = cursor.getColumnName(i);

            // The test is a substring match, so any column with "Long" anywhere in its name, such
            // as "EtaTimeLong", is left unbound here.
            if (!(columnName.contains("Long"))) {
                columnValue = cursor.getString(i);
                StringHelper.populateViewData(view, columnName, columnValue);
            }

        }
    }

    /**
     * The parent is passed so the root's layout parameters resolve; attachToRoot is false because
     * the list attaches the returned row itself.
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // inflate and return the new layout
        return mInflater.inflate(mLayoutId, parent, false);
    }

    public LayoutInflater getLayoutInflater () {
        return mInflater;
    }

    public boolean isInTransition() {
        return isInTransition;
    }

    public void setInTransition(boolean val) {
        isInTransition = val;
    }
}
