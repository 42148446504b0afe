/*
 * Downloads the status records for one technician. Each TechStatusRecord element of the reply
 * becomes a record keyed by employee number, and the map is passed to the tech status table.
 * processStartTag and processEndTag share the current record while parsing, and processResponse
 * writes the map afterwards.
 */
package com.melbeno.forza.handler;

import com.melbeno.forza.database.TechStatusRecordTable;
import com.melbeno.forza.model.AppDataItem;
import com.melbeno.forza.model.TechStatusRecord;
import com.melbeno.forza.util.SystemLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class TechStatusHandler extends AbstractHandler {
    private static final String LOG_TYPE = "Tech Status Record Request";

    private static final String WEB_SERVICE = "/mwa_ws/service.svc/get_tech_status";
		
    public static final String TECH_ID_PARAM = "tech";
    
    /**
     * Serves both as the result node and as the element that opens and closes each record.
     */
    public static final String RESULT_NODE = "TechStatusRecord";
	public static final String EMPNUMBER_NODE = "EmpNumber";
	public static final String STATUS_NODE = "Status";
	public static final String CUSTOMER_NODE = "Customer";
	public static final String CUSTOMER_ADDRESS_NODE = "CustAddress";
	public static final String CUSTOMER_ADDRESS2_NODE = "CustAddress2";
	public static final String CUSTOMER_CITY_NODE = "CustCity";
	public static final String CUSTOMER_STATE_NODE = "CustState";
	public static final String CUSTOMER_ZIP_NODE = "CustZip";
	public static final String CUSTOMER_PHONE_NODE = "CustPhone";
	   
	/**
	 * Record being filled; null between records.
	 */
	private TechStatusRecord record;
	private HashMap<String, TechStatusRecord> mRecords;
    private String techId;
	private ArrayList<AppDataItem> data;
	
    public TechStatusHandler(String techId) {
        super(null);
        setResultNode(RESULT_NODE);
        
        uniqueIdentifier = WEB_SERVICE;
		mRecords = new HashMap<String, TechStatusRecord>();
        this.techId = techId;
    }
    
    @Override
	public String getRequestUrl() {
		Map<String, String> params = new HashMap<String, String>();

		params.put(TECH_ID_PARAM, techId);

		return buildSourceRequestURL(WEB_SERVICE, params);
	}
	   @Override
	    protected void processStartTag(String tagname, XmlPullParser parser) {
	        super.processStartTag(tagname, parser);

	        // Each opening TechStatusRecord element starts a fresh record and replaces any record
	        // still open.
	        if (tagname.equalsIgnoreCase(RESULT_NODE)) {
	        	record = new TechStatusRecord();
	        } 
	    }

	    @Override
	    protected void processEndTag(String tagname) 
	    {
	        if (tagname.equalsIgnoreCase(RESULT_NODE)) 
	        {
	            // Keyed by employee number as text, so a second record for the same employee
	            // replaces the first.
	            mRecords.put(String.valueOf(record.getEmployee_num()),record);
				record = null; 
	        } 
	        else if (record != null)
	        {
	    	    record.parseData(tagname,text);
	        } 
	    
	        // Reset so the following element is parsed from an empty value.
	        text = "";
	    }

	    @Override
	    public boolean processResponse() {	    	
	        // Returns true only when the request succeeded and the table update did not throw;
	        // both kinds of failure are logged.
	        if (requestSucceeded()) {
	            SystemLog.LogInfo(LOG_TYPE, "Succeeded in Tech Status Records");
	            try {
	                new TechStatusRecordTable();
					TechStatusRecordTable.updateTable(mRecords);
					return true;
	            } catch (Exception e) {
	            	SystemLog.LogException(LOG_TYPE, "Tech Status Records Failed to update in database", e);
	            	return false;
				}
	        } else {    
	        	SystemLog.LogError(LOG_TYPE, "Failed to update Tech Status Records");
	        }
	        return false;
	    }
}
