/*
 * Tests the queue of server requests held by ForzaApp.queueManager. In the first test a dispatch
 * made while the stub server is stopped stays in the queue and in the saved preferences, and goes
 * out after a new server starts on the same port. The second test feeds completeRequest a server
 * error, a lost session and refusals, and checks each request's status, the local call status and
 * the queue. A refused request also fails the later request for the same call. dispatch drives the
 * Dispatch screen, and localStatus reads LOCAL_STATUS_ID from the local call table.
 */
package com.melbeno.forza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;

import com.melbeno.forza.call.Dispatch;
import com.melbeno.forza.database.ServiceCallTable;
import com.melbeno.forza.transport.ServerRequest;
import com.melbeno.forza.util.PreferenceHelper;

import forza.stub.ForzaStubServer;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class RequestQueueTest extends AppProcessTestBase {

    /** The dispatch screen of a call: travel time typed, "dispatch" picked. */
    private static void dispatch(String callId, int scheduleId, String travelMinutes) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), Dispatch.class);
        i.putExtra(Dispatch.CALL_ID, callId);
        i.putExtra(Dispatch.SCHEDULE_ID, scheduleId);
        // The call id and schedule id reach the screen only through the intent extras, before
        // setup creates it.
        Dispatch screen = Robolectric.buildActivity(Dispatch.class, i).setup().get();
        ((EditText) screen.findViewById(R.id.travel_time)).setText(travelMinutes);
        shadowOf(screen).clickMenuItem(R.id.dispatch_do_dispatch);
        // Picking dispatch closes the screen at once, even when the service cannot be reached.
        assertTrue(screen.isFinishing());
    }

    private static int localStatus(String callId) {
        Cursor c = new ServiceCallTable(RuntimeEnvironment.getApplication()).getServiceCallCursor(callId);
        try {
            c.moveToFirst();
            // A call id with no row leaves the cursor before its first row, and getInt then
            // throws. The finally block still closes the cursor.
            return c.getInt(c.getColumnIndexOrThrow(ServiceCallTable.LOCAL_STATUS_ID));
        } finally {
            c.close();
        }
    }

    private static boolean queueEmpty() {
        return ForzaApp.queueManager.getQueue().isEmpty();
    }

    @Test
    public void dispatchWhileServiceIsDownStaysQueuedAndGoesOutWhenItIsBack() throws Exception {
        openCallList();
        // The port is kept so the server started later listens where the app already sends its
        // requests.
        int port = server.getPort();
        server.stop();

        dispatch("3101", 9101, "20");
        // The local status is 3 straight after dispatching, before the service has taken the
        // request.
        assertEquals(3, localStatus("3101"));
        // The head of the queue returning to not-started means an attempt was made, failed, and
        // the request is waiting to be retried.
        waitUntil("the failed attempt", () -> ForzaApp.queueManager.getQueue().get(0).requestStatus == ServerRequest.REQUEST_STATUS_NOT_STARTED);
        PreferenceHelper prefs = new PreferenceHelper(RuntimeEnvironment.getApplication());
        // The saved copy of the queue holds the one dispatch, with its call id and request type.
        assertEquals(1, prefs.getSavedQueueManagerSize());
        assertEquals("3101", prefs.getSavedServerRequest(0).linkedCallId);
        assertEquals(ServerRequest.REQUEST_DISPATCH, prefs.getSavedServerRequest(0).requestType);

        // The service comes back (it has forgotten the session: the app renews its token), and the queue retries.
        server = ForzaStubServer.start(port, ForzaStubServer.DEFAULT_DATA);
        // Fifteen seconds of main looper time are run so that any retry timed on that looper can
        // fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        waitUntil("the dispatch on the service", () -> server.callStatusId("3101") == 3);
        waitUntil("the queue to empty", RequestQueueTest::queueEmpty);
        // Once the dispatch goes through, the saved queue is empty too, and the local status stays
        // at 3.
        assertEquals(0, prefs.getSavedQueueManagerSize());
        assertEquals(3, localStatus("3101"));
    }

    @Test
    public void completedRequestIsRetriedOnServerTroubleAndFailsWithItsCallOnRefusal() throws Exception {
        openCallList();
        ServerRequest arrive = new ServerRequest(ServerRequest.REQUEST_ARRIVE, "3102", 9102);
        ServerRequest close = new ServerRequest(ServerRequest.REQUEST_CLOSE, "3102", 9102);
        ForzaApp.queueManager.getQueue().addAll(Arrays.asList(arrive, close));
        // The requests are put straight into the queue, and arrive is marked running as if it had
        // been sent, so completeRequest can be called on it by hand.
        arrive.requestStatus = ServerRequest.REQUEST_STATUS_RUNNING;

        // A 500 reply and a 401 session reply both put the request back to not-started, without a
        // change to the local status.
        arrive.completeRequest(false, 500, "Internal error");
        assertEquals(ServerRequest.REQUEST_STATUS_NOT_STARTED, arrive.requestStatus);
        arrive.completeRequest(false, 401, "Invalid Session ID");
        assertEquals(ServerRequest.REQUEST_STATUS_NOT_STARTED, arrive.requestStatus);
        assertEquals(3, localStatus("3102"));

        // The local status is set to 4 first, so the check below shows that the refusal puts it
        // back to 3.
        new ServiceCallTable(RuntimeEnvironment.getApplication()).updateCallState(3102, 4, "Arrived");
        // A 200 reply with a refusal message fails arrive and also the close queued after it for
        // call 3102, and leaves the queue empty.
        arrive.completeRequest(false, 200, "Service call can't be arrived");
        assertEquals(ServerRequest.REQUEST_STATUS_FAILED, arrive.requestStatus);
        assertEquals(ServerRequest.REQUEST_STATUS_FAILED, close.requestStatus);
        assertEquals(3, localStatus("3102"));
        assertTrue(queueEmpty());

        // A close refused for an invalid item marks the call "Complete Failed".
        ServerRequest closeInvalid = new ServerRequest(ServerRequest.REQUEST_CLOSE, "3103", 9103);
        // The close response is set before completion. That choice makes the refusal leave a local
        // status of -1.
        closeInvalid.close_response = ServerRequest.REQUEST_CLOSE_RESPONSE_INVALID_ITEM;
        ForzaApp.queueManager.getQueue().add(closeInvalid);
        closeInvalid.completeRequest(false, 200, "Invalid part number");
        assertEquals(-1, localStatus("3103"));
    }
}
