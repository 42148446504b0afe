/*
 * Requests the service call history for one piece of equipment, parses the XML reply into call
 * records with their meter readings, part entries and ordered parts, and writes all four sets to
 * the local database. The constructor sets the result node and creates empty maps, and
 * getRequestUrl builds the query. While parsing, processStartTag and processEndTag share the
 * current-object fields and the ordered-parts flag. processResponse runs last and stores what was
 * collected. Meters and both kinds of part are grouped by call record ID, which is taken from the
 * enclosing call record when each container closes.
 */
package com.melbeno.forza.handler;

import android.app.Activity;

import com.melbeno.forza.database.ServiceCallRecordTable;
import com.melbeno.forza.model.Meter;
import com.melbeno.forza.model.Part;
import com.melbeno.forza.model.ServiceCallRecord;
import com.melbeno.forza.util.SystemLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;

public class ServiceCallRecordHandler extends AbstractHandler {

	public static final String TAG = "Service Call History Request";

	private static final String WEB_SERVICE = "/mwa_ws/service.svc/get_call_history";

	private static final String EQUIP_PARAM = "equipment";
	private static final String MANUFSN_PARAM = "man_serial";
	private static final String ITEM_PARAM = "item";
	
	private static final String RESULT_NODE = "CallHistoryResult";
	private static final String CALL_HISTORY_NODE = "CallHistoryRecord";
	private static final String PART_CONTAINER = "PartEntries";
	private static final String METER_CONTAINER = "MeterEntries";
	private static final String ORDERED_PARTS_CONTAINER = "OrderedParts";
	private static final String PART_NODE = "PartEntry";
	private static final String METER_NODE = "MeterEntry";

	/**
	 * Identifiers used only to build the request; getRequestUrl decides which of them are sent.
	 */
	private String passedInternalSN;
	private String passedItemCode;
	private String passedManufSN;
	
    /**
     * ID of the call this history was requested for. It is stamped as referenceId on each meter
     * and part, while setCallId receives the ID of the history record the entry belongs to.
     */
    private String mCallId;
    /**
     * Position of the next PartEntry within its container. It restarts at zero when PartEntries or
     * OrderedParts opens, so three entries get entryCountForRecord 0, 1 and 2, and the ordered
     * list counts again from 0.
     */
    private int partIndexCounter;

    /**
     * Keyed by callIDRecord. A later record with the same ID replaces the earlier one, and a later
     * container list likewise replaces an earlier list for that ID.
     */
    private HashMap <String, ServiceCallRecord> mCalls;
    private HashMap <String, ArrayList<Meter>> mMeters;
    private HashMap <String, ArrayList<Part>> mParts;
    private HashMap <String, ArrayList<Part>> mOrderedParts;

    private ArrayList<Meter> mCurMeterList;
    private ArrayList<Part> mCurPartList;
    private ArrayList<Part> mCurOrderedPartList;
    private Meter mCurMeter;
    private Part mCurPart; 
    private Part mCurOrderedPart;
    private ServiceCallRecord mCurCall;
    
    /**
     * Chooses which list a PartEntry goes to. It is set true when OrderedParts opens and false
     * only when PartEntries opens, so it stays true after OrderedParts closes until another
     * PartEntries starts.
     */
    private boolean checkinOrderedParts;

    public ServiceCallRecordHandler(Activity activity, String passedInternalSN,
    		String passedManufSN, String passedItemCode, String callId) {
    	super(activity);
        setResultNode(RESULT_NODE);

        mCallId = callId;
        this.passedInternalSN = passedInternalSN;
        this.passedItemCode = passedItemCode;
        this.passedManufSN = passedManufSN;
        
        mCalls = new HashMap<String, ServiceCallRecord>();
        mMeters = new HashMap<String, ArrayList<Meter>>();
        mParts = new HashMap<String, ArrayList<Part>>();
        mOrderedParts = new HashMap<String, ArrayList<Part>>();
        checkinOrderedParts = false;
    }

    
	@Override
	public String getRequestUrl() {
	    Map<String,String> params = new HashMap<String,String>();
	    // With an empty internal serial, the manufacturer serial and item code are sent as well,
	    // alongside an empty equipment parameter; otherwise only the internal serial is sent.
	    if (passedInternalSN.equalsIgnoreCase("")){
	    	params.put(EQUIP_PARAM, passedInternalSN);
			params.put(MANUFSN_PARAM, passedManufSN);
			params.put(ITEM_PARAM, passedItemCode);
	    }else{
	    	params.put(EQUIP_PARAM, passedInternalSN);
	    }
		return buildSourceRequestURL(WEB_SERVICE, params);
	}
    
    @Override
    protected void processStartTag(String tagname, XmlPullParser parser) {
        super.processStartTag(tagname, parser);

        if (tagname.equalsIgnoreCase(CALL_HISTORY_NODE)) {
            mCurCall = new ServiceCallRecord();
        } else if (tagname.equalsIgnoreCase(METER_CONTAINER)) {
            mCurMeterList = new ArrayList<Meter>();
        } else if (tagname.equalsIgnoreCase(METER_NODE)) {
            mCurMeter = new Meter();
        } else if (tagname.equalsIgnoreCase(PART_CONTAINER)) {
        	checkinOrderedParts = false;
        	partIndexCounter = 0;
            mCurPartList = new ArrayList<Part>();
        } else if (tagname.equalsIgnoreCase(ORDERED_PARTS_CONTAINER)) {
        	checkinOrderedParts = true;
        	partIndexCounter = 0;
            mCurOrderedPartList = new ArrayList<Part>();
        } else if (tagname.equalsIgnoreCase(PART_NODE)) {
            // PartEntry is the same tag in both containers, so the flag set when the container
            // started decides whether it becomes a used part or an ordered part.
            if (checkinOrderedParts){
            	mCurOrderedPart = new Part(); 
            	mCurOrderedPart.entryCountForRecord  = partIndexCounter;
            	partIndexCounter += 1;	
            }else{
            	mCurPart = new Part(); 
            	mCurPart.entryCountForRecord = partIndexCounter;
            	partIndexCounter += 1;
            }

        }

    }
    
    @Override
    protected void processEndTag(String tagname) {
        // Container and entry end tags are tested first. Any other end tag is a field and goes to
        // the innermost open object: the part or ordered part (chosen by the flag), else the
        // meter, else the call record.
        if (tagname.equalsIgnoreCase(CALL_HISTORY_NODE)) {
            mCurCall.setReferencedCallID(mCallId);
            mCalls.put(mCurCall.callIDRecord, mCurCall);
            mCurCall = null;
        } else if (tagname.equalsIgnoreCase(METER_CONTAINER) && mCurMeterList != null) {
            // Lists are filed under the enclosing record's callIDRecord as it stands when the
            // container closes, so that field must have been parsed from an element earlier in the
            // record.
            mMeters.put(mCurCall.callIDRecord, mCurMeterList);
            mCurMeterList = null;
        } else if (tagname.equalsIgnoreCase(METER_NODE) && mCurMeter != null) {
            mCurMeter.referenceId = mCallId; 
            mCurMeter.setCallId(mCurCall.callIDRecord);
            mCurMeterList.add(mCurMeter);
            mCurMeter = null;
        } else if (tagname.equalsIgnoreCase(PART_CONTAINER) && mCurPartList != null) {
            mParts.put(mCurCall.callIDRecord, mCurPartList);
            mCurPartList = null;
        } else if (!checkinOrderedParts && tagname.equalsIgnoreCase(PART_NODE) && mCurPart != null) {
            mCurPart.referenceId = mCallId;
            mCurPart.setCallId(mCurCall.callIDRecord);
            mCurPartList.add(mCurPart);
            mCurPart = null;
        } else if (tagname.equalsIgnoreCase(ORDERED_PARTS_CONTAINER) && mCurOrderedPartList != null) {
            mOrderedParts.put(mCurCall.callIDRecord, mCurOrderedPartList);
            mCurOrderedPartList = null;
        } else if (checkinOrderedParts && tagname.equalsIgnoreCase(PART_NODE) && mCurOrderedPart != null) {
            mCurOrderedPart.referenceId = mCallId;
            mCurOrderedPart.setCallId(mCurCall.callIDRecord);
            mCurOrderedPartList.add(mCurOrderedPart);
            mCurOrderedPart = null;
        }else if (!checkinOrderedParts && mCurPart != null) {
            mCurPart.parseData(tagname, text);
        } else if (checkinOrderedParts && mCurOrderedPart != null) {
        	mCurOrderedPart.parseData(tagname, text);
        } else if (mCurMeter != null) {
            mCurMeter.parseData(tagname, text);
        } else if (mCurCall != null) {
            mCurCall.parseData(tagname, text);
        }
    
        // Cleared after every end tag so the next element's value starts empty.
        text = "";
    }

    @Override
    public String getRequestData() {
        return "";
    }

    @Override
    public boolean processResponse() {
        // Tables are written in order: calls, meters, parts, then ordered parts. The first update
        // that throws is logged and the method returns false, so the tables after it are not
        // updated.
        if (requestSucceeded()) {
        	try {
				new ServiceCallRecordTable().updateCallHistory(new Vector<ServiceCallRecord>(mCalls.values()));
			} catch (Exception e) {
	            SystemLog.LogException("Service Call Record Handler",
	                    "Calls Record Update Failed", e);
	            return false;
			}
        	try {
        		new ServiceCallRecordTable.MeterRecordTable();
        		ServiceCallRecordTable.MeterRecordTable.updateMeters(mMeters);
			} catch (Exception e) {
	            SystemLog.LogException("Service Call Record Handler",
	                    "Calls Record Meter Table Update Failed", e);
	            return false;
			}
        	try {
        		new ServiceCallRecordTable.PartRecordTable();
        		ServiceCallRecordTable.PartRecordTable.updatePartRecords(mParts);
			} catch (Exception e) {
	            SystemLog.LogException("Service Call Record Handler",
	                    "Calls Record Part Table Update Failed", e);
	            return false;
			}        	
        	try {
        		new ServiceCallRecordTable.OrderedPartRecordTable();
        		ServiceCallRecordTable.OrderedPartRecordTable.updateOrderedPartRecords(mOrderedParts);
			} catch (Exception e) {
	            SystemLog.LogException("Service Call Record Handler",
	                    "Calls Record Ordered Parts Table Update Failed", e);
	            return false;
			}
        	// True only when the request succeeded and all four updates finished.
        	return true;
        } else {
            return false;
        }
    }
}
