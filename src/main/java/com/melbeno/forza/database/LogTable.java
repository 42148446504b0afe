/*
 * Stores app log entries in the log_data SQLite table and reads them back as cursors or as a
 * LogItem list. saveLogItem is the write path: it calls openWritable, trims old rows if asked,
 * then inserts the ContentValues built by getData. The read queries use the shared db field from
 * AbstractTable, and getLogItems and the two constraint queries do not call openWritable
 * themselves. Every cursor query sorts by the date column, ascending for the full list and
 * descending for the filtered views.
 */
package com.melbeno.forza.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.melbeno.forza.model.LogItem;
import com.melbeno.forza.util.DataHelper;
import com.melbeno.forza.util.SystemLog;

import java.util.ArrayList;

public class LogTable extends AbstractTable
{
    public static final String TABLE_NAME = "log_data";
    public static final String TABLE_CREATE = "CREATE TABLE IF NOT EXISTS log_data(_id INTEGER PRIMARY KEY AUTOINCREMENT, level INTEGER, date INTEGER, tag VARCHAR, message VARCHAR);";
    private static final String LEVEL  = "level";
    private static final String DATE = "date";
    private static final String TAG = "tag";
    private static final String MESSAGE = "message";
    private static final String ROW_ID = "_id";
    public static final String[] keys = new String[] {ROW_ID, LEVEL, DATE, TAG, MESSAGE};
    
    private LogTable() {
    }

    public static void saveLogItem(LogItem logItem, boolean keepLimited) throws SQLException
    {
        openWritable();
        // The trim keeps the newest 1000 rows and the insert then adds one more, so with
        // keepLimited the table settles at 1001 rows: at 1000 rows nothing is deleted and the
        // insert gives 1001, and the next call trims back to 1000 before inserting.
        if (keepLimited && countLogItems() >= 1000)  // keep the max number of rows at 1000
        {
            // With an AUTOINCREMENT key, rowid follows insertion order, so "newest" here means
            // most recently inserted, not latest date value.
            db.delete(TABLE_NAME, "rowid NOT IN ( SELECT rowid FROM " + TABLE_NAME + " ORDER BY rowid DESC LIMIT 1000)", null);
        }
        db.insert(TABLE_NAME, null, getData(logItem));
    }

    public static void emptyTable() {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.delete(TABLE_NAME, null, null);
    }

    public static ArrayList<LogItem> getAllLogsAsList()
    {
        ArrayList<LogItem> logObjects = new ArrayList<LogItem>();

        Cursor cursor = getLogItems(true);
        try
        {
            // An exception while reading stops the loop, but the rows read so far are still
            // returned and the cursor is closed in finally. An empty table gives an empty list
            // because isAfterLast is already true after moveToFirst.
            cursor.moveToFirst();
            while (!cursor.isAfterLast())
            {
                LogItem logItem = new LogItem();
                logItem.setLevel(DataHelper.getCursorIntValue(cursor, LEVEL));
                logItem.setTag(DataHelper.getCursorStringValue(cursor, TAG));
                logItem.setMessage(DataHelper.getCursorStringValue(cursor, MESSAGE));
                logItem.setDate(DataHelper.getCursorLongValue(cursor, DATE));
                logObjects.add(logItem);
                cursor.moveToNext();
            }
        }catch (Exception e){
            SystemLog.LogException("LogTable", "Failed to build list of logs from cursor.", e);
        }finally {
            cursor.close();
        }
        return logObjects;
    }

    public static int countLogItems()
    {
        openWritable();
        // Counts by fetching the _id of every row and taking the cursor size, so the cost grows
        // with the table.
        Cursor c = db.query(TABLE_NAME, new String[]{ROW_ID}, null, null, null, null, null);
        int count = c.getCount();
        c.close();
        return count;
    }

    /**
     * creates a cursor of all logItems.
     * @param isAscending ascending or descending order of dates?
     * @return cursor over all log rows, sorted by date
     */
    public static Cursor getLogItems(boolean isAscending) 
    {
        String sortOrder = DATE + (isAscending ? " ASC" : " DESC");
        return db.query(TABLE_NAME, keys, null, null, null, null, sortOrder);
    }
    public static Cursor getLogItemsWithLevelAndConstraint(int level, String constraint)
    {
        // Level is compared exactly, and a non-empty constraint adds a prefix match on tag: level
        // 3 and "Net" give level = 3 AND tag LIKE 'Net%'. sqlEscapeString only quotes the text, so
        // % or _ in the constraint still act as wildcards.
        String selection = LEVEL + " = " + level +
                (TextUtils.isEmpty(constraint) ? "" :
                        ( " AND " + TAG + " LIKE " + DatabaseUtils.sqlEscapeString(constraint + "%")));
        String sortOrder = DATE + " DESC";
        return db.query(TABLE_NAME, keys, selection, null, null, null, sortOrder);
    }
    public static Cursor getLogItemsWithConstraint(String constraint)
    {
        // An empty or null constraint leaves the selection empty, which the query treats as no
        // WHERE clause, so every row is returned.
        String selection = TextUtils.isEmpty(constraint) ? "" :
                (TAG + " LIKE " + DatabaseUtils.sqlEscapeString(constraint + "%"));
        String sortOrder = DATE + " DESC";
        return db.query(TABLE_NAME, keys, selection, null, null, null, sortOrder);
    }

    public static ContentValues getData(LogItem l) {
        // No _id is put, so SQLite assigns the next AUTOINCREMENT value on insert.
        ContentValues data = new ContentValues();
        data.put(LEVEL, l.getLevel());
        data.put(DATE, l.getDate());
        data.put(TAG, l.getTag());
        data.put(MESSAGE, l.getMessage());
        return data;
    }

}
