/*
 * Drives the part search page from the drawer. Typing a query filters the tech's own stock, and
 * submitting it asks the stub service. Tapping a result opens PartSearchDetail, whose locations
 * are ordered by distance from ForzaApp.fCurrentLocation, and picking a location opens
 * PartTransferRequest. Each screen started for a result is closed with closeInto, which hands its
 * result code back to the screen that started it. The tests then check the XML bodies posted to
 * the stub server and the transfer states it keeps. openPartSearch must run first, because it
 * fills the main, results and search fields the other helpers use.
 */
package com.melbeno.forza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.location.Location;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.android.controller.ActivityController;

/** Drawer page 6, Part search: own stock while typing, the service on submit, the part's locations and requests. */
public class PartSearchJobTest extends PartsJobTestBase {
    /**
     * Drawer index handed to openPage, which signs in, waits for stock and technicians, then taps
     * this row.
     */
    private static final int PART_SEARCH = 6;

    private ActivityController<ForzaMain> main;
    private ListView results;
    private SearchView search;

    private void openPartSearch() throws Exception {
        main = openPage(USER, PASSWORD, PART_SEARCH);
        results = main.get().findViewById(R.id.part_search_list);
        // The search box is the action view of an action bar menu item, so it is reached through
        // the menu rather than the layout.
        search = (SearchView) actionBarMenu(main.get()).findItem(R.id.action_part_search).getActionView();
    }

    /** Taps a result row and opens the part's locations, seen from the given position. */
    private ActivityController<PartSearchDetail> openLocations(int row, double lat, double lon) {
        shadowOf(results).performItemClick(row);
        // The position is set before startNext builds and sets up the detail screen, so that
        // screen's creation already sees it. The "gps" string is only the provider name the
        // Location constructor takes.
        Location here = new Location("gps");
        here.setLatitude(lat);
        here.setLongitude(lon);
        ForzaApp.fCurrentLocation = here;
        ActivityController<PartSearchDetail> detail = startNext(main.get(), PartSearchDetail.class);
        // The main screen is paused and stopped while the detail covers it. The first test later
        // brings it back with start().resume().
        main.pause().stop();
        ListView locations = detail.get().findViewById(R.id.part_detail_location_list);
        // The location list may still be empty when setup returns, so this polls until it has at
        // least one row.
        waitUntil("the part's locations", () -> locations.getAdapter().getCount() > 0);
        return detail;
    }

    private static List<String> locationNames(PartSearchDetail detail) {
        ListView locations = detail.findViewById(R.id.part_detail_location_list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < locations.getAdapter().getCount(); i++) names.add(rowText(locations, i, R.id.item_part_location_name));
        return names;
    }

    private static ActivityController<PartTransferRequest> request(PartSearchDetail detail, String location) {
        ListView locations = detail.findViewById(R.id.part_detail_location_list);
        // A location that is not listed gives index -1; getChildAt(-1) returns null and the click
        // then throws a NullPointerException. The row index also has to equal the child index,
        // which holds while every row is laid out from the top.
        int row = locationNames(detail).indexOf(location);
        // The click goes to the selectable layout inside the row, not to the list item itself.
        locations.getChildAt(row).findViewById(R.id.item_part_location_item_selectable_layout).performClick();
        return startNext(detail, PartTransferRequest.class);
    }

    @Test
    public void searchedPartIsRequestedFromTheNearestTech() throws Exception {
        openPartSearch();
        // With submit false only the typed text changes. The "tnr" query matches 2 parts in the
        // tech's own stock.
        search.setQuery("tnr", false);
        assertEquals("own stock while typing", 2, results.getAdapter().getCount());

        // With submit true the query goes to the service, and this waits for exactly one row.
        search.setQuery("cyan toner", true);
        waitUntil("the service's parts", () -> results.getAdapter().getCount() == 1);
        assertEquals("TNR-4000-CY", rowTag(results, 0, "PartNumber"));
        assertEquals("$95.00", rowTag(results, 0, "Price"));

        // seen from Peoria the van there comes before the Springfield warehouse
        ActivityController<PartSearchDetail> detail = openLocations(0, 40.69, -89.59);
        assertEquals(List.of("Sam Ortiz", "Main Warehouse"), locationNames(detail.get()));
        assertEquals("23", text(detail.get(), R.id.part_quantity_text));

        // Picking a technician's stock makes this a tech-to-tech request, which has a title of its
        // own and no note panel.
        ActivityController<PartTransferRequest> request = request(detail.get(), "Sam Ortiz");
        assertEquals("Tech to Tech Request", request.get().getTitle().toString());
        assertEquals("3", text(request.get(), R.id.part_transfer_request_available));
        assertFalse("a tech request has no note", shown(request.get(), R.id.part_transfer_request_note_panel));
        ((EditText) request.get().findViewById(R.id.part_transfer_request_quantity)).setText("2");
        shadowOf(request.get()).clickMenuItem(R.id.part_transfer_request_submit);
        // The same result code, 451, travels from the request to the detail and then from the
        // detail to the main screen.
        assertEquals(451, closeInto(request, detail.get()));
        assertEquals(451, closeInto(detail, main.get()));
        String body = server.posts("add_transfer_request").get(0);
        // The typed quantity 2 shows up as Qty 2, moving from tech 103 to tech 101 for the part
        // TNR-4000-CY.
        assertTrue(body, body.contains("<TransferFrom>103</TransferFrom><TransferTo>101</TransferTo><PartEntry><PartNumber>TNR-4000-CY</PartNumber><Qty>2</Qty>"));
        // The new request is looked up on the stub server under document number 6107.
        assertEquals("R", server.transferStatus("6107"));

        // the app offers the transfers page, which lists the new request
        main.start().resume();
        assertEquals("Go to Part Transfers?", shadowOf(shownAlert()).getTitle());
        // Of every dialog shown so far, exactly one may still be showing, so the question is not
        // stacked twice.
        assertEquals("asked once", 1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());
        shownAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ListView transfers = main.get().findViewById(R.id.part_transfer_list);
        // The list has to reach 11 rows before the new request is searched for by its DocNum tag.
        waitUntil("the new request in the transfer list", () -> transfers.getAdapter().getCount() == 11);
        assertEquals("You requested a part from Sam Ortiz",
                rowText(transfers, rowWith(transfers, "DocNum", "6107"), R.id.card_part_transfer_first_message));
    }

    @Test
    public void warehouseRequestChecksQuantityAndSerializedParts() throws Exception {
        openPartSearch();
        // the fuser is in the tech's own stock: found while typing, and serialized
        search.setQuery("FSR", false);
        assertEquals(1, results.getAdapter().getCount());
        // Seen from 39.78, -89.65, the Main Warehouse comes before the North Depot.
        ActivityController<PartSearchDetail> detail = openLocations(0, 39.78, -89.65);
        assertEquals(List.of("Main Warehouse", "North Depot"), locationNames(detail.get()));
        ActivityController<PartTransferRequest> request = request(detail.get(), "Main Warehouse");
        assertEquals("Warehouse Request", request.get().getTitle().toString());
        assertEquals("Main Warehouse", text(request.get(), R.id.part_transfer_request_provider));
        EditText quantity = request.get().findViewById(R.id.part_transfer_request_quantity);
        // Each pair is the typed quantity and the alert it must raise. The empty text and
        // 99999999999, which is more than an int holds, get the same message. 4 is more than the 3
        // in stock, and 2 breaks the one-per-serialized-item rule.
        for (String[] c : new String[][] {{"", "Please enter a quantity greater than 0."}, {"99999999999", "Please enter a quantity greater than 0."},
                {"4", "FSR-5000 has a quantity of 3."},
                {"2", "The quantity for a serialized item should be 1."}}) {
            quantity.setText(c[0]);
            shadowOf(request.get()).clickMenuItem(R.id.part_transfer_request_submit);
            assertEquals(c[1], alertMessage());
            // The alert is dismissed so that the next round's alertMessage reads the new alert.
            shownAlert().dismiss();
        }
        // None of the rejected quantities reached the service.
        assertTrue(server.posts("whse_transfer_request").isEmpty());

        quantity.setText("1");
        ((EditText) request.get().findViewById(R.id.part_transfer_request_note)).setText("For Lakeside");
        shadowOf(request.get()).clickMenuItem(R.id.part_transfer_request_submit);
        assertEquals(451, closeInto(request, detail.get()));
        String body = server.posts("whse_transfer_request").get(0);
        // Quantity 1 passes all the checks, and the typed note is sent in the Note element next to
        // the warehouse code.
        assertTrue(body, body.contains("<TechID>101</TechID><Warehouse>WH01</Warehouse><ToWarehouse>N</ToWarehouse><Note>For Lakeside</Note>"
                + "<PartEntries><PartEntry><PartNumber>FSR-5000</PartNumber><Qty>1</Qty></PartEntry>"));
        // The warehouse request is checked under the same document number 6107 as the first test's
        // technician request, here with status "I".
        assertEquals("I", server.transferStatus("6107"));
    }
}
