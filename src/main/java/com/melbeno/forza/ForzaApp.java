/*
 * Holds process-wide app state in static fields and runs the start and stop sequence around it.
 * onCreate stores the application context first, because every other static method reads
 * fAppContext. startApplication then compares the installed version code with the stored one to
 * trigger a database upgrade, starts the shared request queue and replaces the queue manager. The
 * class also schedules and cancels the repeating call-list refresh service, shows a short blocking
 * progress dialog, asks for location and camera permissions through the current activity, and
 * builds the SignalR hub connection once a user is logged in.
 */
package com.melbeno.forza;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Handler;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.microsoft.signalr.HubConnection;
import com.microsoft.signalr.HubConnectionBuilder;
import com.melbeno.forza.database.DatabaseHelper;
import com.melbeno.forza.transport.CallListRefreshService;
import com.melbeno.forza.transport.QueueManager;
import com.melbeno.forza.transport.RequestQueue;
import com.melbeno.forza.util.PreferenceHelper;
import com.melbeno.forza.util.SystemLog;

import io.reactivex.Single;

import java.util.Calendar;

/**
 * All global variables and settings that will persist for the application's execution period should be set in this class.
 */

public class ForzaApp extends Application
{
    public static final String TAG = "ForzaApplication";

    /**
     * Set by screens such as InventoryDetail in onCreate; the permission helpers below pass it to
     * requestPermissions, so it must be a live activity when they are called.
     */
    public static Activity fCurrentActivity;

    public static Location fCurrentLocation;

    public static boolean fAppStarted = false;

    /**
     * Cleared at the end of every startApplication call.
     */
    public static boolean fBuildingTokenPool = false;

    public static QueueManager queueManager;

    public static ProgressDialog initialDialogue;

    public static ProgressDialog itrStallDialogue;

    public static Context fAppContext;

    /**
     * Stays null until enableSignalRConnection builds it; while it is non-null that method builds
     * no other connection.
     */
    public static HubConnection fHubConnection;

    public static final String EMP_ID_EXTRA = "userid";

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Must be stored before startApplication, which reads fAppContext for preferences, package
        // info and the database.
        fAppContext = getApplicationContext();
        fHubConnection = null;
        startApplication();
    }

    public static void setCurrentActivity(Activity activity)
    {
        fCurrentActivity = activity;
    }

    public static Activity getCurrentActivity()
    {
        return fCurrentActivity;
    }

    public static Context getAppContext()
    {
        return fAppContext;
    }

    public static void startApplication()
    {
        // The flag only causes a logged error; the remaining start steps still run.
        if (fAppStarted)
        {
            SystemLog.LogError(TAG, getAppContext().getResources().getString(R.string.forza_app_error_application_attempted_to_start_but_is_running));
        }
        PreferenceHelper prefs = new PreferenceHelper(fAppContext);
        // Stays 0 if the package lookup below fails.
        int code = 0;
        try {
            String packageName = fAppContext.getPackageName();
            PackageInfo pInfo = fAppContext.getPackageManager().getPackageInfo(packageName, 0);
            code = pInfo.versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            SystemLog.LogException(getAppContext().getResources().getString(R.string.forza_app_version_code_check), getAppContext().getResources().getString(R.string.forza_app_error_could_not_find_version), e);
        }
        DatabaseHelper fdbh = DatabaseHelper.getInstance(fAppContext);
        // The upgrade runs only when the stored version is lower than the installed one. For
        // example, with 3 stored and 4 installed the database is upgraded and 4 is stored; on the
        // next start 4 < 4 is false and the upgrade is skipped.
        if (prefs.getAppVersion() < code)
        {
            fdbh.doUpgrade();
            prefs.setAppVersion(code);
        }
        // A failure to start the request queue is logged and start-up carries on, so fAppStarted
        // still becomes true.
        try
        {
            RequestQueue.getInstance().initQueue();
        }
        catch (Exception e)
        {
            SystemLog.LogException(TAG, getAppContext().getResources().getString(R.string.forza_app_error_starting_request_queue), e);
        }
        fAppStarted = true;
        fBuildingTokenPool = false;
        resetQueueManager();
    }

    public static void resetQueueManager()
    {
        try {
            // The old manager is emptied before it is dropped, so its queued requests are
            // discarded rather than carried into the new one; if the constructor throws, the field
            // is left null.
            if (queueManager != null) {
                queueManager.emptyQueue();
                queueManager = null;
            }
            queueManager = new QueueManager();
        }
        catch(Exception e)
        {
            SystemLog.LogException(TAG, "Unable to reset main request call queue.", e);
        }
    }

    public static void stopApplication()
    {
        // Clears the activity reference and the started flag before stopping the request queue, so
        // a later startApplication does not log the already-running error.
        fCurrentActivity = null;
        fAppStarted = false;
        fAppStarted = false;
        try
        {
            RequestQueue.getInstance().stop();
        }
        catch (Exception e)
        {
            SystemLog.LogException(TAG, getAppContext().getResources().getString(R.string.forza_app_error_stopping_request_queue), e);
        }
    }

    /**
     * new Handler() binds to the calling thread's Looper, so this must be called on a thread that
     * has one, such as the main thread. After amountOfMilliToStall ms the service is started once,
     * and then an alarm repeats it.
     */
    public static void startAutoRefreshService(int amountOfMilliToStall) {
        Handler handle = new Handler();
        handle.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    PreferenceHelper prefs = new PreferenceHelper(fAppContext);
                    Calendar cal = Calendar.getInstance();
                    Intent serviceIntent = new Intent(fAppContext, CallListRefreshService.class);
                    serviceIntent.putExtra(ForzaApp.EMP_ID_EXTRA, prefs.getEmpID());

                    fAppContext.startService(serviceIntent);

                    // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent for the same intent
                    // and request code 0, so the alarm carries the current employee id.
                    PendingIntent pintent = PendingIntent.getService(fAppContext, 0, serviceIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                    AlarmManager alarm = (AlarmManager) fAppContext.getSystemService(Context.ALARM_SERVICE);
                    // The first alarm fires 15 s after the delayed start and then about every 15
                    // s. Timing is inexact, so the system may shift it, and RTC_WAKEUP wakes the
                    // device. Example: with a 2000 ms stall the service starts at about 2 s and
                    // the first alarm fires near 17 s.
                    alarm.setInexactRepeating(AlarmManager.RTC_WAKEUP, (cal.getTimeInMillis() + 15000), 15000, pintent);

                    SystemLog.LogInfo(getAppContext().getResources().getString(R.string.forza_app_refresh_service), getAppContext().getResources().getString(R.string.forza_app_auto_refresh_started));
                }
                catch (Exception e)
                {
                    SystemLog.LogException(TAG, "Unable to start auto refresh service.", e);
                }
            }
        }, amountOfMilliToStall);
    }

    public static void stopAutoRefreshService()
    {
        try
        {
            PreferenceHelper prefs = new PreferenceHelper(fAppContext);
            // Built the same way as in startAutoRefreshService, with the same component and
            // request code 0, so the PendingIntent matches the one the alarm was set with.
            Intent serviceIntent = new Intent(fAppContext, CallListRefreshService.class);
            serviceIntent.putExtra(ForzaApp.EMP_ID_EXTRA, prefs.getEmpID());

            PendingIntent pintent = PendingIntent.getService(fAppContext, 0, serviceIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager alarm = (AlarmManager) fAppContext.getSystemService(Context.ALARM_SERVICE);
            alarm.cancel(pintent);
            // stopService returns true only when the service was running, so the info message is
            // logged only in that case.
            if (fAppContext.stopService(serviceIntent))
                SystemLog.LogInfo(getAppContext().getResources().getString(R.string.forza_app_refresh_service), getAppContext().getResources().getString(R.string.forza_app_auto_refresh_stopped));
        }
        catch (Exception e)
        {
            SystemLog.LogException(TAG, "Unable to stop auto refresh service.", e);
        }
    }

    public static void startItrStallDialogue(Context context) {
        try {
            // Any earlier dialog is dismissed first, so only one is on screen.
            if (itrStallDialogue != null) {
                itrStallDialogue.dismiss();
                itrStallDialogue = null;
            }
            // Indeterminate and not cancelable by the user; it closes on stopItrStallDialogue or
            // when the 4000 ms timer below fires, whichever comes first.
            itrStallDialogue = ProgressDialog.show(context, context.getResources().getString(R.string.msg_please_wait), context.getResources().getString(R.string.msg_updating_transfer_list), true);
            itrStallDialogue.setCancelable(false);
            Handler handle = new Handler();
            handle.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Dismisses only if the dialog is still showing, since
                        // stopItrStallDialogue may already have closed it.
                        if (itrStallDialogue != null && itrStallDialogue.isShowing()) {
                            itrStallDialogue.dismiss();
                        }
                    } catch (Exception e) {
                        SystemLog.LogException("ITRD", "Error when stopping itrStallDialogue", e);
                    }
                }
            }, 4000);
        }
        catch (Exception e)
        {
            SystemLog.LogException("ITRD", "Error when setting up itrStallDialogue", e);
        }
    }

    public static void stopItrStallDialogue() {
        try {
            // Dismisses without clearing the field; any exception is swallowed.
            if (itrStallDialogue != null && itrStallDialogue.isShowing()) {
                itrStallDialogue.dismiss();
            }
        } catch (Exception e) {

        }
    }

    public static ContentResolver ContentResolver()
    {
        return fAppContext.getContentResolver();
    }

    @Override
    protected void attachBaseContext(Context base)
    {
        super.attachBaseContext(base);
    }

    public static boolean isCourseLocationEnabled()
    {
        // When the permission is missing, asks for it through the current activity with request
        // code 7 and returns false. The answer arrives later in that activity's permission
        // callback, so false means not yet granted and the caller has to check again.
        if (ContextCompat.checkSelfPermission(getAppContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getCurrentActivity(), new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION}, 7);
            return false;
        }
        return true;
    }

    public static boolean isFineLocationEnabled()
    {
        // Same pattern as the coarse location check, with request code 8.
        if (ContextCompat.checkSelfPermission(getAppContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getCurrentActivity(), new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 8);
            return false;
        }
        return true;
    }

    public static boolean isCameraEnabled()
    {
        // Same pattern, with request code 6.
        if (ContextCompat.checkSelfPermission(getAppContext(), android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getCurrentActivity(), new String[]{android.Manifest.permission.CAMERA}, 6);
            return false;
        }
        return true;
    }

    public static void enableSignalRConnection() {
        PreferenceHelper prefs = new PreferenceHelper(fAppContext);
        // Builds a connection only for a logged-in user and only when none exists yet; otherwise
        // nothing changes.
        if (prefs.isUserLoggedIn() && fHubConnection == null) {
            StringBuilder sb = new StringBuilder();
            // The hub URL is the stored base URL with "/signalr_mws" appended, and the token gets
            // a "Bearer " prefix.
            sb.append(prefs.getBaseUrl()).append("/signalr_mws");
            final String url = sb.toString();
            sb.setLength(0);
            sb.append("Bearer ").append(prefs.getUserToken());
            final String token = sb.toString();

            // The token is read once here. Single.defer re-runs on each token request but always
            // emits this captured string, so a newer token is used only after fHubConnection is
            // set back to null. The connection is built here, not started.
            fHubConnection = HubConnectionBuilder.create(url)
                    .withAccessTokenProvider(Single.defer(() -> Single.just(token)))
                    .build();
        }
    }
}
