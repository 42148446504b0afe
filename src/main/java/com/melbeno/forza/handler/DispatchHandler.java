/*
 * Sends a call's dispatch, with dispatch time, travel time and location, to the web service and
 * records the outcome in the local service-call table. The constructor copies the call, schedule,
 * dispatch time and travel time from a ServerRequest and takes a snapshot of the device location.
 * getRequestUrl builds the query from these, and setPending writes the dispatch time and a
 * computed ETA locally. After parsing, processResponse updates the row and calls completeRequest
 * on the same ServerRequest with the parsed Message or the base message.
 */
package com.melbeno.forza.handler;

import android.app.Activity;
import android.content.ContentValues;
import android.text.TextUtils;

import com.melbeno.forza.ForzaApp;
import com.melbeno.forza.database.ServiceCallTable;
import com.melbeno.forza.transport.ServerRequest;
import com.melbeno.forza.util.PreferenceHelper;
import com.melbeno.forza.util.SystemLog;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class DispatchHandler extends AbstractHandler
{
	public static final String WEB_SERVICE = "/mwa_ws/service.svc/dispatch";
	private static final String CALL_ID_PARAM = "callid";
	private static final String TRAV_TIME_PARAM = "travel_time";
	private static final String DISP_TIME_PARAM = "dispatch_time";
	private static final String LONGITUDE_PARAM = "longitude";
	private static final String LATTITUDE_PARAM = "latitude";
	private static final String DEVICE_ID_PARAM = "deviceID";
	private static final String LOG_TYPE = "Dispatch Request";
	private static final String RESULT_NODE = "Result";
	public static final int RESULT_STATE = 3;
	public static final String RESULT_NAME = "Dispatched";
	public static final int PENDING_STATE = 100;
	public static final String PENDING_NAME = "Dispatch Pending";

	// values
	private ServerRequest queueRequest;
	private String callId;
	private int scheduleId;
	private int mTravelTime;
	/**
	 * Milliseconds, since getPendingData passes it to Calendar.setTimeInMillis.
	 */
	private long mDispTime;
	private double longitude = 0;
	private double lattitude = 0;
	private ServiceCallTable mTable;
	private String returnMessage;
	private Activity mActivity;
	
	public DispatchHandler(Activity activity, ServerRequest request)
    {
	    super(activity);
	    
        this.queueRequest = request;
	    uniqueIdentifier = WEB_SERVICE;
	    this.callId = this.queueRequest.linkedCallId;
	    this.scheduleId = this.queueRequest.linkedScheduleId;
	    this.mDispTime = this.queueRequest.disp_time;
	    this.mTravelTime = this.queueRequest.travel;
	    
	    // Location is read once at construction; with no fix, both coordinates stay 0.
	    if (ForzaApp.fCurrentLocation != null)
	    {
	    	this.longitude = ForzaApp.fCurrentLocation.getLongitude();
	    	this.lattitude = ForzaApp.fCurrentLocation.getLatitude();
	    }
	    
	    mTable = new ServiceCallTable(ForzaApp.getAppContext());
	    mActivity = activity;
    }

	@Override
    public String getRequestUrl()
    {	
		Map<String, String> params = new HashMap<>();
		params.put(CALL_ID_PARAM, String.valueOf(callId));
		// Integer division turns milliseconds into whole seconds, truncating, so 90500 is sent as
		// 90.
		params.put(DISP_TIME_PARAM, String.valueOf(mDispTime / 1000));
		// Sent as-is; this is the same minute count that getPendingData adds to the dispatch time.
		params.put(TRAV_TIME_PARAM, String.valueOf(mTravelTime));
		params.put(LONGITUDE_PARAM, String.valueOf(this.longitude));
		params.put(LATTITUDE_PARAM, String.valueOf(this.lattitude));
		PreferenceHelper prefHelper = new PreferenceHelper(getActivity());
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
		data.put("DispTimeLong", mDispTime);
		
		// Calendar adds the travel minutes with carry into hours and days; with mDispTime 0 and
		// mTravelTime 30, EtaTimeLong is 1800000.
		Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(mDispTime);
        cal.add(Calendar.MINUTE, mTravelTime);
        data.put("EtaTimeLong", cal.getTimeInMillis());
        
        return data;
	}
	
	private ContentValues getResultData()
	{
		ContentValues data = new ContentValues();
		data.put("Status", RESULT_NAME);
		data.put("StatusID", RESULT_STATE);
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
    	
    	// Cleared after every end tag so one element's text never carries into the next.
    	text = "";
    }

	@Override
    public boolean processResponse()
    {
		boolean result;
		
		// The result is true only when the server reports success and the local status update also
		// succeeds.
		if (this.requestSucceeded())
    	{
	    	if (mTable.updateServiceCall(callId, getResultData()))
	    	{
	    		SystemLog.LogInfo(LOG_TYPE, "Call " + callId + " Dispatched");
	    		result = true;
	    	}
	    	else
	    	{
	    		SystemLog.LogError(LOG_TYPE, "Call " + callId + " Failed to update to Dispatch in database");
	    		result = false;
	    	}
    	}
    	else
    	{
    		String error = "Call " + callId + " Failed to Dispatch. " + this.getReturnMessage();
    		SystemLog.LogError(LOG_TYPE, error);
    		result = false;
    	}
        // Prefers the Message parsed from the body and falls back to the base return message when
        // that is null or empty.
        String message = TextUtils.isEmpty(returnMessage) ? getReturnMessage() : returnMessage;
		// Reached on every path, so the queued request always gets the outcome and HTTP code.
		queueRequest.completeRequest(result, getHttpResponseCode(), message);

		return result;
    }

}
