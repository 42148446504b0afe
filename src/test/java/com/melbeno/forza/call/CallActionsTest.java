/*
 * Drives each call action end to end: a test signs in and taps a call card through the base class,
 * picks a menu item on the detail, fills in the screen the detail starts, then waits until the
 * test server records the change. returnResult hands each result code back from the action screen
 * to the detail, and from the detail to the main list, so the list's card status or row count can
 * be checked last. A refused action is recognised by the field error, by the screen not finishing
 * and by the upload queue staying empty.
 */
package com.melbeno.forza.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TimePicker;

import com.melbeno.forza.ForzaApp;
import com.melbeno.forza.R;
import com.melbeno.forza.util.DirectionsJSONParser;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** Each call action from a card on the call list: the action's screen, the service, and the list after the detail returns. */
public class CallActionsTest extends CallScreenTestBase {

    @Test
    public void dispatch() throws Exception {
        openCallList();
        ActivityController<CallDetail> detail = openCall("3101");
        // Picking the menu item only asks for the screen to start; started() waits for that
        // request and builds the Dispatch screen from its intent.
        pickMenuItem(detail.get(), R.id.detail_do_dispatch);
        ActivityController<Dispatch> dispatch = started(detail.get(), Dispatch.class);
        // no Directions API key: no route card
        assertEquals(View.GONE, dispatch.get().findViewById(R.id.dispatch_map_card).getVisibility());

        // A time of 23:45 must read back in 12-hour form, so the assertion expects "11:45 PM".
        pickTime(dispatch.get().findViewById(R.id.activity_dispatch_set), 23, 45);
        assertTrue(text(dispatch.get(), R.id.dispatch_time).startsWith("11:45 PM"));
        // no travel time: refused, nothing sent
        pickMenuItem(dispatch.get(), R.id.dispatch_do_dispatch);
        // The travel time was left empty, so the refusal shows up as an error on this field rather
        // than as a request to the service.
        EditText travel = dispatch.get().findViewById(R.id.travel_time);
        assertEquals("Please enter the travel time", String.valueOf(travel.getError()));
        assertFalse(dispatch.get().isFinishing());
        assertTrue(ForzaApp.queueManager.getQueue().isEmpty());

        travel.setText("30");
        pickMenuItem(dispatch.get(), R.id.dispatch_do_dispatch);
        // The upload happens in the background, so the test polls the server instead of asserting
        // at once.
        waitUntil("the service dispatching 3101", () -> "Dispatched".equals(server.callStatus("3101")));
        long dispatched = Long.parseLong(server.callField("3101", "DispDate"));
        // The 30 typed as the travel time gives an ETA 30 × 60 = 1800 after the dispatch date,
        // which shows the service dates count seconds.
        assertEquals(30 * 60, Long.parseLong(server.callField("3101", "EtaDate")) - dispatched);
        // The result goes back in two hops: dispatch to detail, then detail to the list, and each
        // hop's code is checked.
        assertEquals(447, returnResult(detail.get(), dispatch));
        assertEquals(453, returnResult(main.get(), detail));
        assertEquals("3", cardStatus("3101"));
    }

    @Test
    public void dispatchRouteOfTwoLegsIsOnePath() throws Exception {
        // A single leg with one step and one encoded polyline is used twice to make a route of two
        // legs.
        String leg = "{\"steps\":[{\"polyline\":{\"points\":\"_p~iF~ps|U\"}}]}";
        List<List<HashMap<String, String>>> routes = new DirectionsJSONParser().parse(new JSONObject("{\"routes\":[{\"legs\":[" + leg + "," + leg + "]}]}"));
        // Both legs go into the one path rather than one path per leg, so there is a single route
        // whose list holds the entries of both legs.
        assertEquals(1, routes.size());
        assertEquals(2, routes.get(0).size());
    }

    @Test
    public void arriveWithAnEquipmentScan() throws Exception {
        openCallList();
        ActivityController<CallDetail> detail = openCall("3102");
        pickMenuItem(detail.get(), R.id.detail_do_arrive);
        ActivityController<Arrive> arrive = started(detail.get(), Arrive.class);
        ((EditText) arrive.get().findViewById(R.id.arrive_miles_driven)).setText("12");

        // an arrival before the dispatch (Dec 9, 2025) is refused
        pickDate(arrive.get().findViewById(R.id.activity_arrive_set_date), 2025, Calendar.DECEMBER, 1);
        // The picked date lies before the call's dispatch, so submitting must be refused before
        // anything is queued.
        pickMenuItem(arrive.get(), R.id.arrive_do_arrive);
        assertEquals("The arrive time cannot be before the dispatch time",
                String.valueOf(((EditText) arrive.get().findViewById(R.id.arrive_time)).getError()));
        assertFalse(arrive.get().isFinishing());
        assertTrue(ForzaApp.queueManager.getQueue().isEmpty());
        // Going back to today's date brings the arrival after the dispatch, so the later submit
        // can go through.
        Calendar today = Calendar.getInstance();
        pickDate(arrive.get().findViewById(R.id.activity_arrive_set_date), today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));

        // long press on the equipment field: the device's scanner reads the equipment's barcode
        arrive.get().findViewById(R.id.arrive_scan).performLongClick();
        // The scan is started for a result, so the test takes that request and feeds a fake
        // scanner reply back as SCAN_RESULT.
        Intent scan = shadowOf(arrive.get()).getNextStartedActivityForResult().intent;
        assertEquals("com.journeyapps.barcodescanner.CaptureActivity", scan.getComponent().getClassName());
        shadowOf(arrive.get()).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "EQ-1002"));
        settle(20);
        assertEquals("EQ-1002", text(arrive.get(), R.id.arrive_scan));
        // Once a barcode is read, the field is disabled and holds the scanned value.
        assertFalse(arrive.get().findViewById(R.id.arrive_scan).isEnabled());
        pickMenuItem(arrive.get(), R.id.arrive_do_arrive);

        waitUntil("the service arriving 3102", () -> "Arrived".equals(server.callStatus("3102")));
        assertFalse(server.callField("3102", "ArriveDate").isEmpty());
        assertEquals("12", callValue("3102", "milesDriven"));
        // Because the equipment was scanned, the stored row records a scan time greater than zero.
        assertTrue(Long.parseLong(callValue("3102", "scanArriveTime")) > 0);
        assertEquals(448, returnResult(detail.get(), arrive));
        assertEquals(453, returnResult(main.get(), detail));
        assertEquals("4", cardStatus("3102"));
    }

    @Test
    public void setEta() throws Exception {
        openCallList();
        ActivityController<CallDetail> detail = openCall("3102");
        long before = Long.parseLong(server.callField("3102", "EtaDate"));
        pickMenuItem(detail.get(), R.id.detail_set_eta);
        ActivityController<SetEta> eta = started(detail.get(), SetEta.class);
        TimePicker picker = eta.get().findViewById(R.id.eta_time_picker);
        picker.setHour(23);
        picker.setMinute(59);
        ((EditText) eta.get().findViewById(R.id.set_eta_tolerance_entry)).setText("20");
        pickMenuItem(eta.get(), R.id.set_eta_submit);
        // SetEta finishes as soon as it is submitted, before the service has the ETA, so the
        // checks below poll.
        assertTrue(eta.get().isFinishing());

        waitUntil("the service taking the ETA", () -> "20".equals(server.callField("3102", "EtaRange")));
        long etaOnService = Long.parseLong(server.callField("3102", "EtaDate"));
        // 23:59 is the latest time of the day, so the new ETA should come after the stored one.
        assertTrue(etaOnService > before);
        // the call row the list shows has the new ETA
        waitUntil("the ETA stored", () -> Long.parseLong(callValue("3102", "EtaTimeLong")) / 1000 == etaOnService);
    }

    @Test
    public void undispatch() throws Exception {
        openCallList();
        ActivityController<CallDetail> detail = openCall("3102");
        pickMenuItem(detail.get(), R.id.detail_do_undispatch);
        // Undispatch starts no screen, so the detail's result goes straight to the list.
        assertEquals(453, returnResult(main.get(), detail));
        // The card is checked before the service is waited on, so its "-3" status comes from the
        // app's own row.
        assertEquals("-3", cardStatus("3102"));
        waitUntil("the service undispatching 3102", () -> "Open".equals(server.callStatus("3102")));
    }

    @Test
    public void receivePartsOfAPartsReleasedCall() throws Exception {
        openCallList();
        ActivityController<CallDetail> detail = openCall("3104");
        pickMenuItem(detail.get(), R.id.detail_receive_parts);
        // The parts go into van V101's stock on the service; the dialog is only closed afterwards.
        waitUntil("the parts in the van", () -> server.stockQty("V101", "BLT-ITB-5000") == 1);
        pressDialogButton(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(450, returnResult(main.get(), detail));
    }

    @Test
    public void cancelWithoutAComment() throws Exception {
        openCallList();
        ActivityController<CallDetail> detail = openCall("3105");
        pickMenuItem(detail.get(), R.id.detail_cancel);
        ActivityController<CallCancel> cancel = started(detail.get(), CallCancel.class);
        assertEquals("3105", text(cancel.get(), R.id.call_cancel_call_id));
        pickMenuItem(cancel.get(), R.id.call_cancel_cancel);
        waitUntil("the service cancelling 3105", () -> "Cancelled".equals(server.callStatus("3105")));
        // A cancel with an empty comment reaches the service as "n/a".
        assertEquals("n/a", server.callComment("3105", "cancelComment"));
        pressDialogButton(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(445, returnResult(detail.get(), cancel));
        assertEquals(445, returnResult(main.get(), detail));
        // Once the cancel returns to the list, the call drops out and the list ends with four
        // rows.
        waitUntil("3105 leaving the list", () -> callList().getAdapter().getCount() == 4);
    }

    @Test
    public void forwardToAnotherTech() throws Exception {
        openCallList();
        ActivityController<CallDetail> detail = openCall("3101");
        pickMenuItem(detail.get(), R.id.detail_forward);
        ActivityController<CallForward> forward = started(detail.get(), CallForward.class);
        assertEquals("Northwind Dental", text(forward.get(), R.id.forward_call_customer_name));
        Spinner techs = forward.get().findViewById(R.id.call_forward_tech_list);
        // The tech is chosen by the spinner's label; the id in brackets is the assignee the
        // service should record.
        for (int i = 0; i < techs.getCount(); i++) if (techs.getItemAtPosition(i).equals("Ortiz, Sam (103)")) techs.setSelection(i);
        ((EditText) forward.get().findViewById(R.id.call_forward_comment)).setText("needs a second pair of hands");
        pickMenuItem(forward.get(), R.id.call_forward_forward);
        waitUntil("the service forwarding 3101", () -> "103".equals(server.callAssignee("3101")));
        assertEquals("needs a second pair of hands", server.callComment("3101", "forwardComment"));
        pressDialogButton(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(446, returnResult(detail.get(), forward));
        assertEquals(446, returnResult(main.get(), detail));
        waitUntil("3101 leaving the list", () -> callList().getAdapter().getCount() == 4);
    }
}
