/*
 * Keeps pairs of a part number and an alternate part number in alt_items, using static helpers
 * from AbstractTable; the private constructor rules out instances. updateAlternateParts opens a
 * writable connection first, then sends each pair along with a where clause that matches that
 * exact pair.
 */
package com.melbeno.forza.database;

import android.content.ContentValues;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ItemAltTable extends AbstractTable {
	public static final String TABLE_NAME = "alt_items";

	public static final String ITEM_CODE = "PartNumber";
	public static final String ALT_CODE = "Alternate";
	
	public static final String TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME
			+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ ITEM_CODE + " VARCHAR, "
			+ ALT_CODE + " VARCHAR)";
	 
	private ItemAltTable() {}
		 
	public static void updateAlternateParts(HashMap<String, ArrayList<String>> updates) {
		openWritable();
		for(Map.Entry<String, ArrayList<String>> update : updates.entrySet())
		{
            for(String alt : update.getValue())
			{
                // Key A1 with list [B'2] gives PartNumber='A1' AND Alternate='B''2'. A key with an
                // empty list writes nothing.
                insertOrUpdate(TABLE_NAME, String.format("%s='%s' AND %s='%s'", ITEM_CODE, escape(update.getKey()), ALT_CODE, escape(alt)), getData(update.getKey(), alt));
            }
        }
		return;
	}

	// Doubles single quotes so the value can sit inside a quoted SQL literal
	private static String escape(String value)
	{
		// String.valueOf turns a null code into the text null, so the clause then matches the
		// literal 'null'.
		return String.valueOf(value).replace("'", "''");
	}
	
	public static void emptyTable()
	{
		// A null where clause deletes every row.
		helper.getWritableDatabase().delete(TABLE_NAME, null, null);
		return;
	} 
	
	public static ContentValues getData(String itemCode, String altCode)
	{
		ContentValues data = new ContentValues();
		data.put(ITEM_CODE, itemCode);
		data.put(ALT_CODE, altCode);
		return data;
	}
}
