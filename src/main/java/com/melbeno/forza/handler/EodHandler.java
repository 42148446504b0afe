/*
 * Submits an end-of-day report as a POST to the end_of_day service, sending the body string given
 * at construction without changing it. On failure it shows the server's return message in a
 * blocking dialog.
 */
package com.melbeno.forza.handler;

import android.app.Activity;
import android.app.AlertDialog;

import com.melbeno.forza.ForzaApp;
import com.melbeno.forza.util.SystemLog;

import java.util.HashMap;

public class EodHandler extends AbstractHandler {
    private static final String TAG = "End of Day Request";

    private static final String WEB_SERVICE = "/mwa_ws/service.svc/end_of_day";
    private static final String RESULT_NODE = "Result";

    private String postData;

    public EodHandler(Activity activity, String postData) {
        super(activity);
        setRequestType("post");
        this.postData = postData;
        this.uniqueIdentifier = WEB_SERVICE;
    }

    @Override
    public String getRequestUrl() {
        // There are no query parameters, because the report travels in the request body from
        // getRequestData.
        return buildSourceRequestURL(WEB_SERVICE, new HashMap<String, String>());
    }

    @Override
    public String getRequestData() {
        return postData;
    }

    @Override
    public boolean processResponse() {
        if(requestSucceeded()) {
            return true;
        } else {
            SystemLog.LogError(TAG, "Failed to submit EOD report");

            // The dialog is built on ForzaApp's current activity, not on the activity passed to
            // the constructor. Because setCancelable(false) is set, only the OK button closes it.
            AlertDialog.Builder errorDialog = new AlertDialog.Builder(ForzaApp.getCurrentActivity());
            errorDialog.setTitle("Error!");
            errorDialog.setMessage("Failed to submit End of Day report. " + getReturnMessage());
            errorDialog.setCancelable(false);
            errorDialog.setNeutralButton("OK", null);
            errorDialog.show();

            return false;
        }
    }

}
