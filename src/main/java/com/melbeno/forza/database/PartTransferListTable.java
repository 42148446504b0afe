/*
 * Keeps a local copy of part transfer documents in one SQLite table, one row per document number
 * and status. updatePartTransferList rebuilds that table after a sync: it resets each incoming
 * transfer's status message, reads the stored rows back as models, carries stored documents
 * missing from the new set over as denied, empties the table and writes every transfer through
 * getData. The query methods return cursors sorted on DocNum, and getListAsModel, with its two
 * column lookups, turns such a cursor back into PartTransfer objects. Reads and deletes go
 * straight to the inherited helper, while the write loop first calls openWritable.
 */
package com.melbeno.forza.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;

import com.melbeno.forza.model.PartTransfer;
import com.melbeno.forza.util.PreferenceHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class PartTransferListTable extends AbstractTable {

	public static String TABLE_NAME = "part_transfer_list";
	public static final String DOC_NUM_NODE = "DocNum";
	public static final String DOC_DATE_NODE = "DocDate";
	public static final String TRANSFER_FROM_NODE = "TransferFrom";
	public static final String TRANSFER_TO_NODE = "TransferTo";
	public static final String STATUS_NODE = "Status";
	public static final String NOTE_NODE = "Note";
	public static final String TO_WAREHOUSE_NODE = "ToWarehouse";
	public static final String PART_NUMBER_NODE = "PartNumber";
	public static final String PART_DESCRIPTION_NODE = "Description";
	public static final String PART_QUANTITY_NODE = "Qty";
	public static final String PART_PRICE_NODE = "Price";
	public static final String IS_WHSE_TRANSFER = "IsWarehouseTransfer";
	public static final String IS_SERIALIZED = "IsSerialized";
	public static final String TRANSFER_STATUS_MESSAGE = "TransferStatusMessage";

	/**
	 * Projection shared by all three queries. getListAsModel looks columns up by name, so their
	 * order here does not matter, but a column left out would read back as an empty string or a
	 * null Boolean.
	 */
	public static String[] keys = new String[] {
			BaseColumns._ID,
			DOC_NUM_NODE,
			DOC_DATE_NODE,
			TRANSFER_FROM_NODE,
			TRANSFER_TO_NODE,
			STATUS_NODE,
			NOTE_NODE,
			TO_WAREHOUSE_NODE,
			PART_NUMBER_NODE,
			IS_SERIALIZED,
			PART_DESCRIPTION_NODE,
			PART_QUANTITY_NODE,
			IS_WHSE_TRANSFER, 
			PART_PRICE_NODE,
			TRANSFER_STATUS_MESSAGE };

	/**
	 * Every column, including _ID and the flag columns, has text type. _ID is not generated by
	 * SQLite but built in getData from DocNum and Status.
	 */
	public static final String TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ TABLE_NAME + " (" + BaseColumns._ID + " VARCHAR PRIMARY KEY, "
			+ DOC_NUM_NODE + " VARCHAR, " + DOC_DATE_NODE + " VARCHAR, "
			+ TRANSFER_FROM_NODE + " VARCHAR, " + TRANSFER_TO_NODE + " VARCHAR, " + STATUS_NODE
			+ " VARCHAR, " + NOTE_NODE + " VARCHAR, "
			+ TRANSFER_STATUS_MESSAGE + " VARCHAR, "
			+  TO_WAREHOUSE_NODE + " VARCHAR, "
			+ PART_NUMBER_NODE + " VARCHAR, " + PART_DESCRIPTION_NODE
			+ " VARCHAR, " + PART_PRICE_NODE + " VARCHAR, "
			+ IS_WHSE_TRANSFER + " VARCHAR, " + IS_SERIALIZED + " VARCHAR, "
			+ PART_QUANTITY_NODE + " VARCHAR" + ");";
	
	/**
	 * This is called to clean up the table right after a SYNC is complete.
	 * Duplicate PartTransfers are resolved and removed from the table as part of the process.
	 */
	public void updatePartTransferList(HashMap<String, PartTransfer> passedPartTransfers) {
		
		// Copies the map's values, so adding carried-over rows below leaves the caller's map
		// unchanged; the map keys play no part.
		ArrayList<PartTransfer> newPartTransferList = new ArrayList<PartTransfer>(passedPartTransfers.values()); 
		
		
		PreferenceHelper preferenceHelper = new PreferenceHelper(context);
		// Reset All transfer status messages for this user's last login session
		for (PartTransfer transfer : newPartTransferList) {
			// The first argument is true only when the return-request flag is Y in either case; a
			// null flag gives false because equalsIgnoreCase with a null argument returns false.
			transfer.resetTransferStatusMessage("Y".equalsIgnoreCase(transfer.isWarehouseReturnRequest()), String.valueOf(preferenceHelper.getEmpID()));
		}

		// If an entry in the Database is not in the newly synced Parts, we'll assume that it has been denied
		Cursor oldTransferList = getPartTransferList();
		// Stored rows must be read before emptyTable runs, since that delete removes them all.
		ArrayList<PartTransfer> existingOldTransferList = getListAsModel(oldTransferList);
		// Closed right away because getListAsModel has already copied every value out of the
		// cursor.
		oldTransferList.close();

		// For each stored transfer, the whole new list is scanned. A match needs only the same
		// DocNum, so a stored row whose document came back with any status is not carried over and
		// disappears with emptyTable.
		for (PartTransfer oldPartTransfer : existingOldTransferList) {
			boolean matchFound = false;
			// Compare this old transfer order with the new sync set
			for (PartTransfer transfer : newPartTransferList) {
				if (oldPartTransfer.getDocNum().equals(transfer.getDocNum())) {
					matchFound = true;
					// Match found, don't need to check against any other orders.
					break;
				}
			}
			
			// If the old record is missing from the new list and may be denied, mark it denied.
			// Add it in to the new entry list and we'll do a full reset to clean up the duplicates
			if (!matchFound && oldPartTransfer.isAllowedToSetDeniedIfMissing()) {
				// Changing the status also changes the row key, since getData joins DocNum and
				// Status: document 1042 stored as Open was keyed 1042Open and is written back as
				// 1042Tech Denied.
				oldPartTransfer.setStatus(oldPartTransfer.isWarehouseTransfer() ? "Warehouse Denied" : "Tech Denied");
				newPartTransferList.add(oldPartTransfer);
			}
		}

		//1. Wipe all existing data from the Database.
		emptyTable();

		//2. Update the Database with a new instance of the Database.
		openWritable();
		// Runs after emptyTable and openWritable, so the table starts empty. The clause uses the
		// same DocNum and Status that form _ID, each passed through String.valueOf and
		// sqlEscapeString, so a null becomes the quoted text null and embedded quotes are doubled.
		for (PartTransfer transferToSync : newPartTransferList) {
			
			String whereClause = String.format("%s=%s AND %s=%s",
					DOC_NUM_NODE, DatabaseUtils.sqlEscapeString(String.valueOf(transferToSync.getDocNum())),
					STATUS_NODE, DatabaseUtils.sqlEscapeString(String.valueOf(transferToSync.getStatus())));
			insertOrUpdate(TABLE_NAME, whereClause, getData(transferToSync));
		}
	}

	/**
	 * Deletes every row, with no where clause; updatePartTransferList calls it between reading the
	 * old rows and writing the new ones.
	 */
	public static void emptyTable() {
		SQLiteDatabase database = helper.getWritableDatabase();
		database.delete(TABLE_NAME, null, null);
	}

	/**
	 * DocNum is text, so DESC sorts by characters, not by number: document 9 comes before document
	 * 10.
	 */
	public static Cursor getPartTransferList() {

		return helper.getWritableDatabase().query(
				TABLE_NAME, 
				keys, 
				null,
				null,
				null, 
				null, 
				DOC_NUM_NODE+" DESC");
	}
	
	/**
	 * LIKE with %1% matches any flag text that contains the character 1; getSpecificValueBoolean
	 * reads the same column and accepts only 0 or 1.
	 */
	public static Cursor getWarehouseTransferList() {
		
		return helper.getWritableDatabase().query(TABLE_NAME, keys, IS_WHSE_TRANSFER + " LIKE '%1%'",
				null, null, null, DOC_NUM_NODE+" DESC");
	}
	
	/**
	 * Counterpart of the warehouse query, matching text that contains 0; a value holding both
	 * characters, such as 10, would satisfy both filters.
	 */
	public static Cursor getTechTransferList() {
		
		return helper.getWritableDatabase().query(TABLE_NAME,
				keys, IS_WHSE_TRANSFER + " LIKE '%0%'",
				null, null, null, DOC_NUM_NODE+" DESC");
	}

	
	
	/**
	 * The argument is compared with DocNum, not _ID, so every row of that document is removed
	 * whatever its status.
	 */
	public static void removeElement(String id) {
		SQLiteDatabase database = helper.getWritableDatabase();
		database.delete(TABLE_NAME, DOC_NUM_NODE + "=?", new String[] { id });
	}

	public static ContentValues getData(PartTransfer element) {
		ContentValues contentValues = new ContentValues();
		// DocNum and Status are joined with no separator, so 1042 and Open give 1042Open.
		contentValues.put(BaseColumns._ID, element.getDocNum() + element.getStatus());
		contentValues.put(DOC_NUM_NODE, element.getDocNum());
		contentValues.put(DOC_DATE_NODE, element.getDocDate());
		contentValues.put(TRANSFER_FROM_NODE, element.getTransferredFrom());
		contentValues.put(TRANSFER_TO_NODE, element.getTransferredTo());
		contentValues.put(STATUS_NODE, element.getStatus());
		contentValues.put(NOTE_NODE, element.getNote());
		contentValues.put(TO_WAREHOUSE_NODE, element.isWarehouseReturnRequest());
		contentValues.put(PART_NUMBER_NODE, element.getPartNumber());
		contentValues.put(PART_DESCRIPTION_NODE, element.getPartDescription());
		contentValues.put(IS_WHSE_TRANSFER, element.isWarehouseTransfer());
		contentValues.put(PART_PRICE_NODE, element.getPartPrice());
		contentValues.put(PART_QUANTITY_NODE, element.getPartQuantity());
		contentValues.put(TRANSFER_STATUS_MESSAGE, element.getTransferStatusMessage());
		
		// Written as 1 or 0 here. getListAsModel reads it back as text and passes that string to
		// setSerialized unchanged.
		if (element.isSerialized()) {
			contentValues.put(IS_SERIALIZED, 1);
		} else {
			contentValues.put(IS_SERIALIZED, 0);
		}

		return contentValues;
	}

	/**********************************************************************
	 * HELPER FUNCTIONS
	 * *******************************************************************
	 */

	public static ArrayList<PartTransfer> getListAsModel(
			Cursor cursorToGetItemsFrom) {
		ArrayList<PartTransfer> listOfWarehouseTransferElements = new ArrayList<PartTransfer>();

		// Starts from the first row wherever the cursor stands. On an empty cursor isAfterLast is
		// already true, so an empty list comes back.
		cursorToGetItemsFrom.moveToFirst();
		while (cursorToGetItemsFrom.isAfterLast() == false) {

			// The warehouse flag goes to the constructor; it is null when the stored text is
			// neither 0 nor 1 or the column is absent.
			PartTransfer currentPartTransferFromTable = new PartTransfer(
					  getSpecificValueBoolean(cursorToGetItemsFrom, IS_WHSE_TRANSFER));

			currentPartTransferFromTable.setDocNum(getSpecificValue(
					cursorToGetItemsFrom, DOC_NUM_NODE));

			currentPartTransferFromTable.setDocDate(getSpecificValue(
					cursorToGetItemsFrom, DOC_DATE_NODE));

			currentPartTransferFromTable.setTransferredFrom(getSpecificValue(
					cursorToGetItemsFrom, TRANSFER_FROM_NODE));

			currentPartTransferFromTable.setTransferredTo(getSpecificValue(
					cursorToGetItemsFrom, TRANSFER_TO_NODE));

			currentPartTransferFromTable.setStatus(getSpecificValue(
					cursorToGetItemsFrom, STATUS_NODE));

			currentPartTransferFromTable.setNote(getSpecificValue(
					cursorToGetItemsFrom, NOTE_NODE));
			
			// Returned as the raw stored text, which updatePartTransferList compares against Y.
			currentPartTransferFromTable.setWarehouseReturnRequest(getSpecificValue(
					cursorToGetItemsFrom, TO_WAREHOUSE_NODE));
			
			currentPartTransferFromTable.setPartNumber(getSpecificValue(
					cursorToGetItemsFrom, PART_NUMBER_NODE));

			 currentPartTransferFromTable.setPartDescription(getSpecificValue(
					cursorToGetItemsFrom, PART_DESCRIPTION_NODE));

			 currentPartTransferFromTable.setPartPrice(getSpecificValue(
						cursorToGetItemsFrom, PART_PRICE_NODE));

				 currentPartTransferFromTable.setPartQuantity(getSpecificValue(
						cursorToGetItemsFrom, PART_QUANTITY_NODE));

				 currentPartTransferFromTable.setSerialized(getSpecificValue(
					cursorToGetItemsFrom, IS_SERIALIZED));

				 currentPartTransferFromTable.setTransferStatusMessage(getSpecificValue(
					cursorToGetItemsFrom, TRANSFER_STATUS_MESSAGE));
			
			 
			
			listOfWarehouseTransferElements.add(currentPartTransferFromTable);
			cursorToGetItemsFrom.moveToNext();
		}

		return listOfWarehouseTransferElements;
	}

	/**
	 * Scans every column by name, case-insensitively, instead of using getColumnIndex; if several
	 * columns match, the last one decides. The result is null, with a log line, when no column
	 * matches or the text is anything other than 0 or 1.
	 */
	public static Boolean getSpecificValueBoolean(Cursor cursor, String columnToFind) {
		Boolean result = null;
		
		String columnName = null;
		String value = "";
		for (int i = 0; i < cursor.getColumnCount(); i++) {
			columnName = cursor.getColumnName(i);
			value = cursor.getString(i);
			if (columnName.equalsIgnoreCase(columnToFind)) { 
				if (value.equals("0")) {
					result = false;
				} else if (value.equals("1")) {
					result = true;
				} else {
					Log.d("PTListCurosrAdapter", "Invalid value stored under" + columnToFind + " : " + value);
				}
				
			}
		}
		
		if (result == null) {
			Log.d("PTListCursorAdapter", "Defaulting Boolean value"); 
		}
		
		return result;
	}
	
	
	/**
	 * Returns the value written under the column specified by 'columnValue'
	 * (the last matching column if there are several)
	 * 
	 * @param cursor
	 *            the Cursor to find the value from
	 * @param columnValue
	 *            Column to specify which value to retrieve
	 * @return value value contained under the column with the name specified by
	 *         columnValue, an empty string if it cannot be found
	 */
	public static String getSpecificValue(Cursor cursor, String columnValue) {
		String value = null;
		for (int i = 0; i < cursor.getColumnCount(); i++) {
			if (cursor.getColumnName(i).equalsIgnoreCase(columnValue)) {
				value = cursor.getString(i);
			}
		}
		// A SQL NULL also lands here, because getString returns null for it, so callers always
		// receive a string.
		if (value == null) {
			Log.d("PartTransferListTable",
					"Defaulting status value, unable to fetch status... targetColumn: "+ columnValue);
			value = "";
		}
		return value;
	}
}
