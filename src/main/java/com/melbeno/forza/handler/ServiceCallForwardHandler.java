/*
 * Forwards a service call from one employee to another with a message, adding the schedule id for
 * servers at version 2.2 or later. The target technician's name is looked up once at construction
 * so a failure alert can name who the call was meant for. Failures are logged and shown in an
 * alert.
 */
package com.melbeno.forza.handler;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.TextUtils;

import com.melbeno.forza.ForzaApp;
import com.melbeno.forza.database.TechsTable;
import com.melbeno.forza.util.PreferenceHelper;
import com.melbeno.forza.util.SystemLog;

import java.util.HashMap;
import java.util.Map;

public class ServiceCallForwardHandler extends AbstractHandler
{
	private static final String TAG = "Service Call Forward Request";

	private static final String WEB_SERVICE = "/mwa_ws/service.svc/forward";

	private static final String CALL_ID_PARAM = "callid";

	private static final String FROM_EMPLOYEE_PARAM = "from_employee";

	private static final String TO_EMPLOYEE_PARAM = "to_employee";

	private static final String MESSAGE_PARAM = "message";

    private static final String SCHEDULE_ID_PARAM = "scheduleId";

	private String callId;
	private String message;
	private String fromEmployee;
	private String toEmployee;
    private String scheduleId;
	private String techName;

	public ServiceCallForwardHandler(Activity parentActivity, String _callId, String _message, String _fromEmployee,
									 String _toEmployee, String _schedule)
	{
		super(parentActivity);

		callId = _callId;
		message = _message;
		fromEmployee = _fromEmployee;
		toEmployee = _toEmployee;
        scheduleId = _schedule;
		// _toEmployee must be a decimal integer string; otherwise Integer.parseInt throws
		// NumberFormatException and construction fails.
		techName = TechsTable.getTechNameWithEmployeeNumber(Integer.parseInt(_toEmployee));
	}

	@Override
	public String getRequestUrl()
	{
		Map<String, String> mappedParams = new HashMap<String, String>();
		mappedParams.put(CALL_ID_PARAM, callId);
		mappedParams.put(FROM_EMPLOYEE_PARAM, fromEmployee);
		mappedParams.put(TO_EMPLOYEE_PARAM, toEmployee);
		mappedParams.put(MESSAGE_PARAM, message);

        // Reads the stored version through the current activity rather than the parent activity,
        // such as the value ServerVersionHandler saves at login.
        PreferenceHelper prefHelper = new PreferenceHelper(ForzaApp.getCurrentActivity());
        float serverVersion = prefHelper.getServerVersion();

        // This is the same 2.2 threshold as the cancel request: a stored 2.2f widens to just above
        // 2.2, so it qualifies.
        if(serverVersion >= 2.2)
            mappedParams.put(SCHEDULE_ID_PARAM, scheduleId);

		String requestURL = buildSourceRequestURL(WEB_SERVICE, mappedParams);

		return requestURL;
	}
	
	@Override
	public boolean processResponse()
	{
		boolean requestSucceeded = requestSucceeded();
		String errorMsg = "";

		if(!requestSucceeded)
		{
			String returnMessage = getReturnMessage();

			if(TextUtils.isEmpty(returnMessage) || returnMessage == null)
			{
				returnMessage = "";
			}

			// For call 123, this gives "Call 123 failed to forward to " plus the looked-up name,
			// then "! " and the server message, or nothing after that when the message is empty.
			errorMsg = "Call " + callId + " failed to forward to " + techName + "! " + returnMessage;

			SystemLog.LogError(TAG, errorMsg);
			AlertDialog.Builder alert = new AlertDialog.Builder(ForzaApp.getCurrentActivity());
			alert.setTitle("Error!");
			alert.setMessage(errorMsg);
			alert.setNeutralButton("OK", null);
			alert.show();

			SystemLog.LogError(TAG, errorMsg);
		}
		
		return requestSucceeded;
	}
}
