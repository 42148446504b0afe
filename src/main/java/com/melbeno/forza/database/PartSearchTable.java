/*
 * Caches the parts returned by a part search in menu_part_search and serves them back as cursors.
 * updatePartSearchResults clears the table and writes one row per part, keyed by its part number.
 * The two getPartSearchList queries return either every row or those whose part number contains a
 * search string, both sorted by part number descending. getValue reads one named field from the
 * cursor's current row as display text.
 */
package com.melbeno.forza.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.melbeno.forza.model.Part;
import com.melbeno.forza.util.StringHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class PartSearchTable extends AbstractTable
{
    public static String TABLE_NAME = "menu_part_search";
    public static final String ITEM_CODE    = "PartNumber";
    public static final String DESCRIPTION  = "Description";
    public static final String VENDOR_NUM   = "VendorNumber";
    public static final String QUANTITY     = "Qty";
    public static final String SERIALIZED   = "Serialized";
    public static final String PRICE        = "Price";

    public static String keys[] = {ROW_ID, ITEM_CODE, DESCRIPTION, PRICE, QUANTITY, VENDOR_NUM, ITEM_CODE, SERIALIZED};
    public static final String TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " +
            TABLE_NAME + " (" +
            ROW_ID + " VARCHAR PRIMARY KEY, " +
            ITEM_CODE + " VARCHAR, " +
            DESCRIPTION + " VARCHAR, " +
            VENDOR_NUM + " VARCHAR, " +
            QUANTITY + " VARCHAR, " +
            SERIALIZED + " VARCHAR, " +
            PRICE + " VARCHAR)";

    public void updatePartSearchResults(HashMap<String, Part> map)
    {
        ArrayList<Part> parts = new ArrayList<Part>(map.values());
        // Clearing first leaves only this map's parts once the call ends; each part is keyed by
        // its part number, which getData also writes as _id.
        emptyTable();
        openWritable();
        for(Part p: parts)
        {
            String selection = String.format("%s=%s",
                    ITEM_CODE, DatabaseUtils.sqlEscapeString(p.getItemCode()));
            ContentValues cv = getData(p);

            // The PartNumber match is built with sqlEscapeString, so quotes inside a part number
            // stay part of the value.
            insertOrUpdate(TABLE_NAME, selection, cv);
        }
    }

    public static void emptyTable()
    {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.delete(TABLE_NAME, null, null);
    }

    public static Cursor getPartSearchList()
    {
        SQLiteDatabase db = helper.getWritableDatabase();
        // Part numbers are VARCHAR, so the descending sort is by text, which puts "9" before "10".
        String orderby = ITEM_CODE + " DESC";
        // gets the list of searched parts, ordered by part number descending
        return db.query(TABLE_NAME, keys, null, null, null, null, orderby);
    }

    public static Cursor getPartSearchList(String searchString)
    {
        SQLiteDatabase db = helper.getWritableDatabase();

        // Contains-match on part number: "12" becomes LIKE '%12%' and matches both "A123" and
        // "120". A null searchString is joined in as the text "null".
        String where = ITEM_CODE + " LIKE " + DatabaseUtils.sqlEscapeString("%" + searchString + "%");
        String orderby = ITEM_CODE + " DESC";

        // gets the searched parts whose part number contains the search string
        return db.query(TABLE_NAME, keys, where, null, null, null, orderby);
    }

    public static ContentValues getData(Part p) {
        ContentValues data = new ContentValues();
        data.put(ROW_ID, p.getItemCode());
        data.put(ITEM_CODE, p.getItemCode());
        data.put(DESCRIPTION, p.getDescription());
        data.put(VENDOR_NUM, p.getVendorNumber());
        data.put(QUANTITY, p.getQuantity());
        data.put(SERIALIZED, p.isSerialized());
        data.put(PRICE, p.getPrice());
        return data;
    }

    /**
     * Returns strings dependent on what the user asks for.
     *
     * @param cursor Cursor object with part object.
     * @param type The type of string sought. Possible values = PartNumber, Description, VendorNumber, Qty, Serialized, Price
     * @return String
     */
    public static String getValue(Cursor cursor, String type)
    {
        // The default value to return.
        String result = "";
        String partNumber = "";
        String description = "";
        String vendorNumber = "";
        int qty = 0;
        String serialized = "0";
        double unitPrice = 0;
        // The columns stored in the arrayAdapter data object.
        for(int counter = 0; counter < cursor.getColumnCount(); counter++)
        {
            cursor.getColumnName(counter);
            // Price and Qty are VARCHAR columns read with getDouble and getInt, which convert the
            // stored text to numbers; all values come from the row the caller has positioned the
            // cursor on.
            unitPrice = cursor.getDouble(cursor.getColumnIndex(PRICE));
            qty = cursor.getInt(cursor.getColumnIndex(QUANTITY));
            description = cursor.getString(cursor.getColumnIndex(DESCRIPTION));
            vendorNumber = cursor.getString(cursor.getColumnIndex(VENDOR_NUM));
            partNumber = cursor.getString(cursor.getColumnIndex(ITEM_CODE));
            serialized = cursor.getString(cursor.getColumnIndex(SERIALIZED));

        }


        // Type names are matched case-sensitively except Price, which ignores case: "price"
        // reaches the Price branch, while "qty" matches nothing, logs a debug warning and returns
        // the empty string.
        if(type.equals("PartNumber"))
        {
            result = partNumber;
        }
        else if(type.equals("Description"))
        {
            result = description;
        }
        else if(type.equals("VendorNumber"))
        {
            result = vendorNumber;
            // A null vendor number is shown as "N/A", while a null part number, description or
            // serialized value is returned as null.
            if(result == null)
                result = "N/A";
        }
        else if(type.equals("Qty"))
        {
            result = String.valueOf(qty);
        }
        else if(type.equals("Serialized"))
        {
            result = serialized;
        }
        else if(type.equalsIgnoreCase("Price"))
        {
            // Formatting is left to StringHelper.getCurrencyFromDouble; price text that SQLite
            // cannot read as a number arrives here as 0.
            result = StringHelper.getCurrencyFromDouble(unitPrice);
        }
        else{
            Log.d("TAG", "*** Warning: Unknown value returning from PartSearchCursorAdapter::getValue() ***");
        }

        return result;
    }
}
