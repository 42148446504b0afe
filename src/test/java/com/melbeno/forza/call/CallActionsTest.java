package com.melbeno.forza.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.melbeno.forza.R;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class CallActionsTest extends CallScreenTestBase {

    @Test
    public void dispatchFromTheList() throws Exception {
        openCallList();
        ActivityController<CallDetail> detail = openCall("3101");
        pick(detail.get(), R.id.detail_do_dispatch);
        ActivityController<Dispatch> dispatch = started(detail.get(), Dispatch.class);
        // no Directions API key: no route card
        assertEquals(View.GONE, dispatch.get().findViewById(R.id.dispatch_map_card).getVisibility());

        dispatch.get().findViewById(R.id.activity_dispatch_set).performClick();
        settle(20);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(23, 45);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(20);
        assertTrue(((TextView) dispatch.get().findViewById(R.id.dispatch_time)).getText().toString().startsWith("11:45 PM"));
        ((EditText) dispatch.get().findViewById(R.id.travel_time)).setText("30");
        pick(dispatch.get(), R.id.dispatch_do_dispatch);

        waitUntil("the service dispatching 3101", () -> "Dispatched".equals(server.callStatus("3101")));
        long disp = Long.parseLong(server.callField("3101", "DispDate"));
        assertEquals(30 * 60, Long.parseLong(server.callField("3101", "EtaDate")) - disp);
        assertEquals(447, returnResult(detail.get(), dispatch));
        assertEquals(453, returnResult(main.get(), detail));
        assertEquals("3", cardStatus("3101"));
    }

    @Test
    public void arriveWithAnEquipmentScan() throws Exception {
        openCallList();
        ActivityController<CallDetail> detail = openCall("3102");
        pick(detail.get(), R.id.detail_do_arrive);
        ActivityController<Arrive> arrive = started(detail.get(), Arrive.class);
        ((EditText) arrive.get().findViewById(R.id.arrive_miles_driven)).setText("12");

        arrive.get().findViewById(R.id.arrive_scan).performLongClick();
        Intent scan = shadowOf(arrive.get()).getNextStartedActivityForResult().intent;
        assertEquals("com.journeyapps.barcodescanner.CaptureActivity", scan.getComponent().getClassName());
        shadowOf(arrive.get()).receiveResult(scan, android.app.Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "EQ-1002"));
        settle(20);
        assertEquals("EQ-1002", ((TextView) arrive.get().findViewById(R.id.arrive_scan)).getText().toString());
        assertFalse(arrive.get().findViewById(R.id.arrive_scan).isEnabled());
        pick(arrive.get(), R.id.arrive_do_arrive);

        waitUntil("the service arriving 3102", () -> "Arrived".equals(server.callStatus("3102")));
        assertEquals(448, returnResult(detail.get(), arrive));
        assertEquals(453, returnResult(main.get(), detail));
        assertEquals("4", cardStatus("3102"));
    }

    @Test
    public void setEtaOfADispatchedCall() throws Exception {
        openCallList();
        ActivityController<CallDetail> detail = openCall("3102");
        long before = Long.parseLong(server.callField("3102", "EtaDate"));
        pick(detail.get(), R.id.detail_set_eta);
        ActivityController<SetEta> eta = started(detail.get(), SetEta.class);
        android.widget.TimePicker picker = eta.get().findViewById(R.id.eta_time_picker);
        picker.setHour(23);
        picker.setMinute(59);
        ((EditText) eta.get().findViewById(R.id.set_eta_tolerance_entry)).setText("20");
        pick(eta.get(), R.id.set_eta_submit);

        waitUntil("the service taking the ETA", () -> "20".equals(server.callField("3102", "EtaRange")));
        assertTrue(Long.parseLong(server.callField("3102", "EtaDate")) > before);
        assertTrue(eta.get().isFinishing());
    }

    @Test
    public void undispatchFromTheDetail() throws Exception {
        openCallList();
        ActivityController<CallDetail> detail = openCall("3102");
        pick(detail.get(), R.id.detail_do_undispatch);
        assertEquals(453, returnResult(main.get(), detail));
        assertEquals("-3", cardStatus("3102"));
        waitUntil("the service undispatching 3102", () -> "Open".equals(server.callStatus("3102")));
    }

    @Test
    public void receivePartsOfAPartsReleasedCall() throws Exception {
        openCallList();
        ActivityController<CallDetail> detail = openCall("3104");
        pick(detail.get(), R.id.detail_receive_parts);
        waitUntil("the parts received", () -> server.stockQty("V101", "BLT-ITB-5000") == 1);
        waitUntil("the success message", () -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertEquals(450, returnResult(main.get(), detail));
    }

    @Test
    public void cancelACall() throws Exception {
        openCallList();
        ActivityController<CallDetail> detail = openCall("3105");
        pick(detail.get(), R.id.detail_cancel);
        ActivityController<CallCancel> cancel = started(detail.get(), CallCancel.class);
        assertEquals("3105", ((TextView) cancel.get().findViewById(R.id.call_cancel_call_id)).getText().toString());
        ((EditText) cancel.get().findViewById(R.id.call_cancel_comment)).setText("Customer fixed it");
        pick(cancel.get(), R.id.call_cancel_cancel);
        waitUntil("the success message", () -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Cancelled", server.callStatus("3105"));
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertEquals(445, returnResult(detail.get(), cancel));
        assertEquals(445, returnResult(main.get(), detail));
        waitUntil("3105 leaving the list", () -> callList().getAdapter().getCount() == 4);
    }

    @Test
    public void forwardACallToAnotherTech() throws Exception {
        openCallList();
        ActivityController<CallDetail> detail = openCall("3101");
        pick(detail.get(), R.id.detail_forward);
        ActivityController<CallForward> forward = started(detail.get(), CallForward.class);
        assertEquals("Northwind Dental", ((TextView) forward.get().findViewById(R.id.forward_call_customer_name)).getText().toString());
        android.widget.Spinner techs = forward.get().findViewById(R.id.call_forward_tech_list);
        int ortiz = -1;
        for (int i = 0; i < techs.getCount(); i++) if (techs.getItemAtPosition(i).toString().equals("Ortiz, Sam (103)")) ortiz = i;
        techs.setSelection(ortiz);
        pick(forward.get(), R.id.call_forward_forward);
        waitUntil("the success message", () -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("103", server.callAssignee("3101"));
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertEquals(446, returnResult(detail.get(), forward));
        assertEquals(446, returnResult(main.get(), detail));
        waitUntil("3101 leaving the list", () -> callList().getAdapter().getCount() == 4);
    }
}
