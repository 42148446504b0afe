/*
 * Opens the close screen of call 3103 through the shared base and checks the rule each close page
 * applies before it accepts an entry. The rules covered are the general page's resolution length
 * and complete date, meter readings below the last reading, the Parts Ordered status, labor
 * duration rounding and a zero duration, serialized used parts, and the ship method and
 * destination of ordered parts. Each test calls openComplete, turns to a page with page(), types
 * or picks through the views, then checks the tab mark, an alert or toast, or the rows stored for
 * the call. The last test restarts the server with edited data, and that must happen before
 * openComplete.
 */
package com.melbeno.forza.call.close;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;

import com.melbeno.forza.R;
import com.melbeno.forza.database.MeterTable;
import com.melbeno.forza.database.ServiceCallTable;
import com.melbeno.forza.util.DataHelper;

import forza.stub.ForzaStubServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The checks each close page makes before it accepts an entry or lets the close go on. */
public class CompleteRulesTest extends CompleteTestBase {

    @Test
    public void generalPageNeedsALongEnoughResolutionAndTimesInOrder() throws Exception {
        openComplete();
        View v = page(Complete.GENERAL, CompleteGeneralFragment.class).getView();
        type(v, R.id.gen_miles_driven, "12");
        select(v.findViewById(R.id.gen_solution), "Replaced Part");
        type(v, R.id.gen_resolution, "Fixed");
        // "Fixed" is five characters, so the tab shows the red X and the resolution field carries
        // an error.
        assertFalse("the tech's minimum is 10 characters", tabValid(Complete.GENERAL));
        assertNotNull(((EditText) v.findViewById(R.id.gen_resolution)).getError());

        // The complete text is captured before the date pick so the check after it can show that a
        // refused date leaves the field as it was.
        String completed = text(v, R.id.gen_complete);
        Calendar dayBefore = Calendar.getInstance();
        // A full day (24 * 60 minutes) before arrival puts the complete date ahead of the arrive
        // date, which the page refuses with a toast.
        dayBefore.setTimeInMillis(ARRIVED - 24 * 60 * MINUTE);
        pickDate(v.findViewById(R.id.activity_complete_button_date), dayBefore.get(Calendar.YEAR), dayBefore.get(Calendar.MONTH),
                dayBefore.get(Calendar.DAY_OF_MONTH));
        assertEquals(string(R.string.complete_general_error_complete_date_cannot_be_after_arrive_date), ShadowToast.getTextOfLatestToast());
        assertEquals(completed, text(v, R.id.gen_complete));

        // Submitting while a page is invalid shows the missing-sections alert instead of closing,
        // and the call row read below still has an empty resolution.
        pickMenuItem(complete.get(), R.id.complete_submit);
        assertEquals(string(R.string.error_one_or_more_sections_are_still_missing), alertMessage());
        Cursor call = new ServiceCallTable(complete.get()).getServiceCallCursor(CALL);
        call.moveToFirst();
        assertEquals("a short resolution is not saved", "", DataHelper.getCursorStringValue(call, "resolution"));
        call.close();

        // The alert is dismissed before retyping; "Fixed the fuser" is fifteen characters, enough
        // to turn the tab to the check.
        pressDialogButton(AlertDialog.BUTTON_NEUTRAL);
        type(v, R.id.gen_resolution, "Fixed the fuser");
        assertTrue(tabValid(Complete.GENERAL));
    }

    @Test
    public void meterBelowItsLastReadingIsAResetOrSuspectOrKeepsThePageInvalid() throws Exception {
        openComplete();
        fillGeneral();
        ListView meters = page(Complete.METERS, CompleteMeterFragment.class).getView().findViewById(R.id.meter_list_view);
        // A count below meter 0's last reading brings up a reset question; answering positive
        // takes it as a reset, so 50000 is stored.
        enterMeter(meters, 0, "50000", "");
        pressDialogButton(AlertDialog.BUTTON_POSITIVE); // the meter was reset
        // Meter 1 is declined both as a reset and as a send-anyway, so its row keeps 0/0 and the
        // tab stays invalid.
        enterMeter(meters, 1, "20000", "");
        pressDialogButton(AlertDialog.BUTTON_NEGATIVE); // not reset
        pressDialogButton(AlertDialog.BUTTON_NEGATIVE); // nor sent anyway
        assertFalse(tabValid(Complete.METERS));
        Cursor c = MeterTable.getCallMeters(CALL);
        assertEquals("[BW 50000/0, CLR 0/0]", meterRows(c));
        // meterRows closed the cursor it was given, so a new cursor is fetched to count the meters
        // marked as reset; only meter 0 is.
        assertEquals(1, MeterTable.getMeterList(MeterTable.getCallMeters(CALL)).stream().filter(m -> m.isReset()).count());

        pickMenuItem(complete.get(), R.id.complete_submit);
        assertEquals(string(R.string.error_one_or_more_sections_are_still_missing), alertMessage());
        pressDialogButton(AlertDialog.BUTTON_NEUTRAL);

        enterMeter(meters, 1, "21000", "40"); // 40 copies on top of 20980 need at least 21020
        // 21000 is 20 short of the floor, so both questions come up again and are declined.
        pressDialogButton(AlertDialog.BUTTON_NEGATIVE);
        pressDialogButton(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(tabValid(Complete.METERS));
        // 21020 meets the floor exactly, and the tab turns valid with no dialog answered.
        enterMeter(meters, 1, "21020", "40");
        assertTrue(tabValid(Complete.METERS));
    }

    @Test
    public void partsOrderedStatusNeedsAnOrderedPart() throws Exception {
        openComplete();
        fillGeneral();
        View v = page(Complete.GENERAL, CompleteGeneralFragment.class).getView();
        // With Parts Ordered chosen and no ordered line yet, submit stops on the ordered-item
        // alert.
        select(v.findViewById(R.id.gen_close_status), "Parts Ordered");
        pickMenuItem(complete.get(), R.id.complete_submit);
        assertEquals(string(R.string.error_at_least_one_ordered_item_required_for_no_parts), alertMessage());
        pressDialogButton(AlertDialog.BUTTON_NEUTRAL);

        page(Complete.ORDERED_PARTS, CompleteOrderedPartFragment.class).getView().findViewById(R.id.complete_parts_add_ordered).performClick();
        ActivityController<CompletePartAddOrderedItem> add = child(complete.get(), CompletePartAddOrderedItem.class);
        type(add.get().getWindow().getDecorView(), R.id.complete_parts_ordered_item_number, "BLT-ITB-5000");
        pickMenuItem(add.get(), R.id.complete_parts_add_ordered_submit);
        // An item number without a quantity keeps the add screen open with the quantity alert.
        assertEquals(string(R.string.complete_parts_quantity_required), alertMessage());
        pressDialogButton(AlertDialog.BUTTON_NEUTRAL);
        type(add.get().getWindow().getDecorView(), R.id.complete_parts_ordered_quantity, "1");
        pickMenuItem(add.get(), R.id.complete_parts_add_ordered_submit);
        // returnResult checks that the add screen finished and hands its result to Complete, so
        // the ordered line counts on the next submit.
        returnResult(complete.get(), add.get());

        pickMenuItem(complete.get(), R.id.complete_submit);
        // With an ordered line, submit goes on to the scan-equipment question, told apart by its
        // title.
        assertEquals(string(R.string.title_would_you_like_to_scan_equipment_to_complete), title(shownAlert()));
    }

    @Test
    public void laborFollowsTheTechsMinimumAndNeedsADuration() throws Exception {
        openComplete();
        View v = page(Complete.GENERAL, CompleteGeneralFragment.class).getView();
        // Completion ten minutes after arrival makes the new labor form start at a duration of 10.
        setComplete(v, ARRIVED + 10 * MINUTE);
        View labor = page(Complete.LABOR, CompleteLaborFragment.class).getView();
        labor.findViewById(R.id.complete_labor_add_labor).performClick();
        ActivityController<CompleteLabor> add = child(complete.get(), CompleteLabor.class);
        View form = add.get().getWindow().getDecorView();
        assertEquals("10", text(form, R.id.complete_labor_duration));
        form.findViewById(R.id.complete_labor_round).performClick();
        assertEquals("the tech's minimum", "15", text(form, R.id.complete_labor_duration));
        type(form, R.id.complete_labor_duration, "0");
        pickMenuItem(add.get(), R.id.complete_labor_add);
        // A zero duration is refused: the labor screen does not finish and the duration alert is
        // shown.
        assertFalse(add.get().isFinishing());
        assertEquals(string(R.string.complete_labor_enter_valid_duration_to_save_labor), alertMessage());

        // 40 minutes on call rounds up to the tech's 15-minute increment; 45 is on one already.
        for (int minutes : new int[] {40, 45}) {
            setComplete(page(Complete.GENERAL, CompleteGeneralFragment.class).getView(), ARRIVED + minutes * MINUTE);
            // Called only to turn back to the labor tab; the labor view captured earlier still
            // holds the add button.
            page(Complete.LABOR, CompleteLaborFragment.class);
            labor.findViewById(R.id.complete_labor_add_labor).performClick();
            // child takes the CompleteLabor intent just started by Complete, so each pass reads
            // the form it opened.
            form = child(complete.get(), CompleteLabor.class).get().getWindow().getDecorView();
            form.findViewById(R.id.complete_labor_round).performClick();
            assertEquals(minutes + " minutes on call", "45", text(form, R.id.complete_labor_duration));
        }
    }

    @Test
    public void serialTheWarehouseDoesNotHoldIsOfferedToReEnterAndSerializedQuantityIsOne() throws Exception {
        openComplete();
        View v = page(Complete.USED_PARTS, CompleteUsedPartFragment.class).getView();
        Spinner warehouses = v.findViewById(R.id.call_close_warehouse_spinner);
        // The warehouse list loads in the background; three entries mean it has arrived.
        waitUntil("warehouse list", () -> warehouses.getCount() == 3);
        select(warehouses, "Main Warehouse");
        ((SearchView) v.findViewById(R.id.call_close_record_searchview)).setQuery("FSR-5000", true);
        ListView records = v.findViewById(R.id.complete_searched_part_list);
        waitUntil("search results", () -> count(records) == 1);
        // Tapping the panel of the single result opens the used-part add screen.
        records.getAdapter().getView(0, null, records).findViewById(R.id.item_warehouse_inventory_search_record_panel).performClick();
        ActivityController<CompletePartAddItem> add = child(complete.get(), CompletePartAddItem.class);
        View form = add.get().getWindow().getDecorView();
        type(form, R.id.complete_parts_used_quantity, "2");
        type(form, R.id.complete_parts_serial, "FSR-S-0090"); // the van's, not the warehouse's
        pickMenuItem(add.get(), R.id.complete_parts_add_used_submit);
        // A serialized item with quantity 2 is refused; the positive button dismisses the alert
        // and leaves the form open.
        assertEquals(string(R.string.error_quantity_for_serialized_item_should_be_one), alertMessage());
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);

        type(form, R.id.complete_parts_used_quantity, "1");
        pickMenuItem(add.get(), R.id.complete_parts_add_used_submit);
        // The serial is checked in the background, so the test waits until the alert names the
        // serial and the warehouse code.
        waitUntil("serial checked", () -> string(R.string.complete_entered_serial_is_not_found_in_warehouse, "FSR-S-0090", "WH01").equals(alertMessage()));
        pressDialogButton(AlertDialog.BUTTON_NEGATIVE); // re-enter
        assertFalse(add.get().isFinishing());
        type(form, R.id.complete_parts_serial, "FSR-S-0102");
        pickMenuItem(add.get(), R.id.complete_parts_add_used_submit);
        // A serial the warehouse holds passes the check and the add screen finishes on its own.
        waitUntil("serial checked", () -> add.get().isFinishing());
        returnResult(complete.get(), add.get());
        // The stored used-part list shows quantity 1 with the new serial at WH01.
        assertEquals("[FSR-5000 x1 FSR-S-0102 @WH01]", saved(Complete.COMPLETED_PART_USED));
    }

    @Test
    public void orderedPartsShipByTheTechsDefaultMethodToTheTechsDefaultDestination() throws Exception {
        // The server is stopped and restarted with a temporary copy of its data in which the
        // default ship destination reads Customer Site instead of Technician.
        server.stop();
        Path data = Files.createTempFile("forza-data", ".xml");
        Files.writeString(data, Files.readString(ForzaStubServer.DEFAULT_DATA)
                .replace("<U_DefShipDest>Technician</U_DefShipDest>", "<U_DefShipDest>Customer Site</U_DefShipDest>"));
        server = ForzaStubServer.start(0, data);
        openComplete();
        View v = page(Complete.ORDERED_PARTS, CompleteOrderedPartFragment.class).getView();
        v.findViewById(R.id.complete_parts_add_ordered).performClick();
        // The dialog shown on the add tap is answered positive before the add screen is taken.
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        ActivityController<CompletePartAddOrderedItem> add = child(complete.get(), CompletePartAddOrderedItem.class);
        type(add.get().getWindow().getDecorView(), R.id.complete_parts_ordered_item_number, "BLT-ITB-5000");
        type(add.get().getWindow().getDecorView(), R.id.complete_parts_ordered_quantity, "1");
        pickMenuItem(add.get(), R.id.complete_parts_add_ordered_submit);
        returnResult(complete.get(), add.get());

        Cursor call = new ServiceCallTable(complete.get()).getServiceCallCursor(CALL);
        call.moveToFirst();
        // Ground comes from the unedited data and Customer Site from the edited default, both
        // written to the call row once the ordered part is returned.
        assertEquals("Ground", DataHelper.getCursorStringValue(call, "ShipMethod"));
        assertEquals("Customer Site", DataHelper.getCursorStringValue(call, "ShipDestination"));
        call.close();
        Files.delete(data);
    }

    // ---------------------------------------------------------------------------------------------------------

    private static String title(AlertDialog dialog) {
        // AlertDialog has no title getter, so the title is read through its Robolectric shadow.
        return shadowOf(dialog).getTitle().toString();
    }
}
