/*
 * Submits a call's closing data as a POST and, on success, removes the call from the local
 * database and refreshes the UI. The body comes ready-made from the ServerRequest's
 * close_post_data, so the URL carries no parameters. processResponse either tidies up after
 * success or reports the failure in a dialog. In both cases it then calls completeRequest on the
 * same ServerRequest. setPending is a separate step that marks the row as complete-pending
 * locally.
 */
package com.melbeno.forza.handler;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melbeno.forza.ForzaApp;
import com.melbeno.forza.ForzaMain;
import com.melbeno.forza.R;
import com.melbeno.forza.database.ServiceCallTable;
import com.melbeno.forza.transport.ServerRequest;
import com.melbeno.forza.util.SystemLog;

import java.util.HashMap;
import java.util.Map;

public class CompleteHandler extends AbstractHandler
{
	public static final String WEB_SERVICE = "/mwa_ws/service.svc/close";
	private static final String TAG = "Complete Request";

	// values for request
	private ServiceCallTable mTable;
	private String callId;
	private String postData;
	private ServerRequest closeRequest;
	
	public CompleteHandler(ServerRequest request)
    {
	    // The current activity is given to the base; processResponse also uses it for the toast,
	    // the submission reset and the failure dialog.
	    super(ForzaApp.getCurrentActivity());
	    setRequestType("post");
	    mTable = new ServiceCallTable(ForzaApp.getAppContext());
	    this.postData = request.close_post_data;
	    this.callId = request.linkedCallId;
	    closeRequest = request;
	    uniqueIdentifier = WEB_SERVICE;
    }
	
	@Override
    public String getRequestUrl()
    {
		// The empty map means only the service path is built; all call data travels in the POST
		// body.
		Map<String, String> params = new HashMap<String, String>();
		return buildSourceRequestURL(WEB_SERVICE, params);
    }

	@Override
	public String getRequestData() {
		return postData;
	}

	@Override
    public boolean processResponse()
    {
		boolean success = requestSucceeded();
		
		if (success)
    	{
    		SystemLog.LogInfo(TAG, "Call " + callId + " closed");
    		Toast.makeText(ForzaApp.getCurrentActivity(), "Call "+ callId + " closed.", Toast.LENGTH_LONG).show();

    		// Runs before the delete, so submission state is reset even if removing the row then
    		// fails.
    		ServiceCallTable.resetCallSubmission(callId, ForzaApp.getCurrentActivity());
    		
    		// remove the completed call from the database
    		try
        	{
        		ServiceCallTable table = new ServiceCallTable(ForzaApp.getAppContext());        		
        		// A failed delete is only logged; the call still counts as closed and success
        		// stays true.
        		table.doDelete("_id = " + callId, null);
        	}
        	catch (Exception e)
        	{
        		SystemLog.LogError(TAG, "Unable to remove completed call in database");
        	}

    		// The map/list refresh is broadcast only when the calls screen is the primary
    		// selection and the call list fragment is not showing.
    		if (prefHelper.getPrimarySelectedFragment() == ForzaMain.CALLS_FRAGMENT &&
    			   !prefHelper.isInCallListFragment()){
    			// notify the map and list that the call should be removed
				Intent intent = new Intent("callback_update_map_list");
				LocalBroadcastManager.getInstance(ForzaApp.getAppContext()).sendBroadcast(intent);

    		}
    	}
		else
    	{
    		// For HTTP 401, 500 or 202, nothing is flagged or shown here; only completeRequest
    		// below reports the failure.
    		if (getHttpResponseCode() != 401 && getHttpResponseCode() != 500 && getHttpResponseCode() != 202)
    		{
    			closeRequest.close_response = 3;
    			
    			// check for part number error
    			if (this.getReturnMessage().contains("Invalid part number"))
    			{
    				closeRequest.close_response = 3;
    			}
    			
    			// The return code is appended unless getReturnCode() is -999; for example, message
    			// "x" with code 5 gives "... Return Message: x. Return Code: 5".
    			String error = "Call " + callId + 
    						   " failed to submit. Return Message: " + 
    						   this.getReturnMessage() +
    						   (this.getReturnCode() == -999 ? "" : ". Return Code: " + this.getReturnCode());
    			
    			SystemLog.LogError(TAG, error);	
    			
    			// Any exception while building or showing the dialog is caught and logged, so
    			// completeRequest below still runs.
    			try
            	{
            		AlertDialog.Builder adb = new AlertDialog.Builder(ForzaApp.getCurrentActivity());
            		adb.setTitle("Submission Failed!");
            		adb.setMessage(error);
            		adb.setNeutralButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            			
            			@Override
            			public void onClick(DialogInterface arg0, int arg1) {
            				//nothing to do
            			}
            		});
            		adb.setCancelable(true);
            		adb.show();
            	}
            	catch (Exception ex)
            	{
            		SystemLog.LogException(TAG, "Encountered error while displaying close response", ex);
            	}
    		}
    		
    		success = false;
    	}

        // Runs for success and failure alike, passing the HTTP code and the base return message.
        closeRequest.completeRequest(success, getHttpResponseCode(), getReturnMessage());
		return success;

    }
	
	private ContentValues getPendingData()
	{
		ContentValues data = new ContentValues();

		data.put("Status", "Complete Pending");
		data.put("StatusID", 106);
		return data;
	}
	
	/**
	 * Marks the row "Complete Pending" with status 106 and returns whether the update succeeded,
	 * logging the call id if it did not.
	 */
	public boolean setPending()
	{
		if (mTable.updateServiceCall(this.callId, getPendingData()))
		{
			return true;
		}
		else
		{
			SystemLog.LogError(TAG, "Call " + this.callId +
									" Failed to Update to Complete Pending");
			return false;
		}
	}
}
