/*
 * Stores saved accounts in the user_accounts table, upserts each one by username and server, and
 * lists them by username.
 */
package com.melbeno.forza.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.melbeno.forza.model.Account;

import java.util.Vector;

public class AccountsTable extends AbstractTable {
	
	public static String TABLE_NAME = "user_accounts";

	public static final String USERNAME = "Username";
	public static final String SERVER = "Server";
	public static final String USED_LAST = "UsedLast";

	public static String[] keys = { ROW_ID, USERNAME, USED_LAST, SERVER };

	public static final String TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ TABLE_NAME + " ("
			+ ROW_ID + " VARCHAR PRIMARY KEY, "
			+ USERNAME + " VARCHAR, "
			+ USED_LAST + " VARCHAR, "
			+ SERVER + " VARCHAR);";
	
	public AccountsTable(Context context) {
		initiate(context);
	}

	
	/**
	 * Matches on username and server, not on _id, so an account already stored under the same pair
	 * is updated in place. String.valueOf turns a null username into the text null, which is then
	 * matched literally.
	 */
	public static void updateAccounts(Vector<Account> accounts) {		
		openWritable();
		for (Account account : accounts) {
			String where = String.format("%s=%s AND %s=%s", USERNAME,
					DatabaseUtils.sqlEscapeString(String.valueOf(account.getUsername())), SERVER,
					DatabaseUtils.sqlEscapeString(String.valueOf(account.getServer())));
			insertOrUpdate(TABLE_NAME, where, getData(account));
		}
	}
	
	/**
	 * deletes all rows from the user_accounts table
	 */
	public static void deleteAccountList() {
		// Gets its own writable database from the helper rather than the shared connection, so it
		// works without openWritable having run.
		SQLiteDatabase db = helper.getWritableDatabase();
		db.delete(TABLE_NAME, null, null);
	}
	
	public static Cursor getAccountsList() {
		SQLiteDatabase db = helper.getWritableDatabase();
		// The caller owns the returned cursor and must close it.
		Cursor result = db.query(TABLE_NAME, keys, null, null, null, null,
				USERNAME + " ASC");
		return result;
	}
	
	public static ContentValues getData(Account account) {
		ContentValues values = new ContentValues();
		values.put(ROW_ID, account.getIndex());
		values.put(USERNAME, account.getUsername());
		values.put(USED_LAST, account.getSelectedLast());
		values.put(SERVER, account.getServer());
		return values;
	}
}
