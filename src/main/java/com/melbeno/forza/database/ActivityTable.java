/*
 * Stores activities in activity_table, one row per pair of call id and start date, and reads them
 * back newest start date first, either all of them or those for one call id. Writes go through
 * insertOrUpdate on the shared connection, while reads take their own writable database from the
 * helper.
 */
package com.melbeno.forza.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.melbeno.forza.model.Activity;

import java.util.ArrayList;

public class ActivityTable extends AbstractTable {
	
	public static final String TAG = "ActivityTable";

	public static final String TABLE_NAME = "activity_table";

	public static final String ACTIVITY_CALL_ID = "CallID";

	public static final String ACTIVITY_USER = "User";
	public static final String ACTIVITY_TYPE = "Type";
	public static final String ACTIVITY_DETAILS = "Details";
	public static final String ACTIVITY_NOTES = "Notes";
	public static final String ACTIVITY_START_DATE = "StartDate";
	public static final String ACTIVITY_END_DATE = "EndDate";

	public static String[] keys = { ROW_ID, ACTIVITY_USER, ACTIVITY_TYPE, ACTIVITY_DETAILS, ACTIVITY_NOTES, ACTIVITY_START_DATE, ACTIVITY_END_DATE, ACTIVITY_CALL_ID };

	public static final String TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ TABLE_NAME + " ("
			+ ROW_ID + " VARCHAR PRIMARY KEY, "
			+ ACTIVITY_CALL_ID + " VARCHAR, "
			+ ACTIVITY_USER + " VARCHAR, "
			+ ACTIVITY_TYPE + " VARCHAR, "
			+ ACTIVITY_DETAILS + " VARCHAR, "
			+ ACTIVITY_NOTES + " VARCHAR, "
			+ ACTIVITY_START_DATE + " VARCHAR, "
			+ ACTIVITY_END_DATE + " VARCHAR);";

	/**
	 * Walks the nested lists in order and upserts each activity on its CallID and StartDate pair,
	 * so loading the same activities again updates rows instead of adding them; rows not in the
	 * input are kept.
	 */
	public static void updateJobQueueActivityTable(ArrayList<ArrayList<Activity>> orderedActivities) {	
		openWritable();
		ArrayList<Activity> activities = new ArrayList<Activity>();
		for(int i = 0; i < orderedActivities.size(); i++)
			for(int j = 0; j < orderedActivities.get(i).size(); j++)
				activities.add(orderedActivities.get(i).get(j));
		
		for(int i = 0; i < orderedActivities.size(); i++)
			for(int j = 0; j < orderedActivities.get(i).size(); j++) {
				Activity activity =orderedActivities.get(i).get(j);
				insertOrUpdate(TABLE_NAME, String.format("%s=%s AND %s=%s", ACTIVITY_CALL_ID,
						DatabaseUtils.sqlEscapeString(String.valueOf(activity.callId)), ACTIVITY_START_DATE,
						DatabaseUtils.sqlEscapeString(String.valueOf(activity.startDate))), getData(activity));
		}
	}

	/**
	 * Deletes every row and does not need openWritable to have run first.
	 */
	public static void emptyTable() {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.delete(TABLE_NAME, null, null);
	}

	/**
	 * The caller must close the returned cursor.
	 */
	public static Cursor getActivityList() {
		SQLiteDatabase db = helper.getWritableDatabase();
		Cursor result = db.query(TABLE_NAME, keys, null, null, null, null,
				ACTIVITY_START_DATE + " DESC");
		return result;
	}

	/**
	 * Exact match on CallID, so a callID of "12" matches only "12". The value is escaped.
	 */
	public static Cursor getJobQueueActivityList(String callID) {
		SQLiteDatabase db = helper.getWritableDatabase();
		String where = ACTIVITY_CALL_ID +"=" + DatabaseUtils.sqlEscapeString(callID);
		Cursor result = db.query(TABLE_NAME, keys,where, null, null, null,
				ACTIVITY_START_DATE + " DESC");
		return result;
	}
	
	public static ContentValues getData(Activity activity) {
		ContentValues values = new ContentValues();
		// The _id is built from callId and startDate, the same pair the upsert matches on, so the
		// key and the match stay in step.
		values.put(ROW_ID, activity.callId+activity.startDate);
		values.put(ACTIVITY_CALL_ID, activity.callId);
		values.put(ACTIVITY_USER, activity.user);
		values.put(ACTIVITY_TYPE, activity.type);
		values.put(ACTIVITY_DETAILS, activity.details);
		values.put(ACTIVITY_NOTES, activity.notes);
		values.put(ACTIVITY_START_DATE, activity.startDate);
		values.put(ACTIVITY_END_DATE, activity.endDate);
		return values;
	}
}
