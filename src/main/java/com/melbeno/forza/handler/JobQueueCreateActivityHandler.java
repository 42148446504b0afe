/*
 * Posts a new activity, given as a prebuilt body string, to the add_activity service. It logs the
 * outcome and, on failure, shows a long toast that includes the server's return message.
 */
package com.melbeno.forza.handler;

import android.app.Activity;
import android.widget.Toast;

import com.melbeno.forza.ForzaApp;
import com.melbeno.forza.util.SystemLog;

import java.util.HashMap;

public class JobQueueCreateActivityHandler extends AbstractHandler {
    private final String LOG_TYPE = "JobQueue Activity Request";
    private final String WEB_SERVICE = "/mwa_ws/service.svc/add_activity";

    private String postData;

    public JobQueueCreateActivityHandler(String postData,
                                         Activity activity) {
        super(activity);
        this.postData = postData;
        setRequestType("post");
    }

    @Override
    public String getRequestUrl() {
        // The parameter map is empty because the data goes in the body.
        return buildSourceRequestURL(WEB_SERVICE, new HashMap<String, String>());
    }



    @Override
    public String getRequestData() {
        return postData;
    }


    @Override
    public boolean processResponse() {
        if(requestSucceeded()) {
            SystemLog.LogInfo(LOG_TYPE, "Succeeded in submitting Activity");
            return true;

        } else {
            // The toast uses the application context, so no activity is needed to show it.
            // returnMessage is the inherited field, read directly.
            String message = "Failed to submit Activity. " + returnMessage;
            Toast.makeText(ForzaApp.getAppContext(), message, Toast.LENGTH_LONG).show();
            SystemLog.LogError(LOG_TYPE, message);
            return false;
        }
    }
}
