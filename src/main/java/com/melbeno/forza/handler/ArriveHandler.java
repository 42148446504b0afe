/*
 * Sends a call's arrival to the web service and records the outcome in the local service-call
 * table. The constructor copies the call and schedule ids from a ServerRequest and takes a
 * snapshot of the device location. getRequestUrl turns these into query parameters, and setPending
 * writes the arrival time, miles and scan time to the local row. After the response is parsed,
 * processEndTag has kept any Message text, so processResponse can update the row and report back
 * through the same ServerRequest.
 */
package com.melbeno.forza.handler;

import android.content.ContentValues;
import android.text.TextUtils;

import com.melbeno.forza.ForzaApp;
import com.melbeno.forza.database.ServiceCallTable;
import com.melbeno.forza.transport.ServerRequest;
import com.melbeno.forza.util.PreferenceHelper;
import com.melbeno.forza.util.SystemLog;

import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class ArriveHandler extends AbstractHandler
{
	public static final String WEB_SERVICE = "/mwa_ws/service.svc/arrive";
	private static final String CALL_ID_PARAM = "callid";
	private static final String ARRIVE_TIME_PARAM = "arrive_time";
    private static final String SCAN_TIME_PARAM = "scan_arrive_time";
	private static final String LONGITUDE_PARAM = "longitude";
	private static final String LATTITUDE_PARAM = "latitude";
	private static final String DEVICE_ID_PARAM = "deviceID";
	private static final String LOG_TYPE = "Arrive Request";
	private static final String RESULT_NODE = "Result";
	public static final int RESULT_STATE = 4;
	public static final String RESULT_NAME = "Arrived";
	public static final int PENDING_STATE = 102;
	public static final String PENDING_NAME = "Arrive Pending";
	
	// values for request
	private String callId;
	private int scheduleId;
	private double longitude = 0;
	private double latitude = 0;
	private ServiceCallTable mTable;
	private String returnMessage;
	private ServerRequest arriveRequest;
	
	public ArriveHandler(ServerRequest request)
    {
	    // No activity is passed to the base, so getRequestUrl reads preferences through the app's
	    // current activity instead.
	    super(null);
	    
		mTable = new ServiceCallTable(ForzaApp.getAppContext());
	    this.callId = request.linkedCallId;
	    this.scheduleId = request.linkedScheduleId;
	    this.arriveRequest = request;
	    uniqueIdentifier = WEB_SERVICE;
	    
	    // Location is read once here, not when the request is sent; with no fix, both coordinates
	    // stay 0.
	    if (ForzaApp.fCurrentLocation != null)
	    {
	    	this.longitude = ForzaApp.fCurrentLocation.getLongitude();
	    	this.latitude = ForzaApp.fCurrentLocation.getLatitude();
	    }
    }

	@Override
    public String getRequestUrl()
    {
		Map<String, String> params = new HashMap<>();
		params.put(CALL_ID_PARAM, callId);
		// Integer division by 1000 truncates, so an arrive_time of 90500 is sent as 90.
		params.put(ARRIVE_TIME_PARAM, String.valueOf(arriveRequest.arrive_time / 1000));
		// A scan time of 0 or less is sent as an empty value rather than dropped, so the parameter
		// is always present.
		params.put(SCAN_TIME_PARAM, arriveRequest.arrive_scan_time > 0 ?
										String.valueOf(arriveRequest.arrive_scan_time / 1000) : "");
		params.put(LONGITUDE_PARAM, String.valueOf(longitude));
		params.put(LATTITUDE_PARAM, String.valueOf(latitude));
		PreferenceHelper prefHelper = new PreferenceHelper(ForzaApp.getCurrentActivity());
		// scheduleId is sent only when the stored server version is 2.2 or higher; a version of
		// 2.1 leaves it out.
		if (prefHelper.getServerVersion() >= 2.2){
			params.put("scheduleId", String.valueOf(scheduleId));
		}
		params.put(DEVICE_ID_PARAM, prefHelper.getDeviceId());
		return buildSourceRequestURL(WEB_SERVICE, params);
    }
	
	/**
	 * Returns the table update's result and logs the call id when the update reports failure.
	 */
	public boolean setPending()
	{
		if (mTable.updateServiceCall(this.callId, getPendingData()))
		{
			return true;
		}
		else
		{
			SystemLog.LogError(LOG_TYPE, "Call " + this.callId +
										 " Failed to Update to " + PENDING_NAME);
			return false;
		}
	}
	
	private ContentValues getPendingData()
	{
		ContentValues data = new ContentValues();
		data.put("Status", RESULT_NAME);
		data.put("StatusID", RESULT_STATE);
		data.put("ArriveTimeLong", arriveRequest.arrive_time);
		data.put("milesDriven", arriveRequest.miles);
		// Unlike the URL, the stored scan time keeps full precision; 0 or less is stored as an
		// empty string.
		data.put("scanArriveTime", arriveRequest.arrive_scan_time > 0 ? String.valueOf(arriveRequest.arrive_scan_time) : "");

		return data;
	}
	
	/**
	 * Holds only status and miles; the arrive time is not rewritten by this update.
	 */
	private ContentValues getResultData()
	{
		ContentValues data = new ContentValues();
		data.put("Status", RESULT_NAME);
		data.put("StatusID", RESULT_STATE);
		data.put("milesDriven", arriveRequest.miles);
		return data;
	}
	
	@Override
    protected void processStartTag(String localName, XmlPullParser parser)
    {
        super.processStartTag(localName, parser);
    }

	@Override
    protected void processEndTag(String localName)
    {	
    	// The tag match ignores case, and a later Message element overwrites an earlier one.
    	if (localName.equalsIgnoreCase("Message"))
    	{
    		returnMessage = text;
    	}
    	
    	// Clearing after every end tag keeps text from one element from leaking into the next.
    	text = "";
    }

	@Override
    public boolean processResponse()
    {
		boolean result;
		
		if (this.requestSucceeded())
    	{
	    	if (mTable.updateServiceCall(callId, getResultData()))
	    	{
	    		SystemLog.LogInfo(LOG_TYPE, "Call " + callId + " Arrived");
	    		result = true;
	    	}
	    	else
	    	{
	    		SystemLog.LogError(LOG_TYPE, "Call " + callId + " Failed to update to Arrive in database");
	    		result = false;
	    	}
    	}
    	else
    	{
    		String error = "Call " + callId + " Failed to Arrive. " + this.getReturnMessage();
    		SystemLog.LogError(LOG_TYPE, error);
    		result = false;
    	}
		
		// Prefers the Message parsed from the body and falls back to the base return message when
		// that is null or empty.
		String message = TextUtils.isEmpty(returnMessage) ? getReturnMessage() : returnMessage;
		// Reached on every path, so the queued request always learns the outcome and HTTP code.
		arriveRequest.completeRequest(result, getHttpResponseCode(), message);
		return result;
    }

}
