/*
 * Asks the server whether a serial number exists for a part, warehouse and bin, and reduces the
 * XML reply to yes or no. Only non-empty inputs become query parameters. While parsing, the text
 * of the SerialNumberExists element is captured into mCurSerialExistsStr, and processResponse then
 * interprets it.
 */
package com.melbeno.forza.handler;

import android.app.Activity;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class SerialValidationHandler extends AbstractHandler {
	private static final String WEB_SERVICE = "/mwa_ws/Inventory.svc/serial_number_validation";
	private static final String PART_NUMBER_PARAM = "part_number";
	private static final String WAREHOUSE_CODE_PARAM = "warehouse_code";
	private static final String BIN_ABS_ENTRY_PARAM = "bin_abs_entry";
	private static final String SERIAL_PARAM = "Serial_Number";
	
	private static final String RESULT_NODE = "SerialNumberValidationResult";
	private static final String SERIAL_EXISTS_NODE = "SerialNumberExists";
	
	private String mPartNumber;
	private String mWarehouseCode;
	private String mBinAbsEntry;
	private String mSerial;
	
	/**
	 * Stays null when the reply has no SerialNumberExists element, and is reset to empty when that
	 * element starts.
	 */
	private String mCurSerialExistsStr;

	public SerialValidationHandler(Activity context, String partNumber, String whseCode, String binAbsEntry, String serial) {
		super(context);
		setResultNode(RESULT_NODE);
		uniqueIdentifier = WEB_SERVICE;
		
		mPartNumber = partNumber;
		mWarehouseCode = whseCode;
		mBinAbsEntry = binAbsEntry;
		mSerial = serial;
	}

	@Override
	public String getRequestUrl() {
		Map<String, String> params = new HashMap<String, String>();
		
		// skip null or empty values
		if (!TextUtils.isEmpty(mPartNumber))
			params.put(PART_NUMBER_PARAM, mPartNumber);
		if (!TextUtils.isEmpty(mWarehouseCode))
			params.put(WAREHOUSE_CODE_PARAM, mWarehouseCode);
		if (!TextUtils.isEmpty(mBinAbsEntry))
			params.put(BIN_ABS_ENTRY_PARAM, mBinAbsEntry);
		if (!TextUtils.isEmpty(mSerial))
			params.put(SERIAL_PARAM, mSerial);
		
		return buildSourceRequestURL(WEB_SERVICE, params);
	}
	
    @Override
	protected void processStartTag(String tagname, XmlPullParser eventType) {
		super.processStartTag(tagname, eventType);
		
		if (tagname.equalsIgnoreCase(SERIAL_EXISTS_NODE)) {
			mCurSerialExistsStr = "";
		}
    }
    
    @Override
	protected void processEndTag(String tagname) {
    	// The element's text is captured at its end tag, before text is cleared for the next
    	// element.
    	if (tagname.equalsIgnoreCase(SERIAL_EXISTS_NODE))
    		mCurSerialExistsStr = text;
    	
    	text = "";
    }

	@Override
	public boolean processResponse() {
		// True for any non-empty value other than "false" in any case. "true" or "1" gives true,
		// "False" gives false, and a missing element leaves null, which gives false.
		return (!TextUtils.isEmpty(mCurSerialExistsStr) && 
				!mCurSerialExistsStr.equalsIgnoreCase("false"));
	}

}
