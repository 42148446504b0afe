/*
 * Caches a part search in part_locations: one marker row for the searched part itself and one row
 * for each location that stocks it. updatePartLocations rebuilds the table on each call, clearing
 * it, writing the marker row with IsMarker "1" and then each location with IsMarker "0" through
 * getData and insertOrUpdate. Readers split the two kinds by IsMarker: getMarkerPartLocationCursor
 * returns the marker row and getPartLocationList returns the locations, nearest first.
 * getPartLocationModelFromCursor turns the current cursor row back into a PartLocation.
 */
package com.melbeno.forza.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.melbeno.forza.model.PartLocation;
import com.melbeno.forza.util.DataHelper;
import com.melbeno.forza.util.SystemLog;

import java.util.ArrayList;
import java.util.HashMap;

public class PartLocationTable extends AbstractTable
{
    public static final String TABLE_NAME = "part_locations";
    public static final String PART_NUMBER = "PartNumber";
    public static final String DESCRIPTION = "Description";
    public static final String QUANTITY = "Qty";
    public static final String LOCATION_CODE = "LocationCode";
    public static final String LOCATION = "Location";
    public static final String ADDRESS = "Address1";
    public static final String ADDRESS2 = "Address2";
    public static final String CITY = "City";
    public static final String STATE = "State";
    public static final String ZIP = "ZipCode";
    public static final String COUNTRY = "Country";
    public static final String IS_MARKER = "IsMarker";
    public static final String PRICE = "Price";
    public static final String VENDOR_NUMBER = "VendorNumber";
    public static final String EMPLOYEE_ID  = "EmployeeId";
    public static final String DISTANCE  = "Distance";
    public static final String UOM = "UOM";
    public static final String SERIALIZED = "Serialized";

    /**
     * Fixed key of the marker row, used as both its _id and its LocationCode.
     */
    public static final String markerPartLocationCode = "MarkerMarkerMarrrkerObject";

    /**
     * Every column is VARCHAR, so Distance, Price and Qty are stored with text affinity;
     * getPartLocationList casts Distance so it sorts as a number.
     */
    public static final String TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " +
            TABLE_NAME + " (" +
            ROW_ID + " VARCHAR PRIMARY KEY, " +
            PART_NUMBER + " VARCHAR, " +
            DESCRIPTION + " VARCHAR, " +
            QUANTITY + " VARCHAR, " +
            LOCATION_CODE + " VARCHAR, " +
            LOCATION + " VARCHAR, " +
            ADDRESS + " VARCHAR, " +
            ADDRESS2 + " VARCHAR, " +
            CITY + " VARCHAR, " +
            STATE + " VARCHAR, " +
            ZIP + " VARCHAR, " +
            COUNTRY + " VARCHAR, " +
            IS_MARKER + " VARCHAR, " +
            PRICE + " VARCHAR, " +
            VENDOR_NUMBER + " VARCHAR, " +
            UOM + " VARCHAR, " +
            SERIALIZED + " VARCHAR, " +
            DISTANCE + " VARCHAR, " +
            EMPLOYEE_ID  + " VARCHAR);";
    /**
     * Projection for both read queries; it names all 19 columns of TABLE_CREATE.
     */
    public static String keys[] = {ROW_ID, PART_NUMBER, VENDOR_NUMBER, DESCRIPTION, PRICE, QUANTITY, LOCATION_CODE, LOCATION, ADDRESS, ADDRESS2, CITY, STATE, ZIP, COUNTRY, EMPLOYEE_ID, IS_MARKER, DISTANCE, SERIALIZED, UOM };

    /**
     * Clears the table, stores the fetched part as the marker row and then stores every part location.
     * @param partLocations - HashMap<String, PartLocation>
     * @param mainPart - PartLocation
     */
    public void updatePartLocations(HashMap<String, PartLocation> partLocations, PartLocation mainPart)
    {
        // Clearing first drops every row of the previous search before the new rows are written.
        emptyTable();
        openWritable();

        // When mainPart is null no marker row is written, and getData below keeps each
        // location's own price and vendor number.
        if(mainPart != null)
        {
            ContentValues cv = new ContentValues();
            // Only part-level fields are set here; the address, location, distance and employee
            // columns of the marker row stay null.
            cv.put(ROW_ID, markerPartLocationCode);
            cv.put(PART_NUMBER, mainPart.getPartNumber());
            cv.put(VENDOR_NUMBER, mainPart.getVendorNumber());
            cv.put(DESCRIPTION, mainPart.getDescription());
            cv.put(PRICE, mainPart.getPrice());
            cv.put(QUANTITY, mainPart.getQuantity());
            cv.put(SERIALIZED, mainPart.getSerialized());
            cv.put(UOM, mainPart.getUom());
            cv.put(LOCATION_CODE, markerPartLocationCode);

            cv.put(IS_MARKER, "1");

            // insertOrUpdate gets a LocationCode match, so the marker row is looked up by its
            // fixed code.
            insertOrUpdate(TABLE_NAME,
                    String.format("%s=%s", LOCATION_CODE, DatabaseUtils.sqlEscapeString(markerPartLocationCode)),
                    cv);
        }

        // Only the map values are used; each row is keyed by the location's own code, not by the
        // map key.
        ArrayList<PartLocation> list = new ArrayList<PartLocation>(partLocations.values());

        for(PartLocation p : list)
        {
            ContentValues cv = getData(p, mainPart);

            // Each location is matched by its LocationCode, which getData also writes as _id, the
            // table's primary key.
            insertOrUpdate(TABLE_NAME,
                    String.format("%s=%s", LOCATION_CODE, DatabaseUtils.sqlEscapeString(p.getLocationCode())),
                    cv);
        }

    }

    public static void emptyTable()
    {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.delete(TABLE_NAME, null, null);
    }

    //Return cursor containing the main (marker) item for part search
    public static Cursor getMarkerPartLocationCursor()
    {
        // Opens the database through helper instead of the shared db field; the caller must close
        // the returned cursor.
        SQLiteDatabase db = helper.getWritableDatabase();

        String where = String.format("%s=%s", IS_MARKER,
                DatabaseUtils.sqlEscapeString("1"));

        return db.query(TABLE_NAME, keys, where, null, null, null, null);
    }

    public static Cursor getPartLocationList()
    {
        SQLiteDatabase db = helper.getWritableDatabase();
        String where = String.format("%s=%s", IS_MARKER, DatabaseUtils.sqlEscapeString("0"));
        // CAST makes the sort numeric: "9" comes before "10", which plain text order would
        // reverse, and a value like "2.7" sorts as 2.
        String orderby = "CAST (" + DISTANCE +" AS INTEGER) ASC";
        // gets a list of part locations from the database, ordered by
        // distance ascending
        return db.query(TABLE_NAME, keys, where, null, null, null, orderby);
    }

    /**
     * When mainPart is not null, price and vendor number come from it and override any values on
     * the location.
     */
    public static ContentValues getData(PartLocation p, PartLocation mainPart) {
        ContentValues data = new ContentValues();
        // The location code is both _id and LocationCode, so two locations with the same code get
        // the same row key.
        data.put(ROW_ID, p.getLocationCode());
        data.put(PART_NUMBER, p.getPartNumber());
        data.put(DESCRIPTION, p.getDescription());
        data.put(QUANTITY, p.getQuantity());
        data.put(LOCATION_CODE, p.getLocationCode());
        data.put(LOCATION, p.getLocation());
        data.put(ADDRESS, p.getAddress());
        data.put(ADDRESS2, p.getAddress2());
        data.put(CITY, p.getCity());
        data.put(STATE, p.getState());
        data.put(ZIP, p.getZip());
        data.put(COUNTRY, p.getCountry());
        data.put(EMPLOYEE_ID, p.getEmployeeID());
        data.put(DISTANCE, p.getDistance());
        // Serialized is not written, so location rows leave it null and only the marker row
        // carries it.
        data.put(UOM, p.getUom());

        //These fields come from the main MarkerMarker object, when present, and are copied onto every location
        data.put(PRICE, mainPart != null ? mainPart.getPrice() : p.getPrice());
        data.put(VENDOR_NUMBER, mainPart != null ? mainPart.getVendorNumber() : p.getVendorNumber());

        // Marks the row as a location, so getPartLocationList returns it and the marker query does
        // not.
        data.put(IS_MARKER, "0");
        return data;
    }

    public static PartLocation getPartLocationModelFromCursor(Cursor cursor)
    {
        PartLocation part = new PartLocation();

        // Reads the cursor's current row without moving it; if a read throws, the error is logged
        // and the part comes back with only the fields set before the failure.
        try
        {
            part.setVendorNumber(DataHelper.getCursorStringValue(cursor, VENDOR_NUMBER));
            part.setQuantity(DataHelper.getCursorStringValue(cursor, QUANTITY));
            part.setPrice(DataHelper.getCursorStringValue(cursor, PRICE));
            part.setPartNumber(DataHelper.getCursorStringValue(cursor, PART_NUMBER));
            part.setLocation(DataHelper.getCursorStringValue(cursor, LOCATION));
            part.setEmployeeID(DataHelper.getCursorStringValue(cursor, EMPLOYEE_ID));
            part.setLocationCode(DataHelper.getCursorStringValue(cursor, LOCATION_CODE));
            part.setAddress(DataHelper.getCursorStringValue(cursor, ADDRESS));
            part.setAddress2(DataHelper.getCursorStringValue(cursor, ADDRESS2));
            part.setCity(DataHelper.getCursorStringValue(cursor, CITY));
            part.setState(DataHelper.getCursorStringValue(cursor, STATE));
            part.setZip(DataHelper.getCursorStringValue(cursor, ZIP));
            part.setCountry(DataHelper.getCursorStringValue(cursor, COUNTRY));
            part.setDistance(DataHelper.getCursorStringValue(cursor, DISTANCE));
            part.setUom(DataHelper.getCursorStringValue(cursor, UOM));
            part.setDescription(DataHelper.getCursorStringValue(cursor, DESCRIPTION));
            part.setSerialized(DataHelper.getCursorStringValue(cursor, SERIALIZED));
        }
        catch(Exception e)
        {
            SystemLog.LogException("PartLocationTable",
                "Unable to build part location from cursor", e);
        }

        return part;
    }

}
