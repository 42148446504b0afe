/*
 * Checks the call detail and the screens it opens apart from the status actions: what the detail
 * shows, dialing numbers found in the comments, equipment history, warranty sorting, the call's
 * parts, editing ordered parts and part search. Each test signs in through the base class, opens a
 * call card and either reads the detail's views or picks a menu item. It then builds the started
 * screen with started() and waits for lists filled in the background before reading their rows.
 * The one exception is the warranty screen: it is started without asking for a result, so that
 * test builds and destroys it itself.
 */
package com.melbeno.forza.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.widget.SearchView;

import com.melbeno.forza.PartSearchDetail;
import com.melbeno.forza.R;
import com.melbeno.forza.call.close.CompletePartAddItem;
import com.melbeno.forza.call.close.CompletePartAddOrderedItem;
import com.melbeno.forza.call.workingcall.WorkingOrderedItems;
import com.melbeno.forza.call.workingcall.WorkingPartSearch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The call detail and the screens it opens besides the status actions: history, warranty, parts, ordered parts, part search. */
public class CallDetailScreensTest extends CallScreenTestBase {

    @Test
    public void detailShowsTheCallAndDialsTheNumbersFoundInItsComments() throws Exception {
        openCallList();
        ActivityController<CallDetail> detail = openCall("3103");
        View screen = detail.get().findViewById(R.id.detail_fragment_container);
        assertEquals("Lakeside Library", text(screen, R.id.call_detail_customer_name));
        assertEquals("Error code F-521 on startup", text(screen, R.id.call_detial_fragment_subject_value));
        assertEquals("217-555-0160", text(screen, R.id.fragment_call_detail_phone_number));
        assertEquals("EQ-1003", text(screen, R.id.call_detail_equip_cancel));
        // Call 3103 has one coverage type and two warranty records; the warranty test below lists
        // the same two records.
        assertEquals(1, ((ListView) screen.findViewById(R.id.call_details_coverage_list)).getAdapter().getCount());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.warranty_card_layout).getVisibility());
        assertEquals("2", text(screen, R.id.warranty_count_textView));

        // each number in the comments once
        ListView numbers = screen.findViewById(R.id.call_detail_found_numbers_list);
        // The panel appears only when numbers were found in the comments; call 3101 below shows it
        // hidden.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.found_numbers_panel).getVisibility());
        assertEquals(2, numbers.getAdapter().getCount());
        assertEquals("217-555-0162", numbers.getAdapter().getItem(0));
        assertEquals("217-555-0163", numbers.getAdapter().getItem(1));

        // first tap: the app explains, asks for the phone permission, and dials the tapped number once granted
        settle(50);
        numbers.performItemClick(numbers.getChildAt(1), 1, 1);
        // The positive button answers the explanation dialog that comes before the permission
        // request.
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest asked = shadowOf(detail.get()).getLastRequestedPermission();
        assertEquals(Manifest.permission.CALL_PHONE, asked.requestedPermissions[0]);
        // Robolectric does not answer permission requests by itself, so the test grants the
        // permission and calls the result handler with the request's own code.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        detail.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        settle(20);
        Intent dial = shadowOf(detail.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        // The call goes to the tapped number, the second in the list, not to the call's listed
        // phone.
        assertEquals("tel:217-555-0163", dial.getData().toString());
        // with the permission: at once
        numbers.performItemClick(numbers.getChildAt(0), 0, 0);
        settle(20);
        assertEquals("tel:217-555-0162", shadowOf(detail.get()).getNextStartedActivity().getData().toString());
    }

    @Test
    public void everyCoverageTypeOfTheCallIsShown() throws Exception {
        openCallList();
        ActivityController<CallDetail> detail = openCall("3101");
        ListView coverage = detail.get().findViewById(R.id.call_details_coverage_list);
        assertEquals(3, coverage.getAdapter().getCount());
        settle(50);
        // Comparing the child count with the adapter count shows all three coverage rows were
        // actually drawn, not only counted.
        assertEquals(3, coverage.getChildCount());
        // no numbers in these comments
        assertEquals(View.GONE, detail.get().findViewById(R.id.found_numbers_panel).getVisibility());
    }

    @Test
    public void callHistoryOfTheEquipment() throws Exception {
        openCallList();
        ActivityController<CallDetail> detail = openCall("3101");
        pickMenuItem(detail.get(), R.id.detail_call_history);
        ActivityController<CallHistory> history = started(detail.get(), CallHistory.class);
        ListView list = history.get().findViewById(R.id.call_history_list);
        // The wait needs a laid-out child as well as the count, because rowText reads a drawn row.
        waitUntil("the equipment's history", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2 && list.getChildCount() > 0);
        // latest visit first, with its ordered parts, meters, labour and used parts
        assertTrue(rowText(list, 0, R.id.history_title).contains("2902"));
        View visit = list.getChildAt(0);
        assertEquals(1, ((ListView) visit.findViewById(R.id.call_history_ordered_parts)).getAdapter().getCount());
        assertEquals(1, ((ListView) visit.findViewById(R.id.call_history_meters)).getAdapter().getCount());
        assertEquals(1, ((ListView) visit.findViewById(R.id.call_history_labor_list)).getAdapter().getCount());
        assertEquals(1, ((ListView) visit.findViewById(R.id.call_history_part_entries)).getAdapter().getCount());
        // With an equipment id the history is matched directly, so the warning stays hidden; the
        // next test, with no id, shows it.
        assertEquals(View.GONE, history.get().findViewById(R.id.call_history_fragment_warning_label).getVisibility());
    }

    @Test
    public void callHistoryWithoutAnEquipmentIdGoesByTheSerialAndItem() throws Exception {
        openCallList();
        ActivityController<CallDetail> detail = openCall("3105");
        pickMenuItem(detail.get(), R.id.detail_call_history);
        ActivityController<CallHistory> history = started(detail.get(), CallHistory.class);
        ListView list = history.get().findViewById(R.id.call_history_list);
        waitUntil("the history by serial", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1 && list.getChildCount() == 1);
        assertTrue(rowText(list, 0, R.id.history_title).contains("2904"));
        assertEquals(View.VISIBLE, history.get().findViewById(R.id.call_history_fragment_warning_label).getVisibility());
    }

    @Test
    public void warrantyRecordsSortedByTheMenu() throws Exception {
        openCallList();
        ActivityController<CallDetail> detail = openCall("3103");
        detail.get().findViewById(R.id.warranty_card_layout).performClick();
        // The warranty screen is started without asking for a result, so it is built from the
        // started intent instead of through started().
        Intent shown = shadowOf(detail.get()).getNextStartedActivity();
        ActivityController<Warranty> warranty = Robolectric.buildActivity(Warranty.class, shown).setup();
        ListView list = warranty.get().findViewById(R.id.warranty_record_list);
        waitUntil("the warranty records", () -> list.getAdapter().getCount() == 2 && list.getChildCount() == 2);
        // by expiration date: the finisher's (2023) before the machine's (2024)
        assertEquals("FIN-100", rowText(list, 0, R.id.warranty_item_title_textview));

        pickMenuItem(warranty.get(), R.id.warranty_menu_sort_install_date);
        settle(50);
        // Sorted by install date, the machine now comes first.
        assertEquals("MX-4000", rowText(list, 0, R.id.warranty_item_title_textview));
        pickMenuItem(warranty.get(), R.id.warranty_menu_sort_item_code);
        settle(50);
        // Sorted by item code, "FIN-100" comes before "MX-4000".
        assertEquals("FIN-100", rowText(list, 0, R.id.warranty_item_title_textview));
        // This screen is not in the base class's opened list, so the test closes it itself.
        warranty.pause().stop().destroy();
    }

    @Test
    public void viewPartsOfTheCall() throws Exception {
        openCallList();
        ActivityController<CallDetail> detail = openCall("3103");
        pickMenuItem(detail.get(), R.id.detail_view_parts);
        ActivityController<CallViewPart> parts = started(detail.get(), CallViewPart.class);
        ListView list = parts.get().findViewById(R.id.call_view_part_listview);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("FSR-5000", rowText(list, 0, R.id.view_part_part_number));
        assertEquals("PART ORDERED", rowText(list, 0, R.id.view_part_category));
    }

    @Test
    public void orderedPartsOfTheWorkedCall() throws Exception {
        // Signs in as tech2, employee 102, whose calls include the worked call 3202.
        openCallList("tech2", "pass2", "102");
        ActivityController<CallDetail> detail = openCall("3202");
        pickMenuItem(detail.get(), R.id.detail_working_ordered_items);
        ActivityController<WorkingOrderedItems> ordered = started(detail.get(), WorkingOrderedItems.class);
        ListView list = ordered.get().findViewById(R.id.working_complete_parts_list_view);
        View shipping = ordered.get().findViewById(R.id.working_complete_ordered_part_settings_layout);
        // With no ordered parts yet, the shipping settings are hidden.
        assertEquals(View.GONE, shipping.getVisibility());

        // add: ordering parts switches the close status to parts ordered first
        ordered.get().findViewById(R.id.working_complete_parts_add_ordered).performClick();
        // The dialog has to be confirmed before the add screen opens; confirming it switches the
        // close status.
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        ActivityController<CompletePartAddOrderedItem> add = started(ordered.get(), CompletePartAddOrderedItem.class);
        ((EditText) add.get().findViewById(R.id.complete_parts_ordered_item_number)).setText("DRM-4000");
        ((EditText) add.get().findViewById(R.id.complete_parts_ordered_quantity)).setText("2");
        pickMenuItem(add.get(), R.id.complete_parts_add_ordered_submit);
        // The ordered-parts screen gets a different code for each action: 1 after adding, 2 after
        // editing and 3 after removing.
        assertEquals(1, returnResult(ordered.get(), add));
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, shipping.getVisibility());
        // The row's close status is now "P", as the dialog promised.
        assertEquals("P", callValue("3202", "closeStatus"));
        // tech2's defaults: Next Day Air to the Branch
        assertEquals("Next Day Air", ((Spinner) ordered.get().findViewById(R.id.working_ship_method_spinner)).getSelectedItem());
        assertEquals("Branch", ((Spinner) ordered.get().findViewById(R.id.working_ship_destination_spinner)).getSelectedItem());
        ((EditText) ordered.get().findViewById(R.id.working_complete_ordered_item_ship_notes)).setText("Leave at front desk");
        // The notes reach the database as they are typed, with no submit step.
        assertEquals("Leave at front desk", callValue("3202", "ShipNotes"));

        // edit the quantity
        settle(50);
        // Tapping the card opens the same add-item screen, but to edit the existing part.
        list.getChildAt(0).findViewById(R.id.item_complete_part_cardview).performClick();
        ActivityController<CompletePartAddItem> edit = started(ordered.get(), CompletePartAddItem.class);
        ((EditText) edit.get().findViewById(R.id.complete_parts_used_quantity)).setText("3");
        pickMenuItem(edit.get(), R.id.complete_parts_add_used_submit);
        assertEquals(2, returnResult(ordered.get(), edit));
        settle(50);
        assertEquals("3", rowText(list, 0, R.id.complete_part_adapter_qty));

        // remove it
        list.getChildAt(0).findViewById(R.id.item_complete_part_cardview).performClick();
        ActivityController<CompletePartAddItem> remove = started(ordered.get(), CompletePartAddItem.class);
        pickMenuItem(remove.get(), R.id.complete_parts_add_used_remove);
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(3, returnResult(ordered.get(), remove));
        // Removing the only ordered part empties the list and hides the shipping settings again.
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.GONE, shipping.getVisibility());
    }

    @Test
    public void partSearchFromTheWorkedCall() throws Exception {
        openCallList();
        ActivityController<CallDetail> detail = openCall("3102");
        pickMenuItem(detail.get(), R.id.detail_working_part_search);
        ActivityController<WorkingPartSearch> search = started(detail.get(), WorkingPartSearch.class);
        ListView list = search.get().findViewById(R.id.working_part_search_list);
        Menu menu = actionBarMenu(search.get());
        SearchView field = (SearchView) menu.findItem(R.id.action_working_part_search).getActionView();

        // typing filters the tech's own stock; a part it marks serialized ("Y") goes on as serialized
        field.setQuery("FSR", false);
        settle(50);
        list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
        // The serialized flag goes with the intent to the screen that adds the part.
        assertTrue(shadowOf(search.get()).getNextStartedActivityForResult().intent.getBooleanExtra("part_serialized", false));
        field.setQuery("TNR", false);
        settle(50);
        assertEquals(2, list.getAdapter().getCount());

        // submitting asks the service
        field.setQuery("DRM", true);
        waitUntil("the service's parts", () -> list.getAdapter().getCount() == 1 && list.getChildCount() == 1);
        list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
        ActivityController<PartSearchDetail> part = started(search.get(), PartSearchDetail.class);
        assertEquals("DRM-4000", text(part.get().getWindow().getDecorView(), R.id.part_number_text));
    }
}
