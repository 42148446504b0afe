/*
 * Robolectric tests of the call list screen and of the table behind it. The UI tests sign in
 * through openCallList and read the cards through the list's adapter. They drive the refresh menu,
 * pull-to-refresh, the sort menu and the list/map toggle, changing the server's data with
 * forwardOnService before each refresh. The last test works on ServiceCallTable directly. It feeds
 * the table maps of server calls to check how updateTable merges server values with values entered
 * on the device, removes calls the server drops, and keeps the ones it holds on to.
 */
package com.melbeno.forza;

import static com.melbeno.forza.MainSteps.callList;
import static com.melbeno.forza.MainSteps.forwardOnService;
import static com.melbeno.forza.MainSteps.shownCalls;
import static com.melbeno.forza.MainSteps.waitForCalls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.maps.SupportMapFragment;
import com.melbeno.forza.call.CallMapFragment;
import com.melbeno.forza.call.CallsViewPagerFragment;
import com.melbeno.forza.database.ServiceCallTable;
import com.melbeno.forza.model.ServiceCall;
import com.melbeno.forza.util.PreferenceHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

public class CallListTest extends AppProcessTestBase {
    /** The card the list shows for a call, bound into a card the list had used for another row (as when scrolling). */
    private static View card(ForzaMain main, String callId, View recycled) {
        // The position comes from the ids shown, so the card matches the call whatever sort is
        // active.
        ListView list = callList(main);
        return list.getAdapter().getView(shownCalls(main).indexOf(callId), recycled, list);
    }

    private static String iconOf(View card) {
        ImageView icon = card.findViewById(R.id.call_status_icon);
        // The shadow drawable records the resource it was created from; its entry name, such as
        // open_call_open, tells which status icon the adapter chose.
        return card.getResources().getResourceEntryName(shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    /**
     * A finger drags the list down from its top and lets go: the spinner shows, and once it has settled the
     * layout calls its refresh listener (the settle animation runs only where frames are drawn, so the test
     * makes that call).
     */
    private static void pullDown(SwipeRefreshLayout swipe) {
        // All events share the down time t, and later events add to it, so the gesture reads as
        // one continuous drag.
        long t = SystemClock.uptimeMillis();
        float x = swipe.getWidth() / 2f;
        // The drag starts 5 px from the top and moves in 10 px steps to 805 px, 80 moves in all,
        // well past the pull needed to start a refresh.
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
        for (int y = 15; y <= 805; y += 10) swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 900, MotionEvent.ACTION_UP, x, 805, 0));
        // Once isRefreshing shows the gesture crossed the trigger, the listener is called by hand
        // through the private mListener field.
        assertTrue(swipe.isRefreshing());
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
    }

    @Test
    public void callsShowAsCardsAndRefreshFetchesAgain() throws Exception {
        ForzaMain main = openCallList();
        // The title counts the loaded calls: five here, four after the refresh below.
        assertEquals("Calls (5)", main.getActionBarTitle());

        View open = card(main, "3101", null);
        assertEquals("open_call_open", iconOf(open));
        assertEquals("Northwind Dental", ((TextView) open.findViewWithTag("CustomerName")).getText().toString());
        // For an open call, the ETA row's parent container is hidden.
        assertEquals(View.GONE, ((View) open.findViewById(R.id.card_call_eta).getParent()).getVisibility());
        assertEquals("parts_release_purple", iconOf(card(main, "3104", null)));
        assertEquals("arrived_call", iconOf(card(main, "3103", null)));
        // The dispatched call shows its ETA window, also on a card that last showed a call without ETA.
        View dispatched = card(main, "3102", open);
        assertEquals("dispatched_call", iconOf(dispatched));
        assertEquals("Harbor Logistics", ((TextView) dispatched.findViewWithTag("CustomerName")).getText().toString());
        TextView eta = dispatched.findViewById(R.id.card_call_eta);
        assertEquals(View.VISIBLE, ((View) eta.getParent()).getVisibility());
        assertEquals(View.VISIBLE, eta.getVisibility());
        // The expected text comes from the adapter's own configureEtaRange, given the ETA in
        // milliseconds (1765267200 s × 1000) and the argument 15. The test therefore follows the
        // adapter's date format rather than hard-coding one.
        assertEquals(new com.melbeno.forza.adapter.CallListCursorAdapter(main, null, null, 0, R.layout.card_call_list)
                .configureEtaRange(String.valueOf(1765267200L * 1000), "15"), eta.getText().toString());

        // The dispatch office takes an open call away; the refresh menu fetches the list again, with progress.
        List<Double> progress = progressOf("callback_update_call_list_percentage");
        forwardOnService(server, "3105", "101", "102");
        pickMenuItem(main, R.id.forza_main_refresh_call_list);
        // 3105 drops out because the server no longer lists it for this user.
        waitForCalls(main, Arrays.asList("3101", "3102", "3103", "3104"));
        waitUntil("the title", () -> "Calls (4)".equals(main.getActionBarTitle()));
        assertEquals(100.0, progress.get(progress.size() - 1), 0.001);

        // And pulling the list down fetches again too.
        forwardOnService(server, "3101", "101", "102");
        pullDown(main.findViewById(R.id.swipe_container));
        // After 3101 is forwarded too, three calls remain.
        waitForCalls(main, Arrays.asList("3102", "3103", "3104"));
    }

    @Test
    public void lockedCallGoneFromServiceStaysWithNotFoundAlert() throws Exception {
        ForzaMain main = openCallList();
        // 3102 is the dispatched call. When the server stops listing it, the list keeps it and the
        // app raises the not-found alert instead.
        forwardOnService(server, "3102", "101", "102");
        pickMenuItem(main, R.id.forza_main_refresh_call_list);
        waitUntil("the not-found alert", () -> "Call 3102 Not Found! Please Contact Dispatch.".equals(alertMessage()));
        assertTrue(shownCalls(main).contains("3102"));
    }

    @Test
    public void sortMenuReordersTheList() throws Exception {
        ForzaMain main = openCallList();
        // Each row pairs a sort menu item with the order of call ids it must give for the five
        // calls.
        Object[][] sorts = {
                {R.id.forza_main_sort_priority, "3103 3102 3101 3104 3105"},
                {R.id.forza_main_sort_id, "3102 3103 3101 3104 3105"},
                {R.id.forza_main_sort_open, "3103 3102 3104 3101 3105"},
                {R.id.forza_main_sort_eta, "3103 3102 3101 3104 3105"},
                {R.id.forza_main_sort_business_partner, "3102 3103 3101 3104 3105"},
                {R.id.forza_main_sort_status, "3102 3103 3101 3105 3104"},
        };
        Toolbar toolbar = main.findViewById(R.id.tool_bar);
        for (Object[] sort : sorts) {
            // The sort submenu is opened before each choice, and again afterwards to check that
            // the chosen item is the checked one.
            pickMenuItem(main, R.id.forza_main_sort);
            pickMenuItem(main, (Integer) sort[0]);
            assertEquals(sort[1], String.join(" ", shownCalls(main)));
            pickMenuItem(main, R.id.forza_main_sort);
            assertTrue(toolbar.getMenu().findItem((Integer) sort[0]).isChecked());
        }
    }

    @Test
    public void listAndMapToggle() throws Exception {
        ForzaMain main = openCallList();
        // The first fragment is the pager holding the list page at index 0 and the map page at
        // index 1.
        CallsViewPagerFragment calls = (CallsViewPagerFragment) main.getSupportFragmentManager().getFragments().get(0);
        Toolbar toolbar = main.findViewById(R.id.tool_bar);

        pickMenuItem(main, R.id.forza_main_display_as_map);
        assertEquals(1, calls.mViewPager.getCurrentItem());
        CallMapFragment map = (CallMapFragment) calls.mAppSectionsPagerAdapter.getCurrentFragment();
        // Besides being selected, the map page must be resumed and hold a SupportMapFragment under
        // R.id.map.
        assertTrue(map.isResumed());
        assertTrue(map.getChildFragmentManager().findFragmentById(R.id.map) instanceof SupportMapFragment);
        // The choice of page is saved: PreferenceHelper reports the map after this switch and the
        // list after switching back.
        assertFalse(new PreferenceHelper(main).isInCallListFragment());
        // Only the toggle to the other view is visible.
        assertTrue(toolbar.getMenu().findItem(R.id.forza_main_display_as_list).isVisible());
        assertFalse(toolbar.getMenu().findItem(R.id.forza_main_display_as_map).isVisible());

        pickMenuItem(main, R.id.forza_main_display_as_list);
        assertEquals(0, calls.mViewPager.getCurrentItem());
        assertTrue(new PreferenceHelper(main).isInCallListFragment());
        assertTrue(toolbar.getMenu().findItem(R.id.forza_main_display_as_map).isVisible());
    }

    /**
     * Builds a call as the service sends it, feeding field names and string values to parseData.
     * The dispatch date is fixed, and the ETA is in seconds.
     */
    private static ServiceCall serverCall(String id, int statusId, long etaSeconds) {
        ServiceCall c = new ServiceCall();
        for (String[] f : new String[][] {{"CallID", id}, {"StatusID", String.valueOf(statusId)}, {"Status", "S" + statusId},
                {"CustomerName", "Customer " + id}, {"DispDate", "1765265000"}, {"EtaDate", String.valueOf(etaSeconds)}}) {
            c.parseData(f[0], f[1]);
        }
        return c;
    }

    private static HashMap<String, ServiceCall> list(ServiceCall... calls) {
        HashMap<String, ServiceCall> m = new HashMap<>();
        // Keyed by callID, so a repeated id keeps only the last call.
        for (ServiceCall c : calls) m.put(c.callID, c);
        return m;
    }

    private static String value(ServiceCallTable table, String id, String column) {
        Cursor c = table.getServiceCallCursor(id);
        try {
            // Returns null when no row exists, which is how the test tells that a call was
            // deleted.
            return c.moveToFirst() ? c.getString(c.getColumnIndexOrThrow(column)) : null;
        } finally {
            c.close();
        }
    }

    @Test
    public void updateTableMergesDeletesAndKeepsLockedCalls() {
        ServiceCallTable table = new ServiceCallTable(RuntimeEnvironment.getApplication());
        // Calls 1, 2 and 3 get status ids 3, -3 and 4. The next update shows that 1 is kept when
        // the server drops it, while 2 is removed.
        table.updateTable(list(serverCall("1", 3, 0), serverCall("2", -3, 0), serverCall("3", 4, 0)));

        // What the technician entered on the device for call 3.
        ContentValues entered = new ContentValues();
        entered.put(ServiceCallTable.MILES_DRIVEN, 12);
        entered.put(ServiceCallTable.RESOLUTION, "Replaced fuser");
        entered.put(ServiceCallTable.DISP_TIME, 1765264000000L);
        entered.put(ServiceCallTable.LOCAL_STATUS_ID, 102);
        // The values entered on the device include a local status of 102; later steps check which
        // of them survive a server update.
        table.updateServiceCall("3", entered);

        // The service no longer lists 1 (dispatched: locked) nor 2 (open), and sends 3 with an ETA, and a new call 4.
        table.updateTable(list(serverCall("3", 4, 1765267200L), serverCall("4", -3, 0)));
        assertNotNull("a locked call stays", value(table, "1", ServiceCallTable.STATUS_ID));
        assertEquals(null, value(table, "2", ServiceCallTable.STATUS_ID));
        assertEquals("-3", value(table, "4", ServiceCallTable.STATUS_ID));
        // MILES_DRIVEN may read back as "12.0", so the ".0" is stripped before comparing.
        assertEquals("12", value(table, "3", ServiceCallTable.MILES_DRIVEN).replace(".0", ""));
        assertEquals("Replaced fuser", value(table, "3", ServiceCallTable.RESOLUTION));
        assertEquals("1765264000000", value(table, "3", ServiceCallTable.DISP_TIME));
        // The server's EtaDate of 1765267200 seconds is stored as 1765267200000 ms.
        assertEquals("1765267200000", value(table, "3", ServiceCallTable.ETA_TIME));
        // With no requests waiting, the server's status 4 replaces the local 102.
        assertEquals("4", value(table, "3", ServiceCallTable.LOCAL_STATUS_ID));

        // While requests wait for the service, the device's status and ETA stay.
        entered = new ContentValues();
        entered.put(ServiceCallTable.LOCAL_STATUS_ID, 102);
        entered.put(ServiceCallTable.ETA_TIME, 1765268000000L);
        table.updateServiceCall("3", entered);
        // With this flag set, the server's status 4 and ETA for call 3 are not applied: STATUS_ID
        // reads the local 102, and ETA_TIME keeps 1765268000000.
        new PreferenceHelper(RuntimeEnvironment.getApplication()).setQueueNeedsToWaitForServer(true);
        table.updateTable(list(serverCall("1", 3, 0), serverCall("3", 4, 1765267200L), serverCall("4", -3, 0)));
        assertEquals("102", value(table, "3", ServiceCallTable.STATUS_ID));
        assertEquals("1765268000000", value(table, "3", ServiceCallTable.ETA_TIME));
    }
}
