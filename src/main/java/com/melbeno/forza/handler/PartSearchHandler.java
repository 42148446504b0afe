/*
 * Runs an inventory part search for one employee and stores the parsed results locally. The
 * request is a bare URL carrying the assignee and, when given, the search text, with an empty
 * body. During XML parsing, each PartRecord element opens a new Part, and child end tags feed
 * their text into it. The closing PartRecord tag files the part in a map by item code, and
 * processResponse writes that whole map to the part search table.
 */
package com.melbeno.forza.handler;

import com.melbeno.forza.database.PartSearchTable;
import com.melbeno.forza.model.Part;
import com.melbeno.forza.util.SystemLog;

import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class PartSearchHandler extends AbstractHandler {
	private static final String CONSTRAINT_PARAM = "search";
	private static final String EMPLOYEE_PARAM = "assignee";
	private static final String PART_NODE = "PartRecord";
	private static final String RESULT_NODE = "PartListResult"; 
	private static final String WEB_SERVICE = "/mwa_ws/inventory.svc/part_search";
	
	private String mEmployeeId;
	private String constraint;
	
	/**
	 * Keyed by item code, so two records with the same code leave only the later one.
	 */
	private HashMap<String, Part> mParts;

	public PartSearchHandler(String employeeID, String constraint) {
		super(null);
	
		setResultNode(RESULT_NODE);
		uniqueIdentifier = WEB_SERVICE;
		
		mEmployeeId = employeeID;
		this.constraint = constraint;
		
		mParts = new HashMap<String, Part>();
	}

	@Override
	public String getRequestData() {
		return "";
	}

	@Override
	public String getRequestUrl() {
		Map<String, String> params = new HashMap<String, String>();
		params.put(EMPLOYEE_PARAM, mEmployeeId);
		// With a null constraint the search parameter is left out entirely rather than sent empty.
		if (constraint != null)
			params.put(CONSTRAINT_PARAM, constraint);
		
		return buildSourceRequestURL(WEB_SERVICE, params);
	}
	
	private Part mCurPart;
	
    @Override
	protected void processStartTag(String tagname, XmlPullParser eventType) {
		super.processStartTag(tagname, eventType);
		
		if (tagname.equalsIgnoreCase(PART_NODE)) {
			mCurPart = new Part();
		}
    }
    
    @Override
    protected void processEndTag(String tagname) {
    	// Closing a record files it. Any other end tag seen while a record is open is handed to
    	// that part to parse. Text is cleared after every end tag so the next element starts from
    	// empty.
    	if (tagname.equalsIgnoreCase(PART_NODE)) {
    		mParts.put(mCurPart.getItemCode(), mCurPart);
    		mCurPart = null;
    	} else if (mCurPart != null) {
    		mCurPart.parseData(tagname, text);
    	}
    	text = "";
    }

	@Override
	public boolean processResponse() {
    	// Returns false on every path; success shows only in the table update and the log.
    	if (requestSucceeded()) {
    		try {
    			PartSearchTable psr = new PartSearchTable();
    			psr.updatePartSearchResults(mParts);
    		} catch (Exception ex) {
    			SystemLog.LogException("Part Search Handler", "Part Search List Update Failed", ex);
    			return false;
    		}
    	} else {
    		SystemLog.LogError("PartSearchH", "Failed Part Search Request. " + getReturnMessage());
    	}
    	
		return false;
	}

}
