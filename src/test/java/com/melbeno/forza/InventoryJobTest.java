/*
 * Robolectric tests of the My Inventory drawer page, run against the stub web service that the
 * base class starts. Each test first calls openInventory, which signs in, opens the page and waits
 * until all eight stock rows have loaded. The first test checks the search filter, the three sorts
 * and a swipe refresh. The other two go from the list to InventoryDetail and InventoryReturn,
 * submit a warehouse return, and check what the stub received, then the prompt to open the
 * transfers page and the checks the return screen makes on its input.
 */
package com.melbeno.forza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melbeno.forza.util.PreferenceHelper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Drawer page 5, My inventory: the tech's stock, its filter, sorts and refresh, and the return to the warehouse. */
public class InventoryJobTest extends PartsJobTestBase {
    private static final int MY_INVENTORY = 5;

    /**
     * Set by openInventory, so every test must call it before touching main or list.
     */
    private ActivityController<ForzaMain> main;
    private ListView list;

    private void openInventory() throws Exception {
        main = openPage(USER, PASSWORD, MY_INVENTORY);
        list = main.get().findViewById(R.id.inventory_list);
        // The title's count reads "(8)" once the stock is loaded; during a refresh it reads
        // "(Updating…)" instead, so the title doubles as a load signal.
        waitUntil("the inventory", () -> main.get().getSupportActionBar().getTitle().toString().equals("My Inventory (8)"));
    }

    private List<String> column(String tag) {
        // populateItems lays out the adapter's current rows as child views, so the loop sees the
        // rows left by the latest filter or sort rather than stale children.
        shadowOf(list).populateItems();
        List<String> values = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) values.add(rowTag(list, i, tag));
        return values;
    }

    @Test
    public void stockIsFilteredSortedAndRefreshedFromTheService() throws Exception {
        openInventory();
        // The default order is by part number, ascending.
        assertEquals(List.of("DRM-4000", "FAN-80", "FSR-5000", "PKR-100", "PPR-LTR", "STP-A4", "TNR-4000-BK", "TNR-4000-CY"),
                column("PartNumber"));

        Menu menu = actionBarMenu(main.get());
        SearchView search = (SearchView) menu.findItem(R.id.action_part_filter_search).getActionView();
        // Passing false filters as the text is typed, without submitting; lower-case "tnr" still
        // matches the upper-case part numbers.
        search.setQuery("tnr", false);
        assertEquals(List.of("TNR-4000-BK", "TNR-4000-CY"), column("PartNumber"));
        // The query is cleared so that the sorts below see all eight rows.
        search.setQuery("", false);

        menu.performIdentifierAction(R.id.menu_fragment_sort_quantity, 0);
        // The order is numeric: "10" comes after "5", whereas a text sort would put "10" before
        // "2".
        assertEquals(List.of("0", "1", "1", "2", "4", "5", "10", "10"), column("Qty"));
        menu.performIdentifierAction(R.id.menu_fragment_sort_vendor_number, 0);
        assertEquals(List.of("V-DR4K", "V-FAN-80", "V-FSR-110", "V-PKR-1", "V-PPR-LTR", "V-STP-A4", "V-TN4K-BK", "V-TN4K-CY"),
                column("VendorNumber"));
        menu.performIdentifierAction(R.id.menu_fragment_sort_part_number, 0);
        assertEquals("DRM-4000", column("PartNumber").get(0));

        // the warehouse delivery of 3 cyan toners is completed on the tech's other device; a pull refreshes the stock
        serviceGet("/mwa_ws/inventory.svc/update_transfer_request?key=6002&action=z");
        SwipeRefreshLayout swipe = main.get().findViewById(R.id.inventory_swipe_container);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        // The title changes as soon as the refresh starts, so it is checked before any waiting.
        assertEquals("My Inventory (Updating…)", main.get().getSupportActionBar().getTitle().toString());
        // The expected 5 is the part's earlier quantity plus the 3 toners delivered.
        waitUntil("the refreshed stock", () -> column("Qty").get(rowWith(list, "PartNumber", "TNR-4000-CY")).equals("5"));
        assertEquals("My Inventory (8)", main.get().getSupportActionBar().getTitle().toString());
    }

    @Test
    public void serializedPartIsReturnedToTheWarehouse() throws Exception {
        openInventory();
        int row = rowWith(list, "PartNumber", "FSR-5000");
        list.getChildAt(row).findViewById(R.id.item_card_view_inven).performClick();
        ActivityController<InventoryDetail> detail = startNext(main.get(), InventoryDetail.class);
        // The list is paused and stopped, as it would be once the detail screen covers it.
        main.pause().stop();
        assertEquals("FSR-5000", text(detail.get(), R.id.part_number_text));
        assertEquals("1", text(detail.get(), R.id.part_quantity_text));
        assertEquals("$320.00", text(detail.get(), R.id.part_price_text));

        shadowOf(detail.get()).clickMenuItem(R.id.inventory_detail_warehouse_return);
        ActivityController<InventoryReturn> ret = startNext(detail.get(), InventoryReturn.class);
        // FSR-5000 is serialized, so the return screen offers a serial number field.
        assertTrue(shown(ret.get(), R.id.inventory_return_serial_panel));
        ((EditText) ret.get().findViewById(R.id.inventory_return_quantity)).setText("1");
        ((EditText) ret.get().findViewById(R.id.inventory_return_serial)).setText("FSR-S-0090");
        ((EditText) ret.get().findViewById(R.id.inventory_return_note)).setText("Wrong voltage");
        shadowOf(ret.get()).clickMenuItem(R.id.inventory_return_submit);
        // Each screen is closed in turn, the return screen and then the detail screen, and each
        // close must yield 0xff.
        assertEquals(0xff, closeInto(ret, detail.get()));
        assertEquals(0xff, closeInto(detail, main.get()));

        // the service recorded the return from the van to the main warehouse as a new transfer
        assertEquals("I", server.transferStatus("6107"));
        String body = server.posts("whse_transfer_request").get(0);
        // The posted XML carries EMP_ID as TechID and the note that was typed.
        assertTrue(body, body.contains("<TechID>101</TechID><Warehouse>WH01</Warehouse><ToWarehouse>Y</ToWarehouse><Note>Wrong voltage</Note>"));
        assertTrue(body, body.contains("<PartNumber>FSR-5000</PartNumber><Qty>1</Qty><SerialNumber>FSR-S-0090</SerialNumber>"));

        // back on the list, which reloads, the app offers the transfers page, where the return is listed
        main.start().resume();
        assertEquals("Go to Part Transfers?", shadowOf(shownAlert()).getTitle());
        shownAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ListView transfers = main.get().findViewById(R.id.part_transfer_list);
        // Eleven transfers, one of them the return just made as document 6107.
        waitUntil("the transfer list", () -> transfers.getAdapter().getCount() == 11);
        assertEquals("You returned a part to Main Warehouse", rowText(transfers, rowWith(transfers, "DocNum", "6107"), R.id.card_part_transfer_first_message));
    }

    @Test
    public void returnChecksQuantitySerialAndPermission() throws Exception {
        openInventory();
        list.getChildAt(rowWith(list, "PartNumber", "PKR-100")).findViewById(R.id.item_card_view_inven).performClick();
        ActivityController<InventoryDetail> detail = startNext(main.get(), InventoryDetail.class);
        main.pause().stop();
        shadowOf(detail.get()).clickMenuItem(R.id.inventory_detail_warehouse_return);
        ActivityController<InventoryReturn> ret = startNext(detail.get(), InventoryReturn.class);
        assertFalse("no serial for a part that is not serialized", shown(ret.get(), R.id.inventory_return_serial_panel));
        EditText quantity = ret.get().findViewById(R.id.inventory_return_quantity);
        // Three rejected quantities: zero, one more than the stock of 5, and an 11-digit number
        // that must still yield the stock message.
        for (String[] c : new String[][] {{"0", "Please enter a quantity greater than 0."}, {"6", "PKR-100 has a quantity of 5."}, {"99999999999", "PKR-100 has a quantity of 5."}}) {
            quantity.setText(c[0]);
            shadowOf(ret.get()).clickMenuItem(R.id.inventory_return_submit);
            assertEquals(c[1], alertMessage());
            shownAlert().dismiss();
        }
        // The whole stock of 5 is accepted.
        quantity.setText("5");
        shadowOf(ret.get()).clickMenuItem(R.id.inventory_return_submit);
        assertEquals(0xff, closeInto(ret, detail.get()));
        closeInto(detail, main.get());
        main.start().resume();
        String body = server.posts("whse_transfer_request").get(0);
        // A part that is not serialized gets no SerialNumber element, so the entry ends right
        // after Qty.
        assertTrue(body, body.contains("<PartNumber>PKR-100</PartNumber><Qty>5</Qty></PartEntry>"));
        // The prompt is declined, which keeps the inventory list on screen for the next tap.
        shownAlert().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        // a serialized part goes back one at a time, with its serial
        list.getChildAt(rowWith(list, "PartNumber", "FSR-5000")).findViewById(R.id.item_card_view_inven).performClick();
        detail = startNext(main.get(), InventoryDetail.class);
        shadowOf(detail.get()).clickMenuItem(R.id.inventory_detail_warehouse_return);
        ret = startNext(detail.get(), InventoryReturn.class);
        ((EditText) ret.get().findViewById(R.id.inventory_return_quantity)).setText("1");
        shadowOf(ret.get()).clickMenuItem(R.id.inventory_return_submit);
        // A serialized part needs a serial number, and submitting without one is refused.
        assertEquals("Please enter a valid serial", alertMessage());
        // The post count stays at 1, so the refused submit sent nothing.
        assertEquals(1, server.posts("whse_transfer_request").size());

        // without the warehouse transfer permission the return screen is refused
        new PreferenceHelper(RuntimeEnvironment.getApplication()).setAllowWarehouseTransfer(false);
        shadowOf(detail.get()).clickMenuItem(R.id.inventory_detail_warehouse_return);
        assertEquals("Permission Denied", shadowOf(shownAlert()).getTitle());
        // No return screen is started; the check also uses up every start this activity has
        // recorded.
        assertNothingStarted(detail.get(), InventoryReturn.class);
    }
}
