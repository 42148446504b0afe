/*
 * Holds one installed item's warranty details, filled one tag at a time by parseData. Date tags
 * are normalized on the way in: the date part of the incoming text is rewritten from
 * month/day/year to year-month-day. Empty, unparseable or placeholder dates become "N/A".
 * getUniqueId builds a key from the record's identifying fields.
 */
package com.melbeno.forza.model;

import android.text.TextUtils;

import com.melbeno.forza.util.SystemLog;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class WarrantyRecord  implements Serializable{
	
	/**
	 * Compared case-insensitively by getWarrantyDateFromString; a date equal to it becomes "N/A".
	 */
	public static String invalidDateStr="1/1/0001 12:00:00 AM";
	private int insId=0;
	private String itemCode="";
	private String itemDescription="";
	private String manufSerialNum="";
	private String installDate="";
	private String insMeterValue="";
	private String expirationDate="";
	private int expirationMeterValue=0;
	private String notes="";

	/**
	 * An empty value becomes null, so the InsID and ExpirationMeterValue tags keep
	 * their current value when empty. The date tags turn empty into "N/A".
	 */
	public void parseData(String tagname, String value)
	{
		if(TextUtils.isEmpty(value))
			value=null;
		switch(tagname)
		{
			case "InsID":
				if(value!=null)
					setInsId(Integer.parseInt(value));
				break;
				
			case "ItemCode":
				// Text tags store null when the value was empty, replacing the empty-string
				// default.
				setItemCode(value);
				break;
				
			case "ItemDescription":
				setItemDescription(value);
				break;
				
			case "ManufSerialNum":
				setManufSerialNum(value);
				break;
				
			case "InstallDate":
				setInstallDate(getWarrantyDateFromString(value));
				break;
				
			case "InsMeterValue":
				setInsMeterValue(value);
				break;
				
			case "ExpirationDate":
				setExpirationDate(getWarrantyDateFromString(value));
				break;
				
			case "ExpirationMeterValue":
				if(value!=null)
					setExpirationMeterValue(Integer.parseInt(value));
				break;
				
			case "Notes":
				setNotes(value);
				break;
		}
	}
	
	/**
	 * Empty or placeholder input returns "N/A" directly; anything else goes to the reformatter,
	 * which also falls back to "N/A".
	 */
	private String getWarrantyDateFromString(String wholeString)
	{
		if(TextUtils.isEmpty(wholeString) || wholeString.equalsIgnoreCase(invalidDateStr))
			return "N/A";
		else
			return getFirstSplitOfWhiteSpaceFromString(wholeString);
	}
	
	private String getFirstSplitOfWhiteSpaceFromString(String wholeString)
	{
		String finalDate="N/A";
		try
		{
			// Only the text before the first space is parsed, so a trailing time such as "
			// 12:00:00 AM" is dropped.
			String dtSplit[] = wholeString.split(" ");
			// Parsing reads month/day/year and accepts one- or two-digit month and day; formatting
			// writes zero-padded year-month-day, so a single-digit month comes out as two digits.
			SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy");    
			Date date = formatter.parse(dtSplit[0]);
			formatter = new SimpleDateFormat("yyyy-MM-dd");
			finalDate = formatter.format(date.getTime());
		}
		catch(Exception e)
		{
			// Parse failures are logged and leave finalDate at "N/A".
			SystemLog.LogException("WarrantyRecord", "Invalid date format:" + wholeString , e);
		}
		
		return finalDate;
		
	}
	
	public int getInsId() {
		return insId;
	}
	public void setInsId(int _insId) {
		insId = _insId;
	}
	public String getItemCode() {
		return itemCode;
	}
	public void setItemCode(String _itemCode) {
		itemCode = _itemCode;
	}
	public String getItemDescription() {
		return itemDescription;
	}
	public void setItemDescription(String _itemDescription) {
		itemDescription = _itemDescription;
	}
	public String getManufSerialNum() {
		return manufSerialNum;
	}
	public void setManufSerialNum(String _manufSerialNum) {
		manufSerialNum = _manufSerialNum;
	}
	public String getInstallDate() {
		return installDate;
	}
	public void setInstallDate(String _installDate) {
		installDate = _installDate;
	}
	public String getInsMeterValue() {
		return insMeterValue;
	}
	public void setInsMeterValue(String _insMeterValue) {
		insMeterValue = _insMeterValue;
	}
	public String getExpirationDate() {
		return expirationDate;
	}
	public void setExpirationDate(String _expirationDate) {
		expirationDate = _expirationDate;
	}
	public int getExpirationMeterValue() {
		return expirationMeterValue;
	}
	public void setExpirationMeterValue(int _expirationMeterValue) {
		expirationMeterValue = _expirationMeterValue;
	}
	public String getNotes() {
		return notes;
	}
	public void setNotes(String _notes) {
		notes = _notes;
	}
	
	/**
	 * Concatenates insId and three text fields with no separator: 7, "AB", "S1", "Pump" gives
	 * "7ABS1Pump". A null field appears as "null".
	 */
	public String getUniqueId()
	{
		return getInsId()+getItemCode()+getManufSerialNum()+getItemDescription();
	}
}
