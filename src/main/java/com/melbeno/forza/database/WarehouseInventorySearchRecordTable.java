/*
 * Mirrors a set of warehouse inventory search results into a local SQLite table and reads them
 * back. updateTable empties the table and then writes one row per record, using getData to turn
 * each record into column values. getList and getListWithConstraint return cursors ordered by part
 * number, over all rows or over rows whose part number starts with a prefix.
 * getWarehouseInventorySearchRecordsAsModel turns such a cursor back into record objects. All
 * methods use the shared helper inherited from AbstractTable.
 */
package com.melbeno.forza.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.melbeno.forza.model.WarehouseInventorySearchRecord;
import com.melbeno.forza.util.DataHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class WarehouseInventorySearchRecordTable extends AbstractTable
{
	/********************************************************************
	 * Definition
	 ********************************************************************/	
	public static final String    TABLE_NAME                               = "warranty_inventory_search_record_table";
	
	public static final String    PART_NUMBER                              = "PartNumber";
	public static final String    PRICE                                    = "Price";
	public static final String    QUANTITY                                 = "Qty";
	public static final String    SERIALIZED                               = "Serialized";
	public static final String    DESCRIPTION                              = "Description";
	public static final String    BIN_CODE                                 = "BinCode";
	public static final String    BIN_LOCATIONS                            = "BinLocation";
	public static final String    ABS_ENTRY                                = "AbsEntry";

	/**
	 * Projection shared by both queries; it lists only columns that TABLE_CREATE defines, and
	 * BIN_CODE and ABS_ENTRY are not among them.
	 */
	public static String[]        keys                                     = new String[] { "_id", PART_NUMBER, PRICE, QUANTITY,   
		                                                                                  SERIALIZED, DESCRIPTION, BIN_LOCATIONS }; 
	
	/**
	 * Every column is VARCHAR, so price and quantity are stored as text and any sorting or
	 * comparison on them is textual.
	 */
	public static final String    TABLE_CREATE                             = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
			                                                                  "_id VARCHAR PRIMARY KEY, " +
			                                                                  PART_NUMBER + " VARCHAR, " +
			                                                                  QUANTITY + " VARCHAR, " +
			                                                                  SERIALIZED + " VARCHAR, " +
			                                                                  DESCRIPTION + " VARCHAR, " +
			                                                                  PRICE + " VARCHAR, " +
			                                                                  BIN_LOCATIONS + " VARCHAR" +
			                                                                  ");"; 


	/********************************************************************
	 * Table Data
	 ********************************************************************/
	public static void updateTable(HashMap<String, WarehouseInventorySearchRecord> _searchedRecords)
	{
		// Always start clean
		WarehouseInventorySearchRecordTable.openWritable();
		// Clearing first makes the table hold only the values of the passed map, with nothing left
		// from an earlier search.
		WarehouseInventorySearchRecordTable.emptyTable();
		
		ArrayList<WarehouseInventorySearchRecord> insertRecords = new ArrayList<WarehouseInventorySearchRecord>(_searchedRecords.values());
		
		for(WarehouseInventorySearchRecord r : insertRecords)
		{
			// sqlEscapeString wraps the part number in single quotes and doubles inner quotes, so
			// O'Ring becomes PartNumber='O''Ring'.
			String       where = PART_NUMBER + "=" + DatabaseUtils.sqlEscapeString(r.getPartNumber());
			
			// After the clear, this where clause can only match a row written earlier in this same
			// loop, which happens when two map entries share a part number.
			WarehouseInventorySearchRecordTable.insertOrUpdate(TABLE_NAME, where, getData(r));
		}
	}
	
	/********************************************************************
	 * Retrieve Data
	 ********************************************************************/
	public static void emptyTable()
	{
		SQLiteDatabase database = helper.getWritableDatabase();
		// A null where clause deletes every row in the table.
		database.delete(TABLE_NAME, null, null);
	}
	
	public static Cursor getList()
	{
		SQLiteDatabase database = helper.getWritableDatabase();
		// Ordering is on a text column, so part number "10" sorts before "9".
		Cursor queryCursor = database.query(TABLE_NAME,
											keys,
											null,
											null,
											null,
											null,
											PART_NUMBER + " ASC");
		
		return queryCursor;
	}
	
	public static Cursor getListWithConstraint(String constraintValue)
	{
		// Appending % turns the input into a prefix match: "AB" becomes "AB%", which matches AB12
		// and ABX but not XAB. A % or _ typed by the user keeps its LIKE wildcard meaning.
		String searchConstraint = constraintValue + '%';
		
		SQLiteDatabase database = helper.getWritableDatabase();
		String whereClause = PART_NUMBER+" LIKE " + DatabaseUtils.sqlEscapeString(searchConstraint);
		Cursor queryCursor = database.query(TABLE_NAME,
											keys,
											whereClause,
											null,
											null,
											null,
											PART_NUMBER + " ASC");
		
		return queryCursor;
	}
	
	
	/********************************************************************
	 * Conversion Data
	 ********************************************************************/
	public static ContentValues getData(WarehouseInventorySearchRecord r)
	{
		ContentValues values = new ContentValues();		
		
		// _id and PartNumber get the same value, so the primary key permits one row per part
		// number.
		values.put("_id", r.getPartNumber());
		values.put(PART_NUMBER, r.getPartNumber());
		values.put(QUANTITY, r.getQuantity());
		values.put(SERIALIZED, r.getIsSerialized());
		values.put(PRICE, r.getPrice());		
		values.put(DESCRIPTION, r.getDescription());
		// The bin location list is flattened into one string and restored by
		// getAllBinLocationsFromString when rows are read back.
		values.put(BIN_LOCATIONS, WarehouseInventorySearchRecord.getAllBinLocationsAsString(r.getBinLocations()));
		
		return values;
	}
	
	
	public static ArrayList<WarehouseInventorySearchRecord> getWarehouseInventorySearchRecordsAsModel(Cursor listCursor)
	{
		ArrayList<WarehouseInventorySearchRecord> records = new ArrayList<WarehouseInventorySearchRecord>();
		// On an empty cursor moveToFirst fails and isAfterLast is already true, so an empty list
		// is returned. The cursor is not closed here; it stays with the caller, positioned after
		// the last row.
		listCursor.moveToFirst();
		
		while (!listCursor.isAfterLast())
		{
			WarehouseInventorySearchRecord tempSearchRecord = new WarehouseInventorySearchRecord();
			tempSearchRecord.setPartNumber(DataHelper.getCursorStringValue(listCursor, PART_NUMBER));
			tempSearchRecord.setPrice(DataHelper.getCursorStringValue(listCursor, PRICE));
			tempSearchRecord.setQuantity(DataHelper.getCursorStringValue(listCursor, QUANTITY));
			tempSearchRecord.setIsSerialized(DataHelper.getCursorStringValue(listCursor, SERIALIZED));
			tempSearchRecord.setDescription(DataHelper.getCursorStringValue(listCursor, DESCRIPTION));
			tempSearchRecord.setBinLocations(WarehouseInventorySearchRecord.getAllBinLocationsFromString(DataHelper.getCursorStringValue(listCursor, BIN_LOCATIONS)));
			
			records.add(tempSearchRecord);
			listCursor.moveToNext();
		}		
		
		return records;
	}
}
