/*
 * Sends a call's estimated arrival time and range to the server. When the server accepts it, the
 * new time is saved on the local service call row and a confirmation dialog is shown.
 * getRequestUrl builds the query from the constructor's values, and processResponse reports the
 * result and uses getData for the row update.
 */
package com.melbeno.forza.handler;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;

import com.melbeno.forza.ForzaApp;
import com.melbeno.forza.database.ServiceCallTable;
import com.melbeno.forza.util.PreferenceHelper;
import com.melbeno.forza.util.StringHelper;
import com.melbeno.forza.util.SystemLog;

import java.util.HashMap;
import java.util.Map;

public class SetEtaHandler extends AbstractHandler {

    private static final String LOG_TYPE = "ETA Request";

    private static final String WEB_SERVICE = "/mwa_ws/service.svc/set_eta";

    private static final String CALL_ID_PARAM = "callid";
    private static final String ETA_TIME_PARAM = "eta_time";
    private static final String ETA_RANGE_PARAM = "eta_range";
    
    private ServiceCallTable mTable;
    /**
     * Parsed from the string ID given to the constructor; used both in the request and as the row
     * key for the local update.
     */
    private int mCallId;
    /**
     * Arrival time in milliseconds; it is sent in seconds but stored locally as given.
     */
    private long eta;
    private int  range;
    private String scheduleId;
    public SetEtaHandler(String callId, long etaTime, int etaRange, String scheduleId) {
        super(null);
        mCallId = StringHelper.getIntFromString(callId);
        mTable = new ServiceCallTable(ForzaApp.getAppContext());
        eta = etaTime;
        range = etaRange;
        this.scheduleId = scheduleId;
        uniqueIdentifier = WEB_SERVICE;
    }

    @Override
    public String getRequestUrl() {
        Map<String,String> params = new HashMap<String,String>();
        params.put(CALL_ID_PARAM, String.valueOf(mCallId));
        // Integer division turns milliseconds into whole seconds, so 90500 becomes 90.
        params.put(ETA_TIME_PARAM, String.valueOf(eta/1000));
        params.put(ETA_RANGE_PARAM, String.valueOf(range));
        // The schedule ID is sent only to servers reporting version 2.2 or later.
        if(new PreferenceHelper(ForzaApp.getAppContext()).getServerVersion() >= 2.2) {
        	params.put("scheduleId", scheduleId);
        }
        return buildSourceRequestURL(WEB_SERVICE, params);
    }

    @Override
    public boolean processResponse() {
        if (requestSucceeded()) {
            SystemLog.LogInfo(LOG_TYPE, "Call " + mCallId + " ETA set successfully!");
            try {
				// A dialog that fails to show is only logged; the result still counts as success
				// once the row has been updated.
				if (mTable.updateServiceCall(mCallId, getData())) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ForzaApp.getAppContext());
                    builder.setTitle("Success!");
                    builder.setMessage("Call " + mCallId + " ETA updated.");
                    builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {}
                    });
                    try {
                        builder.show();
                    } catch (Exception e) {
                        SystemLog.LogException(LOG_TYPE, "Unable to show ETA confirmation dialog", e);
                    }
                    
                    SystemLog.LogInfo(LOG_TYPE, "Call " + mCallId + " ETA updated");
                    return true;
                } else {
                    SystemLog.LogError(LOG_TYPE, "ETA not able to update in database");
                }
            } catch (Exception e) {
                SystemLog.LogException(LOG_TYPE, "Unable to update call ETA in database", e);
            }
        } else {    
            SystemLog.LogError(LOG_TYPE, "Call " + mCallId + " Failed to set ETA. " + getReturnMessage());
        }
        // Reached when the request failed, or when the row update returned false or threw; each
        // case logs its own message first.
        return false;
    }
    
    /**
     * Only the arrival time is written to the row; this handler does not store the range or the
     * schedule ID locally.
     */
    private ContentValues getData() {
        ContentValues values = new ContentValues();
        
        values.put("EtaTimeLong", eta);
        
        return values;
    }
 }
