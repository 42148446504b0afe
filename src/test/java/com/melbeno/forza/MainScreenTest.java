package com.melbeno.forza;

import static com.melbeno.forza.MainSteps.drawerRow;
import static com.melbeno.forza.MainSteps.pick;
import static com.melbeno.forza.MainSteps.tapDrawerRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.melbeno.forza.call.CallsViewPagerFragment;
import com.melbeno.forza.createCall.CreateCallFragment;
import com.melbeno.forza.jobQueue.JobQueueFragment;
import com.melbeno.forza.manageTechnician.ManageTechnicianFragment;
import com.melbeno.forza.util.PreferenceHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class MainScreenTest extends AppProcessTestBase {

    /** Names of the drawer rows a person sees (hidden entries take no space), headings left out. */
    private static List<String> shownDrawerItems(ForzaMain main) {
        List<String> names = new ArrayList<>();
        for (int p = 1; p <= 16; p++) {
            View row = drawerRow(main, p);
            TextView name = row.findViewById(R.id.drawer_row_text);
            if (name != null && row.getHeight() > 0) names.add(name.getText().toString());
        }
        return names;
    }

    @Test
    public void drawerShowsTheTechsItemsAndOpensTheirPages() {
        ActivityController<ForzaMain> c = signIn(USER, PASSWORD);
        ForzaMain main = c.get();
        ViewPager pager = main.findViewById(R.id.main_pager);

        // All 14 pages exist and are attached from the start.
        List<Fragment> pages = main.getSupportFragmentManager().getFragments();
        assertEquals(14, pages.size());
        for (Fragment f : pages) assertTrue(f + " attached with a view", f.isAdded() && f.getView() != null);

        // tech1 may create calls and locate techs, has the job queue, is no manager; EOD is shown after a first sign-in.
        List<String> items = shownDrawerItems(main);
        assertEquals(Arrays.asList("Create Call", "Job Queue", "My Inventory", "Part Search", "Part Transfers",
                "Technicians", "End of Day", "Settings", "Release Notes", "Logs", "Log Out"), items.subList(1, items.size()));

        tapDrawerRow(main, 2);
        assertEquals(CreateCallFragment.class, pages.get(pager.getCurrentItem()).getClass());
        assertEquals("Create Call", main.getActionBarTitle());
        tapDrawerRow(main, 3);
        assertEquals(JobQueueFragment.class, pages.get(pager.getCurrentItem()).getClass());
        assertTrue(main.getActionBarTitle(), main.getActionBarTitle().startsWith("Job Queue"));

        // A heading does nothing.
        tapDrawerRow(main, 5);
        assertEquals(2, pager.getCurrentItem());

        tapDrawerRow(main, 12);
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.class.getName(), settings.getComponent().getClassName());
        assertEquals(2, pager.getCurrentItem());
        // In Settings the technician turns the end of day report off; back on the main screen its entry is gone.
        new PreferenceHelper(main).setEodFragmentShown(false);
        shadowOf(main).receiveResult(settings, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(Settings.UPDATED_SETTINGS_EXTRA, new ArrayList<>(Arrays.asList("allow_eod_report"))));
        assertFalse(shownDrawerItems(main).contains("End of Day"));

        tapDrawerRow(main, 1);
        assertEquals(CallsViewPagerFragment.class, pages.get(pager.getCurrentItem()).getClass());
        c.pause().stop().destroy();
    }

    @Test
    public void managerSeesManageTechnicians() {
        ForzaMain main = signIn("tech2", "pass2").get();
        assertTrue(shownDrawerItems(main).contains("Manage Technicians"));
        tapDrawerRow(main, 4);
        ViewPager pager = main.findViewById(R.id.main_pager);
        assertEquals(3, pager.getCurrentItem());
        assertEquals(ManageTechnicianFragment.class, main.getSupportFragmentManager().getFragments().get(3).getClass());
        assertEquals("Manage Technicians", main.getActionBarTitle());
    }

    @Test
    public void optionsMenuOpensDatabaseAndConnectionTestAndLogsOut() throws Exception {
        ForzaMain main = openCallList();
        pick(main, R.id.forza_main_database);
        Intent db = shadowOf(main).getNextStartedActivity();
        assertEquals(AndroidDatabaseManager.class.getName(), db.getComponent().getClassName());
        AndroidDatabaseManager manager = Robolectric.buildActivity(AndroidDatabaseManager.class, db).setup().get();
        android.widget.Spinner tables = findFirst(manager.getWindow().getDecorView(), android.widget.Spinner.class);
        for (int i = 0; i < tables.getCount(); i++) if ("svc_call".equals(tables.getItemAtPosition(i))) tables.setSelection(i);
        settle(100);
        assertNotNull(findText(manager.getWindow().getDecorView(), "Success (5 rows)"));

        pick(main, R.id.menu_network_indicator);
        assertEquals(ConnectionTestActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        pick(main, R.id.forza_main_logout);
        assertEquals(LoginMenu.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertFalse(new PreferenceHelper(RuntimeEnvironment.getApplication()).isUserLoggedIn());
    }

    @Test
    public void drawerLogOutAsksFirst() {
        ForzaMain main = signIn(USER, PASSWORD).get();
        tapDrawerRow(main, 16);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to log out?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle(50);
        assertFalse(main.isFinishing());
        tapDrawerRow(main, 16);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(50);
        assertTrue(main.isFinishing());
        assertFalse(new PreferenceHelper(RuntimeEnvironment.getApplication()).isUserLoggedIn());
    }

    private static TextView findText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return (TextView) v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                TextView t = findText(((android.view.ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }
}
