/*
 * Requests warranty records for a list of installation ids and stores them in the warranty record
 * table. Each WarrantyRecord element is parsed into a WarrantyRecord keyed by its unique id.
 * processResponse writes the whole map only when the request succeeded.
 */
package com.melbeno.forza.handler;

import android.app.Activity;

import com.melbeno.forza.database.WarrantyRecordTable;
import com.melbeno.forza.model.WarrantyRecord;
import com.melbeno.forza.util.SystemLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class WarrantyHandler extends AbstractHandler {
	// Logging tag
	private static final String TAG = "Warranty Request";

	// Web service URL
	private static final String WEB_SERVICE = "/mwa_ws/warranties/equipmentcard";

	// XML node keys
	private static final String RESULT_NODE = "WarrantyResult";
	private static final String WARRANTY_NODE = "WarrantyRecord";

	// Installation ids to request
	private ArrayList<String> insIdList;

	// Stored data
	private HashMap<String, WarrantyRecord> mWarrantyRecords;

	// Current Parsed Warranty Records
	private WarrantyRecord mCurWarrantyRecord;

	public WarrantyHandler(Activity activity, ArrayList<String> insIdList) {
		super(activity);
		setResultNode(RESULT_NODE);
		this.mWarrantyRecords = new HashMap<String, WarrantyRecord>();
		this.insIdList = insIdList;
	}

	@Override
	public String getRequestUrl() {
		Map<String, String> requestParams = new HashMap<String, String>();

		for (int i = 0; i < this.insIdList.size(); i++) {
			// %5B and %5D are percent-encoded square brackets, so ids ["A", "B"] become the
			// parameters insids[0]=A and insids[1]=B. The index keeps the order even though the
			// HashMap does not.
			requestParams.put("insids%5B" + i + "%5D", this.insIdList.get(i));
		}
		return buildSourceRequestURL(WEB_SERVICE, requestParams);
	}

	@Override
	protected void processStartTag(String tagname, XmlPullParser xpp) {
		super.processStartTag(tagname, xpp);
		if (tagname.equalsIgnoreCase(WARRANTY_NODE)) {
			// Warranty Record; will populate mCurWarrantyRecord later
			this.mCurWarrantyRecord = new WarrantyRecord();
		}
	}

	@Override
	protected void processEndTag(String tagname) {
		if (tagname.equalsIgnoreCase(WARRANTY_NODE)) {
			// End Warranty Record; add the item to the collection
			this.mWarrantyRecords.put(String.valueOf(mCurWarrantyRecord.getUniqueId()) ,mCurWarrantyRecord);
			this.mCurWarrantyRecord = null;
		}
		// All other end tags for the data fields
		else {
			// Set the field data to the current Warranty Record
			if (this.mCurWarrantyRecord != null) {
				this.mCurWarrantyRecord.parseData(tagname, text);
			}
		}
		text = "";
	}

	@Override
	public boolean processResponse() {
		if (requestSucceeded()) {
			try {
				WarrantyRecordTable table = new WarrantyRecordTable();
				table.updateWarrantyRecordList(this.mWarrantyRecords);
				SystemLog.LogInfo(TAG, "Succeeded in Get Warranty Record List");
				return true;
			} catch (Exception e) {
				SystemLog.LogError(TAG, "Failed to update menu_warranty record table with fetched menu_warranty records.");
				return false;
			}
		} else {
			SystemLog.LogError(TAG, "Failed request to get menu_warranty records.");
			return false;
		}
	}

}
