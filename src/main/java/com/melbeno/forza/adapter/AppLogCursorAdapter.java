/*
 * Binds each log row by walking all of its columns and filling the view tagged with that column's
 * name; level and date become display text, and every other column is shown as its string value.
 */
package com.melbeno.forza.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;

import com.melbeno.forza.model.LogItem;
import com.melbeno.forza.util.StringHelper;
import com.melbeno.forza.util.TimeHelper;

/**
 * Rows of the application log (log_data), bound by view tag; the level is shown by name and the
 * date formatted.
 */
public class AppLogCursorAdapter extends BindingCursorAdapter {

    private static final String LEVEL = "level";
    private static final String DATE = "date";

    public AppLogCursorAdapter(Context context, Cursor cursor, int flags, int layoutId) {
        super(context, cursor, flags, layoutId);
    }

    /**
     * super.bindView is not called, so this loop is the only binding done for the row.
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        String columnName, columnValue;

        // A row with columns level, date and message gives three populateViewData calls, one per
        // column.
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            columnName = cursor.getColumnName(i);

            // The match is case-sensitive, so a column named Level would be read with getString
            // instead.
            if (columnName.equals(LEVEL)) {
                columnValue = LogItem.getLogCategoryString(cursor.getInt(i));
            } else if (columnName.equals(DATE)) {
                columnValue = TimeHelper.getDateAndTimeDisplayStringForLog(cursor.getLong(i));
            } else {
                columnValue = cursor.getString(i);
            }
            StringHelper.populateViewData(view, columnName, columnValue);
        }
    }
}
