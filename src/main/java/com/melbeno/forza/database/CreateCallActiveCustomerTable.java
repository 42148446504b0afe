/*
 * Caches active customers for call creation in create_call_active_customers, keyed by bpId.
 * Updates upsert each customer by bpId without removing others. Reads return cursors sorted by
 * name or by bpId, and getActiveCustomer turns the first matching row into a
 * CreateCallActiveCustomer. Writes use the shared connection through openWritable, while reads
 * take a writable database straight from the helper.
 */
package com.melbeno.forza.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.melbeno.forza.model.CreateCallActiveCustomer;
import com.melbeno.forza.util.SystemLog;

import java.util.ArrayList;
import java.util.HashMap;

public class CreateCallActiveCustomerTable extends AbstractTable {
	
	public static final String TABLE_NAME = "create_call_active_customers";

	public static final String BP_ID = "bpId";
	public static final String NAME = "name";
	public static final String ADDRESS = "Address";
	public static final String CITY = "City";
	public static final String STATE1 = "State1";
	public static final String ZIP_CODE = "ZipCode";
	public static final String TELEPHONE1 = "Telephone1";
	public static final String CONTACT_PERSON = "CntctPrsn";
	public static final String E_MAIL = "E_Mail";
	public static final String WEBSITE = "website";

	public static String[] keys = { ROW_ID, BP_ID, NAME, ADDRESS, CITY, STATE1, ZIP_CODE, TELEPHONE1,
			CONTACT_PERSON, E_MAIL, WEBSITE };
	
	public static final String TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ TABLE_NAME + " ("	+ ROW_ID + " VARCHAR PRIMARY KEY, "
			+ BP_ID + " VARCHAR, " 
			+ NAME + " VARCHAR, "
			+ ADDRESS + " VARCHAR, " 
			+ CITY + " VARCHAR, "
			+ STATE1 + " VARCHAR, "
			+ ZIP_CODE + " VARCHAR, " + TELEPHONE1 + " VARCHAR, "
			+ CONTACT_PERSON + " VARCHAR, " 
			+ E_MAIL + " VARCHAR, "
			+ WEBSITE + " VARCHAR);";

	public static void updateActiveCustomers(HashMap<String, CreateCallActiveCustomer> passedActiveCustomers) {
		// Customers already stored but absent from the map stay in the table; only emptyTable
		// clears them.
		openWritable();		
		ArrayList<CreateCallActiveCustomer> customers = new ArrayList<CreateCallActiveCustomer>(passedActiveCustomers.values());
		
		for (CreateCallActiveCustomer customer : customers)
			insertOrUpdate(TABLE_NAME, BP_ID + "=" + DatabaseUtils.sqlEscapeString(customer.getBpId()), getData(customer));
	}
	
	public static void emptyTable() {
		// Deletes all customers; it is the only method here that removes rows.
		SQLiteDatabase db = helper.getWritableDatabase();
		db.delete(TABLE_NAME, null, null);
	}

	public static Cursor getActiveCustomerList() {
		// The caller owns the returned cursor and must close it.
		SQLiteDatabase db = helper.getWritableDatabase();
		Cursor result = db.query(TABLE_NAME, keys, null, null, null, null,
				NAME + " ASC");
		return result;
	}
	
	public static Cursor getFilteredActiveCustomerList(String filter) {
		// Returns null, not an empty cursor, for a null or empty filter, so callers must check for
		// null before reading.
		if(TextUtils.isEmpty(filter))
			return null;
		
		SQLiteDatabase db = helper.getWritableDatabase();
		
		// Wraps the filter in % signs before escaping, so ab becomes Name LIKE '%ab%' and matches
		// ab anywhere in the name. SQLite's LIKE ignores ASCII case, and a % or _ inside the
		// filter still acts as a wildcard.
		String where = NAME + " LIKE " + DatabaseUtils.sqlEscapeString("%"+filter+"%");
		
		Cursor result = db.query(TABLE_NAME, keys, where, null, null, null,
				NAME + " ASC");
		return result;
	}
	
	public static Cursor getActiveBusinessPartnerCursorWithBpId(String bpId) {
		SQLiteDatabase db = helper.getWritableDatabase();
		// bpId is escaped as a string literal, so the match is on exact text.
		String where = BP_ID + "=" + DatabaseUtils.sqlEscapeString(bpId);
		Cursor result = db.query(TABLE_NAME, keys, where, null, null, null,
				BP_ID + " ASC");
		return result;
	}
	
	/**
	 * Returns null, and logs an error, when no customer has this bpId. The cursor is closed before returning.
	 */
	public static CreateCallActiveCustomer getActiveCustomer(String bpId) {
		Cursor data = getActiveBusinessPartnerCursorWithBpId(bpId);
		// Only the first matching row is read.
		if(data.moveToFirst()) {
			CreateCallActiveCustomer customer = new CreateCallActiveCustomer();
			customer.setBpId(data.getString(data.getColumnIndex(BP_ID)));
			customer.setName(data.getString(data.getColumnIndex(NAME)));
			customer.setAddress(data.getString(data.getColumnIndex(ADDRESS)));
			customer.setCity(data.getString(data.getColumnIndex(CITY)));
			customer.setState1(data.getString(data.getColumnIndex(STATE1)));
			customer.setZipCode(data.getString(data.getColumnIndex(ZIP_CODE)));
			customer.setTelephone1(data.getString(data.getColumnIndex(TELEPHONE1)));
			customer.setContactPerson(data.getString(data.getColumnIndex(CONTACT_PERSON)));
			customer.setE_Mail(data.getString(data.getColumnIndex(E_MAIL)));
			customer.setWebsite(data.getString(data.getColumnIndex(WEBSITE)));
			data.close();
			return customer;
		} else {
			data.close();
			SystemLog.LogError("ActiveBusinessPartnerTable", "Was unable to get data from create call active business partner cursor. !moveToFirst()");
			return null;
		}
	}

	
	public static ContentValues getData(CreateCallActiveCustomer customer) {
		ContentValues values = new ContentValues();
		// The _id is the bpId itself, so each business partner takes one row and the upsert's BpId
		// match finds the row that the insert created.
		values.put(ROW_ID, customer.getBpId());
		values.put(BP_ID, customer.getBpId());
		values.put(NAME, customer.getName());
		values.put(ADDRESS, customer.getAddress());
		values.put(CITY, customer.getCity());
		values.put(STATE1, customer.getState1());
		values.put(ZIP_CODE, customer.getZipCode());
		values.put(TELEPHONE1, customer.getTelephone1());
		values.put(CONTACT_PERSON, customer.getContactPerson());
		values.put(E_MAIL, customer.getE_Mail());
		values.put(WEBSITE, customer.getWebsite());
		return values;
	}
}
