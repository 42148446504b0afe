/*
 * Shares one SQLite connection and helper, as static fields, among all table classes and gives
 * them a common upsert. initiate must run first, and a connection must be open before
 * insertOrUpdate.
 */
package com.melbeno.forza.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.melbeno.forza.util.DataHelper;

public abstract class AbstractTable {
	
	public static final String AUTHORITY = "com.melbeno.forza.contentprovider";
	public static final String ROW_ID = "_id";

	protected static Context context;
	protected static SQLiteDatabase db;
	protected static DatabaseHelper helper;
	
	/**
	 * Keeps any connection already open, whether it is writable or not.
	 */
	public static void openReadable() throws SQLException {
		if (db == null)
			db = helper.getReadableDatabase();
	}
		
	public static void openWritable() throws SQLException {
		if (db == null || db.isReadOnly())
			openWritable(true);
	}
	
	public static void openWritable(boolean enforceForeignKey) throws SQLException {
		db = helper.getWritableDatabase();
		if(enforceForeignKey)
			db.execSQL("PRAGMA foreign_keys = ON;"); 
		else
			db.execSQL("PRAGMA foreign_keys = OFF;");
	}

	/**
	 * The first call closes the connection; a call with none open closes the helper, and initiate
	 * is then needed again.
	 */
	public static void close() {
		if (db != null) {
			db.close();
			db = null;
		} else {
			helper.close();
			helper = null;
		}
	}

	public static void initiate(Context context) {
		if (helper == null)
			helper = DatabaseHelper.getInstance(context);
		
		if (AbstractTable.context == null)
			AbstractTable.context = context;
	}
	
	/**
	 * Updates the first row matching where, found by its _id, or inserts when none matches; any
	 * values inside where must already be escaped.
	 */
	public static void insertOrUpdate(String tableName, String where, ContentValues values) {
		Cursor check = db.query(tableName, new String[] {}, where, null, null, null, null);
		try {
			if(check != null && check.getCount() > 0) {
				check.moveToFirst();
				int id = DataHelper.getCursorIntValue(check, ROW_ID);
				db.update(tableName, values, ROW_ID + "=" + id, null);
			}
			else
				db.insert(tableName, null, values);
		} finally {
			check.close();
		}
	}
}
