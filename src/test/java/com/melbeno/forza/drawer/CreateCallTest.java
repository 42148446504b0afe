/*
 * Tests the create-call page, opened from drawer item 1, and the call entry screen it forwards to,
 * as the tech signed in by the base. openCreateCall signs in, waits for the five listed calls,
 * taps the drawer item and keeps the results list, which search, waitForResults and tapResult
 * read, so each test calls it first. Customer rows and equipment rows share that list and are told
 * apart by the tag their key view carries. submit fills the entry form, picks spinner items by
 * label, submits and returns the call number parsed from the confirmation. Tests then check what
 * the stub server received, who the call was assigned to, and the calls page after going back.
 */
package com.melbeno.forza.drawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.melbeno.forza.ForzaMain;
import com.melbeno.forza.R;
import com.melbeno.forza.createCall.CreateCallEntryActivity;
import com.melbeno.forza.util.PreferenceHelper;

import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Create call page (drawer item 1) and the call entry screen, for tech1. */
public class CreateCallTest extends DrawerTestBase {
    /**
     * The drawer position of the create-call page, handed to tapDrawerItem.
     */
    private static final int CREATE_CALL = 1;

    private ActivityController<ForzaMain> main;
    /**
     * Set by openCreateCall; the result helpers assume it has run.
     */
    private ListView results;

    private void openCreateCall() throws Exception {
        main = signIn(USER, PASSWORD);
        runStartedServices();
        ListView calls = main.get().findViewById(R.id.call_list_view);
        // Waiting for all five calls lets the refresh finish before the drawer tap; the first test
        // expects six once its call is added.
        waitUntil("the call list", () -> calls.getAdapter() != null && calls.getAdapter().getCount() == 5);
        tapDrawerItem(main.get(), CREATE_CALL);
        results = main.get().findViewById(R.id.create_call_results_list_view);
    }

    /** Types a search and presses the keyboard's search key; waits for the results. */
    private void search(int searchView, String text, String keyTag) {
        ((SearchView) main.get().findViewById(searchView)).setQuery(text, true);
        waitForResults(keyTag);
    }

    private void waitForResults(String keyTag) {
        // Results count as ready when the list is non-empty and its first row has a view with the
        // wanted tag, so waiting for "insID" after a customer tap skips the customer rows still
        // shown.
        waitUntil("the results", () -> results.getAdapter() != null && !results.getAdapter().isEmpty()
                && results.getAdapter().getView(0, null, results).findViewWithTag(keyTag) != null);
    }

    private void tapResult(String keyTag, String key) {
        for (int i = 0; i < results.getAdapter().getCount(); i++) {
            View row = results.getAdapter().getView(i, null, results);
            if (((TextView) row.findViewWithTag(keyTag)).getText().toString().equals(key)) {
                row.findViewById(R.id.item_create_call_cardview).performClick();
                // Idling the main looper lets the click handling, such as selecting or clearing
                // the choice, run before the caller checks it.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no result " + key);
    }

    /** The "searching" dialogs shown so far. */
    private static int progressDialogs() {
        int n = 0;
        // All dialogs shown so far are counted, so callers compare the count before and after an
        // action.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof ProgressDialog) n++;
        return n;
    }

    private static void choose(Activity a, int spinner, String item) {
        Spinner s = a.findViewById(spinner);
        for (int i = 0; i < s.getCount(); i++) {
            // Items are matched by equals against the label, so only an entry equal to that exact
            // text is selected.
            if (s.getItemAtPosition(i).equals(item)) {
                s.setSelection(i);
                return;
            }
        }
        throw new AssertionError("no " + item);
    }

    /** Fills the entry form and submits it; returns the number the service gave the new call. */
    private String submit(ActivityController<CreateCallEntryActivity> entry, String subject, String technician) {
        CreateCallEntryActivity form = entry.get();
        ((EditText) form.findViewById(R.id.create_call_entry_subject_edit_text)).setText(subject);
        ((EditText) form.findViewById(R.id.create_call_entry_call_remarks_edit_text)).setText("Reported by phone");
        choose(form, R.id.create_call_entry_spinner_priority, "High");
        choose(form, R.id.create_call_entry_spinner_technician, technician);
        choose(form, R.id.create_call_entry_spinner_origin, "Email");
        choose(form, R.id.create_call_entry_spinner_problem_type, "Paper Jam");
        choose(form, R.id.create_call_entry_spinner_problem_sub_type, "Tray Jam");
        choose(form, R.id.create_call_entry_spinner_call_type, "Break/Fix");
        pickMenuItem(form, R.id.menu_create_call_entry_submit);
        String message = waitForDialog("Service call ");
        // The confirmation must read "Service call", digits, "created"; anything else fails with
        // the message shown.
        assertTrue(message, message.matches("Service call \\d+ created"));
        pressDialogButton(DialogInterface.BUTTON_NEUTRAL);
        // The entry screen has set its completed result code by the time the confirmation is
        // dismissed.
        assertEquals(CreateCallEntryActivity.COMPLETED_CREATE_CALL, shadowOf(form).getResultCode());
        // Stripping every non-digit turns "Service call 1234 created" into "1234".
        return message.replaceAll("\\D", "");
    }

    @Test
    public void callForACustomersEquipmentIsStoredAndListed() throws Exception {
        openCreateCall();
        search(R.id.create_call_customer_search_view, "harbor", "bpId");
        // "harbor" matches exactly one customer.
        assertEquals(1, results.getAdapter().getCount());
        tapResult("bpId", "C1002");
        waitForResults("insID");
        tapResult("insID", "5002");
        pickMenuItem(main.get(), R.id.menu_create_call_forward);
        ActivityController<CreateCallEntryActivity> entry = open(main, CreateCallEntryActivity.class);
        CreateCallEntryActivity form = entry.get();
        // The contract spinner appears only once the contracts for the equipment have loaded.
        waitUntil("the contracts", () -> form.findViewById(R.id.create_call_entry_spinner_service_contract_layout).getVisibility() == View.VISIBLE);
        assertEquals("Harbor Logistics", text(form, R.id.create_call_entry_customer_name));
        assertEquals("250 Harbor Way Dock B Springfield, IL 62702", text(form, R.id.create_call_entry_machine_address));
        assertEquals("EQ-1002", text(form, R.id.create_call_entry_equipment_id));
        assertEquals("MSN-5002", text(form, R.id.create_call_entry_serial));
        choose(form, R.id.create_call_entry_spinner_service_contract, "Parts and labor");

        String callId = submit(entry, "Finisher jams again", "Alex, Turner");
        // The post carries codes, not labels: "High" goes as H, "Email" as EM, "Alex, Turner" as
        // 101 and "Parts and labor" as contract 7003.
        assertEquals("<AddServiceCallData><CustomerCode>C1002</CustomerCode><ItemCode>MX-5000</ItemCode><EquipmentCardId>5002</EquipmentCardId>"
                + "<ManufSN>MSN-5002</ManufSN><InternalSN>EQ-1002</InternalSN><Subject>Finisher jams again</Subject><Remarks>Reported by phone</Remarks>"
                + "<Origin>EM</Origin><ProblemType>JAM</ProblemType><ProblemSubType>TRAY</ProblemSubType><CallType>BF</CallType>"
                + "<Technician>101</Technician><Priority>H</Priority><ContractID>7003</ContractID></AddServiceCallData>",
                server.posts("add_service_call").get(0));
        assertEquals("101", server.callAssignee(callId));

        // Back on the calls page, the new call is on the list.
        back(entry, main);
        // Going back leaves the calls page, position 0, selected.
        assertEquals(0, new PreferenceHelper(main.get()).getPrimarySelectedFragment());
        ListView calls = main.get().findViewById(R.id.call_list_view);
        // Six rows means the five earlier calls plus the new one.
        waitUntil("the new call on the list", () -> calls.getAdapter().getCount() == 6);
        boolean listed = false;
        for (int i = 0; i < calls.getAdapter().getCount(); i++) {
            View card = calls.getAdapter().getView(i, null, calls);
            // Every row is checked, so the new call may sit anywhere in the list.
            listed |= ((TextView) card.findViewById(R.id.card_call_id_text)).getText().toString().equals(callId);
        }
        assertTrue(listed);
    }

    @Test
    public void scannedEquipmentCallForAnotherTechnician() throws Exception {
        openCreateCall();
        main.get().findViewById(R.id.create_call_scan_button).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(main.get()).getNextStartedActivityForResult();
        assertEquals("com.journeyapps.barcodescanner.CaptureActivity", scan.intent.getComponent().getClassName());
        // The dialog count is taken before the scan result arrives, so exactly one new progress
        // dialog shows a single search.
        int dialogs = progressDialogs();
        shadowOf(main.get()).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "MSN-5001"));
        assertEquals("one search for the scan", dialogs + 1, progressDialogs());
        waitForResults("insID");
        assertEquals(1, results.getAdapter().getCount());
        tapResult("insID", "5001");
        pickMenuItem(main.get(), R.id.menu_create_call_forward);
        ActivityController<CreateCallEntryActivity> entry = open(main, CreateCallEntryActivity.class);
        CreateCallEntryActivity form = entry.get();
        waitUntil("the contracts", () -> form.findViewById(R.id.create_call_entry_spinner_service_contract_layout).getVisibility() == View.VISIBLE);
        choose(form, R.id.create_call_entry_spinner_service_contract, "Toner only");

        String callId = submit(entry, "Toner smudges", "Priya, Nair");
        // "Priya, Nair" is sent as 104 and "Toner only" as contract 7002; the customer name comes
        // from the scanned equipment.
        assertEquals("104", server.callAssignee(callId));
        assertEquals("7002", server.callField(callId, "ContractID"));
        assertEquals("Northwind Dental", server.callField(callId, "CustomerName"));
        back(entry, main);
        assertEquals(0, new PreferenceHelper(main.get()).getPrimarySelectedFragment());
        // A call assigned to another technician is not among the calls of EMP_ID.
        assertFalse(server.callIds(EMP_ID).contains(callId));
    }

    @Test
    public void customerOnlyCallNeedsASubjectAndCanBeSentAgainAfterAFailure() throws Exception {
        openCreateCall();
        search(R.id.create_call_customer_search_view, "summit", "bpId");
        tapResult("bpId", "C1005");
        waitForResults("insID");
        pickMenuItem(main.get(), R.id.menu_create_call_forward);
        ActivityController<CreateCallEntryActivity> entry = open(main, CreateCallEntryActivity.class);
        CreateCallEntryActivity form = entry.get();
        assertEquals("Summit Law Group", text(form, R.id.create_call_entry_customer_name));
        assertEquals("600 Capitol Avenue  Springfield, IL 62701", text(form, R.id.create_call_entry_machine_address));
        assertEquals("N/A", text(form, R.id.create_call_entry_equipment_id));
        // With no equipment chosen, the contract choice stays hidden.
        assertEquals(View.GONE, form.findViewById(R.id.create_call_entry_spinner_service_contract_layout).getVisibility());

        // Submit is enabled only while there is a subject.
        EditText subject = form.findViewById(R.id.create_call_entry_subject_edit_text);
        assertFalse(actionBarMenu(form).findItem(R.id.menu_create_call_entry_submit).isEnabled());
        subject.setText("Scanner offline");
        assertTrue(actionBarMenu(form).findItem(R.id.menu_create_call_entry_submit).isEnabled());
        subject.setText("");
        assertFalse(actionBarMenu(form).findItem(R.id.menu_create_call_entry_submit).isEnabled());
        // Calling onOptionsItemSelected directly gets past the disabled item; after settling,
        // nothing has been posted.
        form.onOptionsItemSelected(actionBarMenu(form).findItem(R.id.menu_create_call_entry_submit));
        settle(300);
        assertEquals(List.of(), server.posts("add_service_call"));

        // Without a network the call is not added; the form stays filled for another try.
        subject.setText("Scanner offline");
        // With Wi-Fi off the add fails, and the form stays open and filled for another try.
        setWifiConnected(false);
        pickMenuItem(form, R.id.menu_create_call_entry_submit);
        waitForDialog("Failed to add Service Call!");
        pressDialogButton(DialogInterface.BUTTON_NEUTRAL);
        assertFalse(form.isFinishing());
        setWifiConnected(true);
        String callId = submit(entry, "Scanner offline", "Dana, Brooks");
        String posted = server.posts("add_service_call").get(0);
        // A customer-only post has no equipment elements between the customer code and the
        // subject.
        assertTrue(posted, posted.startsWith("<AddServiceCallData><CustomerCode>C1005</CustomerCode><Subject>Scanner offline</Subject>"));
        assertEquals("102", server.callAssignee(callId));
        assertEquals("Summit Law Group", server.callField(callId, "CustomerName"));
    }

    @Test
    public void forwardNeedsASelectionAndCancelReturnsToTheCalls() throws Exception {
        openCreateCall();
        DrawerLayout drawer = main.get().findViewById(R.id.drawer_layout);
        // The drawer stays locked closed while the create-call page shows and is unlocked again
        // after cancel.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(main.get().findViewById(R.id.RecyclerView)));
        pickMenuItem(main.get(), R.id.menu_create_call_forward);
        // Forward with nothing chosen starts no entry screen.
        assertNothingStarted(main.get(), CreateCallEntryActivity.class);

        // A second tap on the chosen equipment takes the choice back.
        search(R.id.create_call_equipment_search_view, "MSN-5003", "insID");
        tapResult("insID", "5003");
        assertEquals("5003", new PreferenceHelper(main.get()).getCreateCallSelectedEquipment());
        // A second tap on the chosen equipment clears the stored choice to an empty string.
        tapResult("insID", "5003");
        assertEquals("", new PreferenceHelper(main.get()).getCreateCallSelectedEquipment());

        pickMenuItem(main.get(), R.id.menu_create_call_cancel);
        // Cancel asks first; the positive answer returns to the calls page.
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, new PreferenceHelper(main.get()).getPrimarySelectedFragment());
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(main.get().findViewById(R.id.RecyclerView)));
    }
}
