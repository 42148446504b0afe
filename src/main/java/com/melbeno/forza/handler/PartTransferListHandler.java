/*
 * Downloads the current inventory transfers and replaces the local transfer list with them. The
 * request URL carries no parameters. During XML parsing, a WhsTransferPartData element starts a
 * warehouse transfer and a TransferPartData element starts a technician transfer. Child end tags
 * fill the open transfer, and its closing tag stores it in a map. processResponse hands the
 * collected map to the transfer list table.
 */
package com.melbeno.forza.handler;

import com.melbeno.forza.ForzaApp;
import com.melbeno.forza.database.PartTransferListTable;
import com.melbeno.forza.model.PartTransfer;
import com.melbeno.forza.util.SystemLog;

import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class PartTransferListHandler extends AbstractHandler {
	private static final String TAG = "Part Transfer List Request";
	public static final String WEB_SERVICE = "/mwa_ws/inventory.svc/get_inventory_transfers";
	private static final String WHSE_TRANSFER_NODE = "WhsTransferPartData";
	private static final String TECH_TRANSFER_NODE = "TransferPartData";
	private static final String RESULT_NODE = "InventoryTransferList";
	
	private PartTransfer mCurPartTransfer;
	/**
	 * Keyed by document number followed by source: document "1001" from "W01" gives "1001W01", so
	 * one document moved from two sources yields two entries, while an identical key overwrites.
	 */
	private HashMap<String, PartTransfer> mPartTransfers;
	
	public PartTransferListHandler() {
		super(null);
		setResultNode(RESULT_NODE);
		uniqueIdentifier = WEB_SERVICE;
		
		mPartTransfers = new HashMap<String, PartTransfer>();
		mCurPartTransfer = null;
	}

	@Override
	public String getRequestUrl() {
		Map<String, String> parms = new HashMap<String, String>();
			
		return buildSourceRequestURL(WEB_SERVICE, parms);
	}
	
    @Override
	protected void processStartTag(String tagname, XmlPullParser eventType) {
		super.processStartTag(tagname, eventType);
		
		if (tagname.equalsIgnoreCase(WHSE_TRANSFER_NODE)) {
			// true marks a warehouse transfer, false a technician transfer.
			mCurPartTransfer = new PartTransfer(true);
		} else if (tagname.equalsIgnoreCase(TECH_TRANSFER_NODE)) {
			mCurPartTransfer = new PartTransfer(false);
		}
    }
    
    @Override
    protected void processEndTag(String tagname) {
    	if (tagname.equalsIgnoreCase(WHSE_TRANSFER_NODE) || tagname.equalsIgnoreCase(TECH_TRANSFER_NODE)) {
    		mPartTransfers.put((mCurPartTransfer.getDocNum()+mCurPartTransfer.getTransferredFrom()), mCurPartTransfer);
    		mCurPartTransfer = null;
    	} else if (mCurPartTransfer != null){
    		mCurPartTransfer.parseData(tagname, text);
    	}
    	// Cleared after each end tag so one element's text does not carry into the next.
    	text = "";
    }

	@Override
	public boolean processResponse() {
    	// The stall dialogue is stopped before the outcome is checked, so it closes on success and
    	// failure alike.
    	ForzaApp.stopItrStallDialogue();
    	if (requestSucceeded()) {
    		try {
    			PartTransferListTable ptlt = new PartTransferListTable();
    			ptlt.updatePartTransferList(mPartTransfers);
    			
    			SystemLog.LogInfo(TAG, "Succeeded in updating part transfer list");
    		} catch (Exception ex) {
    			SystemLog.LogException(TAG, "Part Transfer List Database Update Failed", ex);
    			return false;
    		}
    	} else {
    		SystemLog.LogWarn(TAG, "Failed Part Transfer List Request. " + getReturnMessage());
    	}
    	
		// Returns false on every path, including after a successful table update.
		return false;
	}
	
}
