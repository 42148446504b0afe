/*
 * Searches a warehouse's inventory for a search string and parses PartRecord elements, each with
 * nested BinLocation elements, into records keyed by part number. The constructor used decides
 * between two modes. The search-string constructor stores the results in the local search table.
 * The Part constructor searches the car stock warehouse for the part's item code and hands the
 * first match's part number and quantity to a listener. Parsing tracks the current record and bin
 * location so each field tag goes to the innermost open element.
 */
package com.melbeno.forza.handler;

import com.melbeno.forza.ForzaApp;
import com.melbeno.forza.database.WarehouseInventorySearchRecordTable;
import com.melbeno.forza.model.Part;
import com.melbeno.forza.model.WarehouseInventorySearchRecord;
import com.melbeno.forza.util.PreferenceHelper;
import com.melbeno.forza.util.SystemLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class WarehouseInventorySearchRecordHandler extends AbstractHandler {
	// Debugging
	public static final String TAG = "WhseSearchRecordHandler";

	// Web service URL
	private static final String WEB_SERVICE = "/mwa_ws/inventory.svc/warehouse_inventory_search";

	// XML node keys
	private static final String RESULT_NODE = "PartListResult";
	private static final String PART_NODE = "PartRecord";
	private static final String BIN_LOCATION_NODE = "BinLocation";

	// Request parameters
	private static final String SEARCH_PARAM = "search";
	private static final String WAREHOUSE_CODE_PARAM = "warehouse_code";

	// Object instance variables
	private HashMap<String, WarehouseInventorySearchRecord> mRecords;
	private WarehouseInventorySearchRecord mCurRecord;
	private WarehouseInventorySearchRecord.BinLocation mCurBinLocation;
	private String mSearchConstraint;
	private String mWarehouseCode;
	/**
	 * True only through the Part constructor. It selects the verify branch of processResponse,
	 * which relies on mListener and mVerifyPart.
	 */
	private boolean isUsedToVerifyConsumedPart = false;
	private Part mVerifyPart = null;
	private WarehouseSearchListener mListener;

	// Using Constructor based on forza search parameter
	public WarehouseInventorySearchRecordHandler(String searchParameter, String whseCode) {
		super(null);
		setResultNode(RESULT_NODE);
		this.mSearchConstraint = searchParameter;
		this.mWarehouseCode = whseCode;
		this.mRecords = new HashMap<String, WarehouseInventorySearchRecord>();
		this.isUsedToVerifyConsumedPart = false;
		this.mVerifyPart = null;
	}

	// Using Constructor based on Part data model
	public WarehouseInventorySearchRecordHandler(Part partData, WarehouseSearchListener listener) {
		super(null);
		PreferenceHelper pref = new PreferenceHelper(ForzaApp.getAppContext());
		setResultNode(RESULT_NODE);
		this.mListener = listener;
		this.mSearchConstraint = partData.getItemCode();
		this.mWarehouseCode = pref.getCarstock();
		this.mRecords = new HashMap<String, WarehouseInventorySearchRecord>();
		this.isUsedToVerifyConsumedPart = true;
		this.mVerifyPart = partData;
	}

	@Override
	public String getRequestUrl() {
		Map<String, String> requestParams = new HashMap<String, String>();
		requestParams.put(SEARCH_PARAM, mSearchConstraint);
		requestParams.put(WAREHOUSE_CODE_PARAM, mWarehouseCode);
		return buildSourceRequestURL(WEB_SERVICE, requestParams);
	}

	@Override
	protected void processStartTag(String tagname, XmlPullParser xpp) {
		super.processStartTag(tagname, xpp);
		if (tagname.equalsIgnoreCase(PART_NODE)) {
			// Part Record; will populate mCurRecord later
			mCurRecord = new WarehouseInventorySearchRecord();
		} else if (tagname.equalsIgnoreCase(BIN_LOCATION_NODE)) {
			mCurBinLocation = new WarehouseInventorySearchRecord.BinLocation();
		}
	}

	@Override
	protected void processEndTag(String tagname) {
		if (tagname.equalsIgnoreCase(PART_NODE)) {
			// End Part Record; add the item to the collection
			mRecords.put(mCurRecord.getPartNumber(), mCurRecord);
			// The bin location is also cleared here, as well as when each bin closes.
			mCurBinLocation = null;
			mCurRecord = null;
		} else if (tagname.equalsIgnoreCase(BIN_LOCATION_NODE)) {
			// End Bin Info; add to current Part Info Record
			mCurRecord.addBinLocation(mCurBinLocation);
			mCurBinLocation = null;
		}
		// All other end tags for the data fields
		else {
			// Set the data to the current Bin Location
			if (mCurBinLocation != null) {
				mCurBinLocation.parseData(tagname, text);
			}
			// Set the data to the current Part Record
			else if (mCurRecord != null) {
				mCurRecord.parseData(tagname, text);
			}
		}
		text = "";
	}

	@Override
	public boolean processResponse() {
		if (isUsedToVerifyConsumedPart) {
			String partNumber = "";
			int serverQty = 0;
			try {
				// HashMap order decides which record counts as first when several match; only that
				// record's number and quantity reach the listener.
				ArrayList<WarehouseInventorySearchRecord> records = new ArrayList<WarehouseInventorySearchRecord>(mRecords.values());
				if (!records.isEmpty()) {
					if (records.size() > 1) {
						SystemLog.LogWarn(TAG, "More than one part matched while verifying consumed part " + "(" + records.size() + ") \n\n");
					}
					partNumber = records.get(0).getPartNumber();
					// A quantity that is not an integer, for example "2.5", makes parseInt throw.
					// serverQty then falls back to 0, while the part number already read is kept.
					serverQty = Integer.parseInt(records.get(0).getQuantity());
				}
			} catch (Exception e) {
				serverQty = 0;
			}
			try {
				// The listener is called whether or not the request succeeded; with no records it
				// gets an empty part number and 0.
				mListener.onConsumedPartVerified(requestSucceeded(), partNumber, serverQty, mVerifyPart);
			} catch (Exception e) {
				SystemLog.LogException(TAG, "Cannot route verify consumed part response.", e);
			}
		} else if(requestSucceeded()){
			try {
				WarehouseInventorySearchRecordTable.updateTable(mRecords);
				return true;
			} catch (Exception e) {
				SystemLog.LogException(TAG, "Warehouse Inventory Search Record List Update Failed", e);
				return false;
			}
		}
		// Reached by the verify branch and by a failed search, so verify mode returns false even
		// after notifying the listener.
		return false;
	}

	/**
	 * Receives the verify-mode result along with the Part passed to the constructor.
	 */
	public interface WarehouseSearchListener {
		void onConsumedPartVerified(boolean requestSuccess, String partNumber, int serverQty, Part consumedPart);
	}

}
