package com.melbeno.forza.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.melbeno.forza.model.Tech;
import com.melbeno.forza.util.DataHelper;
import com.melbeno.forza.util.SystemLog;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Cached tech list. _id comes from Tech.getUniqueId, while updates match rows on EmpNumber.
 */
public class TechsTable extends AbstractTable {
	public static final String TABLE_NAME = "locate_techs";
	public static final String TAG = "TechsTable";
	
	public static final String TABLE_CREATE =
			"CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
			"_id VARCHAR PRIMARY KEY, " +
			"EmpNumber INTEGER, " +
			"UserNumber INTEGER, " +
			"Branch INTEGER, " +
			"FirstName VARCHAR, " +
			"LastName VARCHAR, " +
			"MiddleName VARCHAR, " +
			"FullName VARCHAR, " +
			"Phone VARCHAR, " +
			"search VARCHAR" +
			");";
	
	public static final String EMPLOYEE_NUMBER = "EmpNumber";
	public static final String USER = "UserNumber";
	public static final String BRANCH = "Branch";
	public static final String FIRST_NAME = "FirstName";
	public static final String LAST_NAME = "LastName";
	public static final String MIDDLE_NAME = "MiddleName";
	public static final String FULL_NAME = "FullName";
	public static final String PHONE= "Phone";
	public static final String SEARCH = "search";
	
	/**
	 * FullName and search are not selected, so readers of these cursors cannot see the full name.
	 */
	public static String[] keys = new String[] {
		"_id",
		"EmpNumber",
		"UserNumber",
		"Branch",
		"FirstName",
		"LastName",
		"MiddleName",
		"Phone"
	};
	
	/**
	 * This method updates the table with values 
	 * from a techList HashMap.
	 * @param passedTechs A tech hashmap.
	 */
	public static void updateTechsList(HashMap<String, Tech> passedTechs) {
		//First open a writable connection.
		openWritable();
		
		//Start iterating through all the techs passed.
		ArrayList<Tech> techs = new ArrayList<>(passedTechs.values());
		
		// This updates in place without emptying the table, so techs dropped from the map are
		// kept.
		for (Tech tech: techs) {
			insertOrUpdate(
					TABLE_NAME, //Table name.
					"EmpNumber=" + tech.getEmployee_num(), //Selection
					getData(tech)
			);
		}
	}
	
	/**
	 * This method just empties the tech list table.
	 */
	public static void emptyTable() {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.delete(TABLE_NAME, null, null);
	}
	
	/**
	 * This method returns a list of techs as a cursor.
	 * @return A cursor pointing to a list of techs.
	 */
	public static Cursor getTechList() {
		SQLiteDatabase db = helper.getWritableDatabase();
		String tableName = TABLE_NAME;
		
		return db.query(tableName, keys, null, null, null, null, LAST_NAME + " ASC");
	}
	
	/**
	 * This method returns a cursor pointing to the techs
	 * that match the passed employee number.
	 * @param employeeNumber The employee number to match.
	 * @return Tech cursor item with passed employee number.
	 */
	public static Cursor getTechWithEmployeeId(int employeeNumber) {
		SQLiteDatabase db = helper.getWritableDatabase();
		String tableName = TABLE_NAME;
		// The employee number is an int, so putting it straight into the SQL text cannot change
		// the query.
		String sel = EMPLOYEE_NUMBER + "=" + employeeNumber;
		
		return db.query(tableName, keys, sel, null, null, null, null);
	}
	
	/**
	 * This method will get the techsModel filtered to 
	 * only return records where the firstname, lastname or
	 * full name match the passed string.
	 * @param passedString The string to search for.
	 * @return Cursor pointing to the matching techs.
	 */
	public static Cursor getFilteredTechList(String passedString) {
		SQLiteDatabase db = helper.getWritableDatabase();
		
		//First get the escaped search string.
		String searchString = DatabaseUtils.sqlEscapeString("%" + passedString + "%");
		
		//Build the where statement.
		String where = FIRST_NAME + " LIKE " + searchString + " OR " + LAST_NAME + " LIKE " + searchString + " OR " + FULL_NAME + " LIKE " + searchString;

		//Set the query.
		return db.query(
				TABLE_NAME,
				keys,
				where,
				null,
				null,
				null,
				LAST_NAME + " ASC"
		);
	}
	
	/**
	 * This method returns a tech list as a model
	 * object based on the passed techList cursor.
	 * @param passedCursor A cursor pointing to a list of techs.
	 * @return ArrayList of techList as a model.
	 */
	public static ArrayList<Tech> getTechListAsModel(Cursor passedCursor) {
		ArrayList<Tech> techs = new ArrayList<>();
		
		passedCursor.moveToFirst();
		
		//Start iterating through all the locate tech records.
		while (!passedCursor.isAfterLast()) {
			Tech tech = new Tech();
			
			try {
				tech.setLast_name(DataHelper.getCursorStringValue(passedCursor, LAST_NAME));
				tech.setFirst_name(DataHelper.getCursorStringValue(passedCursor, FIRST_NAME));
				tech.setMiddle_name(DataHelper.getCursorStringValue(passedCursor, MIDDLE_NAME));
				tech.setPhone(DataHelper.getCursorStringValue(passedCursor, PHONE));
				tech.setBranch(DataHelper.getCursorIntValue(passedCursor, BRANCH));
				tech.setEmployee_num(DataHelper.getCursorIntValue(passedCursor, EMPLOYEE_NUMBER));
				tech.setUser_num(DataHelper.getCursorIntValue(passedCursor, USER));
			}
			
			catch (Exception e) {
				SystemLog.LogException(TAG, "Unable to get tech list as model from cursor.", e);
			}
			
			techs.add(tech);
			passedCursor.moveToNext();
		}
		
		return techs;
	}
	
	/**
	 * This method returns a tech as a model
	 * object based on the current row of the passed cursor.
	 * @param passedCursor A cursor pointing to a tech.
	 * @return The tech as a model.
	 */
	public static Tech getTechAsModel(Cursor passedCursor) {
		// Reads only the cursor's current row; the caller must position the cursor first. If
		// reading fails, a partly filled Tech is returned.
		Tech tech = new Tech();
		
		try {
			tech.setLast_name(DataHelper.getCursorStringValue(passedCursor, LAST_NAME));
			tech.setFirst_name(DataHelper.getCursorStringValue(passedCursor, FIRST_NAME));
			tech.setMiddle_name(DataHelper.getCursorStringValue(passedCursor, MIDDLE_NAME));
			tech.setPhone(DataHelper.getCursorStringValue(passedCursor, PHONE));
			tech.setBranch(DataHelper.getCursorIntValue(passedCursor, BRANCH));
			tech.setEmployee_num(DataHelper.getCursorIntValue(passedCursor, EMPLOYEE_NUMBER));
			tech.setUser_num(DataHelper.getCursorIntValue(passedCursor, USER));
		}
		
		catch (Exception e) {
			SystemLog.LogException(TAG, "Unable to get tech as model from cursor.", e);
		}
		
		return tech;
	}
	
	/**
	 * This method will return the display name of a tech from
	 * the techs list who object matches the passed employee 
	 * number. If the employee number can not be found, a null
	 * value is returned instead.
	 * @param employeeNumber A passed employee number to match.
	 * @return The display name of the matching tech.
	 */
	public static String getTechNameWithEmployeeNumber(int employeeNumber) {
		Cursor techsCursor = getTechList();
		
		// This loads and converts every tech just to find one. The cursor is closed once the list
		// is built.
		ArrayList<Tech> techs = TechsTable.getTechListAsModel(techsCursor);
		techsCursor.close();
		
		//Try to see if we can get a match on tech number.
		for (Tech tempTech: techs) {
			if (tempTech.getEmployee_num() == employeeNumber) {
				return tempTech.getDisplayName();
			}
		}
		
		//No tech with the passed employee number was found.
		SystemLog.LogError(TAG, "Unable to get tech name with passed employee number: " + employeeNumber + ".");
		return null;
	}
	
	/**
	 * This method will parse out the employee ID
	 * from a tech name passed in from the view controller.
	 * @param techName A techs stream name value passed from the view controller.
	 * @return String representation of the employee number associated with the tech.
	 */
	public static String getEmployeeIdFromStream(String techName) {
		String techId = "";
		
		try {
			// Takes the text between the last "(" and the final character. For example, "Ann Lee
			// (1234)" gives "1234". A name with no "(" gives the whole string minus its last
			// character. A string that is too short is caught and gives "". A null name throws
			// NullPointerException.
			techId = techName.substring(techName.lastIndexOf("(") + 1, techName.length() - 1);
		}
		
		catch (StringIndexOutOfBoundsException e) {
			//Eat exception.
		}
		
		return techId;
	}
	
	/**
	 * This method will extract the data from a tech list model object and
	 * format it as a ContentValue, which can be added to the 
	 * techs list database.
	 * @param passedTech A tech object passed from the controller layer.
	 * @return A ContentValue with the data needed to insert/update.
	 */
	public static ContentValues getData(Tech passedTech) {
		ContentValues data = new ContentValues();
		
		data.put("_id", passedTech.getUniqueId());
		data.put(EMPLOYEE_NUMBER, passedTech.getEmployee_num());
		data.put(USER, passedTech.getUser_num());
		data.put(BRANCH, passedTech.getBranch());
		data.put(FIRST_NAME, passedTech.getFirst_name());
		data.put(LAST_NAME, passedTech.getLast_name());
		data.put(MIDDLE_NAME, passedTech.getMiddle_name());
		data.put(PHONE, passedTech.getPhone());
		data.put(FULL_NAME, passedTech.getFullName());
		
		return data;		
	}
}
