/*
 * Binds each coverage cursor row to its view by passing every column's name and string value to
 * StringHelper.populateViewData. The type column also gets an extra formatted label.
 */
package com.melbeno.forza.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import com.melbeno.forza.R;
import com.melbeno.forza.util.StringHelper;

public class CoverageCursorAdapter extends BindingCursorAdapter {
    int mLayout;

    public CoverageCursorAdapter(Context context, Cursor c, int flags, int layout) {
        super(context, c, flags, layout);
        mLayout = layout;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        for (int i =0; i < cursor.getColumnCount(); i++) {
            String key = cursor.getColumnName(i);
            String value = cursor.getString(i);


            // special exception for this adapter
            if (key.equalsIgnoreCase("type")) {

                String s = context.getResources().getString(R.string.complete_coverage_cursor, value);
                TextView coverageType = (TextView) view.findViewById(R.id.item_call_coverage_type);
                coverageType.setText(s);
            }

            StringHelper.populateViewData(view, key, value);
        }
    }
}
