/*
 * Signs in the manager tech2 and walks the manage technicians page. It covers the technician list,
 * a technician's calls, a call's detail and parts, forwarding and cancelling a call, paging,
 * search, the customise dialog and refresh. openTechList reuses main when a test has already
 * signed in. It then moves down the screens through the open step from DrawerTestBase, keeping
 * main and techList as the parents that later back steps return to. Each screen that loads from
 * the service is waited on until its title no longer says "Updating". After each change the tests
 * check the service's record first, then the counts the screens show once the person comes back.
 */
package com.melbeno.forza.drawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.widget.SearchView;

import com.melbeno.forza.ForzaMain;
import com.melbeno.forza.R;
import com.melbeno.forza.call.CallCancel;
import com.melbeno.forza.call.CallForward;
import com.melbeno.forza.call.CallViewPart;
import com.melbeno.forza.manageTechnician.ManageTechnicianCallDetail;
import com.melbeno.forza.manageTechnician.ManageTechnicianCallList;
import com.melbeno.forza.manageTechnician.ManageTechnicianTechList;
import com.melbeno.forza.util.PreferenceHelper;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Manage technicians page (drawer item 3), as the manager tech2 sees it. */
public class ManageTechniciansTest extends DrawerTestBase {
    /**
     * Null until a test signs in; techListPagesAndSearchesOnTheService signs in itself so it can
     * store a preference before openTechList runs.
     */
    private ActivityController<ForzaMain> main;
    private ActivityController<ManageTechnicianTechList> techList;

    private void openTechList() throws Exception {
        if (main == null) main = signIn("tech2", "pass2");
        runStartedServices();
        tapDrawerItem(main.get(), 3);
        main.get().findViewById(R.id.mt_all_technicians_button).performClick();
        techList = open(main, ManageTechnicianTechList.class);
        waitForTechs();
    }

    /**
     * The titles contain "Updating" while a load is in flight; any other title ends the wait,
     * including the one left after a failed load.
     */
    private void waitForTechs() {
        waitUntil("the technicians", () -> !techList.get().getTitle().toString().contains("Updating"));
    }

    private String title() {
        return techList.get().getTitle().toString();
    }

    /**
     * Builds each row from the adapter and compares the first name with surrounding spaces
     * trimmed; throws when no row matches.
     */
    private View card(String firstName) {
        ListView list = techList.get().findViewById(R.id.mt_tech_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View card = list.getAdapter().getView(i, null, list);
            if (text(card, R.id.tvm_first_name_textView).trim().equals(firstName)) return card;
        }
        throw new AssertionError("no card of " + firstName);
    }

    private ActivityController<ManageTechnicianCallList> openCallsOf(String firstName) {
        card(firstName).findViewById(R.id.item_card_view_mt_tech).performClick();
        ActivityController<ManageTechnicianCallList> calls = open(techList, ManageTechnicianCallList.class);
        waitUntil("the calls", () -> !calls.get().getTitle().toString().contains("Updating"));
        return calls;
    }

    /**
     * Matches the call id text exactly, opens the detail over the call list and waits until the
     * customer name is filled, which marks the call as loaded.
     */
    private ActivityController<ManageTechnicianCallDetail> openCall(ActivityController<ManageTechnicianCallList> calls, String callId) {
        ListView list = calls.get().findViewById(R.id.mt_call_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View card = list.getAdapter().getView(i, null, list);
            if (text(card, R.id.card_call_id_text).equals(callId)) {
                card.findViewById(R.id.call_card_view).performClick();
                ActivityController<ManageTechnicianCallDetail> detail = open(calls, ManageTechnicianCallDetail.class);
                waitUntil("the call", () -> text(detail.get(), R.id.call_detail_customer_name).length() > 0);
                return detail;
            }
        }
        throw new AssertionError("no call " + callId);
    }

    @Test
    public void allTechniciansAndATechniciansCallWithItsParts() throws Exception {
        openTechList();
        // Four technicians; Alex has five open calls and Priya none.
        assertEquals("All Techs (4)", title());
        assertEquals("5", text(card("Alex"), R.id.tvm_open_calls_textView));
        assertEquals("0", text(card("Priya"), R.id.tvm_open_calls_textView));

        // A technician without calls opens nothing; one with calls opens his call list.
        card("Priya").findViewById(R.id.item_card_view_mt_tech).performClick();
        // Tapping a technician with zero open calls starts no call list.
        assertNothingStarted(techList.get(), ManageTechnicianCallList.class);
        ActivityController<ManageTechnicianCallList> calls = openCallsOf("Alex");
        assertEquals("Alex - Calls (5)", calls.get().getTitle().toString());

        ActivityController<ManageTechnicianCallDetail> detail = openCall(calls, "3103");
        assertEquals("Lakeside Library", text(detail.get(), R.id.call_detail_customer_name));
        Menu menu = actionBarMenu(detail.get());
        // For call 3103 the forward and cancel items are hidden, while the parts view is offered;
        // the call has one part.
        assertFalse(menu.findItem(R.id.detail_forward).isVisible());
        assertFalse(menu.findItem(R.id.detail_cancel).isVisible());
        pickMenuItem(detail.get(), R.id.detail_view_parts);
        CallViewPart parts = open(detail, CallViewPart.class).get();
        ListView partList = parts.findViewById(R.id.call_view_part_listview);
        assertEquals("Call#3103 Parts (1)", parts.getTitle().toString());
        assertEquals("FSR-5000", text(partList.getAdapter().getView(0, null, partList), R.id.view_part_part_number));
    }

    @Test
    public void forwardAndCancelATechniciansOpenCall() throws Exception {
        openTechList();
        ActivityController<ManageTechnicianCallList> calls = openCallsOf("Alex");
        ActivityController<ManageTechnicianCallDetail> detail = openCall(calls, "3101");
        pickMenuItem(detail.get(), R.id.detail_forward);
        ActivityController<CallForward> forward = open(detail, CallForward.class);
        Spinner techs = forward.get().findViewById(R.id.call_forward_tech_list);
        // Picks the entry written as "last name, first name (number)", so 103 is Sam Ortiz's
        // number and is what the service records as the new assignee.
        for (int i = 0; i < techs.getCount(); i++) if (techs.getItemAtPosition(i).equals("Ortiz, Sam (103)")) techs.setSelection(i);
        pickMenuItem(forward.get(), R.id.call_forward_forward);
        waitForDialog("The call was forwarded successfully.");
        // The success dialog is closed with its neutral button before the screen is left.
        pressDialogButton(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("103", server.callAssignee("3101"));
        back(forward, detail);
        // Once the forward screen's result comes back the detail finishes, so the next back step
        // returns to the call list.
        assertTrue(detail.get().isFinishing());
        back(detail, calls);
        // Alex's list drops from five calls to four once 3101 has gone to Sam.
        waitUntil("the calls left", () -> calls.get().getTitle().toString().equals("Alex - Calls (4)"));

        detail = openCall(calls, "3105");
        pickMenuItem(detail.get(), R.id.detail_cancel);
        ActivityController<CallCancel> cancel = open(detail, CallCancel.class);
        ((EditText) cancel.get().findViewById(R.id.call_cancel_comment)).setText("Customer fixed it");
        pickMenuItem(cancel.get(), R.id.call_cancel_cancel);
        waitForDialog("Call 3105 was canceled successfully.");
        pressDialogButton(DialogInterface.BUTTON_NEUTRAL);
        // The service marks 3105 "Cancelled", and after returning, Alex's list falls to three.
        assertEquals("Cancelled", server.callStatus("3105"));
        back(cancel, detail);
        back(detail, calls);
        waitUntil("the calls left", () -> calls.get().getTitle().toString().equals("Alex - Calls (3)"));

        // Back on the technician list the counts are the service's new ones.
        back(calls, techList);
        waitForTechs();
        // Alex ends with three open calls; Sam, who has one in the search test, has two with 3101
        // added.
        assertEquals("3", text(card("Alex"), R.id.tvm_open_calls_textView));
        assertEquals("2", text(card("Sam"), R.id.tvm_open_calls_textView));
    }

    @Test
    public void techListPagesAndSearchesOnTheService() throws Exception {
        main = signIn("tech2", "pass2");
        // Techs per page as stored by an earlier setting (the customise dialog keeps that field read-only).
        new PreferenceHelper(main.get()).setManageTechniciansTechsPerPage(2);
        openTechList();
        View getMore = techList.get().findViewById(R.id.manage_techs_get_more_techs_button);
        // Two of the four technicians are loaded, so the link to the next page is shown.
        assertEquals("All Techs (2)", title());
        assertEquals(View.VISIBLE, getMore.getVisibility());
        // Without a network the next page fails; the page shown and the link to the next one stay.
        setWifiConnected(false);
        getMore.performClick();
        waitForTechs();
        assertEquals("All Techs (2)", title());
        assertEquals(View.VISIBLE, getMore.getVisibility());
        setWifiConnected(true);
        getMore.performClick();
        waitUntil("the next page", () -> title().equals("All Techs (4)"));
        assertEquals(View.GONE, getMore.getVisibility());

        SearchView search = (SearchView) actionBarMenu(techList.get()).findItem(R.id.mt_tech_search).getActionView();
        // Submitting the query (true) sends the search, which returns Sam alone.
        search.setQuery("ortiz", true);
        waitForTechs();
        assertEquals("All Techs (1)", title());
        assertEquals("1", text(card("Sam"), R.id.tvm_open_calls_textView));
    }

    @Test
    public void techListCustomiseAndRefresh() throws Exception {
        openTechList();
        assertEquals(View.GONE, card("Alex").findViewById(R.id.tvm_active_call_layout).getVisibility());
        pickMenuItem(techList.get(), R.id.mt_menu_customize_list);
        List<Spinner> spinners = new ArrayList<>();
        // Gathers the dialog's spinners in layout order, so index 0 is the view style and index 1
        // the set of technicians, as the labels on the next lines note.
        collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), spinners);
        spinners.get(0).setSelection(1);  // Detailed View
        spinners.get(1).setSelection(0);  // Your Techs
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Your Techs holds three technicians. The detailed view shows Alex's active call, 3103 at
        // Lakeside Library, in a row that is hidden in the default view.
        waitUntil("the manager's technicians", () -> title().equals("Your Techs (3)"));
        View alex = card("Alex");
        assertEquals(View.VISIBLE, alex.findViewById(R.id.tvm_active_call_layout).getVisibility());
        assertEquals("3103", text(alex, R.id.tvm_activecall_callid));
        assertEquals("Lakeside Library", text(alex, R.id.tvm_activecall_customername));

        // Meanwhile the tech forwards a call to Priya from his own device; refresh shows it.
        String base = "http://" + serverAddress();
        // Signs tech1 in over plain HTTP, as his own device would, outside the app under test.
        String login = read(base + "/mwa_ws/user.svc/login?user=tech1&enc_pwd=pass1");
        // With (?s) the pattern spans newlines and matches the whole reply, so replaceAll leaves
        // only the SessionID text; a reply without SessionID comes back unchanged.
        String token = login.replaceAll("(?s).*<SessionID>([^<]*)</SessionID>.*", "$1");
        // Forwards call 3105 from employee 101 to 104, and Code="0" in the reply is taken as
        // success.
        assertTrue(read(base + "/mwa_ws/service.svc/forward?user=tech1&source=" + token
                + "&callid=3105&from_employee=101&to_employee=104").contains("Code=\"0\""));
        pickMenuItem(techList.get(), R.id.mt_menu_refresh_list);
        waitForTechs();
        // After refresh one of Alex's calls has moved to Priya: Alex goes from five to four and
        // Priya from zero to one.
        assertEquals("4", text(card("Alex"), R.id.tvm_open_calls_textView));
        assertEquals("1", text(card("Priya"), R.id.tvm_open_calls_textView));
    }

    /**
     * Walks the view tree depth first, adding a view before its children, so spinners come out in
     * layout order.
     */
    private static void collect(View v, List<Spinner> found) {
        if (v instanceof Spinner) found.add((Spinner) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), found);
    }

    /**
     * Reads the whole response body as UTF-8; try-with-resources closes the stream even when
     * reading fails.
     */
    private static String read(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
