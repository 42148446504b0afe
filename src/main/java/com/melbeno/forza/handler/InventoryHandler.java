/*
 * Downloads one employee's inventory and stores it locally. During parsing, each PartRecord
 * element becomes a Part collected in mParts. Each AlternateNumbers list inside a record is
 * gathered into mAlternates, keyed by that part's item code. processResponse then writes the parts
 * table first and the alternates table second. A parts failure stops the update, while an
 * alternates failure is only logged.
 */
package com.melbeno.forza.handler;

import android.text.TextUtils;

import com.melbeno.forza.ForzaApp;
import com.melbeno.forza.database.ItemAltTable;
import com.melbeno.forza.database.ItemTable;
import com.melbeno.forza.model.Part;
import com.melbeno.forza.util.SystemLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class InventoryHandler extends AbstractHandler {
    public static final String LOG_TYPE = "Inventory Request";

    public static final String WEB_SERVICE = "/mwa_ws/inventory.svc/get_user_inventory";
    private static final String RESULT_NODE = "PartListResult";
    private static final String PART_NODE = "PartRecord";
    private static final String ALTERNATE_NODE = "string";
    private static final String ALTERNATE_NUMBERS = "AlternateNumbers";

    private static final String EMPLOYEE_PARAM = "employee_id";

    private String mEmployeeId;
    private boolean mFromService;

    private ArrayList<Part> mParts;
    private Part mCurPart;

    /**
     * Maps an item code to its alternate part numbers. A later list for the same code replaces the
     * earlier one.
     */
    private HashMap<String, ArrayList<String>> mAlternates;
    private ArrayList<String> mCurAlts;

    public InventoryHandler(String emp_id, boolean from_service) {
        // this is just a background job
        super(null);
        setResultNode(RESULT_NODE);
        this.uniqueIdentifier = WEB_SERVICE;

        mEmployeeId = emp_id;
        mFromService = from_service;

        mAlternates = new HashMap<>();
        mParts = new ArrayList<>();
    }

    @Override
    public String getRequestUrl() {
        Map<String, String> postData = new HashMap<>();
        postData.put(EMPLOYEE_PARAM, mEmployeeId);
        return buildSourceRequestURL(WEB_SERVICE, postData);
    }

    @Override
    protected void processStartTag(String tagname, XmlPullParser parser) {
        super.processStartTag(tagname, parser);
        if (tagname.equalsIgnoreCase(PART_NODE)) {
            mCurPart = new Part();
        } else if (tagname.equalsIgnoreCase(ALTERNATE_NUMBERS)) {
            mCurAlts = new ArrayList<>();
        }
    }

    // Assumes only one set of alternate part numbers per item
    @Override
    protected void processEndTag(String tagname) {
        // Closing a record moves the part into mParts. With mCurPart back to null, field tags
        // outside any record fall past every branch and are ignored.
        if (tagname.equalsIgnoreCase(PART_NODE) && mCurPart != null) {
            mParts.add(mCurPart);
            mCurPart = null;
        } else if (tagname.equalsIgnoreCase(ALTERNATE_NUMBERS) && mCurPart != null
                && !TextUtils.isEmpty(mCurPart.getItemCode())
                && mCurAlts != null && mCurAlts.size() > 0) {
            // The list is kept only if the enclosing part already has a non-empty item code and at
            // least one number. So the item code tag must come before AlternateNumbers in the
            // record. Otherwise this end tag falls through to the part's parseData and the list is
            // not stored.
            mAlternates.put(mCurPart.getItemCode(), mCurAlts);
            mCurAlts = null;
        } else if (tagname.equalsIgnoreCase(ALTERNATE_NODE)) {
            // The text of each string element is one alternate number, appended to the open list.
            mCurAlts.add(text);
        } else if (mCurPart != null) {
            // Any other closing tag inside a record is handed to the part, which sets its matching
            // field.
            mCurPart.parseData(tagname, text);
        }

        // Clears the inherited text so the next element's value starts empty.
        text = "";
    }

    @Override
    public boolean processResponse() {
        if (requestSucceeded()) {
            try {
                // uses the app context since no activity is attached
                ItemTable.initiate(ForzaApp.getAppContext());
                ItemTable.updateInventoryParts(mParts);
            } catch(Exception e) {
                SystemLog.LogException(LOG_TYPE, "Inventory failed to update database", e);
                // A parts save failure returns false before the alternates are touched.
                return false;
            }

            try {
                ItemAltTable.initiate(ForzaApp.getAppContext());
                ItemAltTable.updateAlternateParts(mAlternates);
            } catch (Exception e) {
                // An alternates failure is only logged, and the method still reports success.
                SystemLog.LogException(LOG_TYPE, "Alternate Parts failed to update database", e);
            }

            SystemLog.LogInfo(LOG_TYPE, "Succeeded in Inventory Update");
            return true;
        } else {
            SystemLog.LogInfo(LOG_TYPE, "Failed Inventory Update. " + getReturnMessage());
            return false;
        }
    }
}
