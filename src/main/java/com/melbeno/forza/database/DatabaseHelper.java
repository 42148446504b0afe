/*
 * Owns the app's local SQLite file, named forzaData and stamped with schema version 40, through
 * one helper shared across the process. The first open runs onCreate, which builds the tables
 * listed there. onConfigure and onOpen switch on foreign-key enforcement, so the cascading deletes
 * declared on meter_data and part_data take effect. onUpgrade leaves existing tables untouched;
 * doUpgrade is the explicit reset, dropping each table onCreate makes and then rebuilding them
 * empty. getData runs whatever SQL text it is handed and returns the rows together with a status
 * message.
 */
package com.melbeno.forza.database;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.melbeno.forza.util.SystemLog;

import java.util.ArrayList;

/**
 * The constructor is private, so code outside this class reaches the database only through
 * getInstance.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	
	private static final String DATABASE_NAME = "forzaData";
	/**
	 * SQLiteOpenHelper compares this number with the one stored in the file. A fresh file gets
	 * onCreate and a lower stored number gets onUpgrade, which does nothing here, so raising this
	 * number alone leaves old tables and columns in place.
	 */
	private static final int DATABASE_VERSION = 40;
	
	/**
	 * Builds the shared helper on the first call and returns the same one afterwards. It keeps the
	 * application context rather than the caller's, so an Activity passed in is not held alive by
	 * the static field.
	 */
	public static DatabaseHelper getInstance(Context ctx) {
	    if (mInstance == null) {
	        mInstance = new DatabaseHelper(ctx.getApplicationContext());
	    }
	 
	    return mInstance;
	 }
	 
	 private static DatabaseHelper mInstance = null;

	private DatabaseHelper(Context context)	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * SQLiteOpenHelper calls this when the file is first created, and doUpgrade calls it after its
	 * drops. The statements written out here use IF NOT EXISTS, so running them over an existing
	 * table keeps its rows and old columns instead of failing.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
            db.execSQL("PRAGMA foreign_keys=ON;");

			db.execSQL("CREATE TABLE IF NOT EXISTS app_data(_id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER, key VARCHAR, value VARCHAR, display VARCHAR, date INTEGER);");
			
			db.execSQL("CREATE TABLE IF NOT EXISTS svc_call (_id INTEGER PRIMARY KEY, Subject VARCHAR, Description VARCHAR, StatusID INTEGER, LocalStatusID INTEGER, Status VARCHAR, Model VARCHAR, InternalSN VARCHAR, ManufSN VARCHAR, ContractID INTEGER, ItemCode VARCHAR, ItemName VARCHAR, ContactCode INTEGER, ContactName VARCHAR, Caller VARCHAR, Tel1 VARCHAR, CustomerName VARCHAR, Phone1 VARCHAR, Street VARCHAR, Block VARCHAR, StreetNo VARCHAR, City VARCHAR, State VARCHAR, ZipCode VARCHAR, County VARCHAR, MachineLocation VARCHAR, Building VARCHAR, Priority VARCHAR, CallType VARCHAR, ProblemType VARCHAR, solutionCode VARCHAR, cancelComment VARCHAR, forwardComment VARCHAR, forwardDest VARCHAR, poNumber VARCHAR, partNote VARCHAR, closeStatus VARCHAR, resolution VARCHAR, OpenTimeLong INTEGER, DispTimeLong INTEGER, EtaTimeLong INTEGER, EtaRange INTEGER, ArriveTimeLong INTEGER, assist VARCHAR, milesDriven INTEGER, travelTime INTEGER, completeTime INTEGER, scanArriveTime INTEGER, scanCompleteTime INTEGER, ScheduleID INTEGER, InsId INTEGER, ShipToCode VARCHAR, ShipMethod VARCHAR, ShipDestination VARCHAR, ShipNotes VARCHAR, WarrantyCount INTEGER, latitude FLOAT, longitude FLOAT, OverrideCall VARCHAR, FullAddress VARCHAR, selectedWarehouseLocationCode VARCHAR, selectedWarehouseLocationName VARCHAR, mapped INTEGER);");
			db.execSQL("CREATE TABLE IF NOT EXISTS warranty_record_table (_id VARCHAR PRIMARY KEY, InsID INTEGER, ItemCode VARCHAR, ItemDescription VARCHAR, ManufSerialNum VARCHAR, InstallDate VARCHAR, InsMeterValue VARCHAR, ExpirationDate VARCHAR, ExpirationMeterValue INTEGER, Notes VARCHAR);");
			// Each meter row belongs to a service call through CallId; with foreign keys on,
			// deleting an svc_call row also deletes its meter_data rows.
			db.execSQL("CREATE TABLE IF NOT EXISTS meter_data(_id INTEGER PRIMARY KEY AUTOINCREMENT, Type VARCHAR, Name VARCHAR, Is_Reset VARCHAR, Is_Suspect VARCHAR, PreviousCount INTEGER, Count INTEGER, Copies INTEGER, Date INTEGER, CallId INTEGER, FOREIGN KEY(CallId) REFERENCES svc_call(_id) ON DELETE CASCADE)");
			// A part row can hang off a tech_svc_call row or an svc_call row through its two call
			// columns, and it is removed when that call is deleted. tech_svc_call is created
			// further down, which SQLite accepts because it checks a foreign key's parent table
			// only when rows change, not when the table is declared.
			db.execSQL("CREATE TABLE IF NOT EXISTS part_data(_id INTEGER PRIMARY KEY AUTOINCREMENT, PartNumber VARCHAR, VendorNumber VARCHAR, Description VARCHAR, Qty INTEGER, Price INTEGER, PartUniqueId INTEGER, UOM VARCHAR, Serialized VARCHAR, SerialNumber VARCHAR, Warranty VARCHAR, Priority VARCHAR, Category VARCHAR, LocationCode VARCHAR, Shipping VARCHAR, CallId INTEGER, Delivered VARCHAR, Note VARCHAR, BinLocation VARCHAR, Date INTEGER, ForManageTechCall VARCHAR, Call_ID_MNG_VIEW INTEGER, Call_ID_NORMAL_VIEW INTEGER, FOREIGN KEY(Call_ID_MNG_VIEW) REFERENCES tech_svc_call(_id) ON DELETE CASCADE,FOREIGN KEY(Call_ID_NORMAL_VIEW) REFERENCES svc_call(_id) ON DELETE CASCADE)");
			
			db.execSQL("CREATE TABLE IF NOT EXISTS log_data(_id INTEGER PRIMARY KEY AUTOINCREMENT, level INTEGER, date INTEGER, tag VARCHAR, message VARCHAR);");
			db.execSQL(ItemAltTable.TABLE_CREATE);
			db.execSQL(PartSearchTable.TABLE_CREATE);
			db.execSQL(ServiceCallRecordTable.TABLE_CREATE);
			db.execSQL("CREATE TABLE IF NOT EXISTS meter_records(_id VARCHAR PRIMARY KEY, Type VARCHAR, Name VARCHAR, Count INTEGER, Copies INTEGER, R_CallId VARCHAR, CallId INTEGER)");
			db.execSQL(ServiceCallRecordTable.PartRecordTable.TABLE_CREATE);
			db.execSQL(ServiceCallRecordTable.OrderedPartRecordTable.TABLE_CREATE);
			db.execSQL("CREATE TABLE IF NOT EXISTS locate_techs (_id VARCHAR PRIMARY KEY, EmpNumber INTEGER, UserNumber INTEGER, Branch INTEGER, FirstName VARCHAR, LastName VARCHAR, MiddleName VARCHAR, FullName VARCHAR, Phone VARCHAR, search VARCHAR);");
			db.execSQL("CREATE TABLE IF NOT EXISTS tech_status_table (_id VARCHAR PRIMARY KEY, EmpNumber INTEGER, Status VARCHAR, Customer VARCHAR, CustPhone VARCHAR, CustAddress VARCHAR, CustAddress2 VARCHAR, CustCity VARCHAR, CustState VARCHAR, CustZip VARCHAR);");
			db.execSQL("CREATE TABLE IF NOT EXISTS tech_view_model_table (_id VARCHAR PRIMARY KEY, Id VARCHAR, UserName VARCHAR, FirstName VARCHAR, LastName VARCHAR, FullName VARCHAR, ContactNumber VARCHAR, CurrentServiceCallsCount VARCHAR, CallId VARCHAR, ScheduleId VARCHAR, StatusName VARCHAR, StatusId VARCHAR, CustomerCode VARCHAR, Address VARCHAR, CustomerName VARCHAR);");
			// Uses the same INTEGER _id key as svc_call, so part_data's Call_ID_MNG_VIEW points
			// here the way Call_ID_NORMAL_VIEW points at svc_call.
			db.execSQL("CREATE TABLE IF NOT EXISTS tech_svc_call (_id INTEGER PRIMARY KEY, Subject VARCHAR, Description VARCHAR, StatusID INTEGER, LocalStatusID INTEGER, Status VARCHAR, Model VARCHAR, InternalSN VARCHAR, ManufSN VARCHAR, ContractID INTEGER, ItemCode VARCHAR, ItemName VARCHAR, ContactCode INTEGER, ContactName VARCHAR, Caller VARCHAR, Tel1 VARCHAR, CustomerName VARCHAR, Phone1 VARCHAR, Street VARCHAR, Block VARCHAR, StreetNo VARCHAR, City VARCHAR, State VARCHAR, ZipCode VARCHAR, County VARCHAR, MachineLocation VARCHAR, Building VARCHAR, Priority VARCHAR, CallType VARCHAR, ProblemType VARCHAR, solutionCode VARCHAR, cancelComment VARCHAR, forwardComment VARCHAR, forwardDest VARCHAR, poNumber VARCHAR, closeStatus VARCHAR, resolution VARCHAR, OpenTimeLong INTEGER, DispTimeLong INTEGER, EtaTimeLong INTEGER, EtaRange INTEGER, ArriveTimeLong INTEGER, assist VARCHAR, milesDriven INTEGER, travelTime INTEGER, completeTime INTEGER, scanArriveTime INTEGER, scanCompleteTime INTEGER, ScheduleID INTEGER, WarrantyCount INTEGER, latitude INTEGER, longitude INTEGER, InsId INTEGER, ShipToCode VARCHAR, OverrideCall VARCHAR, FullAddress VARCHAR, selectedWarehouseLocationName VARCHAR, selectedWarehouseLocationCode VARCHAR, mapped INTEGER);");
			db.execSQL(PartTransferListTable.TABLE_CREATE);
			db.execSQL(AccountsTable.TABLE_CREATE);
			db.execSQL("CREATE TABLE IF NOT EXISTS part_locations (_id VARCHAR PRIMARY KEY, PartNumber VARCHAR, Description VARCHAR, Qty VARCHAR, LocationCode VARCHAR, Location VARCHAR, Address1 VARCHAR, Address2 VARCHAR, City VARCHAR, State VARCHAR, ZipCode VARCHAR, Country VARCHAR, IsMarker VARCHAR, Price VARCHAR, VendorNumber VARCHAR, UOM VARCHAR, Serialized VARCHAR, Distance VARCHAR, EmployeeId VARCHAR);");
			db.execSQL(CoverageTypesTable.TABLE_CREATE);
			db.execSQL("CREATE TABLE IF NOT EXISTS supply_list (_id VARCHAR PRIMARY KEY, PartNumber VARCHAR, VendorNumber VARCHAR, Description VARCHAR, Qty VARCHAR, Price VARCHAR, UOM VARCHAR, Serialized VARCHAR);");
			db.execSQL("CREATE TABLE IF NOT EXISTS jobQueue_table (_id VARCHAR PRIMARY KEY, Tel1 VARCHAR, ContactName VARCHAR, CallID VARCHAR, ScheduleID VARCHAR, Subject VARCHAR, Description VARCHAR, Status VARCHAR, StatusID VARCHAR, InternalSN VARCHAR, ManufSN VARCHAR, ContractID VARCHAR, ItemCode VARCHAR, ItemName VARCHAR, CustomerName VARCHAR, ContactCode VARCHAR, Phone1 VARCHAR, Street VARCHAR, Block VARCHAR, StreetNo VARCHAR, City VARCHAR, State VARCHAR, ZipCode VARCHAR, Country VARCHAR, MachineLocation VARCHAR, MeterEntries VARCHAR, MaintEntries VARCHAR, ProbSubType VARCHAR, PartEntries VARCHAR, CoverageTypes VARCHAR, Building VARCHAR, Priority VARCHAR, CallType VARCHAR, ProblemType VARCHAR, OpenDate VARCHAR, DispDate VARCHAR, EtaDate VARCHAR, EtaRange VARCHAR, ArriveDate VARCHAR, WarrantyCount VARCHAR, InsId VARCHAR, QueueID VARCHAR, QueueMan VARCHAR, QueueDesc VARCHAR);");
			db.execSQL("CREATE TABLE IF NOT EXISTS activity_table (_id VARCHAR PRIMARY KEY, CallID VARCHAR, User VARCHAR, Type VARCHAR, Details VARCHAR, Notes VARCHAR, StartDate VARCHAR, EndDate VARCHAR);");
			db.execSQL("CREATE TABLE IF NOT EXISTS create_call_active_customers (_id VARCHAR PRIMARY KEY, bpId VARCHAR, name VARCHAR, Address VARCHAR, City VARCHAR, State1 VARCHAR, ZipCode VARCHAR, Telephone1 VARCHAR, CntctPrsn VARCHAR, E_Mail VARCHAR, website VARCHAR);");
			db.execSQL("CREATE TABLE IF NOT EXISTS create_call_equipment_cards (_id VARCHAR PRIMARY KEY, ManufSN VARCHAR, EquipID VARCHAR, insID VARCHAR, Customer VARCHAR, CustmrName VARCHAR, ItemCode VARCHAR, ItemName VARCHAR, Model VARCHAR, AddressID VARCHAR, Street VARCHAR, Block VARCHAR, SiteInfo VARCHAR, City VARCHAR, County VARCHAR, State VARCHAR, ZipCode VARCHAR, Location VARCHAR, TechId VARCHAR);");
			db.execSQL("CREATE TABLE IF NOT EXISTS create_call_service_contract (_id VARCHAR PRIMARY KEY, Description VARCHAR, ContractID VARCHAR);");
			db.execSQL("CREATE TABLE IF NOT EXISTS warranty_inventory_search_record_table (_id VARCHAR PRIMARY KEY, PartNumber VARCHAR, Qty VARCHAR, Serialized VARCHAR, Description VARCHAR, Price VARCHAR, BinLocation VARCHAR);");
		} catch (Exception e) {
			// The exception is logged and not rethrown, so statements after the failing one are
			// skipped while the open itself carries on.
			SystemLog.LogException("Database Exception", "Failed to create tables", e);
		}
	}
	 
	 @Override
    public void onOpen(SQLiteDatabase db) {
            super.onOpen(db);
            if (!db.isReadOnly()) {
                // Enable foreign key constraints
                db.execSQL("PRAGMA foreign_keys=ON;");
            }
        }

	/**
	 * Left empty, so a version bump changes nothing in the stored tables; a schema reset happens
	 * only when doUpgrade is called.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
	/**
	 * Wipes and rebuilds the local schema: each table that onCreate makes is dropped along with
	 * its rows, then onCreate recreates them empty. Callers must expect all locally stored data to
	 * be gone afterwards.
	 */
	public void doUpgrade()
    {
    	// getWritableDatabase runs onConfigure and, on a fresh file, onCreate before any drop
    	// starts.
    	SQLiteDatabase db = getWritableDatabase();
    	db.execSQL("PRAGMA foreign_keys=ON;");
    	try {
    		db.execSQL("DROP TABLE IF EXISTS app_data");
    		db.execSQL("DROP TABLE IF EXISTS meter_data");
    		// With foreign keys on, dropping svc_call first deletes its rows. The ON DELETE
    		// CASCADE on part_data then removes the matching part rows before part_data itself is
    		// dropped; meter_data is already gone by this point.
    		db.execSQL("DROP TABLE IF EXISTS svc_call");
			db.execSQL("DROP TABLE IF EXISTS warranty_record_table");
			db.execSQL("DROP TABLE IF EXISTS part_data");
			 
			db.execSQL("DROP TABLE IF EXISTS log_data");
			db.execSQL("DROP TABLE IF EXISTS "+ItemAltTable.TABLE_NAME);
			db.execSQL("DROP TABLE IF EXISTS "+PartSearchTable.TABLE_NAME);
			db.execSQL("DROP TABLE IF EXISTS "+ServiceCallRecordTable.TABLE_NAME);
			db.execSQL("DROP TABLE IF EXISTS meter_records");
			db.execSQL("DROP TABLE IF EXISTS "+ServiceCallRecordTable.PartRecordTable.TABLE_NAME);
			db.execSQL("DROP TABLE IF EXISTS "+ServiceCallRecordTable.OrderedPartRecordTable.TABLE_NAME);
			db.execSQL("DROP TABLE IF EXISTS locate_techs");
			db.execSQL("DROP TABLE IF EXISTS tech_status_table");
			db.execSQL("DROP TABLE IF EXISTS tech_view_model_table");
			db.execSQL("DROP TABLE IF EXISTS tech_svc_call");
			db.execSQL("DROP TABLE IF EXISTS "+PartTransferListTable.TABLE_NAME);
			db.execSQL("DROP TABLE IF EXISTS "+AccountsTable.TABLE_NAME);
			db.execSQL("DROP TABLE IF EXISTS part_locations");
			db.execSQL("DROP TABLE IF EXISTS "+CoverageTypesTable.TABLE_NAME);
			db.execSQL("DROP TABLE IF EXISTS supply_list");
			db.execSQL("DROP TABLE IF EXISTS jobQueue_table");
			db.execSQL("DROP TABLE IF EXISTS activity_table");
			db.execSQL("DROP TABLE IF EXISTS create_call_active_customers");
			db.execSQL("DROP TABLE IF EXISTS create_call_equipment_cards");
			db.execSQL("DROP TABLE IF EXISTS create_call_service_contract");
			db.execSQL("DROP TABLE IF EXISTS warranty_inventory_search_record_table");
			
		} catch (Exception e) {SystemLog.LogException("Database Upgrade", "Failed to drop tables", e);}
    	 

    	// Runs even when a drop failed. Tables already dropped come back empty, while a table that
    	// was not dropped is skipped by its IF NOT EXISTS create and keeps its rows and columns.
    	onCreate(db);
    }
	

	/**
	 * SQLiteOpenHelper calls this on each connection before onCreate, onUpgrade or onOpen, so
	 * foreign keys and their cascades are enforced even while the tables are being built.
	 */
	@Override
	public void onConfigure(SQLiteDatabase db) {
		db.setForeignKeyConstraintsEnabled(true);
	}

	/*
	 * Runs a raw query. Index 0 holds the result cursor (null when empty),
	 * index 1 a single-column cursor with the status or error message.
	 */
	public ArrayList<Cursor> getData(String Query) {
		// A writable handle lets the text be any statement, not only a SELECT. It goes to rawQuery
		// unchanged, with no bound arguments.
		SQLiteDatabase db = getWritableDatabase();
		// The status cursor has one column, and readers must look it up by this exact name.
		String[] columns = new String[] { "mesage" };
		ArrayList<Cursor> results = new ArrayList<Cursor>(2);
		MatrixCursor messageCursor = new MatrixCursor(columns);
		// A capacity of 2 does not give the list two slots; these two nulls make indexes 0 and 1
		// exist so that set can fill them.
		results.add(null);
		results.add(null);
		try {
			Cursor c = db.rawQuery(Query, null);
			// Success is recorded once rawQuery has returned, before the row count is known, so a
			// query that yields no rows still reports Success and leaves slot 0 null.
			messageCursor.addRow(new Object[] { "Success" });
			results.set(1, messageCursor);
			// getCount makes SQLite step through the statement, so errors raised while it runs
			// surface here inside the try. A non-empty cursor goes to the caller already moved to
			// its first row, and the caller must close it.
			if (c != null && c.getCount() > 0) {
				results.set(0, c);
				c.moveToFirst();
			} else if (c != null) {
				// An empty cursor is closed here because the caller only sees null in slot 0.
				c.close();
			}
			return results;
		} catch (SQLException sqlEx) {
			Log.d("printing exception", sqlEx.getMessage());
			// On failure slot 0 stays null and the message cursor carries the exception text;
			// prefixing "" turns a null message into the text null.
			messageCursor.addRow(new Object[] { "" + sqlEx.getMessage() });
			results.set(1, messageCursor);
			return results;
		} catch (Exception ex) {
			Log.d("printing exception", ex.getMessage());
			messageCursor.addRow(new Object[] { "" + ex.getMessage() });
			results.set(1, messageCursor);
			return results;
		}
	}

}
