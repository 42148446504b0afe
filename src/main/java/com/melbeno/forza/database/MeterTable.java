/*
 * Keeps per-call meter readings in meter_data, handled as one row per CallId and Type pair, and
 * offers queries and targeted updates on them. updateMeters merges incoming meters: it inserts
 * pairs that have no row and otherwise refreshes only PreviousCount, so counts and flags already
 * stored are kept. Later edits find a row by the same CallId and Type pair, through
 * updateMeterEntry, saveUserEntries, the two flag setters and resetMeterEntry. getCallMeters
 * returns a call's rows, and getMeterList turns such a cursor into Meter objects.
 */
package com.melbeno.forza.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.melbeno.forza.model.Meter;
import com.melbeno.forza.util.DataHelper;
import com.melbeno.forza.util.SystemLog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class MeterTable extends AbstractTable 
{
    public static final String TABLE_NAME = "meter_data";
    /**
     * Is_Reset and Is_Suspect are declared VARCHAR, so SQLite gives them text affinity; the 1 or 0
     * written by this class is kept as text, and getInt in getMeterList still reads it back as a
     * number.
     */
    public static final String TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " +
                                                        TABLE_NAME    +
                                                        "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "  +
                                                        "Type VARCHAR, "                                            +
                                                        "Name VARCHAR, "                                         +
                                                        "Is_Reset VARCHAR, "                                         +
                                                        "Is_Suspect VARCHAR, "                                         +
                                                        "PreviousCount INTEGER, "                                        +
                                                        "Count INTEGER, "                                           +
                                                        "Copies INTEGER, "                                         +
                                                        "Date INTEGER, "                                             +
                                                        "CallId INTEGER, "                                          +
                                                        "FOREIGN KEY(CallId) REFERENCES svc_call(_id) ON DELETE CASCADE" +
                                                        ")";

    public static final String ROW_ID = "_id";
    public static final String CODE = "Type";
    public static final String IS_RESET = "Is_Reset";
    public static final String IS_SUSPECT = "Is_Suspect";
    public static final String NAME = "Name";
    public static final String PREVIOUS = "PreviousCount";
    public static final String COUNT = "Count";
    public static final String SERVICE = "Copies";
    public static final String DATE = "Date";
    public static final String CALL_ID = "CallId";
    private MeterTable() {
    }
    
    public static void updateMeters(HashMap<String, ArrayList<Meter>> meterSet)
    {
        openWritable();
        for (Map.Entry<String, ArrayList<Meter>> entry : meterSet.entrySet())
        {
            ArrayList<Meter> meters = entry.getValue();
            for (Meter m : meters)
            {
                // The map key is the call id, so each meter is stamped with it before getData
                // copies it into CallId.
                m.setCallId(entry.getKey());
                String find = CALL_ID + "=? AND " + CODE + "=?";
                String[] args = new String[]{entry.getKey(), m.getCode()};
    
    
                // An empty projection array selects every column, which the else branch needs in
                // order to read _id and PreviousCount.
                Cursor c = db.query(TABLE_NAME, new String[]{}, find, args, null, null, null);
                // With no row for this call and code, the whole meter is inserted; an insert
                // failure is logged as a warning and the loop goes on with the next meter.
                if (c == null || c.getCount()<1)
                {
                    try
                    {
                        db.insert(TABLE_NAME, null, getData(m));
                    }catch(Exception e) {
                        SystemLog.LogWarn("MeterTable", "Unable to insert meter."+e.toString());
                    }
                }else{
                    // Only the first matching row is used, and only PreviousCount is rewritten,
                    // only when it differs, so Count, Copies, Date and the flags stay as stored.
                    // Stored 120 and incoming 150 sets PreviousCount to 150, while incoming 120
                    // writes nothing.
                    c.moveToFirst();
                    int    meterId = DataHelper.getCursorIntValue(c, ROW_ID);                    
                    long   prev    = DataHelper.getCursorLongValue(c, PREVIOUS);
                    
                    if (m.getPrevious() != prev)
                    {
                        ContentValues data = new ContentValues();
                        data.put(PREVIOUS, m.getPrevious());
                        db.update(TABLE_NAME, data, ROW_ID+"="+meterId, null);
                    }
                }
                c.close();
            }
        }
    }
    
    public static void removeMeterWithCallId(String callId)
    {
        try{            
            // Removes every meter row of the call; failures are logged, not thrown, so the caller
            // cannot tell whether rows went.
            helper.getWritableDatabase().delete(TABLE_NAME, CALL_ID+"=?", new String[]{callId});
        }catch(Exception e) {
            SystemLog.LogException("meter_data","Unable to remove meter with associated call Id:"+callId, e);
        }
    }
    
    public static Cursor getCallMeters(String callId) 
    {
        openWritable(true);
        String find = CALL_ID+"=?";
        // Returns all columns of the call's rows, which is what getMeterList reads; the caller
        // owns the cursor and must close it.
        return db.query(TABLE_NAME, new String[]{}, find, new String[]{callId}, null, null, null);
    }
    
    public static void updateMeterEntry(String callId, String code, long counter, long service)
    {
        String find = CALL_ID+"=? AND "+CODE+"=?";
        ContentValues cv = new ContentValues();
        cv.put(COUNT, counter);
        cv.put(SERVICE, service);
        // Date gets the current time in epoch milliseconds; saveUserEntries writes the same two
        // values but leaves Date alone.
        cv.put(DATE, Calendar.getInstance().getTimeInMillis());
        db.update(TABLE_NAME, cv, find, new String[]{callId, code});
    }
    public static void updateMeterIsReset(String callId, String code, boolean isReset)
    {
        String find = CALL_ID+"=? AND "+CODE+"=?";
        ContentValues cv = new ContentValues();
        // Stored as 1 or 0 to match the == 1 test in getMeterList.
        cv.put(IS_RESET, isReset ? 1 : 0);
        db.update(TABLE_NAME, cv, find, new String[]{callId, code});
    }
    public static void updateMeterIsSuspect(String callId, String code, boolean isSuspect)
    {
        String find = CALL_ID+"=? AND "+CODE+"=?";
        ContentValues cv = new ContentValues();
        cv.put(IS_SUSPECT, isSuspect ? 1 : 0);
        db.update(TABLE_NAME, cv, find, new String[]{callId, code});
    }
    public static void resetMeterEntry(String callId, String code)
    {
        String find = CALL_ID+"=? AND "+CODE+"=?";
        ContentValues cv = new ContentValues();
        // Zeroes Count, Copies and Date but leaves Is_Reset as it is; that flag is set only
        // through updateMeterIsReset.
        cv.put(COUNT, 0);
        cv.put(SERVICE, 0);
        cv.put(DATE, 0);
        db.update(TABLE_NAME, cv, find, new String[]{callId, code});
    }
    
    public static void testMeterUpdate() 
    {
        // Queries every row and closes the cursor without reading it; nothing is returned or
        // changed.
        Cursor c = db.query(TABLE_NAME, new String[]{}, null, null, null, null, null);
        if (c != null)
        {
            c.close();
        }
    }
    
    public static ContentValues getData(Meter m) 
    {
        ContentValues data = new ContentValues();
        data.put(CODE, m.getCode());
        data.put(NAME, m.getName());
        data.put(PREVIOUS, m.getPrevious());
        data.put(COUNT, m.getCount());
        data.put(SERVICE, m.getService());
        data.put(CALL_ID, m.getCallId());
        data.put(DATE, m.getDate());
        // Flags become 1 or 0; Name, CallId and Date are written here but getMeterList does not
        // read them back.
        data.put(IS_RESET, m.isReset() ? 1 : 0);
        data.put(IS_SUSPECT, m.isSuspect() ? 1 : 0);
        return data;
    }
    
    public static void saveUserEntries(String callId,String code, long counter, long service)
    {
        ContentValues data = new ContentValues();
        data.put(COUNT,   counter);
        data.put(SERVICE, service);
        String find = CALL_ID + "=? AND " + CODE  + "=?";
        db.update(TABLE_NAME, data, find, new String[]{callId, code});
    }

    public static void emptyTable() {
        openWritable();
        db.delete(TABLE_NAME, null, null);
    }

    public static ArrayList<Meter> getMeterList(Cursor c)
    {
        ArrayList<Meter> meterList = new ArrayList<Meter>();

        // get data from DB in an arrayList of Meter
        c.moveToFirst();
        // Reads from the first row to the end and leaves the cursor open; an empty cursor gives an
        // empty list. getColumnIndex returns -1 for a missing column, so the cursor must include
        // Type, Count, Copies, PreviousCount, Is_Reset and Is_Suspect.
        while (!c.isAfterLast())
        {
            // make a new Meter
            Meter newMeter = new Meter();

            newMeter.setCode(c.getString(c.getColumnIndex(CODE)));
            newMeter.setCount(c.getLong(c.getColumnIndex(COUNT)));
            newMeter.setService(c.getLong(c.getColumnIndex(SERVICE)));
            newMeter.setPrevious(c.getLong(c.getColumnIndex(PREVIOUS)));
            newMeter.setIsReset((c.getInt(c.getColumnIndex(IS_RESET)) == 1));
            newMeter.setIsSuspect((c.getInt(c.getColumnIndex(IS_SUSPECT)) == 1));
            
            meterList.add(newMeter);
            c.moveToNext();
        }
        return meterList;
    }
}
