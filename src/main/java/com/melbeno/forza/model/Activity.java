/*
 * Mutable record of one activity on a call, filled one field at a time as a caller passes tag
 * names and text values to parseData. Date tags are converted to epoch milliseconds by TimeHelper.
 */
package com.melbeno.forza.model;

import android.text.TextUtils;
import android.util.Log;

import com.melbeno.forza.util.TimeHelper;

public class Activity {

    public static final String TAG = "Activity";

    public String callId;
    public String user;
    public String type;
    public String details;
    public String notes;
    public long startDate;
    public long endDate;

    /**
     * Text fields start as "" and dates as 0, so a field never reached by parseData reads as empty
     * rather than null.
     */
    public Activity() {
        callId = "";
        user = "";
        type = "";
        details = "";
        notes = "";
        startDate= 0;
        endDate= 0;
    }

    public void parseData(String tagname, String val) {
        // A null or empty value is stored as null, so a tag that arrives blank replaces the ""
        // default with null.
        if (TextUtils.isEmpty(val))
            val = null;

        switch (tagname) {
            case "CallID":
                callId = val;
                break;
            case "User":
                user = val;
                break;
            case "Type":
                type = val;
                break;
            case "Details":
                details = val;
                break;
            case "Notes":
                notes = val;
                break;
            case "StartDate":
                startDate = TimeHelper.getMillisFromSAPDate(val);
                break;
            case "EndDate":
                endDate = TimeHelper.getMillisFromSAPDate(val);
                break;
            default:
                // Unknown tags change nothing and are only logged.
                Log.d(TAG, "Unknown value passed to JobQueueActivity parser-> tagName:" + tagname + " withValue:" + val);
        }
    }
}
