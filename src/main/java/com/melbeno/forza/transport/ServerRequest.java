package com.melbeno.forza.transport;

import android.content.ContentValues;
import android.util.Log;

import com.melbeno.forza.ForzaApp;
import com.melbeno.forza.database.ServiceCallTable;
import com.melbeno.forza.handler.ArriveHandler;
import com.melbeno.forza.handler.CompleteHandler;
import com.melbeno.forza.handler.DispatchHandler;
import com.melbeno.forza.handler.UndispatchHandler;
import com.melbeno.forza.util.PreferenceHelper;
import com.melbeno.forza.util.SystemLog;

import java.net.HttpURLConnection;
import java.util.Calendar;

/**
 * A pending call action with the local call data it changes, sent through a type-specific handler.
 */
public class ServerRequest {

    // This class is designed to calculate what needs to be sent
    // to the server based on a request type.  Many of these items aren't used directly, but it's nice to have SOME reference data

    public static final String TAG = "ServerRequest";

    // Request Types
    public static final int REQUEST_UNDISPATCH = 20;
    public static final int REQUEST_DISPATCH = 21;
    public static final int REQUEST_ARRIVE = 22;
    public static final int REQUEST_CLOSE = 23;

    public static final int REQUEST_CLOSE_RESPONSE_INVALID_ITEM = 3;

    // Request Status
    public static final int REQUEST_STATUS_NOT_STARTED = 1;
    public static final int REQUEST_STATUS_RUNNING = 2;
    public static final int REQUEST_STATUS_SUCCEEDED = 3;
    public static final int REQUEST_STATUS_FAILED = 4;

    /**
     * Minus one, or the string "-1", marks a parameter that has not been set.
     */
    public int requestType = -1;
    public int requestStatus = -1;

    // Parms for Dispatch (TT & arrival time)
    public long disp_time = -1;
    public int travel = -1;

    // Parms for Arrive (Miles & mileage time)
    public long arrive_time = -1;
    public long arrive_scan_time = -1;
    public int miles = -1;

    // Parms for Close (Close status, id and post data)
    public int close_response = -1;
    public String close_post_data = "-1";
    public String close_status = "-1";
    public String close_status_id = "-1";

    public String linkedCallId = "-1";
    public int linkedScheduleId = -1;

    public boolean failedFromInvalidId;
    public boolean failedFrom500Error;

    // Constructors
    public ServerRequest(int reqType, String linkedCallId, int schedId) {
        init();

        this.requestType = reqType;
        this.linkedCallId = linkedCallId;
        this.linkedScheduleId = schedId;

        updateLocalCallStatus();
    }

    public ServerRequest() {
        init();
    }

    private void init() {
        requestType = -1;
        requestStatus = -1;
        disp_time = -1;
        travel = -1;
        arrive_time = -1;
        arrive_scan_time = -1;

        miles = -1;
        close_response = -1;
        close_post_data = "-1";
        close_status = "-1";
        close_status_id = "-1";
        linkedCallId = "-1";
        linkedScheduleId = -1;

        requestStatus = REQUEST_STATUS_NOT_STARTED;
    }

    // Execute the request
    public void executeRequest() {
        switch (requestType) {
            case REQUEST_ARRIVE: {
                ArriveHandler locHandler = new ArriveHandler(this);

                // The request is sent only when the handler accepts being set pending.
                if (locHandler.setPending()) {
                    new AsyncRequest(locHandler, null).execute();
                }
                break;
            }
            case REQUEST_CLOSE: {
                CompleteHandler locHandler = new CompleteHandler(this);

                if (locHandler.setPending()) {
                    new AsyncRequest(locHandler, null).execute();
                }
                break;
            }
            case REQUEST_DISPATCH: {
                DispatchHandler locHandler = new DispatchHandler(ForzaApp.getCurrentActivity(), this);
                if (locHandler.setPending()) {
                    new AsyncRequest(locHandler, null).execute();
                }
                break;
            }
            case REQUEST_UNDISPATCH: {
                UndispatchHandler locHandler = new UndispatchHandler(ForzaApp.getCurrentActivity(), this);
                if (locHandler.setPending()) {
                    new AsyncRequest(locHandler, null).execute();
                }
                break;
            }
            default: {
                SystemLog.LogError(TAG, "Unable to start unknown server request with type:" + requestType);
                break;
            }
        }
    }

    // Starts the request, updating the local call data first if needed
    public void startRequest(boolean dupsExist) {

        // If this request is not ready to be made yet, we will
        // refuse to make it.
        if (requestStatus != REQUEST_STATUS_NOT_STARTED) {
            SystemLog.LogError("Server Request", "request status =  " + requestStatus + " when reached startRequest(), will refuse to start");
            return;
        }

        requestStatus = REQUEST_STATUS_RUNNING;

        // Before we call an execute we need to update our local data,
        // unless a future request for the same call exists
        if (!dupsExist) {
            updateLocalServiceCall();
        }
        executeRequest();
    }

    // This is called after an attempt to contact the server for the request
    // is finished
    public void completeRequest(boolean returnVal, int returnCode, String info) {

        // Both flags are reset on every completion so an earlier attempt's result does not carry
        // over.
        failedFromInvalidId = false;
        failedFrom500Error = false;

        if (returnCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
            failedFromInvalidId = true;
        }

        // 202, 201 and -999 are handled like a 500: the request goes back to NOT_STARTED to be
        // tried again.
        if ((returnCode == HttpURLConnection.HTTP_INTERNAL_ERROR)
            || (returnCode == HttpURLConnection.HTTP_ACCEPTED)
            || (returnCode == HttpURLConnection.HTTP_CREATED)
            || (returnCode == -999)) {
            failedFrom500Error = true;
        }

        if (requestType == ServerRequest.REQUEST_DISPATCH) {
            // These exact server messages turn the result into a hard failure, overriding both
            // success and retry.
            if (info.equalsIgnoreCase("Service call can't be dispatched")) {
                failedFrom500Error = false;
                returnVal = false;
            }
        } else if (requestType == ServerRequest.REQUEST_ARRIVE) {
            if (info.equalsIgnoreCase("Service call can't be arrived")) {
                failedFrom500Error = false;
                returnVal = false;
            }
        }

        // Now depending on the return val, update the item in the queue
        if (returnVal) {
            requestStatus = REQUEST_STATUS_SUCCEEDED;

            if (requestType == ServerRequest.REQUEST_CLOSE || requestType == ServerRequest.REQUEST_UNDISPATCH) {
                // A completed close or undispatch clears the call's submission state.
                ServiceCallTable.resetCallSubmission(linkedCallId, ForzaApp.getAppContext());
            }
        } else if (failedFromInvalidId || failedFrom500Error) {
            // If this is a *policy* failure then we're OK, we'll just
            // leave the status as NOT STARTED so it tries to process again
            // when it gets to the top of the queue
            requestStatus = REQUEST_STATUS_NOT_STARTED;
        } else {
            // A failure that is not a retry case rolls back the local call and fails every queued
            // request for it.
            failedRequest();
        }

        // Now update the queue manager
        ForzaApp.queueManager.compeletedRequest(this);
    }

    /**
     * Each case puts the call back to its status before the request: dispatch returns it to Open
     * (-3), arrive to Dispatched (3), close to Arrived (4), or to Complete Failed (-1) when the
     * close response is the invalid-item code 3.
     */
    public void failedRequest() {
        requestStatus = REQUEST_STATUS_FAILED;

        // We also need to roll back the local call data completely!
        ServiceCallTable ct = new ServiceCallTable(ForzaApp.getAppContext());
        ContentValues   cv = new ContentValues();
        PreferenceHelper pf = new PreferenceHelper(ForzaApp.getAppContext());

        switch(requestType) {
            case REQUEST_UNDISPATCH: {
                break;
            }
            case REQUEST_DISPATCH: {
                cv.put("Status", "Open");
                cv.put("StatusID", -3);
                cv.put("LocalStatusID", -3);
                ct.updateServiceCall(linkedCallId, cv);
                pf.setLocalCallStatusCode(linkedCallId, -3);
                break;
            }
            case REQUEST_ARRIVE: {
                // All failures from arrive can reset us to dispatched
                cv.put("Status", "Dispatched");
                cv.put("StatusID", 3);
                cv.put("LocalStatusID", 3);
                ct.updateServiceCall(linkedCallId, cv);
                pf.setLocalCallStatusCode(linkedCallId, 3);
                break;
            }
            case ServerRequest.REQUEST_CLOSE: {
                if (close_response == ServerRequest.REQUEST_CLOSE_RESPONSE_INVALID_ITEM) {
                    cv.put("Status", "Complete Failed");
                    cv.put("StatusID", -1);
                    cv.put("LocalStatusID", -1);

                    ct.updateServiceCall(linkedCallId, cv);
                    pf.setLocalCallStatusCode(linkedCallId, -1);
                } else {
                    cv.put("Status", "Arrived");
                    cv.put("StatusID", 4);
                    cv.put("LocalStatusID", 4);
                    ct.updateServiceCall(linkedCallId, cv);
                    pf.setLocalCallStatusCode(linkedCallId, 4);
                }
                break;
            }
            default: {
                Log.d(TAG, "****** ERROR: Unable to fail request for request type: " + requestType);
            }
        }

        // For all of the items in the queue that match this call, we should update the status
        // to FAILED as well

        for (ServerRequest locRequest : ForzaApp.queueManager.getQueue()) {
            if (locRequest.linkedCallId.equalsIgnoreCase(linkedCallId) ) {
                locRequest.requestStatus = ServerRequest.REQUEST_STATUS_FAILED;
            }
        }
    }




    // Before a request is sent, update our local data with the values
    // the request carries, so the call shows its expected new state.

    public void updateLocalServiceCall() {
        // Determine which data to update based on the request type
        ServiceCallTable ct = new ServiceCallTable(ForzaApp.getAppContext());
        ContentValues cv = new ContentValues();

        switch (requestType) {
            case REQUEST_DISPATCH:
                cv.put("Status", "Dispatched");

                cv.put("StatusID", 3);
                cv.put("LocalStatusID", 3);
                cv.put("DispTimeLong", disp_time);

                // calculate the eta
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(disp_time);
                cal.add(Calendar.MINUTE, travel);

                cv.put("EtaTimeLong", cal.getTimeInMillis());
                ct.updateServiceCall(linkedCallId, cv);
                break;
            case REQUEST_ARRIVE:
                cv.put("Status", "Arrived");
                cv.put("StatusID", 4);
                cv.put("LocalStatusID", 4);
                cv.put("ArriveTimeLong", arrive_time);
                cv.put("milesDriven", miles);
                // A scan time of zero or less is stored as an empty string, not a number.
                if (arrive_scan_time > 0) {
                    cv.put("scanArriveTime", arrive_scan_time);
                } else {
                    cv.put("scanArriveTime", "");
                }
                ct.updateServiceCall(linkedCallId, cv);
                break;
            case REQUEST_CLOSE:
                // Close only sets the local status (26) and leaves StatusID until the server
                // answers.
                cv.put("Status", "Closing");
                cv.put("LocalStatusID", 26);
                ct.updateServiceCall(linkedCallId, cv);
                break;
            case REQUEST_UNDISPATCH:
                // Undispatch clears every time, mileage and closing field before returning the
                // call to Open.
                cv.put("DispTimeLong", 0);
                cv.put("ArriveTimeLong", 0);
                cv.put("completeTime", 0);
                cv.put("scanArriveTime", 0);
                cv.put("scanCompleteTime", 0);
                cv.put("travelTime", 0);
                cv.put("EtaTimeLong", 0);
                cv.put("resolution", "");
                cv.put("assist", "");
                cv.put("closeStatus", "");
                cv.put("milesDriven", 0);
                cv.put("solutionCode", "");

                cv.put("Status", "Open");
                cv.put("StatusID", -3);
                cv.put("LocalStatusID", -3);
                ct.updateServiceCall(linkedCallId, cv);
                break;
        }
    }

    private void updateLocalCallStatus() {
        PreferenceHelper pf = new PreferenceHelper(ForzaApp.getAppContext());
        // An unknown type stores -999 as the call's local status code.
        int locStatus = -999;

        switch(requestType) {
            case ServerRequest.REQUEST_UNDISPATCH: {
                locStatus = -3;
                break;
            }
            case ServerRequest.REQUEST_ARRIVE: {
                locStatus = 4;
                break;
            }
            case ServerRequest.REQUEST_CLOSE: {
                locStatus = 5;
                break;
            }
            case ServerRequest.REQUEST_DISPATCH: {
                locStatus = 3;
                break;
            }
            default: {
                break;
            }
        }
        pf.setLocalCallStatusCode(linkedCallId, locStatus);
    }

    public static String getRequestStatusAsString(int stat) {
        String retVal;

        switch (stat) {
            case REQUEST_STATUS_NOT_STARTED:
                retVal = "Not Started";
                break;
            case REQUEST_STATUS_RUNNING:
                retVal = "Attempting";
                break;
            case REQUEST_STATUS_SUCCEEDED:
                retVal = "Succeeded";
                break;
            case REQUEST_STATUS_FAILED:
                retVal = "Failed";
                break;
            default:
                retVal = "Unknown Status";
                break;
        }

        return retVal;
    }

    public static String getRequestTypeAsString(int type) {
        String retVal;
        switch (type) {
            case REQUEST_ARRIVE:
                retVal="Arrive";
                break;
            case REQUEST_CLOSE:
                retVal="Close";
                break;
            case REQUEST_DISPATCH:
                retVal="Dispatch";
                break;
            case REQUEST_UNDISPATCH:
                retVal="Un-dispatch";
                break;
            default:
                retVal = "Unknown Request";
                break;
        }

        return retVal;
    }


}
