/*
 * Binds one job activity record from a Cursor row into a card, matching column names in any case
 * to fixed text views for the user, details, type, start, end and notes. Columns with other names
 * are skipped.
 */
package com.melbeno.forza.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import com.melbeno.forza.R;
import com.melbeno.forza.util.TimeHelper;

public class JobQueueActivityCursorAdapter extends BindingCursorAdapter {

    private static final String TAG = "JobQueueActivityCursorAdapter";

    public JobQueueActivityCursorAdapter(Context context, Cursor c, int flags, int layout) {
        super(context, c, flags, layout);
    }

        /**
         * Walks every column of the current row, so the cursor must already sit on the row to
         * show.
         */
        public void bindView(View view, Context context, Cursor c) {

        for (int i = 0; i < c.getColumnCount(); i++) {
            String columnName = c.getColumnName(i);
            // Every column is read as a string, so dates arrive as digits and are parsed below.
            String rowData = c.getString(i);
            if (columnName.equalsIgnoreCase("User")) {
                TextView tv = (TextView) view.findViewById(R.id.activity_user);
                tv.setText(rowData);
            }
            else if (columnName.equalsIgnoreCase("Details")) {
                TextView tv = (TextView) view.findViewById(R.id.activity_title);
                tv.setText(rowData);
            }
            else if (columnName.equalsIgnoreCase("Type")) {
                TextView tv = (TextView) view.findViewById(R.id.activity_type);
                tv.setText(rowData);
            }
            else if (columnName.equalsIgnoreCase("StartDate")) {
                // Date cells must hold a whole number as text. Long.parseLong throws
                // NumberFormatException for anything else, null included, before TimeHelper
                // formats the value.
                String timeStart = TimeHelper.getDateAndTimeDisplayString(Long.parseLong(rowData));
                TextView tv = (TextView) view.findViewById(R.id.activity_start);
                tv.setText(timeStart);
            }
            else if (columnName.equalsIgnoreCase("EndDate")) {
                String end = TimeHelper.getDateAndTimeDisplayString(Long.parseLong(rowData));
                TextView tv = (TextView) view.findViewById(R.id.activity_end);
                tv.setText(end);
            }
            else if (columnName.equalsIgnoreCase("Notes")) {
                // A null or empty note shows as -- -- so the field is never blank.
                if (rowData == null || rowData.equalsIgnoreCase("")) {
                    rowData = "-- --";
                }
                TextView tv = (TextView) view.findViewById(R.id.activity_note);
                tv.setText(rowData);
            }
        }


    }

}
