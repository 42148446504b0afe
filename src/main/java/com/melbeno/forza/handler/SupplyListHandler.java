/*
 * Fetches the supply parts for a service call, given its item code and model. Each PartRecord in
 * the reply is parsed into a Part, and the set is stored for that call in the local supply list
 * table. processStartTag opens a part, processEndTag fills and files it, and processResponse
 * writes the collected parts once parsing is done.
 */
package com.melbeno.forza.handler;

import com.melbeno.forza.database.SupplyListTable;
import com.melbeno.forza.model.Part;
import com.melbeno.forza.util.SystemLog;

import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class SupplyListHandler extends AbstractHandler {
    public static final String WEB_SERVICE = "/mwa_ws/inventory.svc/get_supplies";
    private static final String RESULT_NODE = "SupplyListResult";
    private static final String PART_NODE = "PartRecord";
    
    private static final String LOG_TYPE = "Supply List Request";
    
    private static final String CALL_ITEM_CODE_PARAM = "item";
    private static final String CALL_MODEL_PARAM = "model";
    private static final String CALL_ID_PARAM = "call_id";    

    private String callID;
    private String callItemCode;
    private String callModel;
    private String returnMessage;
    
    private Part mCurPart;
    /**
     * Keyed by item code, so when two records share a code only the later one is kept.
     */
    private HashMap<String, Part> mSupplies;

    public SupplyListHandler(String callID, String callItemCode, String callModel) {
        super(null);
        setResultNode(RESULT_NODE);
        
        mSupplies = new HashMap<String, Part>();
        
        this.callID = callID;
        this.callItemCode = callItemCode;
        this.callModel = callModel;
        uniqueIdentifier = WEB_SERVICE;
    }

    @Override
    public String getRequestUrl() {
        Map<String,String> params = new HashMap<String,String>();
        params.put(CALL_ID_PARAM, callID);
        params.put(CALL_MODEL_PARAM, callModel);
        params.put(CALL_ITEM_CODE_PARAM, callItemCode);
        return buildSourceRequestURL(WEB_SERVICE, params);
    }
    
    @Override
    protected void processStartTag(String tagname, XmlPullParser parser) {
        super.processStartTag(tagname, parser);
        
        if (tagname.equalsIgnoreCase(PART_NODE)) {
            mCurPart = new Part();
        }
    }
    
    @Override
    protected void processEndTag(String tagname) {
        if (tagname.equalsIgnoreCase(PART_NODE)) {
            mSupplies.put(mCurPart.getItemCode(), mCurPart);
            mCurPart = null;
        
        } else if (tagname.equalsIgnoreCase("Message")) {
            returnMessage = text;
            
        } else if (mCurPart != null) {
            mCurPart.parseData(tagname, text);
        } 
    
        // Reset so the next element is parsed from an empty value.
        text = "";
    }

    @Override
    public boolean processResponse() {
        if (requestSucceeded()) {
            SystemLog.LogInfo(LOG_TYPE, "Succeeded in Get Supply List");
            try {
                new SupplyListTable();
				// The supplies are stored together with the call ID they were requested for.
				SupplyListTable.updateSupplyList(mSupplies, callID);
            } catch (Exception e) {
            	SystemLog.LogException(LOG_TYPE, "Supply List List failed to update in database", e);
            	return false;
			}
            return true;
        } else {    
        	SystemLog.LogError(LOG_TYPE, "Failed Get Supply List");
        }
        // Failure ends here with false; only a completed table update returns true.
        return false;
    }
    
}
