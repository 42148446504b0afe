package com.melbeno.forza.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melbeno.forza.model.ServiceCall;
import com.melbeno.forza.util.StringHelper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Local copy of service calls for a tech, keyed by _id; rows are written through
 * ServiceCallTable.getData, so its keys must stay in step with this table's columns.
 */
public class TechServiceCallTable extends AbstractTable {
	public static final String TABLE_NAME = "tech_svc_call";
	public static final String TABLE_CREATE =
			"CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
			"_id INTEGER PRIMARY KEY, " + 
			"Subject VARCHAR, " +
			"Description VARCHAR, " +
			"StatusID INTEGER, " +
			"LocalStatusID INTEGER, " +
			"Status VARCHAR, " +
			"Model VARCHAR, " +
			"InternalSN VARCHAR, " +
			"ManufSN VARCHAR, " +
			"ContractID INTEGER, " +
			"ItemCode VARCHAR, " +
			"ItemName VARCHAR, " +
			"ContactCode INTEGER, " +
			"ContactName VARCHAR, " +
			"Caller VARCHAR, " +
			"Tel1 VARCHAR, " +
			"CustomerName VARCHAR, " +
			"Phone1 VARCHAR, " +
			"Street VARCHAR, " +
			"Block VARCHAR, " +
			"StreetNo VARCHAR, " +
			"City VARCHAR, " +
			"State VARCHAR, " +
			"ZipCode VARCHAR, " +
			"County VARCHAR, " +
			"MachineLocation VARCHAR, " +
			"Building VARCHAR, " +
			"Priority VARCHAR, " +
			"CallType VARCHAR, " +
			"ProblemType VARCHAR, " +
			"solutionCode VARCHAR, " +
			"cancelComment VARCHAR, " +
			"forwardComment VARCHAR, " +
			"forwardDest VARCHAR, " +
			"poNumber VARCHAR, " +
			"closeStatus VARCHAR, " +
			"resolution VARCHAR, " +
			"OpenTimeLong INTEGER, " +
			"DispTimeLong INTEGER, " +
			"EtaTimeLong INTEGER, " +
			"EtaRange INTEGER, " +
			"ArriveTimeLong INTEGER, " +
			"assist VARCHAR, " +
			"milesDriven INTEGER, " +
			"travelTime INTEGER, " +
			"completeTime INTEGER, " +
			"scanArriveTime INTEGER, " +
			"scanCompleteTime INTEGER, " +
			"ScheduleID INTEGER, " +
			"WarrantyCount INTEGER, " +
			"latitude INTEGER, " +
			"longitude INTEGER, " +
			"InsId INTEGER, " + 
			"ShipToCode VARCHAR, " + 
			"OverrideCall VARCHAR, " +
			"FullAddress VARCHAR, " +
			"selectedWarehouseLocationName VARCHAR, " +
			"selectedWarehouseLocationCode VARCHAR, " +
			"mapped INTEGER);";

	/**
	 * Column list for queries. Its order differs from the CREATE statement, so read columns by
	 * name, not by position.
	 */
	public static String[] keys = new String[] {
		"_id",
		"Subject",
		"Description",
		"StatusID",
		"LocalStatusID",
		"Status",
		"Model",
		"InternalSN",
		"ManufSN",
		"ContractID",
		"ItemCode",
		"ItemName",
		"ContactCode",
		"ContactName",
		"Caller",
		"Tel1",
		"CustomerName",
		"Phone1",
		"Street",
		"Block",
		"StreetNo",
		"City",
		"State",
		"ZipCode",
		"County",
		"MachineLocation",
		"Building",
		"Priority",
		"CallType",
		"ProblemType",
		"OpenTimeLong",
		"DispTimeLong",
		"EtaTimeLong",
		"EtaRange",
		"ArriveTimeLong",
		"assist",
		"milesDriven",
		"travelTime",
		"solutionCode",
		"cancelComment",
		"OverrideCall",
		"forwardComment",
		"forwardDest",
		"poNumber",
		"closeStatus",
		"resolution",
		"completeTime",
		"scanArriveTime",
		"scanCompleteTime",
		"WarrantyCount",
		"ScheduleID",
		"InsId",
		"ShipToCode",
		"latitude",
		"longitude",
		"mapped",
		"FullAddress",
		"selectedWarehouseLocationName",
		"selectedWarehouseLocationCode"
	};
	
	private Context context;
	private DatabaseHelper helper;
	
	//Constructor.
	public TechServiceCallTable(Context passedContext) {
		context = passedContext;
		// Creating this table rewrites the shared static ServiceCallTable.ORDER_BASE, so
		// lock-status calls sort first for every later user of that field.
		helper = DatabaseHelper.getInstance(context);
		
		//Override the ORDER_BASE from the ServiceCallTable.
		ServiceCallTable.ORDER_BASE = "(LocalStatusID in " + StringHelper.createSQLInFromArray(ServiceCall.LOCK_STATUSES) + ") DESC";
	}
	
	/**
	 * This method updates the table with values from a serviceCall HashMap.
	 * @param passedServiceCalls A serviceCall hashmap.
	 */
	public void updateTable(HashMap<String, ServiceCall> passedServiceCalls) {
		//First empty the table.
		this.emptyTable();
		
		//Start iterating through the list of passed servicecalls.
		ArrayList<ServiceCall> serviceCalls = new ArrayList<>(passedServiceCalls.values());
		
		// The table was just emptied, so each call is inserted fresh. Two map entries with the
		// same callID and scheduleID end up as a single row.
		for (ServiceCall serviceCall: serviceCalls) {
			this.insertOrUpdate(
					TABLE_NAME, 
					"_id=" + serviceCall.callID + " AND ScheduleID=" + serviceCall.scheduleID,
					ServiceCallTable.getData(serviceCall)
			);
		}
	}
	
	/**
	 * This method just empties the tech service call table.
	 */
	public void emptyTable() {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.delete(TABLE_NAME, null, null);
	}
	
	/**
	 * This method returns a list of service calls as a cursor.
	 * @return A cursor pointing to a list of service calls.
	 */
	public Cursor getTechServiceCalls() {
		// The caller owns the returned cursor and must close it. Rows are sorted by
		// ServiceCallTable.ORDER_PRIOR.
		SQLiteDatabase db = helper.getWritableDatabase();
		String tableName = TABLE_NAME;
		return db.query(tableName, keys, null, null, null, null, ServiceCallTable.ORDER_PRIOR);
	}
	
	/**
	 * This method returns a list of service calls as a cursor.
	 * @return A cursor pointing to a list of service calls.
	 */
	public Cursor getTechServiceCalls(
					String[] passedColumns,
					String passedSelection,
					String[] passedSelectionArgs,
					String passedGroupBy,
					String passedHaving,
					String passedOrderBy
	) {
		SQLiteDatabase db = helper.getWritableDatabase();
		String tableName = TABLE_NAME;
		return db.query(tableName, passedColumns, passedSelection, passedSelectionArgs, passedGroupBy, passedHaving, passedOrderBy);
	}
	
	/**
	 * This method returns a service call with a passed ID as a cursor.
	 * @param passedID The ID of the service call.
	 * @return A cursor pointing to a specific service call.
	 */
	public Cursor getTechServiceCallCursor(String passedID) {
		SQLiteDatabase db = helper.getWritableDatabase();
		String tableName = TABLE_NAME;
		String sel = "_id=?";
		// Only _id is matched, so every schedule row for that call is returned.
		String[] selArgs = new String[] {String.valueOf(passedID)};
		
		return db.query(tableName, keys, sel, selArgs, null, null, null);
	}
}
