/*
 * Stores equipment cards in a local SQLite table whose `_id` primary key holds the same value as
 * the insID column. updateEquipmentCards turns each card into a row with getData and hands it to
 * the inherited insertOrUpdate, matched on insID. The read methods return cursors over the columns
 * in keys, ordered by EquipID. getEquipmentCardWithInsId turns the first matching row back into a
 * card. The column constants are shared by TABLE_CREATE, keys, getData and the cursor reads, so a
 * new column has to be added in all four places.
 */
package com.melbeno.forza.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.melbeno.forza.model.CreateCallEquipmentCard;
import com.melbeno.forza.util.SystemLog;

import java.util.ArrayList;
import java.util.HashMap;

public class CreateCallEquipmentCardTable extends AbstractTable{
	// Database table
	public static final String TABLE_NAME = "create_call_equipment_cards";
    public static final String MANUFSN = "ManufSN";
    public static final String EQUIP_ID = "EquipID";
    public static final String INS_ID = "insID";
    public static final String CUSTOMER = "Customer";
    public static final String CUSTOMER_NAME = "CustmrName";
    public static final String ITEM_CODE = "ItemCode";
    public static final String ITEM_NAME = "ItemName";
    public static final String MODEL = "Model";
    public static final String ADDRESS_ID = "AddressID";
    public static final String STREET = "Street";
    public static final String BLOCK = "Block";
    public static final String SITE_INFO = "SiteInfo";
    public static final String CITY = "City";
    public static final String COUNTY = "County";
    public static final String STATE = "State";
    public static final String ZIP_CODE = "ZipCode";
    public static final String LOCATION = "Location";
    public static final String TECH_ID = "TechId";
    
    /**
     * Projection used by all three queries here; reads go through getColumnIndex, so the order
     * matters only to callers that read the cursor by position.
     */
    public static String[] keys = new String[]{"_id", MANUFSN, EQUIP_ID, INS_ID, CUSTOMER,
    	CUSTOMER_NAME, ITEM_CODE, ITEM_NAME, MODEL, ADDRESS_ID, STREET, BLOCK, SITE_INFO,
    	CITY, COUNTY, STATE, ZIP_CODE, LOCATION, TECH_ID};
	
	// Table creation SQL statement
	public static final String TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + 
			" (" + "_id" + " VARCHAR PRIMARY KEY, " + MANUFSN + " VARCHAR, " + 
			EQUIP_ID + " VARCHAR, " + INS_ID + " VARCHAR, " + CUSTOMER + " VARCHAR, " +
			CUSTOMER_NAME + " VARCHAR, " + ITEM_CODE + " VARCHAR, " + ITEM_NAME + " VARCHAR, " + 
			MODEL + " VARCHAR, " + ADDRESS_ID + " VARCHAR, " + STREET + " VARCHAR, " + 
			BLOCK + " VARCHAR, " + SITE_INFO + " VARCHAR, " + CITY + " VARCHAR, " + 
			COUNTY + " VARCHAR, " + STATE + " VARCHAR, " + ZIP_CODE + " VARCHAR, " +
			LOCATION + " VARCHAR, " + TECH_ID + " VARCHAR" + ");";
    
	/**
	 * Only the map's values are used and its keys are never read, so each card's own insID picks
	 * the row. openWritable runs once before any insertOrUpdate call.
	 */
	public static void updateEquipmentCards(HashMap<String, CreateCallEquipmentCard> passedEquipmentCards) {
		openWritable();
		ArrayList<CreateCallEquipmentCard> eList = new ArrayList<CreateCallEquipmentCard>(passedEquipmentCards.values());
		for (CreateCallEquipmentCard card : eList) {
			// sqlEscapeString quotes the insID and doubles any quote inside it, so A'1 becomes the
			// literal 'A''1' in the where clause.
			insertOrUpdate(TABLE_NAME, INS_ID + "=" + DatabaseUtils.sqlEscapeString(card.getInsID()), getData(card));			
		}
	}
		
	/**
	 * A null where clause makes SQLiteDatabase.delete remove every row in the table.
	 */
	public static void emptyTable() {
		SQLiteDatabase write = helper.getWritableDatabase();
		write.delete(TABLE_NAME, null, null);
	}
	
	/**
	 * The caller owns the returned cursor and must close it.
	 */
	public static Cursor getEquipmentCardList() {
		SQLiteDatabase write = helper.getWritableDatabase();
		return write.query(TABLE_NAME, keys, null, null, null, null, EQUIP_ID + " ASC");
	}
	
	/**
	 * Returns null for a null or empty filter rather than an unfiltered cursor, so callers must
	 * check for null. A filter of AB becomes the quoted pattern '%AB%', which matches rows whose
	 * ManufSN or ItemCode contains AB anywhere. Any % or _ typed in the filter acts as a LIKE
	 * wildcard.
	 */
	public static Cursor getFilteredEquipmentCardList(String filter) {
		if (!TextUtils.isEmpty(filter)) {
			SQLiteDatabase write = helper.getWritableDatabase();
			String comparator = DatabaseUtils.sqlEscapeString("%" + filter + "%");
			return write.query(TABLE_NAME, keys, MANUFSN + " LIKE " + comparator + " OR " + ITEM_CODE + " LIKE " + comparator, null, null, null, EQUIP_ID + " ASC");
		}
		return null;
	}
	
	public static Cursor getEquipmentCardCursorWithInsId(String insId){
		SQLiteDatabase write = helper.getWritableDatabase();
		return write.query(TABLE_NAME, keys, INS_ID + "=" + DatabaseUtils.sqlEscapeString(insId), null, null, null, EQUIP_ID + " ASC");
	}
	
	/**
	 * Returns null when no row matches or when reading throws, and a thrown exception is logged
	 * with the insId. Only the first matching row is read.
	 */
	public static CreateCallEquipmentCard getEquipmentCardWithInsId(String insId){		
		CreateCallEquipmentCard mCreateCallEquipmentCard = null;
		Cursor cursor = null;
		try {
			// The cursor is closed in the finally block once the card is built.
			cursor = getEquipmentCardCursorWithInsId(insId);
			if(cursor.moveToFirst()){
				mCreateCallEquipmentCard = new CreateCallEquipmentCard();
				// The `_id` column is fetched through keys but never copied into the card, since
				// it repeats insID.
				mCreateCallEquipmentCard.setManufSN(cursor.getString(cursor.getColumnIndex(MANUFSN)));
				mCreateCallEquipmentCard.setEquipID(cursor.getString(cursor.getColumnIndex(EQUIP_ID)));
				mCreateCallEquipmentCard.setInsID(cursor.getString(cursor.getColumnIndex(INS_ID)));
				mCreateCallEquipmentCard.setCustomer(cursor.getString(cursor.getColumnIndex(CUSTOMER)));
				mCreateCallEquipmentCard.setCustmrName(cursor.getString(cursor.getColumnIndex(CUSTOMER_NAME)));
				mCreateCallEquipmentCard.setItemCode(cursor.getString(cursor.getColumnIndex(ITEM_CODE)));
				mCreateCallEquipmentCard.setItemName(cursor.getString(cursor.getColumnIndex(ITEM_NAME)));
				mCreateCallEquipmentCard.setModel(cursor.getString(cursor.getColumnIndex(MODEL)));
				mCreateCallEquipmentCard.setAddressID(cursor.getString(cursor.getColumnIndex(ADDRESS_ID)));
				mCreateCallEquipmentCard.setStreet(cursor.getString(cursor.getColumnIndex(STREET)));
				mCreateCallEquipmentCard.setBlock(cursor.getString(cursor.getColumnIndex(BLOCK)));
				mCreateCallEquipmentCard.setSiteInfo(cursor.getString(cursor.getColumnIndex(SITE_INFO)));
				mCreateCallEquipmentCard.setCity(cursor.getString(cursor.getColumnIndex(CITY)));
				mCreateCallEquipmentCard.setCounty(cursor.getString(cursor.getColumnIndex(COUNTY)));
				mCreateCallEquipmentCard.setState(cursor.getString(cursor.getColumnIndex(STATE)));
				mCreateCallEquipmentCard.setZipCode(cursor.getString(cursor.getColumnIndex(ZIP_CODE)));
				mCreateCallEquipmentCard.setLocation(cursor.getString(cursor.getColumnIndex(LOCATION)));
				mCreateCallEquipmentCard.setTechId(cursor.getString(cursor.getColumnIndex(TECH_ID)));				
			}
		} catch (Exception e) {
			SystemLog.LogException("CreateCallEquipmentTable", "Unable to build equipment card with passed insId:" + insId, e);
		} finally {
			// The null check covers a query that threw before a cursor was assigned.
			if (cursor != null) cursor.close();
		}		
		
		return mCreateCallEquipmentCard;
	}
	
	public static ContentValues getData(CreateCallEquipmentCard equipmentCard) {
		ContentValues values = new ContentValues();
		
		// `_id` is filled from insID, so for rows written through this method the primary key and
		// INS_ID always carry the same value.
		values.put("_id", equipmentCard.getInsID());
		values.put(MANUFSN, equipmentCard.getManufSN());
		values.put(EQUIP_ID, equipmentCard.getEquipID());
		values.put(INS_ID, equipmentCard.getInsID());
		values.put(CUSTOMER, equipmentCard.getCustomer());
		values.put(CUSTOMER_NAME, equipmentCard.getCustmrName());
		values.put(ITEM_CODE, equipmentCard.getItemCode());
		values.put(ITEM_NAME, equipmentCard.getItemName());
		values.put(MODEL, equipmentCard.getModel());
		values.put(ADDRESS_ID, equipmentCard.getAddressID());
		values.put(STREET, equipmentCard.getStreet());
		values.put(BLOCK, equipmentCard.getBlock());
		values.put(SITE_INFO, equipmentCard.getSiteInfo());
		values.put(CITY, equipmentCard.getCity());
		values.put(COUNTY, equipmentCard.getCounty());
		values.put(STATE, equipmentCard.getState());
		values.put(ZIP_CODE, equipmentCard.getZipCode());
		values.put(LOCATION, equipmentCard.getLocation());
		values.put(TECH_ID, equipmentCard.getTechId());
		
		return values;
	}	
}
