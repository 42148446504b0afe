/*
 * Holds coverage types per service call in svc_call_coverage_types, replaces the whole table on
 * each update, and reads rows back either as cursors or as CoverageType objects.
 */
package com.melbeno.forza.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.melbeno.forza.model.CoverageType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class CoverageTypesTable extends AbstractTable {
	
	public static String TABLE_NAME = "svc_call_coverage_types";

	public static final String CALL_ID = "CallId";
	public static final String TYPE = "type";

	public static String[] keys = { ROW_ID, CALL_ID, TYPE };

	public static final String TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ TABLE_NAME + " ("
			+ ROW_ID + " VARCHAR PRIMARY KEY, "
			+ CALL_ID + " VARCHAR, "
			+ TYPE + " VARCHAR);";

	public static void updateCoverageTypes(HashMap<String, ArrayList<CoverageType>> coverageTypes) {
		// The table is emptied before inserting, so rows for calls missing from the map are
		// dropped, and insertOrUpdate only merges duplicate call id and type pairs within the same
		// map.
		CoverageTypesTable.emptyTable();
		openWritable();
		for (Map.Entry<String, ArrayList<CoverageType>> mapEntry : coverageTypes.entrySet()) {
			ArrayList<CoverageType> types = mapEntry.getValue();
			for (CoverageType type : types) {
				String where = String.format("%s=%s AND %s=%s", CALL_ID,
						DatabaseUtils.sqlEscapeString(String.valueOf(type.getCallId())), TYPE,
						DatabaseUtils.sqlEscapeString(String.valueOf(type.getType())));
				insertOrUpdate(TABLE_NAME, where, getData(type));
			}
		}
	}

	public static void emptyTable() {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.delete(TABLE_NAME, null, null);
	}

	public static Cursor getCoverageTypes() {
		SQLiteDatabase db = helper.getWritableDatabase();
		Cursor result = db.query(TABLE_NAME, keys, null, null, null, null,
				CALL_ID + " ASC");
		return result;
	}
	
	public static Cursor getCoverageTypes(int callId) {
		SQLiteDatabase db = helper.getWritableDatabase();
		// callId is an unquoted number compared with a VARCHAR column; SQLite turns it into text,
		// so 12 matches a stored 12 but not 012.
		String where = CALL_ID + "=" + callId;
		Cursor result = db.query(TABLE_NAME, keys, where, null, null, null,
				CALL_ID + " ASC");
		return result;
	}

	public static Vector<CoverageType> getCoverageTypes(Cursor list) {
		Vector<CoverageType> types = new Vector<CoverageType>();
		// On an empty cursor moveToFirst fails and isAfterLast is true, so an empty vector comes
		// back; the cursor is left open for the caller to close.
		list.moveToFirst();
		while(!list.isAfterLast()) {
			CoverageType type = new CoverageType();
			type.setCallId(list.getString(list.getColumnIndex(CALL_ID)));
			type.setType(list.getString(list.getColumnIndex(TYPE)));
			types.add(type);
			list.moveToNext();
		}
		return types;
	}
	
	public static ContentValues getData(CoverageType coverageType) {

		ContentValues values = new ContentValues();
		// The _id combines call id and type, the same pair the update looks up.
		values.put(ROW_ID, coverageType.getCallId() + coverageType.getType());
		values.put(CALL_ID, coverageType.getCallId());
		values.put(TYPE, coverageType.getType());
		return values;
	}
}
