/*
 * Undispatches a service call on the server and mirrors the change in the local service call
 * table. setPending marks the call as undispatch pending locally. When the response arrives,
 * processResponse writes the open status and clears the call's timing and completion fields only
 * if the request succeeded. In every case it reports the outcome back to the ServerRequest that
 * created the handler. The call and schedule ids come from that request.
 */
package com.melbeno.forza.handler;

import android.app.Activity;
import android.content.ContentValues;

import com.melbeno.forza.ForzaApp;
import com.melbeno.forza.database.ServiceCallTable;
import com.melbeno.forza.transport.ServerRequest;
import com.melbeno.forza.util.PreferenceHelper;
import com.melbeno.forza.util.SystemLog;

import java.util.HashMap;
import java.util.Map;

public class UndispatchHandler extends AbstractHandler {
	// Logging tag
	private static final String TAG = "Undispatch Request";

	// Web service URL
	public static final String WEB_SERVICE = "/mwa_ws/service.svc/undispatch";

	// XML node keys
	private static final String RESULT_NODE = "Result";

	// Request parameters
	private static final String CALL_ID_PARAM = "callid";

	public static final String RESULT_NAME = "Open";
	public static final String PENDING_NAME = "Undispatch Pending";
	/**
	 * Status pairs written to Status and StatusID: the RESULT pair after a successful undispatch,
	 * the PENDING pair by setPending.
	 */
	public static final int RESULT_STATE = -3;
	public static final int PENDING_STATE = 104;

	private ServiceCallTable mTable;
	private String callId;

	// Request
	private ServerRequest undispatchRequest;
	private int scheduleId;

	public UndispatchHandler(Activity _activity, ServerRequest _serverRequest) {
		super(_activity);
		uniqueIdentifier = WEB_SERVICE;
		mTable = new ServiceCallTable(ForzaApp.getAppContext());
		this.undispatchRequest = _serverRequest;
		this.scheduleId = _serverRequest.linkedScheduleId;
		this.callId = _serverRequest.linkedCallId;
	}

	@Override
	public String getRequestUrl() {
		Map<String, String> requestParams = new HashMap<String, String>();
		requestParams.put(CALL_ID_PARAM, callId);
		// scheduleId is sent only when the stored server version is 2.2 or higher; for example, a
		// version of 2.1 sends callid alone.
		if (new PreferenceHelper(getActivity()).getServerVersion() >= 2.2) {
			requestParams.put("scheduleId", String.valueOf(scheduleId));
		}
		return buildSourceRequestURL(WEB_SERVICE, requestParams);
	}

	public boolean setPending() {
		// Only updates the local row; it returns false and logs when the table update fails.
		if (mTable.updateServiceCall(callId, getPendingData())) {
			return true;
		} else {
			SystemLog.LogError("CallDetail", "Call " + callId + " Failed to Update to UnDispatch Pending");
		}
		return false;
	}

	private ContentValues getPendingData() {
		ContentValues data = new ContentValues();
		data.put("Status", UndispatchHandler.PENDING_NAME);
		data.put("StatusID", UndispatchHandler.PENDING_STATE);
		return data;
	}

	private ContentValues getResultData() {
		ContentValues data = new ContentValues();
		data.put("Status", UndispatchHandler.RESULT_NAME);
		data.put("StatusID", UndispatchHandler.RESULT_STATE);

		// Times are zeroed and resolution fields blanked, so none of the earlier progress stays on
		// the row.
		data.put("DispTimeLong", 0);
		data.put("ArriveTimeLong", 0);
		data.put("completeTime", 0);
		data.put("scanArriveTime", 0);
		data.put("scanCompleteTime", 0);
		data.put("travelTime", 0);
		data.put("EtaTimeLong", 0);
		data.put("resolution", "");
		data.put("assist", "");
		data.put("closeStatus", "");
		data.put("milesDriven", 0);
		data.put("solutionCode", "");
		return data;
	}

	@Override
	public boolean processResponse() {
		boolean success;
		if (requestSucceeded()) {
			if (mTable.updateServiceCall(callId, getResultData())) {
				success = true;
				SystemLog.LogInfo(TAG, "Call " + callId + " UnDispatched Successfully");
			} else {
				success = false;
				SystemLog.LogError(TAG, "Call " + callId + " Failed to Update to UnDispatched in database");
			}
		} else {
			success = false;
			SystemLog.LogError(TAG, "Call " + callId + " Failed to UnDispatch. " + getReturnMessage());
		}
		// Called on every path, so the originating request is always completed with the final
		// success flag, HTTP code and message.
		this.undispatchRequest.completeRequest(success, getHttpResponseCode(), getReturnMessage());
		return success;
	}
}
