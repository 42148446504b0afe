/*
 * Stores service-call parts and technician inventory parts as rows of one SQLite table, and turns
 * those rows back into Part objects. Call parts are written by updateCallParts under the map's
 * call id, and inventory parts by updateInventoryParts. getData builds the column values for both
 * writers. Readers select either inventory rows (Category TECHINV, null CallId, non-null Qty) or
 * one call's rows, then hand the cursor to getPartListFromCursor. The query methods use the
 * inherited db field, while emptyTable opens its own writable database from helper.
 */
package com.melbeno.forza.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.melbeno.forza.model.Part;
import com.melbeno.forza.util.DataHelper;
import com.melbeno.forza.util.StringHelper;
import com.melbeno.forza.util.SystemLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ItemTable extends AbstractTable
{
    /**
     * Column names shared by the schema, the where clauses built below and getPartListFromCursor;
     * renaming one changes all of them at once.
     */
    public static final String TABLE_NAME                 = "part_data";
    public static final String ITEM_CODE                  = "PartNumber";
    public static final String VENDOR_NUM                 = "VendorNumber";
    public static final String CATEGORY                   = "Category";
    public static final String CALL_ID                    = "CallId";
    public static final String PRICE                      = "Price";
    public static final String QUANTITY                   = "Qty";
    public static final String DESCRIPTION                = "Description";
    public static final String SERIAL                     = "SerialNumber";
    public static final String WHSE_LOCATION_CODE         = "LocationCode";
    public static final String UNIQUE_ID                  = "PartUniqueId";
    public static final String SERIALIZED                 = "Serialized";
    public static final String FOR_MNG_TECH_CALL          = "ForManageTechCall";
    public static final String CALL_ID_MNG_VIEW           = "Call_ID_MNG_VIEW";
    public static final String CALL_ID_NORMAL_VIEW        = "Call_ID_NORMAL_VIEW";
    public static final String UOM                        = "UOM";
    public static final String PRIORITY                   = "Priority";
    public static final String WARRANTY                   = "Warranty";
    public static final String SHIPPING                   = "Shipping";
    public static final String DELIVERED                  = "Delivered";
    public static final String NOTE                       = "Note";
    public static final String DATE                       = "Date";
    public static final String BIN_LOCATION               = "BinLocation";

    /**
     * Price has INTEGER affinity, so SQLite stores 12.0 as the integer 12 but keeps 12.5 as a
     * real; getDouble returns 12.0 and 12.5. The two call-id view columns point at different
     * parent tables, and getData fills only one of them, so each row is tied by cascade to a
     * single parent call.
     */
    public static final String TABLE_CREATE               = "CREATE TABLE IF NOT EXISTS " +
        TABLE_NAME + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
          ITEM_CODE + " VARCHAR, " +
          VENDOR_NUM + " VARCHAR, " +
          DESCRIPTION + " VARCHAR, " +
          QUANTITY + " INTEGER, " +
          PRICE + " INTEGER, " +
          UNIQUE_ID + " INTEGER, " +
          UOM + " VARCHAR, " +
          SERIALIZED + " VARCHAR, " +
          SERIAL + " VARCHAR, " +
          WARRANTY + " VARCHAR, " +
          PRIORITY + " VARCHAR, " +
          CATEGORY + " VARCHAR, " +
          WHSE_LOCATION_CODE + " VARCHAR, " +
          SHIPPING + " VARCHAR, " +
          CALL_ID + " INTEGER, " +
          DELIVERED + " VARCHAR, " +
          NOTE + " VARCHAR, " +
          BIN_LOCATION + " VARCHAR, " +
          DATE + " INTEGER, " +
          FOR_MNG_TECH_CALL + " VARCHAR, " +
          CALL_ID_MNG_VIEW + " INTEGER, " +
          CALL_ID_NORMAL_VIEW + " INTEGER, " +
          "FOREIGN KEY(Call_ID_MNG_VIEW) REFERENCES tech_svc_call(_id) ON DELETE CASCADE," +
          "FOREIGN KEY(Call_ID_NORMAL_VIEW) REFERENCES svc_call(_id) ON DELETE CASCADE)";

    /**
     * The static methods below read helper, which this constructor fills from
     * DatabaseHelper.getInstance with the passed context.
     */
    public ItemTable(Context passedContext)
    {
        context = passedContext;
        helper = DatabaseHelper.getInstance(context);
    }

    /**
     * Rebuilds the table from a map of call id to parts. emptyTable runs first, so every row,
     * inventory rows included, is removed before these inserts.
     */
    public static void updateCallParts(HashMap<String, ArrayList<Part>> passedMap)
    {
        emptyTable();
        openWritable();

        for (Map.Entry<String, ArrayList<Part>> entry : passedMap.entrySet())
        {
            ArrayList<Part> currentParts = entry.getValue();

            // NEED TO FIND AND REMOVE CURRENT PARTS
            for (Part part : currentParts)
            {
                String query = String.format("CallId=%s AND PartNumber=%s",
                    DatabaseUtils.sqlEscapeString(entry.getKey()),
                    DatabaseUtils.sqlEscapeString(part.getItemCode()));
                db.delete(TABLE_NAME, query, null);
            }

            // The counter restarts at 1 for each call. For a call with parts X, X and Y, the where
            // clauses carry PartUniqueId 1, 2 and 3, so two entries with the same part number
            // still get different clauses.
            int fakeUniqueId = 1;
            // NOW ADD UP THE NEW ONES
            for (Part part : currentParts)
            {
                // The call id is set before getData runs, so CallId and the matching view column
                // both receive the map key.
                part.setCallId(entry.getKey());
                insertOrUpdate(
                    TABLE_NAME,
                    String.format("CallId=%s AND PartNumber=%s AND ForManageTechCall ='%s' AND " +
                      "PartUniqueId=%s", DatabaseUtils.sqlEscapeString(entry.getKey()),
                        DatabaseUtils.sqlEscapeString(part.getItemCode()),
                        StringHelper.getStringFromBool(part.isForManageTechCall()),
                        fakeUniqueId++),
                    getData(part));
            }
        }
    }

    /**
     * Writes inventory parts without emptying the table first. Each part's where clause matches
     * existing rows with the same part number, a null CallId and a non-null Qty.
     */
    public static void updateInventoryParts(ArrayList<Part> passedPartList)
    {
        openWritable();

        for (Part part : passedPartList)
        {
            // sqlEscapeString wraps the code in single quotes and doubles any inner quote, so a
            // code of O'R becomes 'O''R' in the clause.
            String query = String.format("PartNumber=%s AND CallId IS NULL AND Qty IS NOT NULL",
                DatabaseUtils.sqlEscapeString(part.getItemCode()));

            insertOrUpdate(TABLE_NAME, query, getData(part));
        }
    }

    /**
     * Deletes every row, both call and inventory rows. The database comes from helper rather than
     * the db field.
     */
    public static void emptyTable()
    {
        SQLiteDatabase database = helper.getWritableDatabase();
        database.delete(TABLE_NAME, null, null);
    }

    /**
     * Caller owns the returned cursor and must close it. Rows come back in ascending part-number
     * order.
     */
    public static Cursor getTechInventory(String[] passedColumns)
    {
        String query = CATEGORY + "='TECHINV' AND CallId IS NULL AND " + QUANTITY + " IS NOT NULL";

        return db.query(TABLE_NAME, passedColumns, query, null, null, null, ITEM_CODE + " ASC");
    }

    /**
     * Same inventory filter as getTechInventory, ordered by vendor number instead.
     */
    public static Cursor getTechInventoryVendorSorted(String[] passedColumns)
    {
        String query = CATEGORY + "='TECHINV' AND CallId IS NULL AND " +
            QUANTITY +
            " IS NOT NULL";

        return db.query(TABLE_NAME, passedColumns, query, null, null, null, VENDOR_NUM + " ASC");
    }

    /**
     * Same inventory filter, ordered by the integer Qty column, so 2 sorts before 10.
     */
    public static Cursor getTechInventoryQuantitySorted(String[] passedColumns)
    {
        String query = CATEGORY + "='TECHINV' AND CallId IS NULL AND " +
            QUANTITY +
            " IS NOT NULL";

        return db.query(TABLE_NAME, passedColumns, query, null, null, null, QUANTITY + " ASC");
    }

    /**
     * Prefix search: a partial code of AB becomes LIKE 'AB%', which matches AB100. Any % or _
     * typed in the argument also acts as a wildcard, and SQLite LIKE ignores ASCII case by
     * default.
     */
    public static Cursor getTechInventory(String[] passedColumns, String partialItemCode)
    {
        String query = CATEGORY + "='TECHINV' AND CallId IS NULL AND " + QUANTITY +
            " IS NOT NULL AND " + ITEM_CODE + " LIKE " +
            DatabaseUtils.sqlEscapeString(partialItemCode + "%");

        return db.query(TABLE_NAME, passedColumns, query, null, null, null, ITEM_CODE + " ASC");
    }

    public static Double getCorrectPrice(String scannedCode)
    {
        // The projection must include every column that getPartListFromCursor reads without a
        // check. A missing column makes getColumnIndex return -1, and the read at that index fails
        // inside the try, which ends the list early. Category may be left out because that read is
        // guarded.
        String[] cols = {
            "_id", ITEM_CODE, DESCRIPTION, VENDOR_NUM, QUANTITY, PRICE, SERIAL, SERIALIZED,
              FOR_MNG_TECH_CALL, CALL_ID, WHSE_LOCATION_CODE
        };
        Cursor cursor = getTechInventory(cols);
        ArrayList<Part> inventoryList = getPartListFromCursor(cursor);
        cursor.close();
        // Linear scan over all inventory rows. The first part whose code equals the scanned code
        // exactly, case included, supplies the price.
        for (int i = 0; i < inventoryList.size(); i++)
        {
            if (scannedCode.equals(inventoryList.get(i).getItemCode()))
            {
                return inventoryList.get(i).getPrice();
            }
        }
        // With no match the result is 0.0, so an unknown code and a zero-priced part return the
        // same value.
        return (double) 0;
    }

    /**
     * Selects rows whose ForManageTechCall is exactly 'N'. The null projection returns all
     * columns, so Category is present and gets copied onto each part.
     */
    public static ArrayList<Part> getCallPartEntries(String call_id)
    {
        String query = CALL_ID + " = ? AND " + FOR_MNG_TECH_CALL + " = 'N'";
        Cursor cursor = db.query(TABLE_NAME, null, query,
            new String[]{String.valueOf(call_id)}, null, null, ITEM_CODE + " ASC");
        ArrayList<Part> partList = getPartListFromCursor(cursor);
        cursor.close();
        return partList;
    }

    /**
     * Counterpart of getCallPartEntries for rows whose ForManageTechCall is exactly 'Y'.
     */
    public static ArrayList<Part> getManageTechCallPartEntries(String call_id)
    {
        String query = CALL_ID + " = ? AND " + FOR_MNG_TECH_CALL + " = 'Y'";
        Cursor cursor = db.query(TABLE_NAME, null, query,
            new String[]{String.valueOf(call_id)}, null, null, ITEM_CODE + " ASC");
        ArrayList<Part> partList = getPartListFromCursor(cursor);
        cursor.close();
        return partList;
    }

    /**
     * Walks the cursor from its first row and builds one Part per row. A null or empty cursor
     * gives an empty list. On any exception it logs, dumps the cursor and returns only the parts
     * from the rows before the failing one. The cursor is left open for the caller to close.
     */
    public static ArrayList<Part> getPartListFromCursor(Cursor cursor)
    {
        ArrayList<Part> partList = new ArrayList<Part>();
        if ((cursor != null) && (cursor.getCount() > 0))
        {
            cursor.moveToFirst();
            while (!cursor.isAfterLast())
            {
                try
                {
                    Part part = new Part();
                    part.setCallId(cursor.getString(cursor.getColumnIndex(CALL_ID)));
                    part.setItemCode(cursor.getString(cursor.getColumnIndex(ITEM_CODE)));
                    part.setPrice(cursor.getDouble(cursor.getColumnIndex(PRICE)));
                    part.setQuantity(cursor.getInt(cursor.getColumnIndex(QUANTITY)));
                    part.setDescription(cursor.getString(cursor.getColumnIndex(DESCRIPTION)));
                    part.setSerial(cursor.getString(cursor.getColumnIndex(SERIAL)));
                    part.setWarehouseLocationCode(
                        cursor.getString(cursor.getColumnIndex(WHSE_LOCATION_CODE)));
                    // The Serialized string is dereferenced directly, so a null value throws and
                    // ends the list at that row; y or Y yields true.
                    part.setSerialized(
                        cursor.getString(cursor.getColumnIndex(SERIALIZED)).equalsIgnoreCase("y"));
                    // THE COLUMN HOLDS 'Y' OR 'N'
                    part.setIsForManageTechCall(
                        "Y".equalsIgnoreCase(
                            cursor.getString(cursor.getColumnIndex(FOR_MNG_TECH_CALL))));
                    // Call part entries carry their category (e.g. PART ORDERED); the inventory
                    // projections have no such column and keep the Part default.
                    if (cursor.getColumnIndex(CATEGORY) >= 0)
                        part.setCategory(cursor.getString(cursor.getColumnIndex(CATEGORY)));

                    partList.add(part);
                }
                catch (Exception e)
                {
                    SystemLog.LogException(TABLE_NAME, "Unable to build part from passed cursor", e);
                    DataHelper.printCursor(cursor);

                    return partList;
                }

                cursor.moveToNext();
            }
        }
        return partList;
    }

    /**
     * Returns every inventory part in ascending part-number order, using the same filter as
     * getTechInventory.
     */
    public static ArrayList<Part> getLocalList()
    {
        String[] thecols = {
            "_id", ITEM_CODE, QUANTITY, DESCRIPTION, PRICE, SERIALIZED, WHSE_LOCATION_CODE, SERIAL,
              WHSE_LOCATION_CODE, FOR_MNG_TECH_CALL, CALL_ID
        };
        Cursor cursor = getTechInventory(thecols);

        ArrayList<Part> partList = getPartListFromCursor(cursor);
        cursor.close();
        return partList;
    }

    /**
     * Unlike getCorrectPrice, this matches the part number ignoring case. It takes the first
     * match, and returns false when no inventory row matches.
     */
    public static boolean isPartFoundSerialized(String passedPartNumber)
    {
        boolean isSerialized = false;
        String[] partCol = {
            "_id", ITEM_CODE, DESCRIPTION, VENDOR_NUM, SERIALIZED, QUANTITY, PRICE, SERIAL,
              FOR_MNG_TECH_CALL, WHSE_LOCATION_CODE, CALL_ID
        };
        Cursor result = getTechInventory(partCol);
        ArrayList<Part> partList = ItemTable.getPartListFromCursor(result);

        for (Part part : partList)
        {
            if (part.getItemCode().equalsIgnoreCase(passedPartNumber))
            {
                isSerialized = part.isSerialized();
                break;
            }
        }
        partList.clear();
        result.close();

        return isSerialized;
    }

    /**
     * Column values used by both write paths. PartUniqueId and BinLocation are not among the
     * values put here.
     */
    public static ContentValues getData(Part part)
    {
        ContentValues content = new ContentValues();
        content.put(ITEM_CODE, part.getItemCode());
        content.put(VENDOR_NUM, part.getVendorNumber());
        content.put(DESCRIPTION, part.getDescription());
        content.put(QUANTITY, part.getQuantity());
        content.put(PRICE, part.getPrice());
        content.put(UOM, part.getUom());
        content.put(SERIAL, part.getSerial());
        content.put(PRIORITY, part.getPriority());
        content.put(CATEGORY, part.getCategory());
        content.put(SHIPPING, part.getShipping());
        content.put(CALL_ID, part.getCallId());
        content.put(DELIVERED, part.isDelivered());
        content.put(NOTE, part.getNote());
        content.put(DATE, part.getDate());
        // Both flags go through getStringFromBool, and getPartListFromCursor reads them back as
        // true only for Y in either case.
        content.put(SERIALIZED, StringHelper.getStringFromBool(part.isSerialized()));
        content.put(FOR_MNG_TECH_CALL,
            StringHelper.getStringFromBool(part.isForManageTechCall()));
        content.put(WHSE_LOCATION_CODE, part.getWarehouseLocationCode());

        // ADD THE CALL ID FOR THE SPECIFIC TABLE
        // DON'T WORRY ABOUT CASCADE DELETE CORRUPTING DATA HERE, SINCE THERE IS ONLY ONE CALL ID
        // SET COLUMN
        if (part.isForManageTechCall())
        {
            content.put(CALL_ID_MNG_VIEW, part.getCallId());
        }
        else
        {
            // Normal-view rows leave Call_ID_MNG_VIEW unset, so only their svc_call parent
            // references them.
            content.put(CALL_ID_NORMAL_VIEW, part.getCallId());
        }

        return content;
    }
}
