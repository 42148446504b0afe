/*
 * Looks up where a part is stocked and stores the answer. The request sends the part number plus,
 * when present, the active call id and the technician's latitude and longitude. While parsing, the
 * PartRecord element fills mFetchedPart, and each PartLocation element fills a new PartLocation.
 * Each location is given the related Part and stored in mPartLocations. processResponse passes
 * both to PartLocationTable and returns false only if that call throws.
 */
package com.melbeno.forza.handler;

import android.location.Location;
import android.text.TextUtils;

import com.melbeno.forza.database.PartLocationTable;
import com.melbeno.forza.model.Part;
import com.melbeno.forza.model.PartLocation;
import com.melbeno.forza.util.SystemLog;

import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class PartLocationHandler extends AbstractHandler {
    public static final String WEB_SERVICE = "/mwa_ws/inventory.svc/get_part_inventory_locations";
    private static final String RESULT_NODE = "PartDetailResult ";
    private static final String PART_RECORD_NODE = "PartRecord";
    private static final String PART_NODE = "PartLocation";
    private static final String ADDRESS_NODE = "Address";

    private static final String TECH_LAT_PARAM = "tech_lat";
    private static final String TECH_LONG_PARAM = "tech_long";
    private static final String PART_PARAM = "part_number";
    private static final String CALL_ID_PARAM = "service_callid";

    private String mPartNumber;
    private String mTechLat, mTechLong;
    private String mActiveCallId;

    private Part mRelatedPart;

    private PartLocation mFetchedPart;
    /**
     * Becomes true when PartRecord closes. After that, no further field tags go to mFetchedPart.
     */
    boolean mFetchedPartSaved;

    /**
     * Keyed by location concatenated with employee id, so a repeated pair keeps only its last
     * entry. For example, location "A1" and employee "7" give the key "A17".
     */
    private HashMap<String, PartLocation> mPartLocations;
    private PartLocation mCurPartLocation;


    public PartLocationHandler(String partNumber, Part part, Location currentLocation, String activeCallId) {
        // background job here
        super(null);
        setResultNode(RESULT_NODE);

        mPartLocations = new HashMap<>();
        mPartNumber = partNumber;
        mRelatedPart = part;
        mFetchedPart = null;
        mFetchedPartSaved = false;

        mTechLat = null;
        mTechLong = null;
        mActiveCallId = activeCallId;

        // Without a location, both coordinates stay null and are left out of the request.
        if (currentLocation != null) {
            mTechLat = String.valueOf(currentLocation.getLatitude());
            mTechLong = String.valueOf(currentLocation.getLongitude());
        }
    }

    @Override
    public String getRequestUrl() {
        Map<String, String> postData = new HashMap<>();
        postData.put(PART_PARAM, mPartNumber);
        // TextUtils.isEmpty treats both null and "" as empty, so absent values add no parameter.
        if(!TextUtils.isEmpty(mActiveCallId)){
            postData.put(CALL_ID_PARAM, mActiveCallId);
        }

        if (!TextUtils.isEmpty(mTechLat)) {
            postData.put(TECH_LAT_PARAM, mTechLat);
        }

        if (!TextUtils.isEmpty(mTechLong)) {
            postData.put(TECH_LONG_PARAM,  mTechLong);
        }

        return buildSourceRequestURL(WEB_SERVICE, postData);
    }

    @Override
    protected void processStartTag(String tagname, XmlPullParser parser) {
        super.processStartTag(tagname, parser);
        if (tagname.equalsIgnoreCase(PART_RECORD_NODE)) {
            mFetchedPart = new PartLocation();
        } else if (tagname.equalsIgnoreCase(PART_NODE)) {
            mCurPartLocation = new PartLocation();
        }
    }

    @Override
    protected void processEndTag(String tagname) {
        if (tagname.equalsIgnoreCase(PART_RECORD_NODE)) {
            mFetchedPartSaved = true;
        } else if (tagname.equalsIgnoreCase(PART_NODE)) {
            // Each location receives the Part passed to the constructor before it is stored.
            mCurPartLocation.addPassedPartInfo(mRelatedPart);
            mPartLocations.put(mCurPartLocation.getLocation() + mCurPartLocation.getEmployeeID(),
                    mCurPartLocation);
            mCurPartLocation = null;
        } else  if (mCurPartLocation != null) { // the order of parsing counts here
            mCurPartLocation.parseData(tagname, text);
        } else if (!mFetchedPartSaved && mFetchedPart != null){
            mFetchedPart.parseData(tagname, text);
        }

        text = "";
    }

    @Override
    public boolean processResponse() {
        try {
            PartLocationTable table = new PartLocationTable();
            // mFetchedPart is still null here if no PartRecord arrived, and the table receives it
            // as it is.
            table.updatePartLocations(mPartLocations, mFetchedPart);
            return true;
        } catch (Exception e) {
            SystemLog.LogException("Part Location Handler",
                    "Locate Part Failed! Unable to update database.",
                    e);
            return false;
        }
    }
}
