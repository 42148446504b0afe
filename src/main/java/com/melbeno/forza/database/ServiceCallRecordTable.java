/*
 * Defines four SQLite tables for service call history: the call records in the outer class, and
 * part records, ordered part records and meter readings in nested classes, each with its schema
 * string, a writer, a query and emptyTable. Rows are tied to calls through a referenced call id
 * and a call id. The queries filter on those, and the nested writers take maps keyed by call id
 * and write that key onto each item before storing it. Writers call openWritable() and queries
 * call openWritable(true) before using the inherited db handle, while three of the four emptyTable
 * methods take a writable database from helper instead.
 */
package com.melbeno.forza.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.melbeno.forza.model.Meter;
import com.melbeno.forza.model.Part;
import com.melbeno.forza.model.ServiceCallRecord;
import com.melbeno.forza.util.SystemLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class ServiceCallRecordTable extends AbstractTable {

	public static String TABLE_NAME = "svc_call_records";

	public static final String CALL_ID = "CallID";
	/**
	 * Column holding the call a record belongs to. getCallHistory filters on it, and
	 * updateCallHistory matches on it together with CallID.
	 */
	public static final String REFERENCED_CALL_ID = "R_CallID";
	public static final String USER_ID = "UserId";
	public static final String TECHNICIAN = "Technician";
	public static final String CUSTOMER_NAME = "CustomerName";
	public static final String OPEN_DATE = "OpenDate";
	public static final String COMPLETED_DATE = "CompDate";
	public static final String SERIALIZED = "Serialized";
	public static final String SUBJECT = "Subject";
	public static final String REMARKS = "Remarks";
	public static final String SOLUTION = "Solution";
	public static final String RESOLUTION = "Resolution";
	public static final String PRIORITY = "Priority";
	public static final String CALL_TYPE = "CallType";
	public static final String PROBLEM_TYPE = "ProblemType";
	public static final String PROBLEM_SUB_TYPE = "ProblemSubType";

	/**
	 * Projection for getCallHistory, covering every column in the schema.
	 */
	public static String[] keys = new String[] { BaseColumns._ID,
			CALL_ID, REFERENCED_CALL_ID, USER_ID, TECHNICIAN, CUSTOMER_NAME,
			OPEN_DATE, COMPLETED_DATE, SERIALIZED, SUBJECT, REMARKS, SOLUTION,
			RESOLUTION, PRIORITY, CALL_TYPE, PROBLEM_TYPE, PROBLEM_SUB_TYPE };

	/**
	 * OpenDate and CompDate are the only integer columns, so the CompDate sort in getCallHistory
	 * is numeric when those values are stored as numbers.
	 */
	public static final String TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ TABLE_NAME + " (" + BaseColumns._ID + " VARCHAR PRIMARY KEY, "
			+ CALL_ID + " VARCHAR, " + REFERENCED_CALL_ID + " VARCHAR, "
			+ USER_ID + " VARCHAR, " + TECHNICIAN + " VARCHAR, "
			+ CUSTOMER_NAME + " VARCHAR, " + OPEN_DATE + " INTEGER, "
			+ COMPLETED_DATE + " INTEGER, " + SERIALIZED + " VARCHAR, "
			+ SUBJECT + " VARCHAR, " + REMARKS + " VARCHAR, " + SOLUTION
			+ " VARCHAR, " + RESOLUTION + " VARCHAR, " + PRIORITY + " VARCHAR, "
			+ CALL_TYPE + " VARCHAR, " + PROBLEM_TYPE + " VARCHAR, "
			+ PROBLEM_SUB_TYPE + " VARCHAR" + ");";
	/**
	 * One-letter category codes; getPartRecords compares its partCategory argument with the
	 * Category column by exact equality.
	 */
	public static String CATEGORY_LABOR = "L";
	public static String CATEGORY_INVENTORY = "I";

	/**
	 * Adds or updates the CallHistoryList.
	 * 
	 * @param recordList the call records to store
	 */
	public void updateCallHistory(Vector<ServiceCallRecord> recordList) {
		// Opens the inherited handle once before the loop rather than for each record.
		openWritable();

		for (ServiceCallRecord record : recordList) {
			// Matches a stored record on CallID and R_CallID together. Both values go through
			// String.valueOf and sqlEscapeString, so they are quoted and a null turns into the
			// text null.
			String whereClause = CALL_ID + "="
					+ DatabaseUtils.sqlEscapeString(String.valueOf(record.callIDRecord)) + " AND "
					+ REFERENCED_CALL_ID + "="
					+ DatabaseUtils.sqlEscapeString(String.valueOf(record.getReferencedCallID()));
			insertOrUpdate(TABLE_NAME, whereClause, getData(record));
		}
	}

	public static void emptyTable() {
		SQLiteDatabase database = helper.getWritableDatabase();
		database.delete(TABLE_NAME, null, null);
	}

	/**
	 * Returns the history of one declared call, with its id bound as a parameter against R_CallID,
	 * latest completion date first.
	 */
	public static Cursor getCallHistory(String declaredCallId) {
		openWritable(true);

		String whereClause = REFERENCED_CALL_ID + "=?";

		return db.query(TABLE_NAME, keys, whereClause,
				new String[] { declaredCallId }, null, null,
				COMPLETED_DATE + " DESC");
	}

	public static ContentValues getData(ServiceCallRecord record) {

		ContentValues contentValues = new ContentValues();

		// _ID is the CallID alone; the referenced call id is not part of it.
		contentValues.put(BaseColumns._ID, record.callIDRecord); // Requires the
																	// CallID to
																	// be added.

		contentValues.put(CALL_ID, record.callIDRecord);
		contentValues.put(REFERENCED_CALL_ID, record.getReferencedCallID());
		contentValues.put(USER_ID, record.userIDRecord);
		contentValues.put(TECHNICIAN, record.technicianRecord);
		contentValues.put(CUSTOMER_NAME, record.customerNameRecord);
		contentValues.put(OPEN_DATE, record.openDateRecord);
		contentValues.put(COMPLETED_DATE, record.completedDateRecord);
		contentValues.put(SERIALIZED, record.serializedRecord);
		contentValues.put(SUBJECT, record.subjectRecord);
		contentValues.put(REMARKS, record.remarksRecord);
		contentValues.put(SOLUTION, record.solutionRecord);
		contentValues.put(RESOLUTION, record.resolutionRecord);
		contentValues.put(PRIORITY, record.priorityRecord);
		contentValues.put(CALL_TYPE, record.callTypeRecord);
		contentValues.put(PROBLEM_TYPE, record.problemTypeRecord);
		contentValues.put(PROBLEM_SUB_TYPE, record.problemSubTypeRecord);

		return contentValues;
	}

	/**
	 * Parts recorded on calls, kept in their own part_records table. Its CallId and R_CallId
	 * constants name columns of that table, not of the outer one.
	 */
	public static class PartRecordTable {
		public static final String CALL_ID = "CallId";
		public static final String REFERENCE_ID = "R_CallId";
		public static final String CATEGORY = "Category";
		public static final String ITEM_CODE = "PartNumber";
		public static final String DESCRIPTION = "Description";
		public static final String QUANTITY = "Qty";
		public static final String SERIALIZED = "Serialized";
		public static final String SERIAL_NUMBER = "SerialNumber";

		public static String TABLE_NAME = "part_records";

		public static String[] keys = new String[] { BaseColumns._ID,
				CATEGORY, ITEM_CODE, DESCRIPTION, QUANTITY, REFERENCE_ID,
				CALL_ID, SERIALIZED, SERIAL_NUMBER };

		/**
		 * Quantity is text here, which is why getPartRecords casts it before sorting.
		 */
		public static final String TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
				+ TABLE_NAME
				+ " ("
				+ BaseColumns._ID
				+ " VARCHAR PRIMARY KEY, "
				+ CATEGORY
				+ " VARCHAR, "
				+ ITEM_CODE
				+ " VARCHAR, "
				+ DESCRIPTION
				+ " VARCHAR, "
				+ QUANTITY
				+ " VARCHAR, "
				+ CALL_ID
				+ " VARCHAR, "
				+ REFERENCE_ID
				+ " VARCHAR, "
				+ SERIALIZED
				+ " VARCHAR, "
				+ SERIAL_NUMBER + " VARCHAR" + ");";

		/**
		 * Inserts the part records of each call.
		 * 
		 * @param partRecords part records keyed by call id
		 */
		public static void updatePartRecords(HashMap<String, ArrayList<Part>> partRecords) {
			openWritable();
			// Each map key is a call id, and its value holds the parts recorded for that call.
			for (Map.Entry<String, ArrayList<Part>> entry : partRecords
					.entrySet()) {
				ArrayList<Part> parts = entry.getValue();

				for (Part part : parts) {
					String callId = entry.getKey();
					// Overwrites the call id on the caller's Part objects, and getData below reads
					// it back from the part.
					part.setCallId(callId); // Assign callId for the record

					String whereClause = CALL_ID + "=" + part.getCallId()
							+ " AND " + REFERENCE_ID + "="
							+ part.referenceId + " AND " + ITEM_CODE + "="+part.getItemCode();

					// The row's key comes from getData, built from item code, call id and entry
					// count.
					db.insert(TABLE_NAME, whereClause, getData(part));
				}
			}

		}

		public static void emptyTable() {
			SQLiteDatabase database = helper.getWritableDatabase();
			database.delete(TABLE_NAME, null, null);
		}

		/**
		 * All three filters are bound parameters, in the order category, declared call id, call
		 * id. Casting Qty to REAL sorts 9 before 10, where a text sort would put 10 first.
		 */
		public static Cursor getPartRecords(String declaredCallId,
				String callId, String partCategory) {
			openWritable(true);
			String whereClause = CATEGORY + "=? AND "
					+ REFERENCE_ID + "=? AND " + CALL_ID
					+ "=?";

			return db.query(TABLE_NAME, keys, whereClause,
					new String[] { partCategory, declaredCallId, callId }, null, null,
					"CAST(" + QUANTITY + " AS REAL) ASC");
		}

		/**
		 * entryCountForRecord is part of the key, so one item code on one call yields distinct
		 * keys only for distinct entry counts; the referenced id plays no part in the key.
		 */
		public static ContentValues getData(Part part) {

			ContentValues contentValues = new ContentValues();
			// The key is the item code, call id and entry count joined with a "|" separator, so
			// combinations such as "A1" + "5" + "0" and "A15" + "" + "0" give different keys.
			contentValues.put(BaseColumns._ID, part.getItemCode()+"|"+part.getCallId()+"|"+part.entryCountForRecord); // Requires
																				// the
																				// CallID
																				// to
																				// be
																				// added.

			contentValues.put(CATEGORY, part.getCategory());
			contentValues.put(ITEM_CODE, part.getItemCode());
			contentValues.put(DESCRIPTION, part.getDescription());
			contentValues.put(QUANTITY, part.getQuantity());
			// The serialized flag goes in as whatever isSerialized returns; the column has text
			// type.
			contentValues.put(SERIALIZED, part.isSerialized());
			contentValues.put(SERIAL_NUMBER, part.getSerial());
			contentValues.put(REFERENCE_ID, part.referenceId);
			contentValues.put(CALL_ID, part.getCallId());

			return contentValues;
		}
	}

	/**
	 * Same columns and key rules as PartRecordTable, kept in the separate ordered_part_records
	 * table, so the same key can exist in both tables.
	 */
	public static class OrderedPartRecordTable {

		public static final String CALL_ID = "CallId";
		public static final String REFERENCE_ID = "R_CallId";
		public static final String CATEGORY = "Category";
		public static final String ITEM_CODE = "PartNumber";
		public static final String DESCRIPTION = "Description";
		public static final String QUANTITY = "Qty";
		public static final String SERIALIZED = "Serialized";
		public static final String SERIAL_NUMBER = "SerialNumber";

		public static String TABLE_NAME = "ordered_part_records";

		public static String[] keys = new String[] { BaseColumns._ID,
				CATEGORY, ITEM_CODE, DESCRIPTION, QUANTITY, REFERENCE_ID,
				CALL_ID, SERIALIZED, SERIAL_NUMBER };

		public static final String TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
				+ TABLE_NAME
				+ " ("
				+ BaseColumns._ID
				+ " VARCHAR PRIMARY KEY, "
				+ CATEGORY
				+ " VARCHAR, "
				+ ITEM_CODE
				+ " VARCHAR, "
				+ DESCRIPTION
				+ " VARCHAR, "
				+ QUANTITY
				+ " VARCHAR, "
				+ CALL_ID
				+ " VARCHAR, "
				+ REFERENCE_ID
				+ " VARCHAR, "
				+ SERIALIZED
				+ " VARCHAR, "
				+ SERIAL_NUMBER + " VARCHAR" + ");";

		/**
		 * Inserts the ordered part records of each call.
		 * 
		 * @param partRecords ordered part records keyed by call id
		 */
		public static void updateOrderedPartRecords(
				HashMap<String, ArrayList<Part>> partRecords) {
			openWritable();
			// Any exception in the loop stops the remaining inserts and is logged through
			// SystemLog instead of reaching the caller.
			try {
				for (Map.Entry<String, ArrayList<Part>> entry : partRecords
						.entrySet()) {
					ArrayList<Part> parts = entry.getValue();

					for (Part part : parts) {
						String callId = entry.getKey();
						// As in updatePartRecords, the caller's parts are left holding the map key
						// as their call id.
						part.setCallId(callId); // Assign callId for the record

						String whereClause = CALL_ID + "=" + part.getCallId()
								+ " AND " + REFERENCE_ID + "="
								+ part.referenceId + " AND " + ITEM_CODE + "="+part.getItemCode();

						db.insert(TABLE_NAME, whereClause, getData(part));
					}
				}
			} catch (Exception e) {
				SystemLog.LogInfo("sdasd", "smasdasd");
				SystemLog.LogInfo("sdasd", "smasdasd");
			}
			
		}

		public static void emptyTable() {
			SQLiteDatabase database = helper.getWritableDatabase();
			database.delete(TABLE_NAME, null, null);
		}

		/**
		 * No sort order is given, so rows come back in whatever order SQLite returns them.
		 */
		public static Cursor getOrderedPartRecords(String declaredCallId,
				String callId) {
			openWritable(true);

			String whereClause = REFERENCE_ID + "=?"
					+ " AND " + CALL_ID + "=?";

			return db.query(TABLE_NAME, keys, whereClause,
					new String[] { declaredCallId, callId }, null, null,
					null);
		}

		public static ContentValues getData(Part orderedPart) {

			ContentValues contentValues = new ContentValues();

			// Built like PartRecordTable's key: item code, call id and entry count joined by a
			// vertical bar.
			contentValues.put(BaseColumns._ID, orderedPart.getItemCode()+"|"+orderedPart.getCallId()+"|"+orderedPart.entryCountForRecord); // Requires
																				// the
																				// CallID
																				// to
																				// be
																				// added.

			contentValues.put(CATEGORY, orderedPart.getCategory());
			contentValues.put(ITEM_CODE, orderedPart.getItemCode());
			contentValues.put(DESCRIPTION, orderedPart.getDescription());
			contentValues.put(QUANTITY, orderedPart.getQuantity());
			contentValues.put(SERIALIZED, orderedPart.isSerialized());
			contentValues.put(SERIAL_NUMBER, orderedPart.getSerial());
			contentValues.put(REFERENCE_ID, orderedPart.referenceId);
			contentValues.put(CALL_ID, orderedPart.getCallId());

			return contentValues;
		}
	}

	/**
	 * Meter readings per call. Unlike the part tables, Count, Copies and CallId are integer
	 * columns.
	 */
	public static class MeterRecordTable {

		public static final String TABLE_NAME = "meter_records";

		public static final String ROW_ID = BaseColumns._ID;
		public static final String REFERENCE_ID = "R_CallId";
		public static final String CALL_ID = "CallId";
		public static final String CODE = "Type";
		public static final String NAME = "Name";
		public static final String COUNT = "Count";
		public static final String SERVICE = "Copies";

		public static String[] keys = { BaseColumns._ID, CODE, NAME,
				COUNT, SERVICE, REFERENCE_ID, CALL_ID };

		public static final String TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
				+ TABLE_NAME
				+ "("
				+ BaseColumns._ID
				+ " VARCHAR PRIMARY KEY, "
				+ CODE
				+ " VARCHAR, "
				+ NAME
				+ " VARCHAR, "
				+ COUNT
				+ " INTEGER, "
				+ SERVICE
				+ " INTEGER, "
				+ REFERENCE_ID
				+ " VARCHAR, "
				+ CALL_ID + " INTEGER)";

		/**
		 * Because CallId has integer type, SQLite applies numeric affinity when comparing it with
		 * the bound text, so a call id passed as 12 still matches a stored 12.
		 */
		public static Cursor getMeterRecords(String declaredCallId,
				String callId) {
			openWritable(true);
			String whereClause = REFERENCE_ID + "=?"
					+ " AND " + CALL_ID + "=?";

			return db.query(TABLE_NAME, keys, whereClause,
					new String[] { declaredCallId, callId }, null,
					null, null);
		}

		/**
		 * Inserts the meter records of each call.
		 * 
		 * @param meterRecords meter records keyed by call id
		 */
		public static void updateMeters(HashMap<String, ArrayList<Meter>> meterRecords) {

			openWritable();
			for (Map.Entry<String, ArrayList<Meter>> entry : meterRecords
					.entrySet()) {

				ArrayList<Meter> meters = entry.getValue();

				for (Meter meter : meters) {
					String callId = entry.getKey();

					// The map key becomes the meter's call id before getData reads it.
					meter.setCallId(callId);
					String whereClause = CALL_ID + "=" + meter.getCallId()
							+ " AND " + CODE + "=" + meter.getCode()
							+ " AND " + REFERENCE_ID + "="
							+ meter.referenceId;

					// Always inserts.
					db.insert(TABLE_NAME, whereClause,
							getData(meter));
				}
			}
		}

		public static ContentValues getData(Meter meter) {
			ContentValues contentValues = new ContentValues();
			contentValues.put(CODE, meter.getCode());
			contentValues.put(NAME, meter.getName());
			contentValues.put(COUNT, meter.getCount());
			contentValues.put(SERVICE, meter.getService());
			contentValues.put(REFERENCE_ID, meter.referenceId);
			contentValues.put(CALL_ID, meter.getCallId());
			return contentValues;
		}

		/**
		 * Unlike the other emptyTable methods, this one goes through openWritable and the
		 * inherited db handle.
		 */
		public static void emptyTable() {
			openWritable();
			db.delete(TABLE_NAME, null, null);
		}
	}

}
