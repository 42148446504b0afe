/*
 * Fetches the job list for the employee id stored in preferences and saves it along with its
 * activities. Each JobRecord becomes a JobQueue stored under its callId. The ActivityEntry
 * elements inside a record are gathered into one list per job, and that list is appended to
 * listOfAllActivities when the record closes. processResponse closes any initial dialog held by
 * ForzaApp, then writes both collections to their tables.
 */
package com.melbeno.forza.handler;

import com.melbeno.forza.ForzaApp;
import com.melbeno.forza.database.ActivityTable;
import com.melbeno.forza.database.JobQueueTable;
import com.melbeno.forza.model.Activity;
import com.melbeno.forza.model.JobQueue;
import com.melbeno.forza.util.PreferenceHelper;
import com.melbeno.forza.util.SystemLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

/**
 * Handles parsing of server response to an action calling for Job Queue data
 */
public class JobQueueHandler extends AbstractHandler {
    public static final String LOG_TYPE = "Job Queue Request";

    public static final String WEB_SERVICE = "/mwa_ws/service.svc/get_job_list";
    public static final String RESULT_NODE = "JobListResult";
    public static final String JOB_QUEUE_NODE = "JobRecord";
    public static final String ACTIVITY_NODE = "ActivityEntry";

    private static final String ASSIGNEE_PARAM = "assignee";

    /**
     * Keyed by callId, so when two records share an id only the later one is kept.
     */
    private HashMap<String, JobQueue> mJobQueue;
    private JobQueue mCurJobQueue;

    /**
     * Holds one list per job record, in document order, and each list holds that job's activities.
     */
    private ArrayList<ArrayList<Activity>> listOfAllActivities;
    private ArrayList<Activity> activityListForJobQueue;
    private Activity mCurActivity;

    public JobQueueHandler() {
        super(null);
        setResultNode(RESULT_NODE);
        this.uniqueIdentifier = WEB_SERVICE;
        mJobQueue = new HashMap<>();
        listOfAllActivities = new ArrayList<>();
    }

    @Override
    public String getRequestUrl() {
        PreferenceHelper prefHelper = new PreferenceHelper(ForzaApp.getAppContext());
        Map<String, String> postData = new HashMap<>();
        postData.put(ASSIGNEE_PARAM, prefHelper.getEmpID());
        return buildSourceRequestURL(WEB_SERVICE, postData);
    }

    @Override
    protected void processStartTag(String tagname, XmlPullParser parser) {
        super.processStartTag(tagname, parser);
        if (tagname.equalsIgnoreCase(JOB_QUEUE_NODE)) {
            mCurJobQueue = new JobQueue();
            // A fresh activity list starts with each record, so activities never carry over
            // between jobs.
            activityListForJobQueue = new ArrayList<>();
        } else if (tagname.equalsIgnoreCase(ACTIVITY_NODE)) {
            mCurActivity = new Activity();
        }
    }

    @Override
    protected void processEndTag(String tagname) {
        if (tagname.equalsIgnoreCase(JOB_QUEUE_NODE)) {
            mJobQueue.put(mCurJobQueue.callId, mCurJobQueue);
            mCurJobQueue = null;
            listOfAllActivities.add(activityListForJobQueue);
            activityListForJobQueue = null;
        } else if (tagname.equalsIgnoreCase(ACTIVITY_NODE)) {
            // The activity takes its callId from the enclosing job. For this to work, the job's
            // callId element must close before its ActivityEntry elements.
            mCurActivity.callId = mCurJobQueue.callId;
            activityListForJobQueue.add(mCurActivity);
            mCurActivity = null;
        } else if (mCurActivity != null) {
            mCurActivity.parseData(tagname, text);
        } else if (mCurJobQueue != null) {
            mCurJobQueue.parseData(tagname, text);
        }

        text = "";
    }

    @Override
    public boolean processResponse() {
        try {
            // The dismissal is wrapped in a catch-all so that a failure here never stops the save
            // below.
            if (ForzaApp.initialDialogue != null && ForzaApp.initialDialogue.isShowing()) {
                ForzaApp.initialDialogue.dismiss();
            }
        }
        catch (Exception e) {}
        if (requestSucceeded()) {
            try {
                JobQueueTable jobQueueTable = new JobQueueTable();
                jobQueueTable.updateJobQueueTable(mJobQueue);
                ActivityTable activityTable = new ActivityTable();
                activityTable.updateJobQueueActivityTable(listOfAllActivities);
                SystemLog.LogInfo(LOG_TYPE, "Succeeded in updating job queue list");
            } catch(Exception e) {
                SystemLog.LogException(LOG_TYPE, "Job Queue List failed to update database", e);
            }
        }
        // The result is false whichever branch runs, including after a successful save.
        return false;
    }
}
