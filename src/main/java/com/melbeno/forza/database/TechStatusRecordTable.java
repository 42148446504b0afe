package com.melbeno.forza.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melbeno.forza.model.TechStatusRecord;

import java.util.HashMap;
import java.util.Vector;

/**
 * Holds one status row per employee. The _id is the employee number, so each employee has at most
 * one row.
 */
public class TechStatusRecordTable extends AbstractTable {
	public static final String TABLE_NAME = "tech_status_table";
	public static final String TABLE_CREATE =
			"CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
			"_id VARCHAR PRIMARY KEY, " +
			"EmpNumber INTEGER, " +
			"Status VARCHAR, " +
			"Customer VARCHAR, " +
			"CustPhone VARCHAR, " +
			"CustAddress VARCHAR, " +
			"CustAddress2 VARCHAR, " +
			"CustCity VARCHAR, " +
			"CustState VARCHAR, " +
			"CustZip VARCHAR" +
			");";
	
	public static final String EMPLOYEE_NUMBER = "EmpNumber";
	public static final String STATUS = "Status";
	public static final String CUSTOMER = "Customer";
	public static final String CUSTOMER_PHONE = "CustPhone";
	public static final String CUSTOMER_ADDRESS = "CustAddress";
	public static final String CUSTOMER_ADDRESS2 = "CustAddress2";
	public static final String CUSTOMER_CITY = "CustCity";
	public static final String CUSTOMER_STATE = "CustState";
	public static final String CUSTOMER_ZIP = "CustZip";
	public static String[] keys = new String[] {
		"_id",
		"EmpNumber",
		"Status",
		"Customer",
		"CustPhone",
		"CustAddress",
		"CustAddress2",
		"CustCity",
		"CustState",
		"CustZip",
	};
	
	/**
	 * This method updates the table with values 
	 * from a techStatusRecord HashMap.
	 * @param passedTechStatusRecords A techStatusRecord hashmap.
	 */
	public static void updateTable(HashMap<String, TechStatusRecord> passedTechStatusRecords) {
		//First open a writable connection.
		openWritable();
		
		//Start iterating through all the techStatusRecords passed.
		Vector<TechStatusRecord> records = new Vector<>(passedTechStatusRecords.values());
		
		// Existing rows are matched on EmpNumber and are not removed first, so records missing
		// from the map stay in the table.
		for (TechStatusRecord techStatus: records) {
			insertOrUpdate(
					TABLE_NAME, //Table name.
					String.format("EmpNumber=%s", techStatus.getEmployee_num()), //Selection
					getData(techStatus)
			);
		}
	}

	/**
	 * This method just empties the techStatusRecord table.
	 */
	public static void emptyTable() {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.delete(TABLE_NAME, null, null);
	}
	
	/**
	 * This method returns a list of techStatusRecords as a cursor.
	 * @return A cursor pointing to a list of tech status records.
	 */
	public static Cursor getTechStatusRecordList() {
		SQLiteDatabase db = helper.getWritableDatabase();
		String tableName = TABLE_NAME;
		
		return db.query(tableName, keys, null, null, null, null, EMPLOYEE_NUMBER + " ASC");
	}
	
	/**
	 * This method returns a tech status record
	 * object based on the passed ID. A null value
	 * is returned if a matching ID can not be found.
	 * @param empID A passed employee number.
	 * @return A tech status record based on the passed employee number.
	 */
	public static TechStatusRecord getTechStatusRecord(int empID) {
		// Scans every row instead of filtering in SQL, and returns null when no row has the given
		// employee number.
		TechStatusRecord techStatusRecord = null;
		
		//Start iterating through list of techStatusRecords.
		Cursor techStatusCursor = getTechStatusRecordList();
		techStatusCursor.moveToFirst();
		
		// The cursor is closed once the scan is done.
		while(!techStatusCursor.isAfterLast()) {
			int tech_id= techStatusCursor.getInt(techStatusCursor.getColumnIndex(EMPLOYEE_NUMBER));
			
			if (tech_id == empID) {
				techStatusRecord = new TechStatusRecord();
				techStatusRecord.setEmployee_num(tech_id);
				techStatusRecord.setStatus(techStatusCursor.getString(techStatusCursor.getColumnIndex(STATUS)));
				techStatusRecord.setCustomerName(techStatusCursor.getString(techStatusCursor.getColumnIndex(CUSTOMER)));
				techStatusRecord.setCustomerPhone(techStatusCursor.getString(techStatusCursor.getColumnIndex(CUSTOMER_PHONE)));
				techStatusRecord.setCustomerAddress(techStatusCursor.getString(techStatusCursor.getColumnIndex(CUSTOMER_ADDRESS)));
				techStatusRecord.setCustomerAddress2(techStatusCursor.getString(techStatusCursor.getColumnIndex(CUSTOMER_ADDRESS2)));
				techStatusRecord.setCustomerCity(techStatusCursor.getString(techStatusCursor.getColumnIndex(CUSTOMER_CITY)));
				techStatusRecord.setCustomerState(techStatusCursor.getString(techStatusCursor.getColumnIndex(CUSTOMER_STATE)));
				techStatusRecord.setCustomerZip(techStatusCursor.getString(techStatusCursor.getColumnIndex(CUSTOMER_ZIP)));
				break;
			}
			
			techStatusCursor.moveToNext();
		}
	
		techStatusCursor.close();
		return techStatusRecord;
	}
	
	/**
	 * This method will extract the data from a model object and
	 * format it as a ContentValue, which can be added to the 
	 * database.
	 * @param passedObject A TechStatusRecord object passed from the controller layer.
	 * @return A ContentValue with the data needed to insert/update.
	 */
	public static ContentValues getData(TechStatusRecord passedObject) {
		ContentValues data = new ContentValues();
		
		// _id repeats the employee number, so a second record for the same employee cannot be
		// inserted beside the first.
		data.put("_id", passedObject.getEmployee_num());
		data.put(EMPLOYEE_NUMBER, passedObject.getEmployee_num());
		data.put(STATUS, passedObject.getStatus());
		data.put(CUSTOMER, passedObject.getCustomerName());
		data.put(CUSTOMER_PHONE, passedObject.getCustomerPhone());
		data.put(CUSTOMER_ADDRESS, passedObject.getCustomerAddress());
		data.put(CUSTOMER_ADDRESS2, passedObject.getCustomerAddress2());
		data.put(CUSTOMER_CITY, passedObject.getCustomerCity());		
		data.put(CUSTOMER_STATE, passedObject.getCustomerState());		
		data.put(CUSTOMER_ZIP, passedObject.getCustomerZip());		
		
		return data;		
	}
}
