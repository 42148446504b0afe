/*
 * Stores service calls in the local SQLite table svc_call and converts between table rows and
 * ServiceCall objects. Reads and some deletes go straight to the database through the shared
 * DatabaseHelper, while per-call updates, inserts and the sync deletes go through the app's
 * ContentResolver, using CONTENT_URI plus the call id. getData turns a ServiceCall into
 * ContentValues, and getServiceCallModelFromCursor turns a positioned row back into one.
 * updateTable uses both to merge a server map of calls into the table. ORDER_BASE is static but
 * filled in by the constructor, so getOrderBy depends on a ServiceCallTable having been built
 * first.
 */
package com.melbeno.forza.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.melbeno.forza.ForzaApp;
import com.melbeno.forza.model.ServiceCall;
import com.melbeno.forza.util.DialogHelper;
import com.melbeno.forza.util.NotificationHelper;
import com.melbeno.forza.util.PreferenceHelper;
import com.melbeno.forza.util.StringHelper;
import com.melbeno.forza.util.SystemLog;

import java.util.HashMap;

/**
 * Holds the schema constants plus a Context used for preferences and notifications; instances
 * share one DatabaseHelper obtained through getInstance.
 */
public class ServiceCallTable
{
	
	//Table Name and Description
	public static  final String TABLE_NAME    = "svc_call";
	
	/**
	 * MIME types in the Android cursor dir/item form, one for the whole table and one for a single
	 * call row.
	 */
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.mwa.forza.contentprovider.svc_call";
	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.mwa.forza.contentprovider.svc_call";
	public static final Uri CONTENT_URI = Uri.parse( "content://com.melbeno.forza.contentprovider/svc_call" );
	
	//Column Names and Descriptions
	public static final  String ROW_ID        = "_id";
	public static final  String SUBJECT        = "Subject";
	public static final  String DESCRIPTION      = "Description";
	public static final  String STATUS_ID       = "StatusID";
	public static final  String LOCAL_STATUS_ID = "LocalStatusID";
	public static final  String STATUS       = "Status";
	public static final  String MODEL       = "Model";
	public static final  String INTERNAL_SN     = "InternalSN";
	public static final  String MANUF_SN      = "ManufSN";
	public static final  String CONTRACT_ID    = "ContractID";
	public static final  String ITEM_CODE      = "ItemCode";
	public static final  String ITEM_NAME      = "ItemName";
	public static final  String CONTACT_CODE    = "ContactCode";
	public static final  String CONTACT_NAME    = "ContactName";
	public static final  String CALLER       = "Caller";
	public static final  String CONTACT_PHONE   = "Tel1";
	public static final  String CUSTOMER_NAME    = "CustomerName";
	public static final  String CUSTOMER_PHONE   = "Phone1";
	public static final  String STREET       = "Street";
	public static final  String BLOCK        = "Block";
	public static final  String STREET_NO      = "StreetNo";
	public static final  String CITY         = "City";
	public static final  String STATE        = "State";
	public static final  String ZIP         = "ZipCode";
	public static final  String COUNTRY      = "County";
	public static final  String MACHINE_LOC    = "MachineLocation";
	public static final  String BUILDING      = "Building";
	public static final  String PRIORITY      = "Priority";
	public static final  String CALL_TYPE      = "CallType";
	public static final  String PROBLEM_TYPE    = "ProblemType";
	/**
	 * The *Long time columns are INTEGER; the cursor reader parses them with Long.parseLong and
	 * treats an empty value as 0 for all of them except OpenTimeLong.
	 */
	public static final  String OPEN_TIME      = "OpenTimeLong";
	public static final  String DISP_TIME      = "DispTimeLong";
	public static final  String ETA_TIME      = "EtaTimeLong";
	public static final  String ETA_RANGE      = "EtaRange";
	public static final  String ARRIVE_TIME    = "ArriveTimeLong";
	public static final  String ASSIST       = "assist";
	public static final  String MILES_DRIVEN    = "milesDriven";
	public static final  String TRAVEL_TIME    = "travelTime";
	public static final  String SOLUTION      = "solutionCode";
	public static final  String CANCEL_COM     = "cancelComment";
	public static final  String OVERRIDE_CALL    = "OverrideCall";
	public static final  String FULL_ADDRESS    = "FullAddress";
	public static final  String FORWARD_COM    = "forwardComment";
	public static final  String FORWARD_DEST    = "forwardDest";
	public static final  String PO_NUMBER      = "poNumber";
	public static final  String CLOSE_STATUS    = "closeStatus";
	public static final  String RESOLUTION     = "resolution";
	public static final  String COMPLETE_TIME   = "completeTime";
	public static final  String SC_ARRIVE_TIME   = "scanArriveTime";
	public static final  String SC_COMP_TIME    = "scanCompleteTime";
	public static final  String SCHEDULE_ID     = "ScheduleID";
	public static final  String INS_ID       = "InsId";
	public static final  String WARRANTY_COUNT   = "WarrantyCount";
	public static final  String SHIP_NOTES     = "ShipNotes";
	public static final  String SHIP_METHOD    = "ShipMethod";
	public static final  String SHIP_DESTINATION = "ShipDestination";
	public static final  String SHIP_TO_ID     = "ShipToCode";
	/**
	 * FLOAT columns; a value of 0 in both is what doesServiceCallHaveCoordinates treats as having
	 * no coordinates.
	 */
	public static final  String LATITUDE      = "latitude";
	public static final  String LONGITUDE      = "longitude";
	/**
	 * Stored as 1 or 0; getData writes call.mapped that way, and the reader treats only 1 as true.
	 */
	public static final  String MAPPED       = "mapped"; 
	public static final  String SELECTED_WHSE_LOCATION_NAME = "selectedWarehouseLocationName";
	public static final  String SELECTED_WHSE_LOCATION_CODE = "selectedWarehouseLocationCode";
	public static final  String PART_NOTE      = "partNote";

	
	//SAP Variables Descriptions
	public static final String CALL_ID       	= "CallID";
	public static final String OPEN_DATE_SAP		= "OpenDate";
	public static final String OPEN_TIME_SAP		= "OpenTime";
	public static final String DISP_DATE_SAP		= "DispDate";
	public static final String DISP_TIME_SAP		= "DispTime";
	public static final String ETA_DATE_SAP		= "EtaDate";
	public static final String ETA_TIME_SAP		= "EtaTime";
	public static final String ARRIVE_DATE_SAP	= "ArriveDate";
	public static final String ARRIVE_TIME_SAP	= "ArriveTime";

	//Table Create String
	public static final String TABLE_CREATE =
		    "CREATE TABLE IF NOT EXISTS "+ TABLE_NAME +" (" 
		    						+ ROW_ID + " INTEGER PRIMARY KEY, "
		    						+ SUBJECT+" VARCHAR, "
		    						+ DESCRIPTION +" VARCHAR, "
		    						+ STATUS_ID +" INTEGER, "
		    						+ LOCAL_STATUS_ID +" INTEGER, "
		    						+ STATUS +" VARCHAR, "
		    						+ MODEL +" VARCHAR, "		
		    						+ INTERNAL_SN +" VARCHAR, "
		    						+ MANUF_SN +" VARCHAR, "
		    						+ CONTRACT_ID +" INTEGER, "
		    						+ ITEM_CODE+" VARCHAR, "
		    						+ ITEM_NAME+" VARCHAR, "
		    						+ CONTACT_CODE +" INTEGER, "
		    						+ CONTACT_NAME +" VARCHAR, "
		    						+ CALLER +" VARCHAR, "
		    						+ CONTACT_PHONE +" VARCHAR, "
		    						+ CUSTOMER_NAME +" VARCHAR, "
		    						+ CUSTOMER_PHONE +" VARCHAR, "
		    						+ STREET +" VARCHAR, "
		    						+ BLOCK +" VARCHAR, "		
		    						+ STREET_NO +" VARCHAR, "
		    						+ CITY +" VARCHAR, "
		    						+ STATE +" VARCHAR, "
		    						+ ZIP +" VARCHAR, "
		    						+ COUNTRY +" VARCHAR, "
		    						+ MACHINE_LOC +" VARCHAR, "		
		    						+ BUILDING +" VARCHAR, "
		    						+ PRIORITY +" VARCHAR, "
		    						+ CALL_TYPE +" VARCHAR, "
		    						+ PROBLEM_TYPE +" VARCHAR, "
		    						+ SOLUTION +" VARCHAR, "
		    						+ CANCEL_COM +" VARCHAR, "
		    						+ FORWARD_COM +" VARCHAR, "
		    						+ FORWARD_DEST +" VARCHAR, "
		    						+ PO_NUMBER +" VARCHAR, "		
		    						+ PART_NOTE +" VARCHAR, "
		    						+ CLOSE_STATUS +" VARCHAR, "
		    						+ RESOLUTION +" VARCHAR, "
		    						+ OPEN_TIME +" INTEGER, "
		    						+ DISP_TIME +" INTEGER, "
		    						+ ETA_TIME +" INTEGER, "
		    						+ ETA_RANGE +" INTEGER, "
		    						+ ARRIVE_TIME +" INTEGER, "
		    						+ ASSIST +" VARCHAR, "		
		    						+ MILES_DRIVEN +" INTEGER, "
		    						+ TRAVEL_TIME +" INTEGER, "
		    						+ COMPLETE_TIME+" INTEGER, "
		    						+ SC_ARRIVE_TIME +" INTEGER, "		
		    						+ SC_COMP_TIME +" INTEGER, "
		    						+ SCHEDULE_ID +" INTEGER, "
		    						+ INS_ID +" INTEGER, "
		    						+ SHIP_TO_ID +" VARCHAR, "
		    						+ SHIP_METHOD +" VARCHAR, "
		    						+ SHIP_DESTINATION +" VARCHAR, "
		    						+ SHIP_NOTES +" VARCHAR, "		
		    						+ WARRANTY_COUNT +" INTEGER, "
		    						+ LATITUDE+" FLOAT, "
		    						+ LONGITUDE + " FLOAT, "
		    						+ OVERRIDE_CALL +" VARCHAR, "
		    						+ FULL_ADDRESS +" VARCHAR, "
		    						+ SELECTED_WHSE_LOCATION_CODE +" VARCHAR, "		
		    						+ SELECTED_WHSE_LOCATION_NAME +" VARCHAR, "
		    						+ MAPPED + " INTEGER);";

	/**
	 * Projection for full-row queries, holding every column of TABLE_CREATE. Because TABLE_CREATE
	 * uses CREATE TABLE IF NOT EXISTS, a column added there does not appear in an existing
	 * database, and listing such a column here makes SQLite reject these queries on that database.
	 * Both readers match columns by name, so the order here does not matter to them.
	 */
	public static String[] keys	= {ROW_ID,SUBJECT,DESCRIPTION,STATUS_ID,LOCAL_STATUS_ID, STATUS,   MODEL,   INTERNAL_SN,  MANUF_SN,  CONTRACT_ID,ITEM_CODE,  ITEM_NAME,CONTACT_CODE,CONTACT_NAME,CALLER,  CONTACT_PHONE,CUSTOMER_NAME ,CUSTOMER_PHONE,STREET,BLOCK,STREET_NO,CITY,STATE,ZIP,COUNTRY,MACHINE_LOC,BUILDING,PRIORITY,CALL_TYPE,PROBLEM_TYPE,OPEN_TIME,DISP_TIME,ETA_TIME,ETA_RANGE,ARRIVE_TIME,ASSIST,MILES_DRIVEN,TRAVEL_TIME,SOLUTION,CANCEL_COM, OVERRIDE_CALL,FULL_ADDRESS,FORWARD_COM,FORWARD_DEST,PO_NUMBER,CLOSE_STATUS,RESOLUTION,COMPLETE_TIME,SC_ARRIVE_TIME,SC_COMP_TIME,SCHEDULE_ID,INS_ID,SHIP_TO_ID ,SHIP_METHOD ,SHIP_DESTINATION, SHIP_NOTES,WARRANTY_COUNT,LATITUDE,LONGITUDE, MAPPED, SELECTED_WHSE_LOCATION_NAME,SELECTED_WHSE_LOCATION_CODE, PART_NOTE  };

	/**
	 * Sort selectors for getOrderBy; SORT_STATUS is 0 and the others run from 1 to 5.
	 */
	public static final int  SORT_PRIOR = 1;
	public static final int  SORT_ID = 2;
	public static final int  SORT_OPEN = 3;
	public static final int  SORT_BUSINESSPARTNER = 4;
	public static final int  SORT_ETA = 5;
	public static final int  SORT_STATUS = 0;

	/**
	 * Empty until a ServiceCallTable is constructed. The constructor sets it to a locked-status
	 * test sorted DESC, so rows whose local status is in ServiceCall.LOCK_STATUSES (test true,
	 * value 1) come before the rest (value 0).
	 */
	public static String  ORDER_BASE = "";
	public static String ORDER_ID = ROW_ID + " ASC";
	/**
	 * Ranks High, Medium and Low as 1, 2 and 3, and any other priority, NULL included, as 4, then
	 * breaks ties by _id; for example, a Low call with id 3 sorts after a Medium call with id 9.
	 */
	public static String ORDER_PRIOR = "CASE " + PRIORITY + " WHEN 'High' THEN 1" + " WHEN 'Medium' THEN 2 WHEN 'Low' THEN 3 ELSE 4 END, " + ROW_ID;
	public static String ORDER_LOCAL_STATUS = LOCAL_STATUS_ID + " ASC";
	public static String ORDER_OPEN = OPEN_TIME + " ASC";
	public static String ORDER_CUST = CUSTOMER_NAME + " ASC";
	/**
	 * Puts calls whose EtaTimeLong is 0 last, because the CASE gives them 1, then orders the rest
	 * by ETA ascending; for example, ETAs 0, 500 and 200 sort as 200, 500, 0.
	 */
	public static String ORDER_ETA = "CASE WHEN " + ETA_TIME + " IS 0 THEN 1 ELSE 0 END, " + ETA_TIME + " ASC";
	/**
	 * Kept for the PreferenceHelper and NotificationHelper instances created in updateTable and
	 * insertNewServiceCall.
	 */
	private Context context;
	private DatabaseHelper helper;
	
    /**
     * Takes the shared DatabaseHelper and refills the static ORDER_BASE from
     * ServiceCall.LOCK_STATUSES; every construction writes the same string again.
     */
    public ServiceCallTable( Context context )
    {
         this.context = context;
         helper = DatabaseHelper.getInstance( context );      
         ORDER_BASE = "(" + LOCAL_STATUS_ID + " in " + StringHelper.createSQLInFromArray(ServiceCall.LOCK_STATUSES) + ") DESC";
    }
    
	/**
	 * Builds an ORDER BY clause from ORDER_BASE followed by the key chosen by sort; for SORT_OPEN
	 * it yields ORDER_BASE + ", OpenTimeLong ASC". A sort value outside 0 to 5 matches no case and
	 * returns ORDER_BASE alone.
	 */
	public static String getOrderBy(int sort) {
		String order_by = ORDER_BASE;
		switch (sort)
		{
		case SORT_OPEN:
			order_by += ", " + ORDER_OPEN;
			break;
		case SORT_BUSINESSPARTNER:
			order_by += ", " + ORDER_CUST;
			break;
		case SORT_ID:
			order_by += ", " + ORDER_ID;
			break;
		case SORT_PRIOR:
			order_by += ", " + ORDER_PRIOR;
			break;
		case SORT_STATUS:
			// Sorting by status orders by LocalStatusID, not by StatusID.
			order_by += ", " + ORDER_LOCAL_STATUS;
			break;
		case SORT_ETA:
			order_by += ", " + ORDER_ETA;
			break;
		}
		return order_by;
	}
    
    /**
     * Maps each ServiceCall field written below to its column. The six columns closeStatus,
     * ShipNotes, ShipMethod, ShipDestination, OverrideCall and partNote are not set, so they stay
     * unchanged when these values update an existing row and are NULL after an insert.
     */
    public static ContentValues getData(ServiceCall call) {
        ContentValues data = new ContentValues();   
        // callID becomes the primary key, so the stored _id is the call's own id, and the per-call
        // URIs built from callID address this row.
        data.put(ROW_ID,  call.callID);
        data.put(SUBJECT,   call.subject);
        data.put(DESCRIPTION, call.description);
        data.put( STATUS_ID, call.statusID);
        // LocalStatusID gets the same statusID as StatusID, so writing these values sets both
        // columns to one status.
        data.put( LOCAL_STATUS_ID , call.statusID);       
        data.put(STATUS,   call.status);
        data.put(MODEL,  call.model);
        data.put(INTERNAL_SN,  call.internalSN);
        data.put(MANUF_SN, call.manufSN);
        data.put(CONTRACT_ID, call.contractID);
        data.put(ITEM_CODE, call.itemCode);
        data.put(ITEM_NAME, call.itemName);
        data.put(CONTACT_CODE, call.contactCode);
        data.put(CONTACT_NAME, call.contactName);
        data.put(CALLER,  call.caller);
        data.put(CONTACT_PHONE,  call.contactPhone);
        data.put(CUSTOMER_NAME, call.customerName);
        data.put(CUSTOMER_PHONE,  call.customerPhone);
        data.put(STREET, call.street);
        data.put(BLOCK,  call.block);
        data.put(STREET_NO,  call.streetNO);
        data.put(CITY,  call.city);
        data.put(STATE,  call.state);
        data.put(ZIP,  call.zip);
        data.put(COUNTRY,  call.country);
        data.put(MACHINE_LOC,  call.machineLocation);
        data.put(BUILDING,  call.building);
        data.put(PRIORITY,  call.priority);
        data.put(CALL_TYPE,  call.callType);
        data.put(PROBLEM_TYPE, call.problemType);
        data.put(OPEN_TIME,  call.openTime);
        data.put(DISP_TIME,  call.dispatchTime);
        data.put(ETA_TIME,  call.etaTime);
        data.put(ETA_RANGE,  call.etaRange);
        data.put(ARRIVE_TIME,  call.arriveTime);
        data.put(ASSIST,  call.assist);
        data.put(MILES_DRIVEN,  call.milesDriven);
        data.put(TRAVEL_TIME,  call.travelTime);
        data.put(SOLUTION,  call.solutionCode);
        data.put(CANCEL_COM,  call.cancelComment);
        data.put(FORWARD_COM,  call.forwardComment);
        data.put(FORWARD_DEST,  call.forwardDest);
        data.put(PO_NUMBER,  call.poNumber);
        data.put(RESOLUTION,  call.resolution);
        data.put(COMPLETE_TIME, call.completeTime );
        data.put(SC_ARRIVE_TIME, call.scanArriveTime );
        data.put(SC_COMP_TIME, call.scanCompleteTime );
        data.put(SCHEDULE_ID, call.scheduleID );
        data.put(INS_ID, call.insID);
        data.put(WARRANTY_COUNT , call.warrantyCount);        
        data.put(SHIP_TO_ID , call.shipToId );
        // Coordinates are always written as 0.0 here, so any row written from getData reads as
        // having no coordinates in doesServiceCallHaveCoordinates until
        // updateServiceCallCoordinates stores real ones.
        data.put(LATITUDE , 0.0 );
        data.put(LONGITUDE , 0.0 );
        data.put(MAPPED , call.mapped?1:0);
        data.put(SELECTED_WHSE_LOCATION_CODE, call.selectedWarehouseLocationCode);
        data.put(SELECTED_WHSE_LOCATION_NAME , call.selectedWarehouseLocationName);
        // The address text comes from ServiceCall.getAddressStr and is computed when the values
        // are built.
        data.put(FULL_ADDRESS, call.getAddressStr());
        
        return data;
	}

	/**
	 * Inserts straight into the database, bypassing the ContentResolver; returns the new row id,
	 * or -1 as SQLiteDatabase.insert does on failure.
	 */
	public long doInsert( ContentValues values )
    {
         return helper.getWritableDatabase().insert( TABLE_NAME, null, values );
    }

	
	/**
	 * Deletes matching rows directly and returns how many were removed; a null where clause
	 * deletes every row, as emptyTable relies on.
	 */
	public int doDelete( String where, String[] args )
	{
		return helper.getWritableDatabase().delete(TABLE_NAME, where, args);
	}   
	
	/**
	 * Direct update that returns the number of rows changed.
	 */
	public int doUpdate( ContentValues values, String where, String[] args )
    {
        SQLiteDatabase dbHelper = helper.getWritableDatabase();
        return dbHelper.update(TABLE_NAME, values, where,args);
    }	
    
	/**
	 * Every row, with the columns in keys, unfiltered and in no set order.
	 */
	public Cursor getServiceCalls(  )
	{
		return helper.getWritableDatabase().query(TABLE_NAME, keys, null, null, null, null, null);
	}
	/**
	 * Pass-through to SQLiteDatabase.query, so any argument may be null to mean no filter,
	 * grouping or ordering; orderBy can take the string from getOrderBy.
	 */
	public Cursor getServiceCalls( String[] projection, String selection, String[] selectionArgs, String groupBy, String having, String orderBy )
	{
		return helper.getWritableDatabase().query(TABLE_NAME, projection, selection, selectionArgs, groupBy, having, orderBy);
	}
	/**
	 * Selects the row whose _id equals callID, bound as an argument. The cursor starts before its
	 * first row, so callers must move it, and they must also close it.
	 */
	public Cursor getServiceCallCursor( String callID )
	{
	    SQLiteDatabase dbHelper = helper.getWritableDatabase();
	    return dbHelper.query( TABLE_NAME, keys, ROW_ID + "=?", new String[] { String.valueOf(callID) }, null, null, null );
	   
	}	
	
	/**
	 * Fills a ServiceCall from the row the cursor is on now, so the caller must position it first.
	 * Each column is matched by name, case-insensitively, and the first matching branch sets the
	 * field. Columns with no branch, such as EtaRange, assist, travelTime, cancelComment,
	 * OverrideCall, FullAddress and closeStatus, are skipped. Numeric columns are read as strings
	 * and then parsed.
	 */
	public ServiceCall getServiceCallModelFromCursor( Cursor cursor ) {
		ServiceCall call = new ServiceCall();
		 
		 // A single try wraps the whole loop. A column whose value fails to parse, for example a
		 // NULL ScheduleID that hands null to Integer.parseInt, ends the loop; the catch logs it,
		 // and the call comes back with only the fields set before that column.
		 try {
		     for( int loop = 0; loop < cursor.getColumnCount(); loop++ )
		     {
		          String column_name = cursor.getColumnName( loop );
		          
		
		          if( column_name.equalsIgnoreCase( STREET ) ) //street
		          {    call.street = cursor.getString( loop ); }
		          else
		          if( column_name.equalsIgnoreCase( ROW_ID ) ) //callID
		          {    call.callID = cursor.getString( loop ); }
		          else
		          if( column_name.equalsIgnoreCase( SCHEDULE_ID ) ) //scheduleID
		          {    call.scheduleID = Integer.parseInt( cursor.getString( loop )) ;   }
		          else
		          if( column_name.equalsIgnoreCase( CUSTOMER_NAME ) ) //customerName
		          {    call.customerName = cursor.getString( loop ); }
		          else
		          if( column_name.equalsIgnoreCase( CITY ) ) //city
		          {    call.city = cursor.getString( loop ); }
		          else
		          if( column_name.equalsIgnoreCase( ZIP ) ) //zip
		          {    call.zip = cursor.getString( loop ); }
		          else
		          if( column_name.equalsIgnoreCase( BUILDING ) ) //building
		          {    call.building = cursor.getString( loop ); }
		          else
		          if( column_name.equalsIgnoreCase( BLOCK ) ) //block
		          {    call.block = cursor.getString( loop ); }
		          else
		          if( column_name.equalsIgnoreCase( STATE ) ) //state
		          {    call.state = cursor.getString( loop ); }
		          else
		          if( column_name.equalsIgnoreCase( STREET_NO ) ) //streetNO
		          {    call.streetNO = cursor.getString( loop ); }
		          else
		          if( column_name.equalsIgnoreCase( CALLER ) ) //caller
		          {    call.caller = cursor.getString( loop ); }
		          else
		          if( column_name.equalsIgnoreCase( CONTACT_NAME ) ) //contactName
		          {    call.contactName = cursor.getString( loop ); }
		          else
		          if( column_name.equalsIgnoreCase( CONTACT_CODE ) ) //contactCode
		          {    call.contactCode = Integer.parseInt( cursor.getString( loop ) ); }
		          else
		          if( column_name.equalsIgnoreCase( CONTRACT_ID ) ) //contractID
			      {    call.contractID = Integer.parseInt( cursor.getString( loop ) ); }
		  		  else
		          if( column_name.equalsIgnoreCase( MAPPED ) ) 
			      {    
		        	  // Only the text "1" reads as true; "0" or any other integer reads as false.
		        	  call.mapped = Integer.parseInt(cursor.getString(loop)) == 1; 
		  		  }
			      else
		          if( column_name.equalsIgnoreCase( STATUS_ID ) ) //status
		          {    call.statusID = Integer.parseInt( cursor.getString( loop ) ); }
		          else
		          if( column_name.equalsIgnoreCase( INTERNAL_SN ) ) //internalSN
		          {    call.internalSN = cursor.getString( loop ); }
		          else
		          if( column_name.equalsIgnoreCase( MODEL ) ) //model
		          {    call.model = cursor.getString( loop ); }
		          else
		          if( column_name.equalsIgnoreCase( ITEM_CODE ) ) //itemCode
		          {    call.itemCode = cursor.getString( loop ); }
		          else
		          if( column_name.equalsIgnoreCase( ITEM_NAME ) ) //Item Name
			      {    call.itemName = cursor.getString( loop ); }
			      else		 
		          if( column_name.equalsIgnoreCase( DESCRIPTION ) ) //Description
		          {    call.description = cursor.getString( loop ); }
			      else		
		          if( column_name.equalsIgnoreCase( MILES_DRIVEN ) ) //miles driven
		          {    call.milesDriven = Double.parseDouble( cursor.getString( loop ) ); }
		          else
		          if( column_name.equalsIgnoreCase( MANUF_SN ) ) //manufacturer serial number
		          {    call.manufSN = cursor.getString( loop ); }
		          else
		          if( column_name.equalsIgnoreCase( MACHINE_LOC ) ) //machine location
		          {    call.machineLocation = cursor.getString( loop ); }
		          else
		          if( column_name.equalsIgnoreCase( CUSTOMER_PHONE ) ) //customer phone number
		          {    call.customerPhone = cursor.getString( loop ); }
		          else
		          if( column_name.equalsIgnoreCase( RESOLUTION ) ) //resolution
		          {    call.resolution = cursor.getString( loop ); }
		          else
		          if( column_name.equalsIgnoreCase( SHIP_DESTINATION ) ) //shipTo destination
		          {    call.shipDestination = cursor.getString( loop ); }
		          else
		          if( column_name.equalsIgnoreCase( SHIP_METHOD ) ) //shipTo method
		          {    call.shipMethod = cursor.getString( loop ); }
		          else
		          if( column_name.equalsIgnoreCase( SUBJECT ) ) //subject
		          {    call.subject = cursor.getString( loop ); }
		          else
		          if( column_name.equalsIgnoreCase( PRIORITY ) ) //priority
		          {    call.priority = cursor.getString( loop ); }
		          else
		          if( column_name.equalsIgnoreCase( COUNTRY ) ) //Country
		          {    call.country = cursor.getString( loop ); }
		          else
		          if( column_name.equalsIgnoreCase( CONTACT_PHONE ) ) //contact phone number
		          {    call.contactPhone = cursor.getString( loop ); }
		          else
		          if( column_name.equalsIgnoreCase( CONTACT_NAME ) ) //contact name
		          {    call.contactName = cursor.getString( loop ); }
		          else
		          if( column_name.equalsIgnoreCase( SELECTED_WHSE_LOCATION_CODE ) ) 
		  		  {    call.selectedWarehouseLocationCode = cursor.getString( loop ); }		
  		  		  
	              else
	          if( column_name.equalsIgnoreCase( SELECTED_WHSE_LOCATION_NAME ) ) 
	          {    call.selectedWarehouseLocationName = cursor.getString( loop ); }
			  
	          else
	          if( column_name.equalsIgnoreCase( PART_NOTE ) ) 
	          {    call.partNote = cursor.getString( loop ); }
			  
			  else  if( column_name.equalsIgnoreCase( LOCAL_STATUS_ID ) ) 
		      {    
				 // LocalStatusID is read separately from StatusID, although getData writes both
				 // from the same value.
				 call.localStatusID =  Integer.parseInt( cursor.getString( loop ) );
				} else
			  if( column_name.equalsIgnoreCase( LONGITUDE ) ) 
              {    
		    	// Empty or NULL text gives 0, the value treated as "no coordinate" elsewhere; for
		    	// example, "-97.5" parses to -97.5f.
		    	call.longitude = TextUtils.isEmpty( cursor.getString( loop ) ) ? 0 : Float.parseFloat(cursor.getString(loop));
			  }
			  
			  else if( column_name.equalsIgnoreCase( LATITUDE ) )
	          { 
				  call.latitude = TextUtils.isEmpty( cursor.getString( loop ) ) ? 0 : Float.parseFloat(cursor.getString(loop));
			  }

	          else
	          if( column_name.equalsIgnoreCase( WARRANTY_COUNT ) ) //warranty count
	          {    call.warrantyCount = TextUtils.isEmpty( cursor.getString( loop ) ) ? 0 : Integer.parseInt( cursor.getString( loop ) ); }
	          else
	          
	          if( column_name.equalsIgnoreCase( SHIP_TO_ID ) ) //shipToId
	          {    call.shipToId = cursor.getString( loop ); }
	          else

	          if( column_name.equalsIgnoreCase( INS_ID ) ) //insId
	          {    call.insID = TextUtils.isEmpty( cursor.getString( loop ) ) ? 0 : Integer.parseInt( cursor.getString( loop ) ); }
	          else

	          if( column_name.equalsIgnoreCase( SC_ARRIVE_TIME ) ) //scanArriveTime
	          {    call.scanArriveTime = TextUtils.isEmpty( cursor.getString( loop ) ) ? 0 :  Long.parseLong( cursor.getString( loop ) ); }
	          else
	          
	          if( column_name.equalsIgnoreCase( SC_COMP_TIME ) ) //scanCompleteTime
	          {    call.scanCompleteTime = TextUtils.isEmpty( cursor.getString( loop ) ) ? 0 : Long.parseLong( cursor.getString( loop ) ); }
	          else

	          if( column_name.equalsIgnoreCase( SC_ARRIVE_TIME ) ) //scanArriveTime
	          {    call.scanArriveTime = TextUtils.isEmpty( cursor.getString( loop ) ) ? 0 :  Long.parseLong( cursor.getString( loop ) ); }
	          else
		          
		      if( column_name.equalsIgnoreCase( COMPLETE_TIME ) ) //completeTime
		      {    call.completeTime = TextUtils.isEmpty( cursor.getString( loop ) ) ? 0 :Long.parseLong( cursor.getString( loop ) ); }
		      else	
	          
		      if( column_name.equalsIgnoreCase( OPEN_TIME ) ) //openTime
		      {    call.openTime = Long.parseLong(cursor.getString( loop )) ; }
		      else
		      if( column_name.equalsIgnoreCase( DISP_TIME ) ) //dispTime
		      {    call.dispatchTime = TextUtils.isEmpty( cursor.getString( loop ) ) ? 0 : Long.parseLong( cursor.getString( loop ) ); }
		      else
		      if( column_name.equalsIgnoreCase( ARRIVE_TIME ) ) //arriveTime
		      {    call.arriveTime = TextUtils.isEmpty( cursor.getString( loop ) ) ? 0 : Long.parseLong( cursor.getString( loop ) ); }
		      else
		      if( column_name.equalsIgnoreCase( ETA_TIME ) ) //etaTime
              {    call.etaTime = TextUtils.isEmpty( cursor.getString( loop ) ) ? 0 : Long.parseLong( cursor.getString( loop ) ); }
	          else
              if( column_name.equalsIgnoreCase( SHIP_NOTES ) ) //shipping notes
	          {    call.shipNotes = cursor.getString( loop ); }
	          else
	          if( column_name.equalsIgnoreCase( STATUS ) ) //status
	          {    call.status = cursor.getString( loop ); }
	          else
	          if( column_name.equalsIgnoreCase( PO_NUMBER ) ) //PO number
	          {    call.poNumber = cursor.getString( loop ); }
	          else
	          if( column_name.equalsIgnoreCase( FORWARD_COM ) ) //forward comment
	          {    call.forwardComment = cursor.getString( loop ); }
	          else
	          if( column_name.equalsIgnoreCase( FORWARD_DEST ) ) //forward destination
	          {    call.forwardDest = cursor.getString( loop ); }
	          else
	          if( column_name.equalsIgnoreCase( SOLUTION ) ) //solution code
	          {    call.solutionCode = cursor.getString( loop ); }
	          else
	          if( column_name.equalsIgnoreCase( PROBLEM_TYPE ) ) //problem type
	          {    call.problemType = cursor.getString( loop ); }
	          else
	          if( column_name.equalsIgnoreCase( CALL_TYPE ) ) //call type
	          {    call.callType = cursor.getString( loop ); }

             }
		 } 
		 catch( Exception e )
	     { SystemLog.LogException(TABLE_NAME, "Failed to get Service Call object from cursor.", e); }
	        
         // Returned even after a caught failure, partly filled; the only sign of the failure is
         // the log entry.
         return call;
	}

	/**
	 * Deletes directly through the database, not through the provider URI that updateTable uses
	 * for its deletes.
	 */
	public void removeServiceCall(String id)
	{
	     helper.getWritableDatabase().delete(TABLE_NAME, ROW_ID + "=?", new String[] { String.valueOf(id) });
	}
	
	/**
	 * Updates one call through the ContentResolver, passing the id both in the URI and as a
	 * literal _id=id where clause; id 42 gives .../svc_call/42 and "_id=42". Returns true only
	 * when exactly one row changed, so both 0 rows (unknown id) and more than one row give false.
	 */
	public boolean updateServiceCall(int id, ContentValues row)
	{
		String query = ROW_ID + "=" + id;
		Uri uri = Uri.parse(CONTENT_URI.toString() + "/" + id);
		
		int retVal = ForzaApp.ContentResolver().update(uri, row, query, null);
		
		return retVal == 1;
	}
	
	/**
	 * Same as the int version, with the string id concatenated as given into both the URI and the
	 * where clause.
	 */
	public boolean updateServiceCall(String id, ContentValues row) {
		
		String query = ROW_ID + "=" + id;
		Uri uri = Uri.parse(CONTENT_URI.toString() + "/" + id);
		
		int num = ForzaApp.ContentResolver().update(uri, row, query, null);
		
		return num == 1;
	}
	
	/**
	 * Writes only StatusID and the status text and leaves LocalStatusID as it was, whereas getData
	 * sets both.
	 */
	public boolean updateCallState(int call_id, int statusID, String statusText)
	{
		ContentValues data = new ContentValues();
		data.put(STATUS_ID, statusID);
		data.put(STATUS, statusText);
		
		String where = ROW_ID + "=" + call_id;
		Uri uri = Uri.parse(CONTENT_URI.toString() + "/" + call_id);
		
		int retVal = ForzaApp.ContentResolver().update(uri, data, where, null);
		
		return retVal == 1;          
	}
	
	/**
	 * Rows whose LocalStatusID is in ServiceCall.LOCK_STATUSES, the same set ORDER_BASE moves to
	 * the top; the caller moves and closes the cursor.
	 */
	public Cursor getActiveCall(  )
	{
	    SQLiteDatabase dbHelper = helper.getWritableDatabase();
	    String query = LOCAL_STATUS_ID  + " in " + StringHelper.createSQLInFromArray(ServiceCall.LOCK_STATUSES);
	    return dbHelper.query( TABLE_NAME, keys, query , null, null, null, null );
	}
	
	/**
	 * Returns the text of the named column in the cursor's current row, matched
	 * case-insensitively, or null when no column matches. With duplicate names the last match
	 * wins, because the loop never stops early.
	 */
	public static String getValue(Cursor cursor, String cname ) 
	{
	    //Get the information from the given cursor
	    String toReturn = null;
	    
	    for( int loop = 0; loop < cursor.getColumnCount(); loop++ )
	    {
	         String column_name = cursor.getColumnName( loop );
	         if( column_name.equalsIgnoreCase( cname ) )
	         {    toReturn = cursor.getString( loop ); }
	    }   
	    
	    return toReturn; 
	}
	
	/**
	 * Removes every row directly, since a null where clause in SQLiteDatabase.delete matches all
	 * rows.
	 */
	public void emptyTable()
	{
		helper.getWritableDatabase().delete(TABLE_NAME, null, null);
	}
	

    /**
     * Clears a call's completion data in three places: meter entries through MeterTable, the
     * completion columns of the call's row, and the submission entries kept by PreferenceHelper.
     */
    public static void resetCallSubmission(String callID, Context context) {
    	
    	Cursor meters = MeterTable.getCallMeters(callID);
    	
    	ContentValues data;
    	// Because moveToFirst runs in the loop header, an empty cursor is already after its last
    	// row, so no meter is reset when the call has none.
    	for(meters.moveToFirst(); !meters.isAfterLast(); meters.moveToNext()) {
     		for( int loop = 0; loop < meters.getColumnCount(); loop++ ) {
         		String column_name = meters.getColumnName( loop );
                 // Every column's value is read, but only the value of the Type column is passed
                 // on, once per meter row.
                 String meterType = meters.getString( loop );
               	if (column_name.equalsIgnoreCase( "Type" )) {
               		MeterTable.resetMeterEntry(callID, meterType);
             	}
         	}
    	}
    	meters.close();
 
    	data = new ContentValues();
    	// The completion columns go back to empty text. When read back by
    	// getServiceCallModelFromCursor, milesDriven parses "0" to 0.0 and the empty completeTime
    	// maps to 0.
    	data.put(ServiceCallTable.MILES_DRIVEN , "0");
    	data.put(ServiceCallTable.RESOLUTION , "");
    	data.put(ServiceCallTable.CLOSE_STATUS , "");
    	data.put(ServiceCallTable.SOLUTION , "");
    	data.put(ServiceCallTable.COMPLETE_TIME, "");
    	data.put(ServiceCallTable.ASSIST, "");
    	data.put( ServiceCallTable.SHIP_NOTES, "");
    	data.put( ServiceCallTable.SHIP_METHOD, "");
    	data.put( ServiceCallTable.SHIP_DESTINATION, "");
    	data.put(ServiceCallTable.PART_NOTE, "");
    	// A fresh instance built on the application context, so this static method can reach
    	// updateServiceCall.
    	ServiceCallTable table = new ServiceCallTable(ForzaApp.getAppContext());
    	table.updateServiceCall(callID, data);
       	
	   // Preference cleanup uses the caller's context. The stored solution index is set to -1, and
	   // the four signature dimension keys are zeroed without any callID, so they are shared by
	   // all calls.
	   PreferenceHelper prefs = new PreferenceHelper( context );
       prefs.setCallConsumeOrderedParts(callID, false);
       prefs.setPreviouslySetCallSolutionIndex( -1 );
       prefs.removeSubmissionEntries( context, callID, "completed_labor" );
       prefs.removeSubmissionEntries( context, callID, "completed_part_ordered" );
       prefs.removeSubmissionEntries( context, callID, "completed_part_used" );
       prefs.removeSubmissionEntries( context, callID, "completed_supplies" );
       prefs.setSignature( null, callID );
       prefs.setSignatureDim( 0, "forza_signature_bytes_dimensions_left");
       prefs.setSignatureDim( 0, "forza_signature_bytes_dimensions_right");
       prefs.setSignatureDim( 0, "forza_signature_bytes_dimensions_top");
       prefs.setSignatureDim( 0, "forza_signature_bytes_dimensions_bottom");
       
	}
    
    /**
     * Merges the server's calls, keyed by call id, into the table. A stored row whose id is
     * missing from the map is deleted unless its StatusID is locked; a locked row stays, and the
     * user is told to contact dispatch. A stored row found in the map is rewritten from the map
     * entry, which is then removed from the map, and whatever remains is inserted as new. For
     * example, with stored rows 1, 2 and 3 and a map of {2, 4}, rows 1 and 3 are deleted if
     * unlocked, 2 is updated and 4 is inserted. The caller's map loses every matched id.
     */
    public void updateTable( HashMap<String, ServiceCall> calls )
    {        
         //For each map entry, check if it is in the database, if it is update 
         //it with the new information or insert it
           
         Cursor cursor = null;

         // Both queries run through the provider with the same projection and no ordering.
         cursor = ForzaApp.ContentResolver().query(CONTENT_URI, keys, null, null, null); 
         // A second cursor over the same rows, advanced once per pass of the loop below, alongside
         // cursor.
         Cursor callcursor = ForzaApp.ContentResolver().query(CONTENT_URI, keys, null, null, null);
         
         if( cursor != null && cursor.moveToFirst() )
         {
              do
              {
                    //Check to see if this call is in the hash map
            	    String callTag = cursor.getString( cursor.getColumnIndex( ROW_ID ) );
            	     
                    // Map keys must equal the _id text as getString returns it, for example "42",
                    // for a stored call to be found.
                    ServiceCall mapCall = calls.get( callTag );
                    
                    if( mapCall == null ) //not a call on the list
                    {
                    	ServiceCall call = getServiceCallModelFromCursor( callcursor );
                    	//check if we had a call in our list that has now been removed
                    	
                    	//Check the stored call status
                    	int server_stat = cursor.getInt(cursor.getColumnIndex(STATUS_ID));
                    	
                    	//check to see if the call is locked
                    	if (ServiceCall.isLocked(server_stat)) {
                    	     // The alert is shown only when an activity is current; either way the
                    	     // locked row is not deleted.
                    	     if (ForzaApp.getCurrentActivity() != null) {
      					        DialogHelper.alertError(ForzaApp.getCurrentActivity(),"Call "+callTag+" Not Found! Please Contact Dispatch.");
						     }

	                    	}  else {
	                    		//just remove
			            		Uri uri = Uri.parse(CONTENT_URI.toString() + "/" + callTag );
			            		// The id also goes into the where clause as _id=id, as in
			            		// updateServiceCall.
			            		String query = ROW_ID + "=" + callTag;
			            		ForzaApp.ContentResolver().delete(uri, query, null);	                    		
	                    	}
                    	} else { //try and update the call regardless, just in case its changed
                            // doServerUpdate receives the stored row (cursor) and whether the
                            // queue is waiting for a server connection, before getData turns the
                            // call into column values.
                            PreferenceHelper prefs = new PreferenceHelper( context );
                            mapCall.doServerUpdate(cursor, prefs.isQueueWaitingForServerConnection());
                       	    //Update This Call
                    		ContentValues data = getData( mapCall );
		            		Uri uri = Uri.parse(CONTENT_URI.toString() + "/" + mapCall.callID );
		            		
		            		// Uses an empty where clause with the id in the URI. A result of 0
		            		// means no row was updated for that id, so the call is inserted
		            		// instead.
		            		int result = ForzaApp.ContentResolver().update(uri, data, "", new String[] {});
		
		            		//if result returns 0 PK was not found, so add to table
		            		if (result == 0) {
		            			SystemLog.LogInfo("ServiceCallTable", "New Call Found");
		            			insertNewServiceCall(mapCall);
		            		}
		            		//remove from hashmap
		            		calls.remove(callTag);
                    	}
                    	// Keeps callcursor moving one row for each pass of cursor.
                    	callcursor.moveToNext();
              } while( cursor.moveToNext() );
              
              cursor.close();
              			
              // The remaining entries had no stored row, so they are inserted, and each insert can
              // raise a notification.
              if (!calls.isEmpty()) {	
            	  for (ServiceCall extccall : calls.values()) {
              		insertNewServiceCall(extccall);
              	}
  			  }
            
         }
         else
         {
        	// There are no stored rows, or no cursor, so every call in the map is treated as new.
        	for (ServiceCall call : calls.values()) {
        		insertNewServiceCall(call);
        	}
        	if (cursor != null) {
        		cursor.close();
        	}
         }
         if (callcursor != null) {
        	 callcursor.close();
         }
        
    }
    /**
     * Inserts through the provider using the per-call URI. The row's _id comes from callID in the
     * values. A call the table did not hold is new to the user, who is notified when Forza is not
     * showing.
     */
    private void insertNewServiceCall(ServiceCall extccall) {
    	// The URI carries the call id, matching the _id value that getData puts in the values.
    	Uri uri = Uri.parse(CONTENT_URI.toString() + "/" + extccall.callID);
    	ContentValues data = getData( extccall );
    	ForzaApp.ContentResolver().insert(uri, data);
    	// Checked once per inserted call, so a batch of new calls builds one NotificationHelper
    	// per call while the app is in the background.
    	if (!new PreferenceHelper(context).isApplictionInForeground()) {
    		new NotificationHelper(context, "Forza Service Call Notification", "New Call Found", NotificationHelper.MESSAGE_NOTIFICATION, 0);
    	}
	}
   
    /**
     * True when the stored latitude and longitude are not both 0, so (0, 12.5) counts as having
     * coordinates; false when no row has this id. A NULL coordinate reaches Float.parseFloat as
     * null, which throws, and nothing here catches it.
     */
    public boolean doesServiceCallHaveCoordinates( String callID )
    {
         //Check to see if the call already has a location
        Cursor call_cursor = getServiceCallCursor(callID);
        boolean flag = false;
        if (call_cursor.moveToFirst()) {
	         String lat =  getValue(call_cursor, LATITUDE);
	         String longd =  getValue(call_cursor, LONGITUDE);
	         float latitude = Float.parseFloat(lat);
	         float longitude = Float.parseFloat(longd);
	         
	         
	         //Now check the local db to see ifthe information is set
	         if (longitude == 0 && latitude == 0) {
	        	 flag = false;
	        } else {
	        	flag = true;
	        }
        }
        call_cursor.close();
        return flag;
    }
    
    public boolean doesServiceCallExist(String callID )
    {
         // Existence is decided by the row count of the id query, and the cursor is closed on both
         // paths.
         Cursor call_cursor = getServiceCallCursor(callID);        
         if (call_cursor !=  null && call_cursor.getCount() > 0) {
        	 call_cursor.close();
         	return true;	 
         }   
         call_cursor.close();
  	     return false;

    }
    
    /**
     * Writes through the provider. The boolean from updateServiceCall is dropped, so an unknown id
     * changes no row and nothing is returned.
     */
    public void updateServiceCallCoordinates( String callID, LatLng coordinates )
    {
         ContentValues data = new ContentValues();
         data.put(ServiceCallTable.LATITUDE, coordinates.latitude);
         data.put(ServiceCallTable.LONGITUDE, coordinates.longitude);
         
         updateServiceCall( callID, data );
    }
    
    
    /**
     * Assumes the call row exists: the result of moveToFirst is not checked, and reading a column
     * from an empty cursor throws. Coordinates are parsed as floats, so a stored double is
     * narrowed before LatLng widens it again.
     */
    public LatLng getServiceCallCoordinates( String callID )
    {
         LatLng toReturn;
         Cursor cursor = getServiceCallCursor( callID );
         
         cursor.moveToFirst();
         
         float lat = Float.parseFloat( getValue( cursor, LATITUDE ) );
         float lon = Float.parseFloat( getValue( cursor, LONGITUDE ) );
         
         cursor.close();
         toReturn = new LatLng( lat, lon );
         
         return toReturn;
    }	
    
}
