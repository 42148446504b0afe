/*
 * Tests for the drawer's release notes and log pages and the main menu's database manager. Rows
 * are read by asking each list's adapter for its views and reading text views by id or tag, so the
 * checks follow what the page draws. The log tests write three entries through SystemLog, filter
 * them by search text and by level, and share them. The log goes out as a file behind a
 * FileProvider URI, or inside the message text when storage is unmounted. Permission answers are
 * fed to onRequestPermissionsResult by hand with request code 462.
 */
package com.melbeno.forza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.melbeno.forza.util.SystemLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The drawer's system pages (release notes, app log) and the main menu's database manager. */
public class SystemPagesTest extends ForzaTestBase {
    /**
     * Both storage permissions, in the same order as the grant arrays passed with code 462.
     */
    private static final String[] STORAGE = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};

    private static String title(ForzaMain main) {
        return main.getSupportActionBar().getTitle().toString();
    }

    /** The log rows as shown: "LEVEL tag message". */
    private static List<String> logRows(ForzaMain main) {
        ListView list = main.findViewById(R.id.log_list_view);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Joins the texts of the views tagged level, tag and message, for example "WARN Other
            // disk low".
            rows.add(((TextView) row.findViewWithTag("level")).getText() + " " + ((TextView) row.findViewWithTag("tag")).getText()
                    + " " + ((TextView) row.findViewWithTag("message")).getText());
        }
        return rows;
    }

    private static void logSomeEntries() {
        // Two ZetaNet entries and one Other entry, so the "Zeta" search keeps two of the three.
        SystemLog.LogWarn("ZetaNet", "link slow");
        SystemLog.LogError("ZetaNet", "link down");
        SystemLog.LogWarn("Other", "disk low");
    }

    /** The next activity the main screen started with this action, passing over others. */
    private static Intent nextStartedWithAction(ForzaMain main, String action) {
        Intent started;
        // Each call consumes started activities until one has the action. Those passed over are
        // gone, and it returns null once none is left.
        while ((started = shadowOf(main).getNextStartedActivity()) != null) {
            if (action.equals(started.getAction())) return started;
        }
        return null;
    }

    @Test
    public void releaseNotesListTheNotesShippedWithTheApp() {
        ForzaMain main = signIn(USER, PASSWORD).get();
        tapDrawerItem(main, ForzaMain.RELEASE_NOTES_FRAGMENT);
        assertEquals(main.getString(R.string.title_release_notes), title(main));

        String[] names = main.getResources().getStringArray(R.array.release_note_names);
        String[] dates = main.getResources().getStringArray(R.array.release_note_dates);
        ListView notes = main.findViewById(R.id.release_notes_list);
        // One row per name, and each row's date comes from the same index of the dates array.
        assertEquals(names.length, notes.getCount());
        for (int i = 0; i < names.length; i++) {
            View row = notes.getAdapter().getView(i, null, notes);
            assertEquals(names[i], ((TextView) row.findViewById(R.id.release_note_name)).getText().toString());
            assertEquals(dates[i], ((TextView) row.findViewById(R.id.release_note_date)).getText().toString());
        }
    }

    @Test
    public void appLogListsTheEntriesFilteredByTagAndLevel() {
        ForzaMain main = signIn(USER, PASSWORD).get();
        logSomeEntries();
        tapDrawerItem(main, ForzaMain.LOG_FRAGMENT);
        List<String> all = logRows(main);
        assertTrue(all.toString(), all.containsAll(List.of("WARN ZetaNet link slow", "ERROR ZetaNet link down", "WARN Other disk low")));
        // The title counts the rows listed, for example "Logs (2)" after the filter.
        assertEquals("Logs (" + all.size() + ")", title(main));
        ListView list = main.findViewById(R.id.log_list_view);
        String time = ((TextView) list.getAdapter().getView(0, null, list).findViewWithTag("date")).getText().toString();
        // The date reads like 2020-01-31 9:05:07, with a one- or two-digit hour.
        assertTrue(time, time.matches("\\d{4}-\\d{2}-\\d{2} \\d{1,2}:\\d{2}:\\d{2}"));

        Toolbar toolbar = main.findViewById(R.id.tool_bar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.action_log_filter_search).getActionView();
        // The query is set without submitting. Idling lets the filter apply before the rows are
        // read.
        search.setQuery("Zeta", false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Set.of("WARN ZetaNet link slow", "ERROR ZetaNet link down"), new HashSet<>(logRows(main)));
        assertEquals("Logs (2)", title(main));

        pickMenuItem(main, R.id.app_log_sort_warn);
        List<String> warnings = logRows(main);
        assertTrue(warnings.containsAll(List.of("WARN ZetaNet link slow", "WARN Other disk low")));
        assertTrue(warnings.toString(), warnings.stream().allMatch(row -> row.startsWith("WARN ")));

        // The level stays chosen when the page is opened again, and the sort menu marks it.
        tapDrawerItem(main, ForzaMain.RELEASE_NOTES_FRAGMENT);
        tapDrawerItem(main, ForzaMain.LOG_FRAGMENT);
        assertTrue(logRows(main).stream().allMatch(row -> row.startsWith("WARN ")));
        pickMenuItem(main, R.id.log_sort);
        assertTrue(toolbar.getMenu().findItem(R.id.app_log_sort_warn).isChecked());

        pickMenuItem(main, R.id.app_log_sort_none);
        assertTrue(logRows(main).contains("ERROR ZetaNet link down"));
    }

    @Test
    public void sendWritesTheLogFileAndSharesItThroughTheFileProvider() throws Exception {
        ForzaMain main = signIn(USER, PASSWORD).get();
        logSomeEntries();
        tapDrawerItem(main, ForzaMain.LOG_FRAGMENT);
        // Mounted storage makes the send write a file instead of putting the log in the text.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        pickMenuItem(main, R.id.log_send);

        // Storage is asked for first; the person allows it.
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        // The send asks for storage with code 462. The grant is recorded on the application, and
        // the result is passed to main by hand.
        assertEquals(462, asked.requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        // 0 is PERMISSION_GRANTED for both permissions.
        main.onRequestPermissionsResult(462, asked.requestedPermissions, new int[] {0, 0});
        shadowOf(Looper.getMainLooper()).idle();

        Intent chooser = nextStartedWithAction(main, Intent.ACTION_CHOOSER);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.parse("content://com.melbeno.forza.provider/logs/Android.txt"), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).contains("User: " + EMP_ID + " - "));
        String file = new String(Files.readAllBytes(new File(main.getExternalFilesDir("logs"), "Android.txt").toPath()));
        // Each entry is written as "tag:LEVEL  " with the message on its own line and a blank line
        // after it.
        assertTrue(file, file.contains("ZetaNet:ERROR  ") && file.contains("\nlink down\n\n"));

        // A second send writes the file anew rather than adding the entries again.
        pickMenuItem(main, R.id.log_send);
        nextStartedWithAction(main, Intent.ACTION_CHOOSER);
        // With permission already granted the second send goes straight through. Identical file
        // content shows the file was rewritten, not appended to.
        assertEquals(file, new String(Files.readAllBytes(new File(main.getExternalFilesDir("logs"), "Android.txt").toPath())));
    }

    @Test
    public void sendWithoutStoragePutsTheLogInTheMessageAndStopsWhenRefused() {
        ForzaMain main = signIn(USER, PASSWORD).get();
        logSomeEntries();
        tapDrawerItem(main, ForzaMain.LOG_FRAGMENT);

        // Refused: nothing is shared.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        pickMenuItem(main, R.id.log_send);
        // -1 is PERMISSION_DENIED for both, so a toast reports the failure and no chooser starts.
        main.onRequestPermissionsResult(462, STORAGE, new int[] {-1, -1});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Unable to package logs into file", ShadowToast.getTextOfLatestToast());
        assertNull(nextStartedWithAction(main, Intent.ACTION_CHOOSER));

        // Allowed, but no external storage: the log goes into the message itself.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        // With permission granted but storage unmounted, no file is attached, and the entries go
        // into EXTRA_TEXT.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        pickMenuItem(main, R.id.log_send);
        Intent send = nextStartedWithAction(main, Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("ZetaNet:WARN  "));
    }

    @Test
    public void databaseManagerShowsTheRowsOfThePickedTable() throws Exception {
        ForzaMain main = signIn(USER, PASSWORD).get();
        // The call list must be loaded so that the svc_call table has rows.
        runStartedServices();
        ListView calls = main.findViewById(R.id.call_list_view);
        waitUntil("the call list", () -> calls.getAdapter() != null && calls.getAdapter().getCount() > 0);

        pickMenuItem(main, R.id.forza_main_database);
        AndroidDatabaseManager manager = Robolectric.buildActivity(AndroidDatabaseManager.class,
                nextStarted(main, AndroidDatabaseManager.class)).setup().get();
        View screen = manager.getWindow().getDecorView();
        Spinner tables = findFirst(screen, Spinner.class);
        // Stays -1 if the spinner has no svc_call entry.
        int svcCall = -1;
        for (int i = 0; i < tables.getCount(); i++) {
            if ("svc_call".equals(tables.getItemAtPosition(i))) svcCall = i;
        }
        tables.setSelection(svcCall);
        shadowOf(Looper.getMainLooper()).idle();

        TableLayout rows = findFirst(screen, TableLayout.class);
        // One header row plus one row per call in the list.
        assertEquals(1 + calls.getCount(), rows.getChildCount());
        List<String> header = cells((TableRow) rows.getChildAt(0));
        Set<String> callIds = new HashSet<>();
        for (int i = 1; i < rows.getChildCount(); i++) {
            // The _id column is found by name in the header, so column order does not matter.
            callIds.add(cells((TableRow) rows.getChildAt(i)).get(header.indexOf("_id")));
        }
        assertEquals(Set.of("3101", "3102", "3103", "3104", "3105"), callIds);
    }

    private static List<String> cells(ViewGroup row) {
        List<String> texts = new ArrayList<>();
        // Assumes that every child of the row is a TextView, and throws ClassCastException
        // otherwise.
        for (int i = 0; i < row.getChildCount(); i++) texts.add(((TextView) row.getChildAt(i)).getText().toString());
        return texts;
    }
}
