/*
 * Mirrors warranty records into a local SQLite table and reads them back by InsID.
 * updateWarrantyRecordList clears the table and then writes every passed record, with getData
 * mapping each record to columns. getWarrantyRecordListWithInsId returns a cursor over the rows
 * for one InsID in a caller-chosen order. getWarrantyRecordListFromCursor rebuilds record objects
 * from that cursor. Everything goes through the helper inherited from AbstractTable.
 */
package com.melbeno.forza.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.melbeno.forza.model.WarrantyRecord;

import java.util.ArrayList;
import java.util.HashMap;

public class WarrantyRecordTable extends AbstractTable
{
	/********************************************************************
	 * Definition
	 ********************************************************************/	
	public static final String    TABLE_NAME                               = "warranty_record_table";
	
	public static final String    INS_ID                                   = "InsID";
	public static final String    ITEM_CODE                                = "ItemCode";
	public static final String    ITEM_DESCRIPTION                         = "ItemDescription";
	public static final String    MANUF_SERIAL_NUM                         = "ManufSerialNum";
	public static final String    INSTALL_DATE                             = "InstallDate";
	public static final String    INS_METER_VALUE                          = "InsMeterValue";
	public static final String    EXPIRATION_DATE                          = "ExpirationDate";
	public static final String    EXPIRATION_METER_VALUE                   = "ExpirationMeterValue";
	public static final String    NOTES                                    = "Notes";
	
	/**
	 * The projection covers every column in TABLE_CREATE. The reader looks each column up by name,
	 * so a column dropped from this list would no longer be found by getColumnIndex.
	 */
	public static String[]        keys                                     = new String[] { "_id", INS_ID, ITEM_CODE, ITEM_DESCRIPTION, MANUF_SERIAL_NUM,   
		                                                                                  INSTALL_DATE, INS_METER_VALUE, EXPIRATION_DATE, EXPIRATION_METER_VALUE, NOTES }; 
	
	/**
	 * InsID and ExpirationMeterValue are INTEGER and are read back with getInt. InsMeterValue and
	 * the date columns are text and are read with getString.
	 */
	public static final String    TABLE_CREATE                             = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
			                                                                  "_id VARCHAR PRIMARY KEY, " +
			                                                                  INS_ID + " INTEGER, " + 
			                                                                  ITEM_CODE + " VARCHAR, " +
			                                                                  ITEM_DESCRIPTION + " VARCHAR, " +
			                                                                  MANUF_SERIAL_NUM + " VARCHAR, " +
			                                                                  INSTALL_DATE + " VARCHAR, " +
			                                                                  INS_METER_VALUE + " VARCHAR, " +
			                                                                  EXPIRATION_DATE + " VARCHAR, " +
			                                                                  EXPIRATION_METER_VALUE + " INTEGER, " + 
			                                                                  NOTES + " VARCHAR" +
			                                                                  ");"; 
	

	/********************************************************************
	 * Table Data
	 ********************************************************************/
	public static void updateWarrantyRecordList(HashMap<String, WarrantyRecord> passedWarrantyRecords)
	{
		WarrantyRecordTable.openWritable();
		// Emptying first makes the table an exact copy of the passed map's values. Nothing remains
		// from the previous sync.
		WarrantyRecordTable.emptyTable();
		
		ArrayList<WarrantyRecord> insertRecords = new ArrayList<WarrantyRecord>(passedWarrantyRecords.values());
		
		for(WarrantyRecord r : insertRecords)
		{
			// Matches on the escaped unique id, which is the primary key.
			String       where = "_id=" + DatabaseUtils.sqlEscapeString(String.valueOf(r.getUniqueId()));
			
			// The stored _id comes from getUniqueId, the same value this where clause matches on.
			WarrantyRecordTable.insertOrUpdate(TABLE_NAME, where, getData(r));
		}
	}
	
	/********************************************************************
	 * Retrieve Data
	 ********************************************************************/
	public static void emptyTable()
	{
		SQLiteDatabase database = helper.getWritableDatabase();
		// With a null where clause and null arguments, every row is deleted.
		database.delete(TABLE_NAME, null, null);
	}
	
	public static Cursor getWarrantyRecordListWithInsId(int insId, String orderBy)
	{
		SQLiteDatabase database = helper.getWritableDatabase();
		
		// The int is concatenated directly, so insId 42 gives the clause InsID=42. orderBy is
		// passed through unchanged, and null leaves the row order to SQLite.
		return database.query(TABLE_NAME,
									 keys,
									 INS_ID + "=" + insId,
									 null,
									 null,
									 null,
									 orderBy);
	}
	
	/********************************************************************
	 * Conversion Data
	 ********************************************************************/
	public static ContentValues getData(WarrantyRecord r)
	{
		ContentValues values = new ContentValues();		
		
		// The unique id goes into a VARCHAR primary key column, so two records with the same
		// unique id share one row.
		values.put("_id", r.getUniqueId());
		values.put(INS_ID, r.getInsId());
		values.put(ITEM_CODE, r.getItemCode());
		values.put(ITEM_DESCRIPTION, r.getItemDescription());
		values.put(MANUF_SERIAL_NUM, r.getManufSerialNum());
		values.put(INSTALL_DATE, r.getInstallDate());
		values.put(INS_METER_VALUE, r.getInsMeterValue());
		values.put(EXPIRATION_DATE, r.getExpirationDate());
		// The expiration meter value is stored in an INTEGER column, while the install meter value
		// two lines above is stored as text.
		values.put(EXPIRATION_METER_VALUE, r.getExpirationMeterValue());
		values.put(NOTES, r.getNotes());

		return values;
	}
	
	public static ArrayList<WarrantyRecord> getWarrantyRecordListFromCursor(Cursor warrantyRecordListCursor)
	{
		ArrayList<WarrantyRecord> returnList = new ArrayList<WarrantyRecord>();
		
		// If the cursor has no rows, the loop body never runs and an empty list comes back. The
		// cursor is left open for the caller.
		warrantyRecordListCursor.moveToFirst();
        
        while (!warrantyRecordListCursor.isAfterLast())
        {
        	WarrantyRecord record = new WarrantyRecord();
        	// Fields are filled from the cursor's current row. The _id column is in the
        	// projection, but it is not copied back into the record.
        	record.setInsId(warrantyRecordListCursor.getInt(warrantyRecordListCursor.getColumnIndex(INS_ID)));
        	record.setItemCode(warrantyRecordListCursor.getString(warrantyRecordListCursor.getColumnIndex(ITEM_CODE)));
			record.setItemDescription(warrantyRecordListCursor.getString(warrantyRecordListCursor.getColumnIndex(ITEM_DESCRIPTION)));
			record.setManufSerialNum(warrantyRecordListCursor.getString(warrantyRecordListCursor.getColumnIndex(MANUF_SERIAL_NUM)));
			record.setInstallDate(warrantyRecordListCursor.getString(warrantyRecordListCursor.getColumnIndex(INSTALL_DATE)));
			record.setInsMeterValue(warrantyRecordListCursor.getString(warrantyRecordListCursor.getColumnIndex(INS_METER_VALUE)));
			record.setExpirationDate(warrantyRecordListCursor.getString(warrantyRecordListCursor.getColumnIndex(EXPIRATION_DATE)));
			record.setExpirationMeterValue(warrantyRecordListCursor.getInt(warrantyRecordListCursor.getColumnIndex(EXPIRATION_METER_VALUE)));
			record.setNotes(warrantyRecordListCursor.getString(warrantyRecordListCursor.getColumnIndex(NOTES)));

        	returnList.add(record);
        	warrantyRecordListCursor.moveToNext();
        }
        
        return returnList;
	}
}
