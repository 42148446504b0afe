/*
 * Checks which call actions the app offers, and what happens when the web service refuses an
 * action that a manager's change made stale. The menu tests open each call's detail screen from
 * the main list, collect the visible action-bar items and return to the list before the next call.
 * The code tests ask MenuHelper.getCallActions directly, per status, with and without a worked
 * call. The refusal tests change a call on the service over plain HTTP after the app has opened
 * it, then send the app's action and wait for the request queue. They then compare the local call
 * row, preferences, log and list card with the expected rollback.
 */
package com.melbeno.forza.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MenuItem;
import android.widget.EditText;

import com.melbeno.forza.ForzaApp;
import com.melbeno.forza.R;
import com.melbeno.forza.database.LogTable;
import com.melbeno.forza.util.MenuHelper;
import com.melbeno.forza.util.PreferenceHelper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Which actions each call status offers, and how a call action the service refuses is undone per request type. */
public class CallStatusRulesTest extends CallScreenTestBase {

    /**
     * The items probed on every detail screen; offered reports the visible ones in this array's
     * order, so tests sort before comparing.
     */
    private static final int[] ACTIONS = {R.id.detail_do_dispatch, R.id.detail_do_arrive, R.id.detail_set_eta,
            R.id.detail_do_undispatch, R.id.detail_do_complete, R.id.detail_receive_parts, R.id.detail_cancel,
            R.id.detail_forward, R.id.detail_view_parts, R.id.detail_working_ordered_items,
            R.id.detail_working_part_search, R.id.detail_call_history, R.id.detail_phone_customer,
            R.id.detail_do_get_directions};

    /**
     * Goes back to the main list afterwards, so the next openCall starts from the list each time.
     */
    private List<Integer> offered(String callId) {
        ActivityController<CallDetail> detail = openCall(callId);
        List<Integer> shown = new ArrayList<>();
        for (int id : ACTIONS) if (offers(detail.get(), id)) shown.add(id);
        goBack(main.get(), detail);
        return shown;
    }

    /**
     * A missing item and a hidden one both count as not offered.
     */
    private static boolean offers(CallDetail detail, int itemId) {
        MenuItem item = actionBarMenu(detail).findItem(itemId);
        return item != null && item.isVisible();
    }

    /**
     * Adds the three items every call in these tests offers, then sorts; for example
     * always(R.id.detail_do_dispatch) is those four ids in ascending order.
     */
    private static List<Integer> always(Integer... ids) {
        List<Integer> l = new ArrayList<>(Arrays.asList(ids));
        l.addAll(Arrays.asList(R.id.detail_call_history, R.id.detail_phone_customer, R.id.detail_do_get_directions));
        // A null comparator sorts the Integers by natural order, matching sorted below.
        l.sort(null);
        return l;
    }

    /**
     * Sorts in place and returns the same list, so offered's order no longer matters.
     */
    private static List<Integer> sorted(List<Integer> l) {
        l.sort(null);
        return l;
    }

    @Test
    public void eachStatusOffersItsActions() throws Exception {
        // offered returns to main.get(), so the list must be open before the first call is probed.
        openCallList();
        // tech1 works 3102 (dispatched) and 3103 (arrived), so cancel and forward are offered for every call
        assertEquals(always(R.id.detail_do_dispatch, R.id.detail_cancel, R.id.detail_forward), sorted(offered("3101")));
        assertEquals(always(R.id.detail_do_arrive, R.id.detail_do_undispatch, R.id.detail_set_eta, R.id.detail_cancel,
                R.id.detail_forward, R.id.detail_working_ordered_items, R.id.detail_working_part_search), sorted(offered("3102")));
        assertEquals(always(R.id.detail_do_undispatch, R.id.detail_do_complete, R.id.detail_cancel, R.id.detail_forward,
                R.id.detail_view_parts, R.id.detail_working_ordered_items, R.id.detail_working_part_search), sorted(offered("3103")));
        assertEquals(always(R.id.detail_receive_parts, R.id.detail_do_dispatch, R.id.detail_cancel, R.id.detail_forward,
                R.id.detail_view_parts), sorted(offered("3104")));

        // without the permissions from sign-in, no cancel or forward
        PreferenceHelper prefs = new PreferenceHelper(RuntimeEnvironment.getApplication());
        // Both flags are cleared before offered opens 3101 again, so the new detail screen builds
        // its menu without cancel and forward.
        prefs.setAllowToCancelCall(false);
        prefs.setAllowToForwardCall(false);
        // Only dispatch and the three common items remain for the open call.
        assertEquals(always(R.id.detail_do_dispatch), sorted(offered("3101")));
    }

    /**
     * A TreeSet makes the comparison ignore the order and duplicates of the returned codes.
     */
    private static Set<Integer> actions(int status, boolean hasWorkedCall) {
        return new TreeSet<>(MenuHelper.getCallActions(status, hasWorkedCall));
    }

    private static Set<Integer> codes(Integer... codes) {
        return new TreeSet<>(Arrays.asList(codes));
    }

    @Test
    public void callActionsByStatusWithAndWithoutAWorkedCall() {
        // dispatched and its pending states: arrive (4), undispatch (-3), set ETA (200)
        for (int status : new int[] {3, 100, 101}) assertEquals(codes(4, -3, 200), actions(status, false));
        // arrived, complete failed and the arrive pending states: undispatch, complete (5)
        for (int status : new int[] {4, -1, 102, 103}) assertEquals(codes(-3, 5), actions(status, false));
        // parts released: receive parts (8), dispatch (3)
        assertEquals(codes(8, 3), actions(8, false));
        // without a worked call only open and the listed pending states may be cancelled (201) and forwarded (202)
        for (int status : new int[] {-3, 104, 105, 108, 111, 113}) assertEquals(codes(3, 201, 202), actions(status, false));
        // Status 7 without a worked call allows only dispatch (3).
        assertEquals(codes(3), actions(7, false));
        // with a worked call every status may
        assertEquals(codes(8, 3, 201, 202), actions(8, true));
        // The same status 7 gains cancel and forward once the technician has a worked call.
        assertEquals(codes(3, 201, 202), actions(7, true));
    }

    // ---- a dispatcher (tech2, a manager) changing tech1's calls on the service meanwhile

    private void onServiceAsManager(String action, String callId) throws Exception {
        // Logs in as tech2 straight against the test server, without the app, to get a session of
        // its own.
        String login = get("/mwa_ws/user.svc/login?user=tech2&enc_pwd=pass2");
        Matcher m = Pattern.compile("<SessionID>([^<]+)</SessionID>").matcher(login);
        assertTrue(login, m.find());
        // The session id from the login reply goes in the source parameter; the action counts as
        // done only if the reply carries Code="0".
        String reply = get("/mwa_ws/service.svc/" + action + "?user=tech2&source=" + m.group(1) + "&callid=" + callId);
        assertTrue(reply, reply.contains("Code=\"0\""));
    }

    /**
     * HttpURLConnection.getInputStream throws for an error status, so a failing request fails the
     * test instead of returning a body.
     */
    private String get(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + serverAddress() + path).openConnection();
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * The three local columns in a fixed order, so each test compares against one list such as
     * Open, -3, -3.
     */
    private List<String> localStatus(String callId) {
        return Arrays.asList(callValue(callId, "Status"), callValue(callId, "StatusID"), callValue(callId, "LocalStatusID"));
    }

    /**
     * Done once every queued request has status 3 or 4; an empty queue passes at once because
     * allMatch is true on an empty stream.
     */
    private void waitForTheQueue() {
        waitUntil("the request queue to finish", () -> ForzaApp.queueManager.getQueue().stream()
                .allMatch(r -> r.requestStatus == 3 || r.requestStatus == 4));
    }

    @Test
    public void refusedDispatchGoesBackToOpen() throws Exception {
        openCallList();
        ActivityController<CallDetail> detail = openCall("3101");
        // Cancelled on the service after the app opened the call, so the app still shows dispatch
        // and its request is refused.
        onServiceAsManager("cancel", "3101");
        pickMenuItem(detail.get(), R.id.detail_do_dispatch);
        ActivityController<Dispatch> dispatch = started(detail.get(), Dispatch.class);
        ((EditText) dispatch.get().findViewById(R.id.travel_time)).setText("15");
        // Submitting the dispatch form queues the request; the next line waits until the queue has
        // handled it.
        pickMenuItem(dispatch.get(), R.id.dispatch_do_dispatch);
        waitForTheQueue();
        // The local row rolls back to Open and both status ids become -3, the same code the
        // preferences hold.
        assertEquals(Arrays.asList("Open", "-3", "-3"), localStatus("3101"));
        assertEquals(-3, new PreferenceHelper(main.get()).getLocalCallStatusCode("3101"));
        // the service's answer is in the app's log
        assertTrue(LogTable.getAllLogsAsList().stream()
                .anyMatch(l -> l.getMessage().equals("Call 3101 Failed to Dispatch. Service call can't be dispatched")));
        // Handing each result back down to the main list refreshes the list card, which then shows
        // -3.
        returnResult(detail.get(), dispatch);
        returnResult(main.get(), detail);
        assertEquals("-3", cardStatus("3101"));
    }

    @Test
    public void refusedArriveGoesBackToDispatched() throws Exception {
        openCallList();
        ActivityController<CallDetail> detail = openCall("3102");
        // Undispatched on the service, so the app's arrive is refused.
        onServiceAsManager("undispatch", "3102");
        pickMenuItem(detail.get(), R.id.detail_do_arrive);
        ActivityController<Arrive> arrive = started(detail.get(), Arrive.class);
        ((EditText) arrive.get().findViewById(R.id.arrive_miles_driven)).setText("4");
        pickMenuItem(arrive.get(), R.id.arrive_do_arrive);
        waitForTheQueue();
        // The app restores its own Dispatched state (3) rather than taking the service's Open,
        // which the next line shows is what the service now holds.
        assertEquals(Arrays.asList("Dispatched", "3", "3"), localStatus("3102"));
        assertEquals("Open", server.callStatus("3102"));
    }

    @Test
    public void refusedUndispatchLeavesTheQueue() throws Exception {
        openCallList();
        ActivityController<CallDetail> detail = openCall("3102");
        // The call is cancelled on the service, so the app's undispatch that follows is refused.
        onServiceAsManager("cancel", "3102");
        pickMenuItem(detail.get(), R.id.detail_do_undispatch);
        waitForTheQueue();
        // nothing to undo for an undispatch, but the request is not kept for another try
        assertTrue(ForzaApp.queueManager.getQueue().isEmpty());
        // Both the live queue and its saved copy are empty, so the refused request is not retried
        // after a restart.
        assertEquals(0, new PreferenceHelper(main.get()).getSavedQueueManagerSize());
        assertEquals("Cancelled", server.callStatus("3102"));
    }
}
