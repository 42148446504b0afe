/*
 * Sends a status action for an existing part transfer to the server and passes the result to the
 * detail screen. The constructor shows a spinner, picks the endpoint from the isTransfer flag and
 * records it as the handler's identifier. getRequestUrl encodes the document key, the action and,
 * for one action, a serial as query parameters. processResponse closes the spinner, then either
 * calls back into the detail screen on success or shows the returned message in an alert on
 * failure.
 */
package com.melbeno.forza.handler;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.melbeno.forza.PartTransferDetail;
import com.melbeno.forza.R;
import com.melbeno.forza.util.SystemLog;

import java.util.HashMap;
import java.util.Map;

public class PartTransferUpdateHandler extends AbstractHandler {
	
	private static final String LOG_TYPE = "Part Transfer Update";
    private static final String TECH_WEB_SERVICE = "/mwa_ws/inventory.svc/update_transfer_request";
    private static final String WHSE_WEB_SERVICE = "/mwa_ws/inventory.svc/update_whse_request";
    
	private static final String KEY_PARAM ="key";
	private static final String ACTION_PARAM ="action";
	private static final String SERIAL_PARAM ="serial";
	private String docNum;
	private String action;
	private PartTransferDetail instance;
	private ProgressDialog pDialog;
	/**
	 * Set once in the constructor: isTransfer true selects update_whse_request, false selects
	 * update_transfer_request.
	 */
	private String WEB_SERVICE;
	private String serial;
	

	public PartTransferUpdateHandler(PartTransferDetail activity, String docnum, String serial, String action, boolean isTransfer) {
		super(activity);
		pDialog = new ProgressDialog(super.activity);
		pDialog.setMessage("Updating status to server...");
        pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pDialog.show();

		docNum = docnum;
		this.action = action;
		this.instance = activity;	
		this.serial = serial;
		
		if(isTransfer) {
			WEB_SERVICE = WHSE_WEB_SERVICE;
		}
		else {
			WEB_SERVICE = TECH_WEB_SERVICE;
		}
		
		uniqueIdentifier = WEB_SERVICE;
	}

	@Override
	public String getRequestUrl() {
		Map<String, String> parms = new HashMap<String, String>();
		
		// String.valueOf turns a null value into the text "null", so these parameters are always
		// present.
		parms.put(KEY_PARAM, String.valueOf(docNum));
		parms.put(ACTION_PARAM, String.valueOf(action));
		// action must not be null here, and only the action "c" adds the serial parameter.
		if(action.equals("c")) {
				parms.put(SERIAL_PARAM, String.valueOf(serial));
		}
		return buildSourceRequestURL(WEB_SERVICE, parms);
	}

	@Override
	public boolean processResponse() {
    	if (pDialog != null) {
			pDialog.dismiss();
			pDialog = null;
		}
    	
    	if ( requestSucceeded() ){
    		 SystemLog.LogInfo(LOG_TYPE, "Succeeded in Part Transfer Update");
    		 // An exception thrown from the detail screen's callback is logged and turns the
    		 // result into false.
    		 try {      
    			 instance.processResponse(true);
    			 return true;
 	    	} catch (Exception ex) {
 	    		SystemLog.LogException(LOG_TYPE , "Part Transfer Update failed to update database", ex);
 	    		return false;
 	    	}  
    	}
    	else {
    		 SystemLog.LogInfo(LOG_TYPE, "Failed Part Transfer Update. Response: " + getReturnMessage());
    		 try {  
    			 AlertDialog.Builder alertBox = new AlertDialog.Builder(
    					 instance);

    			 alertBox.setTitle(R.string.title_error);
    			 alertBox.setMessage(getReturnMessage());
    			 // The button's listener does nothing, so pressing OK only closes the alert.
    			 alertBox.setPositiveButton(R.string.button_ok,
    					 new DialogInterface.OnClickListener() { 
    				 public void onClick(DialogInterface dialog, int which) {
    				 }
    			 });
    			 alertBox.show();
 	    	} catch (Exception ex) {
 	    		SystemLog.LogException(LOG_TYPE , "Part Transfer Update failed to update database", ex);
 	    		return false;
 	    	}   
     	}

		// Reached only on the failure path, which returns false once the alert is shown.
		return false;
	}

}
