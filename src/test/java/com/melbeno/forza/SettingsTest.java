/*
 * Tests for the Settings screen opened from ForzaMain's drawer. They check that stored
 * PreferenceHelper values show as checked boxes, that tapping rows changes them, and that
 * ForzaMain applies the changes once it receives the result from Settings. openSettings keeps the
 * starting intent that leaveSettings hands back with the result, so each visit must call
 * openSettings before leaveSettings. Boxes are read through the PreferenceFragment in
 * android.R.id.content and tapped through the rows of its ListView.
 */
package com.melbeno.forza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.melbeno.forza.util.PreferenceHelper;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Settings (drawer 11): the stored choices, and what ForzaMain does with them when Settings returns. */
public class SettingsTest extends ForzaTestBase {

    /**
     * Set by each openSettings and read by leaveSettings, so that receiveResult matches the
     * request ForzaMain made.
     */
    private Intent settingsRequest;

    /** Taps Settings in the drawer and starts the screen ForzaMain asked for. */
    private Settings openSettings(ForzaMain main) {
        tapDrawerItem(main, ForzaMain.SETTINGS_ACTIVITY);
        settingsRequest = nextStarted(main, Settings.class);
        return Robolectric.buildActivity(Settings.class, settingsRequest).setup().get();
    }

    /** Up on the settings screen, and ForzaMain receives its result. */
    private void leaveSettings(ForzaMain main, Settings settings) {
        // Home finishes Settings, but its result is not delivered by itself. receiveResult passes
        // the result code and intent to main, and idling lets main's handling of the result run
        // before the checks.
        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertTrue(settings.isFinishing());
        shadowOf(main).receiveResult(settingsRequest, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static PreferenceFragment screen(Settings settings) {
        // The cast assumes the screen's content is a framework PreferenceFragment. Any other
        // fragment there throws ClassCastException.
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private static boolean checked(Settings settings, String key) {
        // findPreference returns null for a key that is not on the screen, so this would throw.
        // The job queue test checks for null instead.
        return ((CheckBoxPreference) screen(settings).findPreference(key)).isChecked();
    }

    /** Taps the preference's row in the list. */
    private static void tap(Settings settings, String key) {
        // The row is clicked through the ListView rather than by calling setChecked, so the
        // preference's own click handling toggles and stores the value. A missing key fails the
        // test.
        ListView list = settings.findViewById(android.R.id.list);
        ListAdapter rows = list.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            Object row = rows.getItem(i);
            if (row instanceof Preference && key.equals(((Preference) row).getKey())) {
                list.performItemClick(rows.getView(i, null, list), i, rows.getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no preference " + key);
    }

    private static boolean drawerItemShown(ForzaMain main, int id) {
        // An item counts as shown only when its row's text view is VISIBLE.
        return drawerRow(main, id).findViewById(R.id.drawer_row_text).getVisibility() == View.VISIBLE;
    }

    private static boolean subjectColumnListed(ListView calls) {
        // getColumnIndex returns -1 when the list's cursor no longer has the Subject column.
        return ((CursorAdapter) calls.getAdapter()).getCursor().getColumnIndex("Subject") >= 0;
    }

    @Test
    public void showsTheStoredChoices() {
        ForzaMain main = signIn(USER, PASSWORD).get();
        PreferenceHelper prefs = new PreferenceHelper(main);
        // Each stored value should map to exactly one box, checked in the asserts below.
        prefs.setEodFragmentShown(false);
        prefs.setDispatchNavigationSetting(PreferenceHelper.DISPATCH_NAVIGATION_ASK_TO_START);
        prefs.setAutomaticallyDownloadWarranty(true);
        prefs.setGpsAllowed(false);
        // Written straight into the default shared preferences, under the key the call list box
        // uses.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("call_list_subject", false).commit();

        Settings settings = openSettings(main);
        assertFalse(checked(settings, "allow_eod_report"));
        assertTrue(checked(settings, "allow_job_queue"));
        // The three navigation boxes show one stored value: ASK_TO_START checks only the middle
        // box.
        assertFalse(checked(settings, "dispatch_list_always_start_navigation"));
        assertTrue(checked(settings, "dispatch_list_ask_to_start_navigation"));
        assertFalse(checked(settings, "dispatch_list_never_start_navigation"));
        assertTrue(checked(settings, "warranty_download_automatically"));
        assertFalse(checked(settings, "warranty_download_at_call_details"));
        assertFalse(checked(settings, "allow_gps"));
        assertFalse(checked(settings, "call_list_subject"));
        assertTrue(checked(settings, "call_list_customer_name"));
    }

    @Test
    public void changesTakeEffectInMainWhenSettingsReturns() throws Exception {
        ForzaMain main = signIn(USER, PASSWORD).get();
        // The call list has to be loaded, so that the Subject column can be checked before and
        // after the change.
        runStartedServices();
        ListView calls = main.findViewById(R.id.call_list_view);
        waitUntil("the call list", () -> calls.getAdapter() != null && calls.getAdapter().getCount() > 0);
        assertTrue(subjectColumnListed(calls));
        assertTrue(drawerItemShown(main, ForzaMain.EOD_FRAGMENT));
        assertTrue(drawerItemShown(main, ForzaMain.JOB_QUEUE_FRAGMENT));
        assertTrue(main.mLocationSettingEnabled);

        Settings settings = openSettings(main);
        // Each tap flips one stored choice. The two taps on the always-start box test that tapping
        // a checked member of a group leaves it checked.
        tap(settings, "allow_eod_report");
        tap(settings, "allow_job_queue");
        tap(settings, "allow_gps");
        tap(settings, "call_list_subject");
        tap(settings, "dispatch_list_always_start_navigation");
        tap(settings, "dispatch_list_always_start_navigation"); // a second tap keeps the choice
        tap(settings, "warranty_download_automatically");
        // Navigation and warranty choices behave as one choice each.
        assertTrue(checked(settings, "dispatch_list_always_start_navigation"));
        assertFalse(checked(settings, "dispatch_list_never_start_navigation"));
        assertFalse(checked(settings, "warranty_download_at_call_details"));
        // Main hides the report and job queue items, turns location off and requeries the list
        // only after the result is delivered.
        leaveSettings(main, settings);

        assertFalse(drawerItemShown(main, ForzaMain.EOD_FRAGMENT));
        assertFalse(drawerItemShown(main, ForzaMain.JOB_QUEUE_FRAGMENT));
        assertFalse(main.mLocationSettingEnabled);
        // The requery without Subject finishes later than the result, so this is polled.
        waitUntil("the call list without its subject column", () -> !subjectColumnListed(calls));
        PreferenceHelper prefs = new PreferenceHelper(main);
        assertEquals(PreferenceHelper.DISPATCH_NAVIGATION_ALWAYS_START, prefs.getDispatchNavigationSetting());
        assertTrue(prefs.isWarrantyAutomaticallyDownloaded());

        // Turned back on, the report returns to the drawer.
        settings = openSettings(main);
        tap(settings, "allow_eod_report");
        leaveSettings(main, settings);
        assertTrue(drawerItemShown(main, ForzaMain.EOD_FRAGMENT));
        // The job queue stays hidden because the first visit turned it off and this visit leaves
        // it alone.
        assertFalse(drawerItemShown(main, ForzaMain.JOB_QUEUE_FRAGMENT));
    }

    @Test
    public void jobQueueChoiceOnlyForUsersAllowedTheJobQueue() {
        ForzaMain main = signIn(USER, PASSWORD).get();
        // With the job queue not allowed, its box is missing from the screen, while the report box
        // still shows.
        new PreferenceHelper(main).setAllowJobQueue(false);
        Settings settings = openSettings(main);
        assertNull(screen(settings).findPreference("allow_job_queue"));
        assertTrue(checked(settings, "allow_eod_report"));
    }
}
