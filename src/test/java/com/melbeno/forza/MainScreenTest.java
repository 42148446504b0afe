/*
 * Signs in through the shared base and checks the main screen: which fragments the activity holds,
 * which drawer rows each user sees, and which pager page and action bar title each drawer tap
 * leads to. shownDrawerItems reads the drawer rows by index and keeps the visible ones. The tests
 * tap rows by index with tapDrawerItem, then find the open page by indexing the fragment manager's
 * list with the pager's current position.
 */
package com.melbeno.forza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.melbeno.forza.call.CallsViewPagerFragment;
import com.melbeno.forza.createCall.CreateCallFragment;
import com.melbeno.forza.jobQueue.JobQueueFragment;
import com.melbeno.forza.manageTechnician.ManageTechnicianFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class MainScreenTest extends AppProcessTestBase {

    /** Names of the drawer rows a person sees (hidden entries take no space), headings left out. */
    private static List<String> shownDrawerItems(ForzaMain main) {
        List<String> names = new ArrayList<>();
        // The loop runs from 0 up to and including ForzaMain.LOG_OUT, so no row with a higher
        // index is ever read.
        for (int id = 0; id <= ForzaMain.LOG_OUT; id++) {
            View row = drawerRow(main, id);
            TextView name = row.findViewById(R.id.drawer_row_text);
            // A row without the text view is skipped, and so is one whose laid-out height is 0.
            // Only rows that take space on screen are kept.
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
        // The fragments come from the activity's fragment manager, so this counts every fragment
        // added there, not just the pager's pages.
        assertEquals(14, pages.size());
        for (Fragment f : pages) assertTrue(f + " attached with a view", f.isAdded() && f.getView() != null);

        // tech1 may create calls and locate techs, has the job queue, is no manager; EOD is shown after a first sign-in.
        List<String> items = shownDrawerItems(main);
        // subList(1, size) drops the first shown row, whatever it is, so the remaining 11 names
        // are compared in drawer order.
        assertEquals(Arrays.asList("Create Call", "Job Queue", "My Inventory", "Part Search", "Part Transfers",
                "Technicians", "End of Day", "Settings", "Release Notes", "Logs", "Log Out"), items.subList(1, items.size()));

        tapDrawerItem(main, ForzaMain.CREATE_CALL_FRAGMENT);
        // The page is found by indexing the fragment list with the pager position, which only
        // works while the list order matches the pager order.
        assertEquals(CreateCallFragment.class, pages.get(pager.getCurrentItem()).getClass());
        assertEquals("Create Call", main.getActionBarTitle());
        tapDrawerItem(main, ForzaMain.JOB_QUEUE_FRAGMENT);
        assertEquals(JobQueueFragment.class, pages.get(pager.getCurrentItem()).getClass());
        // Only the start of the title is checked, so any text after "Job Queue" is accepted.
        assertTrue(main.getActionBarTitle(), main.getActionBarTitle().startsWith("Job Queue"));

        // A heading (Tools) does nothing.
        tapDrawerItem(main, 4);
        // Position 2 is where the Job Queue tap left the pager, so the heading tap has not moved
        // it.
        assertEquals(2, pager.getCurrentItem());

        tapDrawerItem(main, ForzaMain.CALLS_FRAGMENT);
        assertEquals(CallsViewPagerFragment.class, pages.get(pager.getCurrentItem()).getClass());
        // The activity is wound down in lifecycle order: pause, then stop, then destroy.
        c.pause().stop().destroy();
    }

    @Test
    public void managerSeesManageTechnicians() {
        ForzaMain main = signIn("tech2", "pass2").get();
        assertTrue(shownDrawerItems(main).contains("Manage Technicians"));
        tapDrawerItem(main, ForzaMain.MANAGER_VIEW_FRAGMENT);
        ViewPager pager = main.findViewById(R.id.main_pager);
        // Both the pager position and the fragment at list index 3 are checked, so the drawer row
        // and the page order have to agree.
        assertEquals(3, pager.getCurrentItem());
        assertEquals(ManageTechnicianFragment.class, main.getSupportFragmentManager().getFragments().get(3).getClass());
        assertEquals("Manage Technicians", main.getActionBarTitle());
    }
}
