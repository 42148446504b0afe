/*
 * Holds one part from a warehouse inventory search together with its bin locations, and converts
 * bin lists to and from a single delimited string. Scalar fields are filled per tag by parseData,
 * and bins by addBinLocation or setBinLocations. Each bin is written as absEntry, the six-tilde
 * delimiter, binCode, then the five-backtick delimiter, and getAllBinLocationsFromString reverses
 * that.
 */
package com.melbeno.forza.model;

import android.text.TextUtils;

import com.melbeno.forza.util.SystemLog;

import java.util.ArrayList;

public class WarehouseInventorySearchRecord {

	public static final String TAG = "WarehouseInventorySearchRecord";
	private String partNumber="";
	private String description="";
	/**
	 * Left null by the constructor until a Price tag or setPrice supplies it, whereas quantity and
	 * isSerialized start at "0" and "N".
	 */
	private String price;
	private String quantity;
	private String isSerialized;
	private ArrayList<BinLocation> binLocations= new ArrayList<BinLocation>();
	private static final String DELIMITTER_BIN_LOCATION_OBJECT="`````";
	private static final String DELIMITTER_BIN_DATA="~~~~~~";
	
	public static class BinLocation
	{
		private String absEntry;
		private String binCode;
		
		public BinLocation()
		{
			absEntry="";
			binCode="";
		}
		
		public BinLocation(String _absEntry, String _binCode)
		{
			absEntry=_absEntry;
			binCode=_binCode;
		}
		
		public void setAbsEntry(String _absEntry)
		{
			absEntry=_absEntry;
		}
		public String getAbsEntry()
		{
			return absEntry;
		}
		
		public void setBinCode(String _binCode)
		{
			binCode=_binCode;
		}
		public String getBinCode()
		{
			return binCode;
		}

		/**
		 * Empty values become "" rather than null; tags other than AbsEntry and BinCode are
		 * ignored.
		 */
		public void parseData(String tagname, String value)
		{
			if(TextUtils.isEmpty(value))
				value="";
			switch(tagname)
			{
				case "AbsEntry":
					absEntry=value;
					break;
					
				case "BinCode":
					binCode=value;
					break;
			}
		}
	}
	
	public WarehouseInventorySearchRecord()
	{
		partNumber="";
		quantity="0";
		isSerialized="N";
	}

	/**
	 * Same rule as the bin parser: empty becomes "" and unknown tags change nothing.
	 */
	public void parseData(String tagname, String value)
	{
		if(TextUtils.isEmpty(value))
			value="";
		switch(tagname)
		{
			case "PartNumber":
				partNumber=value;
				break;
				
			case "Description":
				description=value;
				break;
				
			case "Price":
				price=value;
				break;
				
			case "Qty":
				quantity=value;
				break;
				
			case "Serialized":
				isSerialized=value;
				break;
		}
	}

	public void setPartNumber(String _partnumber)
	{
		partNumber=_partnumber;
	}
	
	public String getPartNumber()
	{
		return partNumber;
	}
	
	public void setPrice(String _price)
	{
		price=_price;
	}
	
	public String getPrice()
	{
		return price;
	}
	
	public void setQuantity(String _quantity)
	{
		quantity=_quantity;
	}
	
	public String getQuantity()
	{
		return quantity;
	}
	
	public void setDescription(String _desc)
	{
		description=_desc;
	}
	
	public String getDescription()
	{
		return description;
	}
	
	public void setIsSerialized(String _serialized)
	{
		isSerialized=_serialized;
	}
	
	public String getIsSerialized()
	{
		return isSerialized;
	}
	
	public void addBinLocation(BinLocation _binlocation)
	{
		binLocations.add(_binlocation);
	}
	
	public void setBinLocations(ArrayList<BinLocation> _binlocations)
	{
		binLocations=_binlocations;
	}
	
	public ArrayList<BinLocation> getBinLocations()
	{
		return binLocations;
	}
	
	public static String getBinLocationAsString(BinLocation bin)
	{
		StringBuilder strbin = new StringBuilder();
		strbin.append(bin.absEntry);
		strbin.append(DELIMITTER_BIN_DATA);
		strbin.append(bin.binCode);
		strbin.append(DELIMITTER_BIN_LOCATION_OBJECT);
		return strbin.toString();
	}
	
	/**
	 * Concatenates each bin's text, each piece ending with the object delimiter; an empty list
	 * gives "".
	 */
	public static String getAllBinLocationsAsString(ArrayList<BinLocation> bins)
	{
		StringBuilder strbins= new StringBuilder();
		for(BinLocation bin:bins)
		{
			strbins.append(getBinLocationAsString(bin));
		}
		return strbins.toString();
	}
	
	public static ArrayList<BinLocation> getAllBinLocationsFromString(String strBins)
	{
		ArrayList<BinLocation> bins = new ArrayList<BinLocation>();
		try{
			if(!TextUtils.isEmpty(strBins))
			{
				// split takes a regular expression, but backticks and tildes are literal in one.
				// Trailing empty pieces are dropped, so the delimiter after the last bin adds no
				// entry: "12~~~~~~A-01`````13~~~~~~`````" splits into "12~~~~~~A-01" and
				// "13~~~~~~".
				String strBin[]= strBins.split(DELIMITTER_BIN_LOCATION_OBJECT);
				for(String strBinParts : strBin)
				{
					// The -1 limit keeps a trailing empty piece, so "13~~~~~~" gives "13" and an
					// empty binCode; a piece without the data delimiter has one element, and
					// bindata[1] then throws.
					String bindata[] = strBinParts.split(DELIMITTER_BIN_DATA, -1);
					bins.add(new BinLocation(bindata[0],bindata[1]));
				}
			}
		}
		catch(Exception ex)
		{
			// Any failure stops parsing, and the bins parsed before it are still returned.
			SystemLog.LogException(TAG, "Unable to convert bin location data from table." , ex);
		}
		return bins;
	}
}
