package com.melbeno.forza.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.melbeno.forza.model.ServiceCall;
import com.melbeno.forza.model.TechViewModel;
import com.melbeno.forza.util.StringHelper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Holds one row per tech with that tech's active call. _id and Id both hold the tech id.
 */
public class TechViewModelTable extends AbstractTable {
	public static final String TABLE_NAME = "tech_view_model_table";
	public static final String TABLE_CREATE =
			"CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
			"_id VARCHAR PRIMARY KEY, " +
			"Id VARCHAR, " +
			"UserName VARCHAR, " +
			"FirstName VARCHAR, " +
			"LastName VARCHAR, " +
			"FullName VARCHAR, " +
			"ContactNumber VARCHAR, " +
			"CurrentServiceCallsCount VARCHAR, " +
			"CallId VARCHAR, " +
			"ScheduleId VARCHAR, " +
			"StatusName VARCHAR, " +
			"StatusId VARCHAR, " +
			"CustomerCode VARCHAR, " +
			"Address VARCHAR, " +
			"CustomerName VARCHAR"  +
			");";
	
	public static final String TECH_ID = "Id";
	public static final String USERNAME = "UserName";
	public static final String FIRST_NAME = "FirstName";
	public static final String LAST_NAME = "LastName";
	public static final String FULL_NAME = "FullName";
	public static final String CONTACT_NUMBER = "ContactNumber";
	public static final String CURRENT_SERVICE_CALL_COUNT= "CurrentServiceCallsCount";
	public static final String ACTIVECALL_CALL_ID = "CallId";
	public static final String ACTIVECALL_SCHEDULE_ID = "ScheduleId";
	public static final String ACTIVECALL_STATUS_NAME = "StatusName";
	public static final String ACTIVECALL_STATUS_ID= "StatusId";
	public static final String ACTIVECALL_CUSTOMER_CODE = "CustomerCode";
	public static final String ACTIVECALL_ADDRESS = "Address";
	public static final String ACTIVECALL_CUSTOMER_NAME = "CustomerName";
	
	public static String[] keys = new String[] {
		"_id",
		"Id",
		"UserName",
		"FirstName",
		"LastName",
		"FullName",
		"ContactNumber",
		"CurrentServiceCallsCount",
		"CallId",
		"ScheduleId",
		"StatusName",
		"StatusId",
		"CustomerCode",
		"Address",
		"CustomerName"
	};
	
	/**
	 * Constructor.
	 */
	public TechViewModelTable(Context passedContext) {
		// The constructor sets the shared static context and helper that the static methods below
		// rely on, so it must run before any of them. It also rewrites
		// ServiceCallTable.ORDER_BASE.
		context = passedContext;
		helper = DatabaseHelper.getInstance(context);
		
		//Override the ORDER_BASE from the ServiceCallTable.
		ServiceCallTable.ORDER_BASE = "(LocalStatusID in " + StringHelper.createSQLInFromArray(ServiceCall.LOCK_STATUSES) + ") DESC";
	}
	
	/**
	 * This method updates the table with values 
	 * from a techViewModel HashMap.
	 * @param passedTechViewModels A techViewModel hashmap.
	 */
	public static void updateTable(HashMap<String, TechViewModel> passedTechViewModels) {
		//First open a writable connection.
		openWritable();
		
		//Start iterating through all the techs passed.
		ArrayList<TechViewModel> viewModels = new ArrayList<>(passedTechViewModels.values());
		
		// Rows are matched on Id and the table is not emptied first, so techs missing from the map
		// keep their old rows.
		for (TechViewModel viewModel: viewModels) {
			insertOrUpdate(
					TABLE_NAME, //Table name.
					String.format("Id=%s", viewModel.getId()), //Selection
					getData(viewModel)
			);
		}
	}
	
	/**
	 * This method will get the tech view model filtered to 
	 * only return records where the firstname, lastname or
	 * fullname match the passed string.
	 * @param passedString The string to search for.
	 * @return Cursor containing matched view model.
	 */
	public static Cursor getFilteredTechViewModelCursor(String passedString) {
		//First get the escaped search string.
		String searchString = DatabaseUtils.sqlEscapeString("%" + passedString + "%");
		
		//Build the where statement.
		String where = 
				FIRST_NAME + " LIKE " + searchString + " OR " +
				LAST_NAME + " LIKE " + searchString + " OR " +
				FULL_NAME + " LIKE " + searchString;

		//Set the query.
		return db.query(
				TABLE_NAME,
				keys,
				where,
				null,
				null,
				null,
				FIRST_NAME + " ASC"
		);
	}
	
	/**
	 * This method just empties the techViewModel table.
	 */
	public static void emptyTable() {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.delete(TABLE_NAME, null, null);
	}
	
	/**
	 * This method returns a list of techViewModels as a cursor.
	 * @return A cursor pointing to a list of tech view models.
	 */
	public static Cursor getTechViewModelList() {
		SQLiteDatabase db = helper.getWritableDatabase();
		String tableName = TABLE_NAME;
		
		return db.query(tableName, keys, null, null, null, null, FIRST_NAME + " ASC");
	}
	
	/**
	 * This method returns a techViewModel object with passed
	 * ID searched for in the database. A null value is 
	 * returned if a matching ID can not be found.
	 * @param passedTechID A passed techID.
	 * @return A tech view model object based on the passed techID.
	 */
	public static TechViewModel getTechViewModel(String passedTechID) {
		TechViewModel techViewModel = null;
		
		//Start iterating through the list of techViewModels.
		//and try to find a matching tech_id.
		// A non-numeric id throws NumberFormatException before any row is read.
		int techID = Integer.parseInt(passedTechID);
		
		Cursor techCursor = getTechViewModelList();
		techCursor.moveToFirst();

		// This is a linear scan over all rows. It returns null if nothing matches, and the cursor
		// is closed before returning.
		while(!techCursor.isAfterLast()) {
			int tech_ID = techCursor.getInt(techCursor.getColumnIndex(TECH_ID));
			
			if (tech_ID == techID) {
				techViewModel = new TechViewModel();
				techViewModel.setId(tech_ID);
				techViewModel.setUsername(techCursor.getString(techCursor.getColumnIndex(USERNAME)));
				techViewModel.setFirst_name(techCursor.getString(techCursor.getColumnIndex(FIRST_NAME)));
				techViewModel.setLast_name(techCursor.getString(techCursor.getColumnIndex(LAST_NAME)));
				techViewModel.setFull_name(techCursor.getString(techCursor.getColumnIndex(FULL_NAME)));
				techViewModel.setContactNumber(techCursor.getString(techCursor.getColumnIndex(CONTACT_NUMBER)));
				// The count and id columns are declared VARCHAR but read with getInt. SQLite
				// converts numeric text, and text that is not a number reads as 0.
				techViewModel.setCurrentServiceCallsCount(techCursor.getInt(techCursor.getColumnIndex(CURRENT_SERVICE_CALL_COUNT)));
				techViewModel.setActivecall_callId(techCursor.getInt(techCursor.getColumnIndex(ACTIVECALL_CALL_ID)));
				techViewModel.setActivecall_scheduleId(techCursor.getInt(techCursor.getColumnIndex(ACTIVECALL_SCHEDULE_ID)));
				techViewModel.setActivecall_statusId(techCursor.getInt(techCursor.getColumnIndex(ACTIVECALL_STATUS_ID)));
				techViewModel.setActivecall_statusName(techCursor.getString(techCursor.getColumnIndex(ACTIVECALL_STATUS_NAME)));
				techViewModel.setActivecall_customerCode(techCursor.getString(techCursor.getColumnIndex(ACTIVECALL_CUSTOMER_CODE)));
				techViewModel.setActivecall_address(techCursor.getString(techCursor.getColumnIndex(ACTIVECALL_ADDRESS)));
				techViewModel.setActivecall_customerName(techCursor.getString(techCursor.getColumnIndex(ACTIVECALL_CUSTOMER_NAME)));
				break;
			}
			
			techCursor.moveToNext();
		}
	
		techCursor.close();
		return techViewModel;
	}
	
	/**
	 * This method will extract the data from a model object and
	 * format it as a ContentValue, which can be added to the 
	 * database.
	 * @param passedTechViewModel A techViewModel object passed from the controller layer.
	 * @return A ContentValue with the data needed to insert/update.
	 */
	public static ContentValues getData(TechViewModel passedTechViewModel) {
		ContentValues data = new ContentValues();
		
		data.put("_id", passedTechViewModel.getId());
		data.put(TECH_ID, passedTechViewModel.getId());
		data.put(USERNAME, passedTechViewModel.getUsername());
		data.put(FIRST_NAME, passedTechViewModel.getFirst_name());
		data.put(LAST_NAME, passedTechViewModel.getLast_name());
		data.put(FULL_NAME, passedTechViewModel.getFull_name());
		data.put(CONTACT_NUMBER, passedTechViewModel.getContactNumber());
		data.put(CURRENT_SERVICE_CALL_COUNT, passedTechViewModel.getCurrentServiceCallsCount());
		data.put(ACTIVECALL_CALL_ID, passedTechViewModel.getActivecall_callId());
		data.put(ACTIVECALL_SCHEDULE_ID, passedTechViewModel.getActivecall_scheduleId());
		data.put(ACTIVECALL_STATUS_NAME, passedTechViewModel.getActivecall_statusName());
		data.put(ACTIVECALL_STATUS_ID, passedTechViewModel.getActivecall_statusId());
		data.put(ACTIVECALL_CUSTOMER_CODE, passedTechViewModel.getActivecall_customerCode());		
		data.put(ACTIVECALL_ADDRESS, passedTechViewModel.getActivecall_address());		
		data.put(ACTIVECALL_CUSTOMER_NAME, passedTechViewModel.getActivecall_customerName());		
		
		return data;		
	}
	
}
