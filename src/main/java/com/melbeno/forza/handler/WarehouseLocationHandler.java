/*
 * Fetches warehouse locations for a service call, sending the technician's latitude and longitude
 * when they are known. Each WarehouseRecord element is parsed into an AppDataItem keyed by its
 * getKey() value. processResponse writes the collected map through AppDataTable only when the
 * request succeeded, and it returns false on every path.
 */
package com.melbeno.forza.handler;

import android.app.Activity;
import android.location.Location;
import android.text.TextUtils;
import android.widget.Toast;

import com.melbeno.forza.database.AppDataTable;
import com.melbeno.forza.model.AppDataItem;
import com.melbeno.forza.util.SystemLog;

import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

/**
 * This request handler fetches the location of warehouses for a given service Call.
 *
 */
public class WarehouseLocationHandler extends AbstractHandler {

	// Debugging
	public static final String TAG = "WhseLocationHandler";

	// Web service URL
	private static final String WEB_SERVICE = "/mwa_ws/Inventory.svc/get_warehouse_locations";

	// XML node keys
	private static final String RESULT_NODE = "WarehouseRecordsResult";
	private static final String WAREHOUSE_RECORD_NODE = "WarehouseRecord";

	// Request parameters
	private static final String CALL_ID_PARAM = "service_callid";
	private static final String TECH_LAT_PARAM = "tech_lat";
	private static final String TECH_LONG_PARAM = "tech_long";

	// Object instance variables
	private HashMap<String, AppDataItem> mWarehouseLocations;
	private String mCallId;
	private String mTechLat;
	private String mTechLong;
	/**
	 * Holds the record currently being parsed; null between records.
	 */
	private AppDataItem mCurWarehouseLocation;

	public WarehouseLocationHandler(Activity _activity, String _callId, Location _currentLocation) {
		super(_activity);
		setResultNode(RESULT_NODE);
		this.mCallId = _callId;
		// Without a location the coordinates stay null and a short toast tells the user; the
		// request then goes out without them.
		if (_currentLocation != null) {
			// Coordinates are sent as the decimal strings from String.valueOf, for example
			// -33.8688 becomes "-33.8688".
			this.mTechLat = String.valueOf(_currentLocation.getLatitude());
			this.mTechLong = String.valueOf(_currentLocation.getLongitude());
		} else {
			Toast.makeText(_activity, "Current Location has not been set yet", Toast.LENGTH_SHORT).show();
		}
		this.mWarehouseLocations = new HashMap<String, AppDataItem>();
	}

	@Override
	public String getRequestUrl() {
		Map<String, String> requestParams = new HashMap<String, String>();
		requestParams.put(CALL_ID_PARAM, mCallId);
		// Each coordinate is added only when set, so a missing location sends just the call id.
		if (!TextUtils.isEmpty(mTechLat)) {
			requestParams.put(TECH_LAT_PARAM, mTechLat);
		}
		if (!TextUtils.isEmpty(mTechLong)) {
			requestParams.put(TECH_LONG_PARAM, mTechLong);
		}
		return buildSourceRequestURL(WEB_SERVICE, requestParams);
	}

	@Override
	protected void processStartTag(String tagname, XmlPullParser xpp) {
		super.processStartTag(tagname, xpp);
		if (tagname.equalsIgnoreCase(WAREHOUSE_RECORD_NODE)) {
			// Warehouse Record; will populate mCurWarehouseLocation later
			mCurWarehouseLocation = new AppDataItem();
		}
	}

	@Override
	protected void processEndTag(String tagname) {
		if (tagname.equalsIgnoreCase(WAREHOUSE_RECORD_NODE)) {
			// End Warehouse Record; add the item to the collection
			mWarehouseLocations.put(mCurWarehouseLocation.getKey(), mCurWarehouseLocation);
			mCurWarehouseLocation = null;
		}
		// All other end tags for the data fields
		else {
			// Set the field data to the current Warehouse Location Record
			if (mCurWarehouseLocation != null) {
				mCurWarehouseLocation.parseData(tagname, text);
			}
		}
		text = "";
	}

	@Override
	public boolean processResponse() {
		if (requestSucceeded()) {
			try {
				AppDataTable.updateWarehouseLocations(mWarehouseLocations);
			} catch (Exception e) {
				SystemLog.LogException(TAG, "Warehouse Location Record List Update Failed", e);
			}
		}
		return false;
	}

}
