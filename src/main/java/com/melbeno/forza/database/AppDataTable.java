package com.melbeno.forza.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;

import com.melbeno.forza.model.AppDataItem;
import com.melbeno.forza.util.DataHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

/**
 * Key/value rows grouped by an integer type; _id autoincrements, so rows have no natural key.
 */
public class AppDataTable extends AbstractTable {
	
	public static final String TABLE_NAME = "app_data";

	private static final String ROW_ID = "_id";
	public static final String KEY = "key";
	public static final String VALUE = "value";
	private static final String DISPLAY = "display";
	private static final String TYPE = "type";
	private static final String DATE = "date";

	public static final String TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ TABLE_NAME + "("
			+ ROW_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ TYPE + " INTEGER, " 
			+ KEY + " VARCHAR, "
			+ VALUE + " VARCHAR, " 
			+ DISPLAY + " VARCHAR, " 
			+ DATE + " INTEGER);";

	/**
	 * Replaces the whole table: every row of every type is deleted before the list is inserted.
	 */
	public static void saveDataList(ArrayList<AppDataItem> appDataItemList) throws SQLException {
		AppDataTable.emptyTable();
		openWritable();
		for (AppDataItem item : appDataItemList)
			db.insert(TABLE_NAME, null, getData(item));
	}

	/**
	 * Type 13 rows are deleted first, so the insertOrUpdate below always inserts. Each item's type
	 * is set to 13 on the passed object as well.
	 */
	public static void updateWarehouseLocations(HashMap<String, AppDataItem> warehouses) throws SQLException {
		openWritable();
		// type 13 holds the warehouse locations
		db.delete(TABLE_NAME, TYPE + "=" + 13, null);
		
		ArrayList<AppDataItem> locations = new ArrayList<AppDataItem>(warehouses.values());
		
		for(AppDataItem warehouseLocation : locations) {
			warehouseLocation.setType(13);
			insertOrUpdate(TABLE_NAME, TYPE + "=" + 13 + " AND " + KEY + "=" + DatabaseUtils.sqlEscapeString(warehouseLocation.getKey()), getData(warehouseLocation));
		}
	}
	
	public static ContentValues getData(AppDataItem item) {
		ContentValues values = new ContentValues();
		values.put(TYPE, item.getType());
		values.put(KEY, item.getKey());
		values.put(VALUE, item.getValue());
		values.put(DISPLAY, item.getDisplay());
		values.put(DATE, item.getCreateDate());
		return values;
	}
	
	/**
	 * Returns columns _id, key and value for one type; the caller owns and closes the cursor.
	 */
	public static Cursor getDataList(int type) {
		openWritable();
		Cursor result = db.query(TABLE_NAME, new String[] { ROW_ID, KEY, VALUE }, TYPE + "=" + type, null, null, null, null);
		return result;
	}
	
	/**
	 * deletes all rows from the app_data table
	 */
	public static void emptyTable() {
		openWritable();
		db.delete(TABLE_NAME, null, null);
	}

	/**
	 * Get value from key from the app_data table
	 * @param key The key which is used to search the value field
	 * @param type The type for which the query will be run
	 * @return a string containing the value that was returned when the query was run
	 */
	public static String getValueFromKey(String key, int type) {
		// Returns "" when no row matches, so a missing key reads like an empty value. The cursor
		// is closed before returning.
		openWritable();
		Cursor result = db.query(TABLE_NAME, new String[] { VALUE }, TYPE + "=" + type + " AND " + KEY + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(key)), null, null, null, null);
		try {
			if(result.moveToFirst())
				return DataHelper.getCursorStringValue(result, VALUE);
			return "";
		} finally {
			result.close();
		}
	}
	
	/**
	 * Get key from value from the app_data table
	 * @param value The value which is used to search the field
	 * @param type The type for which the query will be run
	 * @return a string containing the key that was returned when the query was run
	 */
	public static String getKeyFromValue(String value, int type) {
		// Returns "" when no row matches; only the first match is used if several rows share the
		// value.
		openWritable();
		Cursor result = db.query(TABLE_NAME, new String[] { KEY }, TYPE + "=" + type + " AND " + VALUE + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(value)), null, null, null, null);
		try {
			if(result.moveToFirst())
				return DataHelper.getCursorStringValue(result, KEY);
			return "";
		} finally {
			result.close();
		}
	}
	
	/**
	 * Reads from the first row whatever the cursor's position was; the cursor must include the
	 * value column.
	 */
	public static Vector<String> getListAsString(Cursor list) {
		Vector<String> dataList= new Vector<String>();
		list.moveToFirst();
		while(!list.isAfterLast()) {
			dataList.add(list.getString(list.getColumnIndex(VALUE)));
			list.moveToNext();
		}
		return dataList;
	}
	
	/**
	 * Needs key and value columns, as returned by getDataList. Only key and value are filled on
	 * each item.
	 */
	public static Vector<AppDataItem> getAsAppDataItemList(Cursor list) {
		Vector<AppDataItem> dataList= new Vector<AppDataItem>();
		list.moveToFirst();
		while(!list.isAfterLast()) {
			AppDataItem item = new AppDataItem();
			item.setKey(list.getString(list.getColumnIndex(KEY)));
			item.setValue(list.getString(list.getColumnIndex(VALUE)));
			dataList.add(item);
			list.moveToNext();
		}
		return dataList;
	}
}
