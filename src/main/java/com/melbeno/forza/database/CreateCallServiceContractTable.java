/*
 * Stores service contracts in a local SQLite table whose `_id` primary key repeats the ContractID
 * value. updateCreateCallServiceContracts writes each contract's getData row through the inherited
 * insertOrUpdate, matched on ContractID. getServiceContracts reads every row, ordered by
 * ContractID, back into a Vector of contracts.
 */
package com.melbeno.forza.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.melbeno.forza.model.CreateCallServiceContract;
import com.melbeno.forza.util.SystemLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

public class CreateCallServiceContractTable extends AbstractTable{
	// Database table
	public static final String TABLE_NAME = "create_call_service_contract";
	public static final String DESCRIPTION = "Description";
	public static final String CONTRACT_ID = "ContractID";	
	
    public static String[] keys = new String[]{"_id", DESCRIPTION, CONTRACT_ID};
	
	// Table creation SQL statement
	public static final String TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + 
			" (" + "_id" + " VARCHAR PRIMARY KEY, " + DESCRIPTION + " VARCHAR, " + 
			CONTRACT_ID + " VARCHAR" + ");";

	/**
	 * Map keys are never read; each contract's getContractId value picks the row, after a single
	 * openWritable call.
	 */
	public static void updateCreateCallServiceContracts(HashMap<String, CreateCallServiceContract> passedServiceContracts) {
		openWritable();
		ArrayList<CreateCallServiceContract> sList = new ArrayList<CreateCallServiceContract>(passedServiceContracts.values());
		for (CreateCallServiceContract contract : sList) {
			insertOrUpdate(TABLE_NAME, CONTRACT_ID + "=" + DatabaseUtils.sqlEscapeString(contract.getContractId()), getData(contract));			
		}
	}
	
	public static void emptyTable() {
		SQLiteDatabase write = helper.getWritableDatabase();
		write.delete(TABLE_NAME, null, null);
	}
	
	/**
	 * The caller owns the returned cursor and must close it.
	 */
	public static Cursor getServiceContractsAsCursor() {
		SQLiteDatabase write = helper.getWritableDatabase();
		return write.query(TABLE_NAME, keys, null, null, null, null, CONTRACT_ID + " ASC");
	}
	
	/**
	 * Returns an empty Vector, never null, when the table is empty. If a read throws, the error is
	 * logged and the Vector keeps the contracts read before the failure.
	 */
	public static Vector<CreateCallServiceContract> getServiceContracts(){
		Vector<CreateCallServiceContract> mServiceContracts = new Vector<CreateCallServiceContract>();
		Cursor cursor = null;
		
		try {
            // The cursor is closed in the finally block after reading.
            cursor = getServiceContractsAsCursor();

            // moveToFirst is false on an empty result, which skips the loop; otherwise moveToNext
            // advances until isAfterLast ends it.
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                	CreateCallServiceContract contract = new CreateCallServiceContract();
        			contract.setContractId(cursor.getString(cursor.getColumnIndex(CONTRACT_ID)));
        			contract.setDescription(cursor.getString(cursor.getColumnIndex(DESCRIPTION)));
                    mServiceContracts.add(contract);
					cursor.moveToNext();
				}
            }			
		} catch (Exception e) {
			SystemLog.LogException("CreateCallServiceContractTable", "Was unable to get data from create call service contract.", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	
		return mServiceContracts;
	}	
	
	public static ContentValues getData(CreateCallServiceContract serviceContract) {
		ContentValues values = new ContentValues();
		
		// `_id` and ContractID get the same value, so the primary key mirrors the contract id.
		values.put("_id", serviceContract.getContractId());
		values.put(DESCRIPTION, serviceContract.getDescription());
		values.put(CONTRACT_ID, serviceContract.getContractId());
		
		return values;
	}
}
