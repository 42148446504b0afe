/*
 * Asks the server to move a service call from one equipment id to another and, once accepted,
 * records the new id on the locally stored call. The constructor normalizes the old id, and all
 * three ids go out as query parameters. processResponse either writes the new id into the local
 * table or shows an error dialog.
 */
package com.melbeno.forza.handler;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;

import com.melbeno.forza.ForzaApp;
import com.melbeno.forza.database.ServiceCallTable;
import com.melbeno.forza.util.SystemLog;

import java.util.HashMap;
import java.util.Map;

public class RetagHandler extends AbstractHandler{
	private static final String LOG_TYPE = "Retag Request";
	private static final String WEB_SERVICE = "/mwa_ws/service.svc/retag_equipment";
	private static final String OLD_EQUIP_ID_PARAM = "old_equip_id";
	private static final String NEW_EQUIP_ID_PARAM = "new_equip_id";
	private static final String CALL_ID_PARAM = "call_id";
	
	/**
	 * Used only for the error dialog; the table is opened with the application context instead.
	 */
	private Context ctx;
	private String callId;
	private String oldId;
	private String newId;
	private String errorMessage;
	
	private ServiceCallTable mTable;

    public RetagHandler(Context context, String oEquipId, String nEquipId, String rCallId ) {
      	super(null);
        // A missing, empty or "0" old id is sent as an empty value, so "0" becomes "".
        if(oEquipId == null ||
        		oEquipId.length() == 0 || 
        		oEquipId.equalsIgnoreCase("") || 
        		oEquipId.equalsIgnoreCase("0")) {
        	oEquipId = "";
        }
        callId = rCallId;
        oldId = oEquipId;
        newId = nEquipId;
        ctx = context;
        
        mTable = new ServiceCallTable(ForzaApp.getAppContext());
        		
    }

	
	@Override
	public String getRequestUrl() {
		Map<String, String> params = new HashMap<String, String>();

		params.put(OLD_EQUIP_ID_PARAM, oldId);
		params.put(NEW_EQUIP_ID_PARAM, newId);
		params.put(CALL_ID_PARAM, callId);
		
		
		return buildSourceRequestURL(WEB_SERVICE, params);
	}

	@Override
	public boolean processResponse() {
    	if (requestSucceeded()) {
    		SystemLog.LogInfo(LOG_TYPE, "Retag Succesful");
    		try {      
    			// Writes only the InternalSN column, set to the new id, on the row for callId.
    			mTable.updateServiceCall(callId, getData());
                
    	    } catch (Exception ex) {
    	    	SystemLog.LogException(LOG_TYPE, "Retag failed to update database", ex);
    	    	return false;
    	    }
    	}
    	else {
    		errorMessage = "Equipment ID failed to update. " + getReturnMessage();
    		SystemLog.LogError(LOG_TYPE, errorMessage);
			AlertDialog.Builder ad = new AlertDialog.Builder(ctx);
			ad.setTitle("Error!");
			ad.setMessage(errorMessage);
			ad.setNeutralButton("OK",null);
			ad.show();
			
    	}
    	// Returns false on every path, including after a successful update.
    	return false;
	}

	private ContentValues getData() {
    	ContentValues data = new ContentValues();
    	data.put("InternalSN", newId);
	
    	return data;
    }
}
