/*
 * Robolectric tests of the periodic call-list refresh as the alarm drives it. The repeating alarm
 * is read from the shadow AlarmManager and checked to target CallListRefreshService every 15000
 * ms. It is then fired, and the started services are run. One test recreates the state of a fresh
 * process, with no current activity and no LocalBroadcastManager instance, and checks that the
 * refresh fills the local tables. The other checks that a call appearing while the app is stopped
 * raises a notification and a launcher badge broadcast.
 */
package com.melbeno.forza;

import static com.melbeno.forza.MainSteps.forwardOnService;
import static com.melbeno.forza.MainSteps.waitForCalls;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.DatabaseUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melbeno.forza.database.DatabaseHelper;
import com.melbeno.forza.transport.CallListRefreshService;
import com.melbeno.forza.transport.RequestQueue;

import java.util.Collection;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

public class BackgroundRefreshTest extends AppProcessTestBase {
    private static final String BADGE = "android.intent.action.BADGE_COUNT_UPDATE";

    /**
     * Counts the rows of a table through the app's DatabaseHelper singleton, so it sees what the
     * services wrote.
     */
    private static long rows(String table) {
        return DatabaseUtils.queryNumEntries(DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase(), table);
    }

    /** The repeating alarm ForzaApp.startAutoRefreshService set, firing as the device fires it. */
    private static void fireRefreshAlarm() throws Exception {
        AlarmManager alarms = RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class);
        // Peeking leaves the alarm scheduled, so a later step can fire it again.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(15000, alarm.interval);
        assertEquals(CallListRefreshService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // Sending the PendingIntent queues the service start, and runStartedServices then runs it.
        alarm.operation.send();
        runStartedServices();
    }

    @Test
    public void refreshStartedByTheAlarmInANewProcessFillsTheTables() throws Exception {
        ActivityController<ForzaMain> main = signIn(USER, PASSWORD);
        // The user leaves the app; later the system ends its process, and the alarm starts the service in a new
        // one, where no activity and no LocalBroadcastManager exist yet.
        main.pause().stop().destroy();
        ForzaApp.setCurrentActivity(null);
        // Clearing the singleton field makes the next LocalBroadcastManager.getInstance build a
        // new instance, as in a process that never created one.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);

        fireRefreshAlarm();
        // Five calls and three queue rows are the expected counts for this user; the other tables
        // only need to be non-empty.
        waitUntil("the tables", () -> rows("svc_call") == 5 && rows("jobQueue_table") == 3 && rows("part_transfer_list") > 0
                && rows("locate_techs") > 0 && rows("part_data") > 0);
    }

    @Test
    public void newCallWhileInBackgroundRaisesNotificationAndBadge() throws Exception {
        // A launcher that shows badge counts.
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "com.example.launcher";
        launcher.activityInfo.name = "com.example.launcher.BadgeReceiver";
        // Makes the package manager resolve the badge action to this receiver, so the app finds a
        // launcher to send its count to.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(BADGE), launcher);

        ActivityController<ForzaMain> main = signIn(USER, PASSWORD);
        runStartedServices();
        waitForCalls(main.get(), ALL_CALLS);
        // a refresh started while the sign-in's one is still queued would be dropped as a duplicate
        waitUntil("the sign-in's refresh to end", () -> rows("jobQueue_table") == 3
                && ((Collection<?>) ReflectionHelpers.getField(RequestQueue.getInstance(), "mQueue")).isEmpty());
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        assertEquals(0, shadowOf(notifications).size());

        // Pausing and stopping without destroying leaves the app in the background.
        main.pause().stop();
        forwardOnService(server, "3201", "102", "101");
        // The receivers are registered before the alarm fires, so no progress broadcast is missed.
        List<Double> callProgress = progressOf("callback_update_call_list_percentage");
        List<Double> jobProgress = progressOf("callback_update_jobqueue_list_percentage");
        fireRefreshAlarm();
        waitUntil("the download progress", () -> callProgress.contains(100.0) && jobProgress.contains(100.0));
        waitUntil("the notification", () -> shadowOf(notifications).size() == 1);
        Notification n = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("New Call Found", shadowOf(n).getContentText().toString());
        // Six rows: the five earlier calls plus 3201.
        assertEquals(6, rows("svc_call"));
        Intent badge = null;
        // Keeps the last badge broadcast sent; its count must be 1, for the one new call.
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) if (BADGE.equals(i.getAction())) badge = i;
        assertEquals(1, badge.getIntExtra("badge_count", -1));
    }
}
