/*
 * Caches job queue records in SQLite, one row per call id, and reads them back as cursors or as
 * JobQueue objects. updateJobQueueTable writes each JobQueue through getData and insertOrUpdate,
 * keyed on CallID. It then saves the distinct queue ids, with their descriptions and managers, to
 * preferences. The two list methods return cursors over the keys projection, ordered by call id.
 * getJobQueueObject scans the full list to rebuild a single record. emptyTable and the read
 * methods open the database from the inherited helper field.
 */
package com.melbeno.forza.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.melbeno.forza.ForzaApp;
import com.melbeno.forza.model.JobQueue;
import com.melbeno.forza.util.PreferenceHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class JobQueueTable extends AbstractTable
{
    /**
     * Column names used by the schema, the keys projection and the readers in getJobQueueObject; a
     * column added to the table must appear in all of these to round-trip.
     */
    public static final String TABLE_NAME           = "jobQueue_table";
    public static final String TELL                 = "Tel1";
    public static final String CONTACT_NAME         = "ContactName";
    public static final String CALL_ID              = "CallID";
    public static final String SCHEDULE_ID          = "ScheduleID";
    public static final String SUBJECT              = "Subject";
    public static final String DESCRIPTION          = "Description";
    public static final String STATUS               = "Status";
    public static final String STATUS_ID            = "StatusID";
    public static final String INTERNAL_SN          = "InternalSN";
    public static final String MANUF_SN             = "ManufSN";
    public static final String CONTRACT_ID          = "ContractID";
    public static final String ITEM_CODE            = "ItemCode";
    public static final String ITEM_NAME            = "ItemName";
    public static final String CUSTOMER_NAME        = "CustomerName";
    public static final String CONTACT_CODE         = "ContactCode";
    public static final String PHONE                = "Phone1";
    public static final String STREET               = "Street";
    public static final String BLOCK                = "Block";
    public static final String STREET_NO            = "StreetNo";
    public static final String CITY                 = "City";
    public static final String STATE                = "State";
    public static final String ZIP_CODE             = "ZipCode";
    public static final String COUNTRY              = "Country";
    public static final String MACHINE_LOCATION     = "MachineLocation";
    public static final String BUILDING             = "Building";
    public static final String PRIORITY             = "Priority";
    public static final String CALL_TYPE            = "CallType";
    public static final String PROBLEM_TYPE         = "ProblemType";
    public static final String OPEN_DATE            = "OpenDate";
    public static final String DISP_DATE            = "DispDate";
    public static final String ETA_DATE             = "EtaDate";
    public static final String ETA_RANGE            = "EtaRange";
    public static final String ARRIVE_DATE          = "ArriveDate";
    public static final String WARRANTY_COUNT       = "WarrantyCount";
    public static final String INS_ID               = "InsId";
    public static final String QUEUE_ID             = "QueueID";
    public static final String QUEUE_MAN            = "QueueMan";
    public static final String QUEUE_DESC           = "QueueDesc";
    public static final String METER_ENTRIES        = "MeterEntries";
    public static final String MAINT_ENTRIES        = "MaintEntries";
    public static final String PROB_SUB_TYPE        = "ProbSubType";
    public static final String PART_ENTRIES         = "PartEntries";
    public static final String COVERAGE_TYPES       = "CoverageTypes";

    /**
     * Projection shared by getJobQueueList and getFilteredJobQueueList. A table column missing
     * from this array is absent from their cursors, and getColumnIndex on it then returns -1.
     */
    public static String[] keys = {
        "_id", TELL, CONTACT_NAME, CALL_ID, SCHEDULE_ID, SUBJECT, DESCRIPTION,
          STATUS, STATUS_ID, INTERNAL_SN, MANUF_SN, CONTRACT_ID, ITEM_CODE,
          ITEM_NAME, CUSTOMER_NAME, CONTACT_CODE, PHONE, STREET, BLOCK,
          STREET_NO, CITY, STATE, ZIP_CODE, COUNTRY, MACHINE_LOCATION,
          BUILDING, PRIORITY, CALL_TYPE, PROBLEM_TYPE, OPEN_DATE,
          DISP_DATE, ETA_DATE, ETA_RANGE, ARRIVE_DATE, QUEUE_ID, QUEUE_DESC,
          QUEUE_MAN, QUEUE_DESC, WARRANTY_COUNT, INS_ID, METER_ENTRIES,
          MAINT_ENTRIES, PROB_SUB_TYPE, PART_ENTRIES, COVERAGE_TYPES
    };

    /**
     * _id is a text primary key that getData fills with the call id, so the table holds at most
     * one row per call id. Every column has TEXT affinity. Numeric fields such as openDate are
     * therefore stored as text, so a date of 1500 is saved as "1500" and read back by getLong as
     * 1500.
     */
    public static final String TABLE_CREATE         = "CREATE TABLE IF NOT EXISTS " +
        TABLE_NAME + " (_id VARCHAR PRIMARY KEY, " +
          TELL + " VARCHAR, " +
          CONTACT_NAME + " VARCHAR, " +
          CALL_ID + " VARCHAR, " +
          SCHEDULE_ID + " VARCHAR, " +
          SUBJECT + " VARCHAR, " +
          DESCRIPTION + " VARCHAR, " +
          STATUS + " VARCHAR, " +
          STATUS_ID + " VARCHAR, " +
          INTERNAL_SN + " VARCHAR, " +
          MANUF_SN + " VARCHAR, " +
          CONTRACT_ID + " VARCHAR, " +
          ITEM_CODE + " VARCHAR, " +
          ITEM_NAME + " VARCHAR, " +
          CUSTOMER_NAME + " VARCHAR, " +
          CONTACT_CODE + " VARCHAR, " +
          PHONE + " VARCHAR, " +
          STREET + " VARCHAR, " +
          BLOCK + " VARCHAR, " +
          STREET_NO + " VARCHAR, " +
          CITY + " VARCHAR, " +
          STATE + " VARCHAR, " +
          ZIP_CODE + " VARCHAR, " +
          COUNTRY + " VARCHAR, " +
          MACHINE_LOCATION + " VARCHAR, " +
          METER_ENTRIES + " VARCHAR, " +
          MAINT_ENTRIES + " VARCHAR, " +
          PROB_SUB_TYPE + " VARCHAR, " +
          PART_ENTRIES + " VARCHAR, " +
          COVERAGE_TYPES + " VARCHAR, " +
          BUILDING + " VARCHAR, " +
          PRIORITY + " VARCHAR, " +
          CALL_TYPE + " VARCHAR, " +
          PROBLEM_TYPE + " VARCHAR, " +
          OPEN_DATE + " VARCHAR, " +
          DISP_DATE + " VARCHAR, " +
          ETA_DATE + " VARCHAR, " +
          ETA_RANGE + " VARCHAR, " +
          ARRIVE_DATE + " VARCHAR, " +
          WARRANTY_COUNT + " VARCHAR, " +
          INS_ID + " VARCHAR, " +
          QUEUE_ID + " VARCHAR, " +
          QUEUE_MAN + " VARCHAR, " +
          QUEUE_DESC + " VARCHAR);";

    /**
     * Upserts each job from the map, then rebuilds the preference list of distinct queues. The
     * iteration order comes from HashMap values, so it is unspecified, and that order decides
     * which duplicate supplies a queue's description and manager.
     */
    public static void updateJobQueueTable(HashMap<String, JobQueue> passedJobQueues)
    {
        openWritable();
        ArrayList<JobQueue> queueList = new ArrayList<JobQueue>(passedJobQueues.values());

        ArrayList<String> queueIDs = new ArrayList<String>();
        ArrayList<String> queueDescs = new ArrayList<String>();
        ArrayList<String> queueMans = new ArrayList<String>();
        for (JobQueue jobQueue : queueList)
        {
            // The where clause matches on CallID, the same value getData writes into _id. The id
            // is quoted and escaped by sqlEscapeString.
            String whereClause = String.format("CallID=%s",
                DatabaseUtils.sqlEscapeString(jobQueue.callId));
            insertOrUpdate(TABLE_NAME, whereClause, getData(jobQueue));
            // The three lists run in parallel: index i in each of them belongs to the same job.
            queueIDs.add(jobQueue.queueId);
            queueDescs.add(jobQueue.queueDesc);
            queueMans.add(jobQueue.queueMan);
        }

        // UPDATE THE PREFERENCES WITH THE NEW QUEUE IDs
        if (queueIDs.size() > 0)
        {
            // Deduplicates the queue ids while keeping the first occurrence and its description
            // and manager, so the three final lists stay aligned index by index.
            ArrayList<String> finalQueueIDs = new ArrayList<String>();
            ArrayList<String> finalQueueDescs = new ArrayList<String>();
            ArrayList<String> finalQueueMans = new ArrayList<String>();

            // Seeding with the first job means index 0 is found already present when the loop
            // below starts at 0, so it is not added twice.
            finalQueueIDs.add(queueIDs.get(0));
            finalQueueDescs.add(queueDescs.get(0));
            finalQueueMans.add(queueMans.get(0));

            for (int queueID = 0; queueID < queueIDs.size(); queueID++)
            {
                // CHECK THE INSERT TABLE TO SEE IF THE ID EXISTS ALREADY
                boolean isExisting = false;
                for (int tempQueueID = 0; tempQueueID < finalQueueIDs.size(); tempQueueID++)
                {
                    // Comparison ignores case, and the inner loop keeps scanning after a hit. For
                    // ids Q1, q1 and Q2, the result is Q1 and Q2, and the spelling Q1 is kept.
                    if (finalQueueIDs.get(tempQueueID)
                      .equalsIgnoreCase(queueIDs.get(queueID)))
                    {
                        isExisting = true;
                    }
                }

                if (!isExisting)
                {
                    finalQueueIDs.add(queueIDs.get(queueID));
                    finalQueueDescs.add(queueDescs.get(queueID));
                    finalQueueMans.add(queueMans.get(queueID));
                }
            }

            // SET THE FINALIZED ARRAY TO THE PREFERENCES
            PreferenceHelper helper = new PreferenceHelper(ForzaApp.getAppContext());
            // This local helper is a PreferenceHelper and shadows the database helper inside this
            // block. The write happens only when the map held at least one job, so an empty map
            // leaves the saved queue list as it was.
            helper.setJobQueueIDList(ForzaApp.getAppContext(), finalQueueIDs,
                                     finalQueueDescs, finalQueueMans
            );
        }
    }

    /**
     * Deletes every job row, using a writable database opened from helper.
     */
    public static void emptyTable()
    {
        SQLiteDatabase database = helper.getWritableDatabase();
        database.delete(TABLE_NAME, null, null);
    }

    // TODO: MAKE THIS CALL A SINGLE ROW QUERY
    public static JobQueue getJobQueueObject(String passedCallID)
    {
        // Starts from a fresh JobQueue, so when no row matches, the caller gets an object with
        // default field values. When several rows match, each later row overwrites the earlier
        // values. scheduleId, statusId, itemName, etaDate, etaRange and the entry columns are
        // never read here and keep their defaults.
        JobQueue jobQueue = new JobQueue();

        Cursor cursor = getJobQueueList();
        // On an empty table moveToFirst fails and the cursor already reports isAfterLast, so the
        // loop body never runs.
        cursor.moveToFirst();
        while (!cursor.isAfterLast())
        {
            String cursorCallID = cursor.getString(cursor.getColumnIndex(JobQueueTable.CALL_ID));
            // The call id is matched ignoring case. callId is then set from the argument, so the
            // result carries the caller's spelling rather than the stored one.
            if (cursorCallID.equalsIgnoreCase(passedCallID))
            {
                // MISC VALUES
                jobQueue.callId = passedCallID;
                // The dates are kept as text and read with getLong, which converts a stored "1500"
                // to 1500.
                jobQueue.openDate = cursor.getLong(cursor.getColumnIndex(JobQueueTable.OPEN_DATE));
                jobQueue.dispDate = cursor.getLong(cursor.getColumnIndex(JobQueueTable.DISP_DATE));
                jobQueue.arriveDate = cursor.getLong(
                    cursor.getColumnIndex(JobQueueTable.ARRIVE_DATE));

                // CALL STUFF
                jobQueue.callType = cursor.getString(cursor.getColumnIndex(JobQueueTable.CALL_TYPE));
                jobQueue.problemType = cursor.getString(
                    cursor.getColumnIndex(JobQueueTable.PROBLEM_TYPE));
                jobQueue.priority = cursor.getString(cursor.getColumnIndex(JobQueueTable.PRIORITY));
                jobQueue.subject = cursor.getString(cursor.getColumnIndex(JobQueueTable.SUBJECT));
                jobQueue.description = cursor.getString(
                    cursor.getColumnIndex(JobQueueTable.DESCRIPTION));

                // LOCATION
                jobQueue.block = cursor.getString(cursor.getColumnIndex(JobQueueTable.BLOCK));
                jobQueue.building = cursor.getString(cursor.getColumnIndex(JobQueueTable.BUILDING));
                jobQueue.phone = cursor.getString(cursor.getColumnIndex(JobQueueTable.PHONE));
                jobQueue.contactCode = cursor.getString(
                    cursor.getColumnIndex(JobQueueTable.CONTACT_CODE));
                jobQueue.tell = cursor.getString(cursor.getColumnIndex(JobQueueTable.TELL));
                jobQueue.internalSn = cursor.getString(
                    cursor.getColumnIndex(JobQueueTable.INTERNAL_SN));
                jobQueue.manufSn = cursor.getString(cursor.getColumnIndex(JobQueueTable.MANUF_SN));
                jobQueue.machineLocation = cursor.getString(
                    cursor.getColumnIndex(JobQueueTable.MACHINE_LOCATION));
                jobQueue.city = cursor.getString(cursor.getColumnIndex(JobQueueTable.CITY));
                jobQueue.country = cursor.getString(cursor.getColumnIndex(JobQueueTable.COUNTRY));
                jobQueue.state = cursor.getString(cursor.getColumnIndex(JobQueueTable.STATE));
                jobQueue.street = cursor.getString(cursor.getColumnIndex(JobQueueTable.STREET));
                jobQueue.streetNo = cursor.getString(cursor.getColumnIndex(JobQueueTable.STREET_NO));
                jobQueue.zipcode = cursor.getString(cursor.getColumnIndex(JobQueueTable.ZIP_CODE));
                jobQueue.status = cursor.getString(cursor.getColumnIndex(JobQueueTable.STATUS));
                jobQueue.building = cursor.getString(cursor.getColumnIndex(JobQueueTable.BUILDING));

                // QUEUE
                jobQueue.queueDesc = cursor.getString(
                    cursor.getColumnIndex(JobQueueTable.QUEUE_DESC));
                jobQueue.queueMan = cursor.getString(cursor.getColumnIndex(JobQueueTable.QUEUE_MAN));
                jobQueue.queueId = cursor.getString(cursor.getColumnIndex(JobQueueTable.QUEUE_ID));
                jobQueue.contractId = cursor.getString(
                    cursor.getColumnIndex(JobQueueTable.CONTRACT_ID));
                jobQueue.contactName = cursor.getString(
                    cursor.getColumnIndex(JobQueueTable.CONTACT_NAME));
                jobQueue.customerName = cursor.getString(
                    cursor.getColumnIndex(JobQueueTable.CUSTOMER_NAME));
                jobQueue.itemCode = cursor.getString(cursor.getColumnIndex(JobQueueTable.ITEM_CODE));
                // warrantyCount and insId come from text columns, converted by getInt the same way
                // the dates are.
                jobQueue.warrantyCount = cursor.getInt(
                    cursor.getColumnIndex(JobQueueTable.WARRANTY_COUNT));
                jobQueue.insId = cursor.getInt(cursor.getColumnIndex(JobQueueTable.INS_ID));
            }
            cursor.moveToNext();
        }
        cursor.close();
        return jobQueue;
    }

    /**
     * Returns every job over the keys projection, and the caller must close the cursor. The CallID
     * order is textual, so 10 sorts before 9.
     */
    public static Cursor getJobQueueList()
    {
        SQLiteDatabase database = helper.getWritableDatabase();

        return database.query(TABLE_NAME, JobQueueTable.keys, null, null,
                              null, null, CALL_ID + " ASC"
        );
    }

    /**
     * The queue id is bound as an argument and compared with =, which is case-sensitive under
     * SQLite's default collation. This differs from the case-insensitive matching in
     * updateJobQueueTable.
     */
    public static Cursor getFilteredJobQueueList(String passedQueueID)
    {
        SQLiteDatabase database = helper.getWritableDatabase();
        String selection = QUEUE_ID + "=?";

        return database.query(TABLE_NAME, JobQueueTable.keys, selection,
                              new String[]{String.valueOf(passedQueueID)},
                              null, null, CALL_ID + " ASC"
        );
    }

    /**
     * Maps a JobQueue to column values. MeterEntries, MaintEntries, ProbSubType, PartEntries and
     * CoverageTypes are not put, so getData leaves them unset.
     */
    public static ContentValues getData(JobQueue jobQueue)
    {
        ContentValues content = new ContentValues();
        // _id and CallID both receive the call id, which keeps the primary key in step with the
        // CallID where clause used by updateJobQueueTable.
        content.put("_id", jobQueue.callId);
        content.put(TELL, jobQueue.tell);
        content.put(CONTACT_NAME, jobQueue.contactName);
        content.put(CALL_ID, jobQueue.callId);
        content.put(SCHEDULE_ID, jobQueue.scheduleId);
        content.put(SUBJECT, jobQueue.subject);
        content.put(DESCRIPTION, jobQueue.description);
        content.put(STATUS, jobQueue.status);
        content.put(STATUS_ID, jobQueue.statusId);
        content.put(INTERNAL_SN, jobQueue.internalSn);
        content.put(MANUF_SN, jobQueue.manufSn);
        content.put(CONTRACT_ID, jobQueue.contractId);
        content.put(ITEM_CODE, jobQueue.itemCode);
        content.put(ITEM_NAME, jobQueue.itemName);
        content.put(CUSTOMER_NAME, jobQueue.customerName);
        content.put(CONTACT_CODE, jobQueue.contactCode);
        content.put(PHONE, jobQueue.phone);
        content.put(STREET, jobQueue.street);
        content.put(BLOCK, jobQueue.block);
        content.put(STREET_NO, jobQueue.streetNo);
        content.put(CITY, jobQueue.city);
        content.put(STATE, jobQueue.state);
        content.put(ZIP_CODE, jobQueue.zipcode);
        content.put(COUNTRY, jobQueue.country);
        content.put(MACHINE_LOCATION, jobQueue.machineLocation);
        content.put(BUILDING, jobQueue.building);
        content.put(PRIORITY, jobQueue.priority);
        content.put(CALL_TYPE, jobQueue.callType);
        content.put(PROBLEM_TYPE, jobQueue.problemType);
        content.put(QUEUE_ID, jobQueue.queueId);
        content.put(QUEUE_DESC, jobQueue.queueDesc);
        content.put(QUEUE_MAN, jobQueue.queueMan);
        content.put(OPEN_DATE, jobQueue.openDate);
        content.put(DISP_DATE, jobQueue.dispDate);
        content.put(ETA_DATE, jobQueue.etaDate);
        content.put(ETA_RANGE, jobQueue.etaRange);
        content.put(ARRIVE_DATE, jobQueue.arriveDate);
        content.put(WARRANTY_COUNT, jobQueue.warrantyCount);
        content.put(INS_ID, jobQueue.insId);

        return content;
    }
}
