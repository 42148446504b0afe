/*
 * Drives the call close screen page by page and checks what each page stores, then closes a call
 * end to end. Each test opens the close screen for CALL through the base class and switches pages
 * with page. It then works a page's views, the child activities they start and the dialogs they
 * show. Every child activity must be handed back with returnResult before its parent's list
 * reflects the change. Results are read from the widgets and also from storage: the call row, the
 * meter table, labor preferences and the lists saved per call. The full-close test walks the
 * general, meter, used-part and labor pages, retag, the summary and the signature, then inspects
 * the XML body the test server received and the lists on both sides.
 */
package com.melbeno.forza.call.close;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import com.melbeno.forza.R;
import com.melbeno.forza.database.MeterTable;
import com.melbeno.forza.database.ServiceCallTable;
import com.melbeno.forza.database.SupplyListTable;
import com.melbeno.forza.util.DataHelper;
import com.melbeno.forza.util.PreferenceHelper;
import com.melbeno.forza.util.TimeHelper;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** One test per page of the close screen, and the close itself reaching the web service. */
public class CompleteCallTest extends CompleteTestBase {

    @Test
    public void generalPageSavesTimesMilesStatusSolutionResolutionAndAssistant() throws Exception {
        // The dispatch and arrive times checked below come from the base class constants
        // DISPATCHED and ARRIVED, formatted the way the page formats them.
        openComplete();
        View v = page(Complete.GENERAL, CompleteGeneralFragment.class).getView();
        assertFalse("no solution or resolution yet", tabValid(Complete.GENERAL));
        assertEquals(TimeHelper.getDateAndTimeDisplayString(DISPATCHED), text(v, R.id.gen_disp));
        assertEquals(TimeHelper.getDateAndTimeDisplayString(ARRIVED), text(v, R.id.gen_arrive));

        // Sets the completion 100 minutes after arrival; the expected text goes through the same
        // TimeHelper format, not a fixed string.
        setComplete(v, ARRIVED + 100 * MINUTE);
        assertEquals(TimeHelper.getDateAndTimeDisplayString(ARRIVED + 100 * MINUTE), text(v, R.id.gen_complete));

        type(v, R.id.gen_miles_driven, "12");
        type(v, R.id.gen_resolution, "Replaced the fuser unit");
        // The spinners are chosen by their shown labels, but the call row stores codes: Replaced
        // Part becomes SOL-REP, Brooks, Dana (102) becomes 102, Complete becomes C.
        select(v.findViewById(R.id.gen_solution), "Replaced Part");
        select(v.findViewById(R.id.gen_assistnant_spinner), "Brooks, Dana (102)");
        select(v.findViewById(R.id.gen_close_status), "Complete");
        assertTrue(tabValid(Complete.GENERAL));

        page(Complete.METERS, CompleteMeterFragment.class); // leaving the page saves it
        // Reading the database row proves the page was saved, not just that the widgets hold the
        // values.
        Cursor call = new ServiceCallTable(complete.get()).getServiceCallCursor(CALL);
        call.moveToFirst();
        assertEquals("12", DataHelper.getCursorStringValue(call, "milesDriven"));
        assertEquals("Replaced the fuser unit", DataHelper.getCursorStringValue(call, "resolution"));
        assertEquals("SOL-REP", DataHelper.getCursorStringValue(call, "solutionCode"));
        assertEquals("102", DataHelper.getCursorStringValue(call, "assist"));
        assertEquals("C", DataHelper.getCursorStringValue(call, "closeStatus"));
        assertEquals(ARRIVED + 100 * MINUTE, DataHelper.getCursorLongValue(call, "completeTime"));
        call.close();
    }

    @Test
    public void metersPageStoresCountsAndCopiesForEveryMeter() throws Exception {
        openComplete();
        // Two meters are listed: BW and CLR, per the rows asserted at the end.
        ListView meters = page(Complete.METERS, CompleteMeterFragment.class).getView().findViewById(R.id.meter_list_view);
        assertEquals(2, count(meters));
        assertTrue("meter readings are not required to start with", tabValid(Complete.METERS));

        // Enters a count and an empty copies field for the first meter; the stored row later shows
        // an empty copies value as 0.
        enterMeter(meters, 0, "56000", "");
        assertFalse("the colour meter has no count yet", tabValid(Complete.METERS));
        enterMeter(meters, 1, "21000", "15");
        assertTrue(tabValid(Complete.METERS));

        Cursor c = MeterTable.getCallMeters(CALL);
        // Rows read as type count/copies, so BW 56000 with no copies is BW 56000/0 and CLR is
        // 21000/15.
        assertEquals("[BW 56000/0, CLR 21000/15]", meterRows(c));
    }

    @Test
    public void usedPartsComeFromTheVanOrAWarehouseWithServiceCheckedSerials() throws Exception {
        openComplete();
        CompleteUsedPartFragment used = page(Complete.USED_PARTS, CompleteUsedPartFragment.class);
        View v = used.getView();
        Spinner warehouses = v.findViewById(R.id.call_close_warehouse_spinner);
        // The spinner is filled and enabled later, so the test waits until it is enabled and holds
        // all three warehouses.
        waitUntil("warehouse list", () -> warehouses.isEnabled() && warehouses.getCount() == 3);
        select(warehouses, "Van - Alex Turner");
        ListView parts = v.findViewById(R.id.complete_parts_list_view);

        // scan a part, then its serial
        v.findViewById(R.id.complete_call_used_scan_button).performClick();
        // Scanning the item number opens a quantity dialog, confirmed with 1 below.
        scan(complete.get(), "FSR-5000");
        AlertDialog quantity = shownAlert();
        findFirst(quantity.getWindow().getDecorView(), EditText.class).setText("1");
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        pressDialogButton(AlertDialog.BUTTON_NEGATIVE); // serialized: scan the serial
        scan(complete.get(), "FSR-S-0090");
        // The row shows the serial through the same string resource, so the text is built with
        // string rather than typed.
        assertNotNull(row(parts, R.id.complete_part_adapter_serial, string(R.string.complete_parts_serial, "FSR-S-0090")));

        // search the warehouse, pick a record, enter its serial: the service checks it
        select(warehouses, "Main Warehouse");
        SearchView search = v.findViewById(R.id.call_close_record_searchview);
        // Passing true submits the query, which starts the warehouse search for LSR.
        search.setQuery("LSR", true);
        ListView records = v.findViewById(R.id.complete_searched_part_list);
        waitUntil("search results", () -> count(records) == 1);
        // Tapping the record panel of the single result opens the add-item form for that record.
        records.getAdapter().getView(0, null, records).findViewById(R.id.item_warehouse_inventory_search_record_panel).performClick();
        ActivityController<CompletePartAddItem> searched = child(complete.get(), CompletePartAddItem.class);
        type(searched.get().getWindow().getDecorView(), R.id.complete_parts_used_quantity, "1");
        type(searched.get().getWindow().getDecorView(), R.id.complete_parts_serial, "LSR-S-0211");
        pickMenuItem(searched.get(), R.id.complete_parts_add_used_submit);
        // Submitting waits for the service to check the serial, so the test waits until the form
        // finishes instead of returning at once.
        waitUntil("serial checked", () -> searched.get().isFinishing());
        returnResult(complete.get(), searched.get());
        assertEquals(2, count(parts));
        // The part taken from the warehouse shows the warehouse's location code WH01.
        assertNotNull(row(parts, R.id.item_complete_warehouse_location_code_location_textview, "WH01"));

        // add from the van by number, then edit and remove it
        select(warehouses, "Van - Alex Turner");
        v.findViewById(R.id.complete_parts_add_used).performClick();
        ActivityController<CompletePartAddItem> add = child(complete.get(), CompletePartAddItem.class);
        View form = add.get().getWindow().getDecorView();
        form.findViewById(R.id.complete_parts_used_item_number).performClick();
        type(form, R.id.complete_parts_used_item_number, "PKR-100");
        // Per the comment, leaving the item number for the quantity field looks PKR-100 up in the
        // van; the wait below needs exactly one match.
        form.findViewById(R.id.complete_parts_used_quantity).performClick(); // looks the number up in the van
        android.widget.AutoCompleteTextView number = form.findViewById(R.id.complete_parts_used_item_number);
        waitUntil("van lookup", () -> number.getAdapter().getCount() == 1);
        type(form, R.id.complete_parts_used_quantity, "2");
        pickMenuItem(add.get(), R.id.complete_parts_add_used_submit);
        returnResult(complete.get(), add.get());
        // The van part joins the scanned and searched parts, making three.
        assertEquals(3, count(parts));

        changePartQuantity(parts, "PKR-100", "3");
        assertEquals("3", text(row(parts, R.id.complete_part_adapter_item_code, "PKR-100"), R.id.complete_part_adapter_qty));

        removePart(parts, "PKR-100");
        assertNull(row(parts, R.id.complete_part_adapter_item_code, "PKR-100"));
        // The saved list keeps code, quantity, serial and location per part; the van part shows
        // @V101, and PKR-100 is absent after its removal.
        assertEquals("[FSR-5000 x1 FSR-S-0090 @V101, LSR-5000 x1 LSR-S-0211 @WH01]", saved("completed_part_used"));
    }

    @Test
    public void orderedPartsSetStatusPAndAreAddedEditedAndRemoved() throws Exception {
        openComplete();
        View v = page(Complete.ORDERED_PARTS, CompleteOrderedPartFragment.class).getView();
        ListView parts = v.findViewById(R.id.complete_parts_list_view);
        v.findViewById(R.id.complete_parts_add_ordered).performClick();
        // Confirming the question is required before the ordered-part form opens.
        pressDialogButton(AlertDialog.BUTTON_POSITIVE); // the close status becomes "parts ordered"
        ActivityController<CompletePartAddOrderedItem> add = child(complete.get(), CompletePartAddOrderedItem.class);
        type(add.get().getWindow().getDecorView(), R.id.complete_parts_ordered_item_number, "BLT-ITB-5000");
        type(add.get().getWindow().getDecorView(), R.id.complete_parts_ordered_quantity, "1");
        pickMenuItem(add.get(), R.id.complete_parts_add_ordered_submit);
        returnResult(complete.get(), add.get());
        assertEquals(1, count(parts));
        // The ordered-part settings appear once the list holds a part.
        assertEquals(View.VISIBLE, v.findViewById(R.id.complete_ordered_part_settings_layout).getVisibility());

        View general = page(Complete.GENERAL, CompleteGeneralFragment.class).getView();
        Spinner status = general.findViewById(R.id.gen_close_status);
        // The general page's close status is locked to Parts Ordered and the part note panel
        // shows, both driven by the ordered part.
        assertEquals("Parts Ordered", text(status.getSelectedView(), android.R.id.text1));
        assertFalse(status.isEnabled());
        assertEquals(View.VISIBLE, general.findViewById(R.id.gen_part_note_panel).getVisibility());

        // Switches back to the ordered page before tapping its rows.
        page(Complete.ORDERED_PARTS, CompleteOrderedPartFragment.class);
        changePartQuantity(parts, "BLT-ITB-5000", "2");
        // Ordered entries are saved with code and quantity only, with no serial or location.
        assertEquals("[BLT-ITB-5000 x2]", saved("completed_part_ordered"));

        removePart(parts, "BLT-ITB-5000");
        assertEquals(0, count(parts));
        assertEquals("[]", saved("completed_part_ordered"));
    }

    /** Opens the part's card, types the new quantity and submits it. */
    private void changePartQuantity(ListView parts, String code, String quantity) {
        // Serves both the used and the ordered list; both open CompletePartAddItem and use its
        // used-quantity field and submit item.
        tap(parts, R.id.complete_part_adapter_item_code, code, R.id.item_complete_part_cardview);
        ActivityController<CompletePartAddItem> edit = child(complete.get(), CompletePartAddItem.class);
        type(edit.get().getWindow().getDecorView(), R.id.complete_parts_used_quantity, quantity);
        pickMenuItem(edit.get(), R.id.complete_parts_add_used_submit);
        returnResult(complete.get(), edit.get());
    }

    /** Opens the part's card and removes the part, confirming the question. */
    private void removePart(ListView parts, String code) {
        // The card opens the same edit form, whose remove item asks a question before removing.
        tap(parts, R.id.complete_part_adapter_item_code, code, R.id.item_complete_part_cardview);
        ActivityController<CompletePartAddItem> edit = child(complete.get(), CompletePartAddItem.class);
        pickMenuItem(edit.get(), R.id.complete_parts_add_used_remove);
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        returnResult(complete.get(), edit.get());
    }

    @Test
    public void laborLinesAreAddedUpdatedAndRemoved() throws Exception {
        openComplete();
        View v = page(Complete.LABOR, CompleteLaborFragment.class).getView();
        ListView lines = v.findViewById(R.id.complete_labor_listview);
        v.findViewById(R.id.complete_labor_add_labor).performClick();
        ActivityController<CompleteLabor> labor = child(complete.get(), CompleteLabor.class);
        View form = labor.get().getWindow().getDecorView();
        // Only the duration is typed, so the line takes the default labor type, found below as
        // Standard Labor.
        type(form, R.id.complete_labor_duration, "45");
        pickMenuItem(labor.get(), R.id.complete_labor_add);
        returnResult(complete.get(), labor.get());
        assertEquals("45 " + string(R.string.complete_summary_mins), text(row(lines, R.id.item_complete_labor_labor_type, "Standard Labor"), R.id.item_complete_labor_duration));

        tap(lines, R.id.item_complete_labor_labor_type, "Standard Labor", R.id.item_complete_labor_card_view);
        labor = child(complete.get(), CompleteLabor.class);
        form = labor.get().getWindow().getDecorView();
        // The edit form opens preloaded with the saved duration.
        assertEquals("45", text(form, R.id.complete_labor_duration));
        type(form, R.id.complete_labor_duration, "60");
        select(form.findViewById(R.id.complete_labor_labor_type_spinner), "Overtime Labor");
        // Force bill Y makes the force-bill marker visible on the line.
        select(form.findViewById(R.id.complete_labor_force_spinner), "Y");
        pickMenuItem(labor.get(), R.id.complete_labor_update);
        returnResult(complete.get(), labor.get());
        View line = row(lines, R.id.item_complete_labor_labor_type, "Overtime Labor");
        assertEquals("60 " + string(R.string.complete_summary_mins), text(line, R.id.item_complete_labor_duration));
        assertEquals(View.VISIBLE, line.findViewById(R.id.complete_labor_item_force_bill).getVisibility());
        // Each labor line is stored as type, duration and force flag joined by five tildes, for
        // example Overtime Labor~~~~~60~~~~~Y.
        assertEquals("[Overtime Labor~~~~~60~~~~~Y]", new PreferenceHelper(complete.get()).getLaborListForCall(complete.get(), CALL, Complete.COMPLETED_LABOR).toString());

        tap(lines, R.id.item_complete_labor_labor_type, "Overtime Labor", R.id.item_complete_labor_card_view);
        labor = child(complete.get(), CompleteLabor.class);
        // Removing a labor line shows no confirmation, so the list is empty as soon as the form
        // returns.
        pickMenuItem(labor.get(), R.id.complete_labor_remove);
        returnResult(complete.get(), labor.get());
        assertEquals(0, count(lines));
        assertTrue(new PreferenceHelper(complete.get()).getLaborListForCall(complete.get(), CALL, Complete.COMPLETED_LABOR).isEmpty());
    }

    @Test
    public void expensesPageStatesThereIsNoExpenseList() throws Exception {
        openComplete();
        View v = page(Complete.EXPENSES, CompleteExpenseFragment.class).getView();
        // The expense page holds only a message, checked through the first TextView in its view
        // tree.
        assertEquals(string(R.string.complete_summary_there_is_no_expense_list), findFirst(v, TextView.class).getText().toString());
    }

    @Test
    public void suppliesFromTheServiceListAreAddedUpdatedAndRemoved() throws Exception {
        openComplete();
        // The supply page is opened only after the service's three supplies are stored, so the
        // pick list is complete.
        waitUntil("supply list", () -> SupplyListTable.getSupplyListAsArrayList(SupplyListTable.getSupplyList()).size() == 3);
        View v = page(Complete.SUPPLIES, CompleteEquipmentSuppliesFragment.class).getView();
        ListView supplies = v.findViewById(R.id.complete_equipment_supplies_listview);
        v.findViewById(R.id.complete_add_delivered_button).performClick();
        ActivityController<CompleteEquipmentSupplies> pickSupply = child(complete.get(), CompleteEquipmentSupplies.class);
        ListView offered = pickSupply.get().findViewById(R.id.complete_equip_supply_server_list);
        // The toner's row position is looked up by part number so the click does not depend on
        // list order.
        int toner = position(offered, R.id.supply_complete_equip_part_number, "TNR-4000-BK");
        offered.performItemClick(offered.getAdapter().getView(toner, null, offered), toner, toner);
        type(pickSupply.get().getWindow().getDecorView(), R.id.complete_equip_input_quant, "2");
        pickMenuItem(pickSupply.get(), R.id.menu_complete_equip_add);
        returnResult(complete.get(), pickSupply.get());
        View line = row(supplies, R.id.complete_equip_part_type, "TNR-4000-BK");
        assertEquals("2", text(line, R.id.complete_equip_qty_value));
        assertEquals(string(R.string.complete_equipment_delivered_item), text(line, R.id.complete_equip_supply_type));
        // The rate is the unit price in parentheses followed by the each label, here ($89.00 plus
        // that label).
        assertEquals("($89.00" + string(R.string.complete_summary_each) + ")", text(line, R.id.complete_equip_rate));

        tap(supplies, R.id.complete_equip_part_type, "TNR-4000-BK", R.id.card_view_equipment_supply);
        pickSupply = child(complete.get(), CompleteEquipmentSupplies.class);
        type(pickSupply.get().getWindow().getDecorView(), R.id.complete_equip_input_quant, "3");
        // After this click and the update, the line shows the force-bill label checked below.
        pickSupply.get().findViewById(R.id.force_bill_spinner_complete_equip).performClick();
        pickMenuItem(pickSupply.get(), R.id.menu_complete_equip_update);
        returnResult(complete.get(), pickSupply.get());
        line = row(supplies, R.id.complete_equip_part_type, "TNR-4000-BK");
        assertEquals("3", text(line, R.id.complete_equip_qty_value));
        assertEquals(string(R.string.complete_equipment_force_bill_capitalized), text(line, R.id.complete_equip_force_bill));

        tap(supplies, R.id.complete_equip_part_type, "TNR-4000-BK", R.id.card_view_equipment_supply);
        pickSupply = child(complete.get(), CompleteEquipmentSupplies.class);
        pickMenuItem(pickSupply.get(), R.id.menu_complete_equip_remove);
        returnResult(complete.get(), pickSupply.get());
        assertEquals(0, count(supplies));
        // Removing the last supply leaves an empty saved list, not a missing one.
        assertEquals("[]", saved("completed_supplies"));
    }

    @Test
    public void closeWithRetagAndSignatureReachesTheServiceAndTheCallLeavesTheList() throws Exception {
        openComplete();
        // The later summary and posted body expect miles 12, solution Replaced Part and the fuser
        // resolution, which no step of this test types, so they are taken to come from
        // fillGeneral.
        fillGeneral();
        select(page(Complete.GENERAL, CompleteGeneralFragment.class).getView().findViewById(R.id.gen_assistnant_spinner), "Brooks, Dana (102)");
        ListView meters = page(Complete.METERS, CompleteMeterFragment.class).getView().findViewById(R.id.meter_list_view);
        enterMeter(meters, 0, "56000", "");
        enterMeter(meters, 1, "20000", ""); // below the last reading
        pressDialogButton(AlertDialog.BUTTON_NEGATIVE); // not a meter reset
        pressDialogButton(AlertDialog.BUTTON_POSITIVE); // send it anyway, marked suspect
        // After the suspect reading is accepted the page counts as valid despite the lower count.
        assertTrue(tabValid(Complete.METERS));

        View used = page(Complete.USED_PARTS, CompleteUsedPartFragment.class).getView();
        Spinner warehouses = used.findViewById(R.id.call_close_warehouse_spinner);
        waitUntil("warehouse list", () -> warehouses.getCount() == 3);
        select(warehouses, "Van - Alex Turner");
        used.findViewById(R.id.complete_call_used_scan_button).performClick();
        scan(complete.get(), "FSR-5000");
        AlertDialog quantity = shownAlert();
        findFirst(quantity.getWindow().getDecorView(), EditText.class).setText("1");
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        // Declines the quantity question's second step so the next scan is taken as the serial.
        pressDialogButton(AlertDialog.BUTTON_NEGATIVE);
        scan(complete.get(), "FSR-S-0090");

        page(Complete.LABOR, CompleteLaborFragment.class).getView().findViewById(R.id.complete_labor_add_labor).performClick();
        ActivityController<CompleteLabor> labor = child(complete.get(), CompleteLabor.class);
        type(labor.get().getWindow().getDecorView(), R.id.complete_labor_duration, "45");
        pickMenuItem(labor.get(), R.id.complete_labor_add);
        returnResult(complete.get(), labor.get());

        // Submitting first asks whether to scan the equipment, then shows the retag dialog.
        pickMenuItem(complete.get(), R.id.complete_submit);
        pressDialogButton(AlertDialog.BUTTON_POSITIVE); // scan the equipment to complete
        AlertDialog retag = shownAlert();
        EditText equipment = findFirst(retag.getWindow().getDecorView(), EditText.class);
        // A long click on the equipment field starts the scan, whose value lands in that field.
        equipment.performLongClick();
        scan(complete.get(), "EQ-2003");
        assertEquals("EQ-2003", equipment.getText().toString());
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);

        // Confirming the retag opens the summary, which repeats what the pages saved.
        ActivityController<CompleteSummary> summary = child(complete.get(), CompleteSummary.class);
        View s = summary.get().getWindow().getDecorView();
        assertEquals(CALL, text(s, R.id.complete_summary_call_id));
        assertEquals("C", text(s, R.id.complete_summary_status));
        assertEquals("Brooks, Dana (102)", text(s, R.id.complete_summary_assist_tech));
        assertEquals("Replaced Part", text(s, R.id.complete_summary_solution));
        assertEquals("Replaced the fuser unit", text(s, R.id.complete_summary_resolution));
        assertNotNull(row(s.findViewById(R.id.complete_summary_used_items), R.id.item_complete_summary_first, "FSR-5000"));
        assertNotNull(row(s.findViewById(R.id.complete_summary_labor_list), R.id.item_complete_summary_first, "Standard Labor"));
        // Both meter entries appear, the suspect one included.
        assertEquals(2, count(s.findViewById(R.id.complete_summary_meter_entries)));
        assertEquals(string(R.string.complete_summary_miles_driven, "12"), text(s, R.id.complete_summary_miles_driven));

        // Without a signature the submit is refused with an alert; the neutral button dismisses it
        // and nothing reaches the service.
        pickMenuItem(summary.get(), R.id.complete_call_submit);
        assertEquals(string(R.string.msg_please_add_signature_to_finish_call), alertMessage());
        pressDialogButton(AlertDialog.BUTTON_NEUTRAL);
        assertNull("refused without a signature", server.closeBody(CALL));

        pickMenuItem(summary.get(), R.id.menu_set_signature);
        ActivityController<Signature> pad = child(summary.get(), Signature.class);
        // Draws on the pad so there is a signature to accept.
        sign(pad.get().findViewById(R.id.signature_pad));
        pickMenuItem(pad.get(), R.id.signature_accept);
        returnResult(summary.get(), pad.get());
        ImageView preview = s.findViewById(R.id.sig_preview);
        // The preview is set later, so the test waits for its drawable.
        waitUntil("signature preview", () -> preview.getDrawable() != null);
        // The signer's name ends up in the resolution, as the posted body shows.
        type(s, R.id.signedby_editText, "Grace Kim");
        pickMenuItem(summary.get(), R.id.complete_call_submit);
        // Results go back down the stack, and the detail screen ends with result code 453.
        returnResult(complete.get(), summary.get());
        returnResult(detail.get(), complete.get());
        assertEquals(453, shadowOf(detail.get()).getResultCode());

        // The close is posted in the background, so the test waits for the service to report the
        // call Closed.
        waitUntil("close posted", () -> "Closed".equals(server.callStatus(CALL)));
        String close = server.closeBody(CALL);
        assertTrue(close, close.contains("<Status>C</Status><MilesDriven>12</MilesDriven><AssistTech>102</AssistTech>"));
        // The resolution is sent with trailing spaces, a newline and a Signed By line naming the
        // signer, before a time.
        assertTrue(close, close.contains("<ResolutionCode>SOL-REP</ResolutionCode><Resolution>Replaced the fuser unit    \nSigned By: Grace Kim at "));
        assertTrue(close, close.contains("<PartNumber>FSR-5000</PartNumber><Qty>1.0</Qty>"));
        assertTrue(close, close.contains("<Category>PARTUSED</Category><LocationCode>V101</LocationCode><Serialized>Y</Serialized><SerialNumber>FSR-S-0090</SerialNumber>"));
        // The normal meter goes out with reset N and copies 0.
        assertTrue(close, close.contains("<MeterEntry><Type>BW</Type><Count>56000</Count><Reset>N</Reset><Copies>0</Copies></MeterEntry>"));
        // The accepted lower reading is sent with type SUSPECT instead of its meter type.
        assertTrue("suspect meter under the suspect code: " + close, close.contains("<MeterEntry><Type>SUSPECT</Type><Count>20000</Count>"));
        assertTrue(close, close.contains("<LaborEntry><Type>LAB-STD</Type><StartTime>0</StartTime><EndTime>0</EndTime><Duration>45</Duration>"));
        // The offset 11 is the length of the opening Signature tag; the contents are URL-safe
        // Base64.
        String signature = close.substring(close.indexOf("<Signature>") + 11, close.indexOf("</Signature>"));
        byte[] png = android.util.Base64.decode(signature, android.util.Base64.URL_SAFE);
        // Bytes 1 to 3 of any PNG file spell PNG, so this confirms the signature was sent as a PNG
        // image.
        assertEquals("PNG", new String(png, 1, 3));
        // The van's stock of the used part is 0 once the close is processed.
        assertEquals(0, server.stockQty("V101", "FSR-5000"), 0);
        // The retag reaches the service separately, so it is awaited on its own.
        waitUntil("retagged", () -> "EQ-2003".equals(server.callField(CALL, "InternalSN")));

        // The closed call leaves the technician's calls on the service and the app's list, which
        // keeps four cards.
        assertFalse(server.callIds(EMP_ID).contains(CALL));
        ListView calls = main.get().findViewById(R.id.call_list_view);
        waitUntil("call gone from the list", () -> position(calls, R.id.card_call_id_text, CALL) < 0 && count(calls) == 4);
    }

    @Test
    public void resetClearsTheEntriesSavedForTheCall() throws Exception {
        openComplete();
        fillGeneral();
        ListView meters = page(Complete.METERS, CompleteMeterFragment.class).getView().findViewById(R.id.meter_list_view);
        enterMeter(meters, 0, "56000", "");
        page(Complete.LABOR, CompleteLaborFragment.class).getView().findViewById(R.id.complete_labor_add_labor).performClick();
        ActivityController<CompleteLabor> labor = child(complete.get(), CompleteLabor.class);
        type(labor.get().getWindow().getDecorView(), R.id.complete_labor_duration, "45");
        pickMenuItem(labor.get(), R.id.complete_labor_add);
        returnResult(complete.get(), labor.get());

        // Reset asks for confirmation and then finishes the close screen.
        pickMenuItem(complete.get(), R.id.complete_reset);
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(complete.get().isFinishing());
        // Reset zeroes the call's meter rows rather than deleting them, so both meters remain with
        // 0/0.
        assertEquals("[BW 0/0, CLR 0/0]", meterRows(MeterTable.getCallMeters(CALL)));

        // Reopens the close screen from the detail menu; the new controller replaces the finished
        // one.
        pickMenuItem(detail.get(), R.id.detail_do_complete);
        complete = child(detail.get(), Complete.class);
        View general = page(Complete.GENERAL, CompleteGeneralFragment.class).getView();
        // The miles, resolution and labor entered before the reset are gone, with miles back to 0.
        assertEquals("0", text(general, R.id.gen_miles_driven));
        assertEquals("", text(general, R.id.gen_resolution));
        assertEquals(0, count(page(Complete.LABOR, CompleteLaborFragment.class).getView().findViewById(R.id.complete_labor_listview)));
    }
}
