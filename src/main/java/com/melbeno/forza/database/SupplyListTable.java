/*
 * Keeps the supply list, parts with vendor number, price and unit of measure, in one SQLite table.
 * updateSupplyList writes each part of a map through the inherited insertOrUpdate, matching
 * existing rows on part number and description. getSupplyList returns every row sorted by part
 * number, and getSupplyListAsArrayList turns such a cursor back into Part objects.
 */
package com.melbeno.forza.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.melbeno.forza.model.Part;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Represents the Supply List
 *
 */
public class SupplyListTable extends AbstractTable {

    public static final String TABLE_NAME = "supply_list";

     public static final String PART_NUMBER								= "PartNumber";
     public static final String UOM										= "UOM";
     public static final String DESCRIPTION 							    = "Description";
     public static final String QUANTITY 									= "Qty";
     public static final String SERIALIZED 								= "Serialized";
     public static final String PRICE 										= "Price";
     public static final String VENDOR_NUMBER 								= "VendorNumber";

    /**
     * All keys for this table
     */
    public static String[] keys = new String[] {
            BaseColumns._ID,
            PART_NUMBER,
            VENDOR_NUMBER,
            DESCRIPTION,
            QUANTITY,
            PRICE,
            UOM,
            SERIALIZED,
    };

    /**
     * Quantity and price are stored as text; the reader converts them with getInt and getDouble.
     */
    public static final String TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
            + BaseColumns._ID 						+ " VARCHAR PRIMARY KEY, "
            + PART_NUMBER 							+ " VARCHAR, "
            + VENDOR_NUMBER 						+ " VARCHAR, "
            + DESCRIPTION 							+ " VARCHAR, "
            + QUANTITY 								+ " VARCHAR, "
            + PRICE                                 + " VARCHAR, "
            + UOM 								    + " VARCHAR, "
            + SERIALIZED 						    + " VARCHAR" + ");";

    /**
     * Update the Current Supply List
     *
     * @param passedSupplies Updated Supply List
     */
    public static void updateSupplyList(HashMap<String,Part> passedSupplies, String callId) {
        openWritable();

        // Only the map's values are used, and their order follows the map's iteration.
        ArrayList<Part> newSupplyList = new ArrayList<Part>(passedSupplies.values());

        // The match uses part number and description, both quoted by sqlEscapeString, while callId
        // reaches only the _ID built in getData.
        for (Part supply : newSupplyList) {

            // Match on both the part number and the description
            String whereClauseToSyncPartRecords = String.format("%s=%s AND %s=%s",
                    PART_NUMBER, DatabaseUtils.sqlEscapeString(supply.getItemCode()),
                    DESCRIPTION, DatabaseUtils.sqlEscapeString(supply.getDescription()));

            // Insert a new part or update the existing one
            insertOrUpdate(TABLE_NAME, whereClauseToSyncPartRecords, getData(supply, callId));
        }
    }

    public static void emptyTable() {
        SQLiteDatabase database = helper.getWritableDatabase();
        database.delete(TABLE_NAME, null, null);
    }

    /**
     * Part numbers are text, so the ascending sort is by characters: A10 comes before A9.
     */
    public static Cursor getSupplyList() {

        SQLiteDatabase database = helper.getWritableDatabase();

        return database.query(
                TABLE_NAME,
                keys,
                null,
                null,
                null,
                null,
                PART_NUMBER+" ASC");
    }
    
    /**
     * Converts the rows of the cursor into Parts
     * @param cursorWithParts cursor over the supply list
     * @return the parts read from the cursor
     */
    public static ArrayList<Part> getSupplyListAsArrayList(Cursor cursorWithParts) {
        ArrayList<Part> parts = new ArrayList<Part>();

        // The read starts at the first row whatever the cursor's position. An empty cursor leaves
        // isAfterLast true at once, giving an empty list.
        cursorWithParts.moveToFirst();
        while (cursorWithParts.isAfterLast() == false) {
            
            Part partFromCursor = new Part();
            // Columns are found with getColumnIndex, so the cursor must carry every column listed
            // in keys, as the one from getSupplyList does.
            partFromCursor.setItemCode(cursorWithParts.getString(cursorWithParts.getColumnIndex(PART_NUMBER)));
            partFromCursor.setVendorNumber(cursorWithParts.getString(cursorWithParts.getColumnIndex(VENDOR_NUMBER)));
            partFromCursor.setDescription(cursorWithParts.getString(cursorWithParts.getColumnIndex(DESCRIPTION)));
            // SQLite converts the stored text when it is read as a number, so 3 gives 3; text that
            // is not a number reads as 0.
            partFromCursor.setQuantity(cursorWithParts.getInt(cursorWithParts.getColumnIndex(QUANTITY)));
            partFromCursor.setPrice(cursorWithParts.getDouble(cursorWithParts.getColumnIndex(PRICE)));
            partFromCursor.setUom(cursorWithParts.getString(cursorWithParts.getColumnIndex(UOM)));
            // Booleans are stored as 1/0
            String serialized = cursorWithParts.getString(cursorWithParts.getColumnIndex(SERIALIZED));
            // True for 1 or for true in any case; 0, other text and null all give false.
            partFromCursor.setSerialized("1".equals(serialized) || Boolean.parseBoolean(serialized));

            parts.add(partFromCursor);
            cursorWithParts.moveToNext();
        }

        return parts;
    }


    public static ContentValues getData(Part supply, String callId) {
        ContentValues contentValues = new ContentValues();
        // The key joins item code and callId with no separator, so A15 and 7 give A157; callId is
        // stored in no column of its own.
        contentValues.put(BaseColumns._ID, supply.getItemCode() + callId);
        contentValues.put(PART_NUMBER, supply.getItemCode());
        contentValues.put(VENDOR_NUMBER, supply.getVendorNumber());
        contentValues.put(DESCRIPTION, supply.getDescription());
        contentValues.put(QUANTITY, supply.getQuantity());
        contentValues.put(PRICE, supply.getPrice());
        contentValues.put(UOM, supply.getUom());
        contentValues.put(SERIALIZED, supply.isSerialized());

        return contentValues;
    }
}
