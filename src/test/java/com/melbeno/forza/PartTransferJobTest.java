/*
 * Exercises the part transfers page: the transfer list, the PartTransferDetail screen opened from
 * a row, and the action bar actions that screen offers for each transfer's state. Rows are found
 * by their DocNum tag through rowWith. open starts the detail from the clicked row and pauses the
 * main screen. back closes the detail into the main screen, resumes it and waits until the title
 * no longer says "Updating". act chains open, one menu action and back. The tests then compare the
 * stub server's transfer states and stock quantities with the list's rows, icons and title.
 */
package com.melbeno.forza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Drawer page 7, Part transfers: the tech's transfers, and the actions each one's state allows. */
public class PartTransferJobTest extends PartsJobTestBase {
    /**
     * Drawer index handed to openPage to reach the transfers page.
     */
    private static final int PART_TRANSFERS = 7;

    private ActivityController<ForzaMain> main;
    private ListView list;

    private void openTransfers(String user, String password, int expected) throws Exception {
        main = openPage(user, password, PART_TRANSFERS);
        list = main.get().findViewById(R.id.part_transfer_list);
        // The wait is for an exact row count, so a list that settles at any other number never
        // satisfies it.
        waitUntil("the transfers", () -> list.getAdapter().getCount() == expected);
    }

    private ActivityController<PartTransferDetail> open(String docNum) {
        // The laid-out child index from rowWith is used as the item position. That holds only
        // while the first row shown is row 0.
        shadowOf(list).performItemClick(rowWith(list, "DocNum", docNum));
        ActivityController<PartTransferDetail> detail = startNext(main.get(), PartTransferDetail.class);
        // The main screen is only paused here, not stopped. back resumes it.
        main.pause();
        return detail;
    }

    /** Picks the action on the transfer's screen; once it closes, the list is shown again. */
    private void act(String docNum, int action) {
        ActivityController<PartTransferDetail> detail = open(docNum);
        // The action runs from the detail's menu. back then waits for the detail to finish on its
        // own.
        shadowOf(detail.get()).clickMenuItem(action);
        back(detail);
    }

    private void back(ActivityController<PartTransferDetail> detail) {
        // closeInto waits until the detail is finishing, then passes its result code and intent to
        // the main screen.
        closeInto(detail, main.get());
        main.resume();
        // A title containing "Updating" is taken as the refresh still running. Waiting for it to
        // go means the list and title reflect the action just taken.
        waitUntil("the refreshed list", () -> !main.get().getSupportActionBar().getTitle().toString().contains("Updating"));
    }

    private String message(String docNum) {
        return rowText(list, rowWith(list, "DocNum", docNum), R.id.card_part_transfer_first_message);
    }

    private int icon(String docNum) {
        ImageView icon = list.getChildAt(rowWith(list, "DocNum", docNum)).findViewById(R.id.part_transfer_transaction_icon);
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    private static boolean showsText(View v, String text) {
        // A match needs the exact text on a TextView that is shown. ViewGroups are searched depth
        // first, and the first match ends the search.
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text) && v.isShown()) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (showsText(((ViewGroup) v).getChildAt(i), text)) return true;
        }
        return false;
    }

    @Test
    public void eachTransferStateOffersItsActions() throws Exception {
        openTransfers(USER, PASSWORD, 10);
        // Each row holds the document number, the message expected in both the list and the
        // detail, and the visible actions' entry names in menu order, separated by spaces.
        String[][] expected = {
                {"6001", "You requested a part from Main Warehouse", "part_transfer_detail_cancel_transfer"},
                {"6002", "Main Warehouse approved your part request", "part_transfer_detail_complete_w_transfer"},
                {"6003", "North Depot cancelled your part request. Please confirm it.", "part_transfer_detail_confirm_cancelled_warehouse"},
                {"6004", "You returned a part to Main Warehouse", "part_transfer_detail_cancel_transfer"},
                {"6101", "You requested a part from Dana Brooks", "part_transfer_detail_cancel_transfer"},
                {"6102", "Sam Ortiz requested a part from you", "part_transfer_detail_deny_transfer part_transfer_detail_approve_transfer"},
                {"6103", "Dana Brooks approved your request", "part_transfer_detail_complete_transfer"},
                {"6104", "Sam Ortiz denied your request", "part_transfer_detail_confirm_denied"},
                {"6105", "Dana Brooks cancelled your request", "part_transfer_detail_confirm_cancelled"},
                {"6106", "Sam Ortiz completed your request. Please confirm it.", "part_transfer_detail_confirm_completed"},
        };
        for (String[] t : expected) {
            assertEquals(t[0], t[1], message(t[0]));
            ActivityController<PartTransferDetail> detail = open(t[0]);
            // Splitting on spaces gives the expected menu order. For 6102 that is deny and then
            // approve.
            assertEquals(t[0], List.of(t[2].split(" ")), visibleActions(detail.get()));
            assertEquals(t[1], text(detail.get(), R.id.transfer_message));
            // Back press closes the detail without an action, and back() still hands the result
            // over and waits for the refresh.
            detail.get().onBackPressed();
            back(detail);
        }
        assertEquals(R.drawable.warehouse_request_pending, icon("6001"));
        assertEquals(R.drawable.warehouse_return_pending, icon("6004"));
        assertEquals(R.drawable.tech_incoming_requested, icon("6102"));
        assertEquals(R.drawable.tech_incoming_denied, icon("6104"));
        // the document date is shown as a date, on the transfer's screen only, never as the service's raw seconds
        assertFalse(showsText(list, "1765180800"));
        ActivityController<PartTransferDetail> detail = open("6001");
        // The pattern takes a first field of one or two digits, where a two-digit one starts with
        // 1 and a leading space is allowed, then two digits, then the year 2025, all separated by
        // dashes.
        assertTrue(text(detail.get(), R.id.transfer_detail_date).matches(" ?1?\\d-\\d\\d-2025"));
        assertEquals("Restock drums", text(detail.get(), R.id.transfer_detail_note));
    }

    @Test
    public void actionsChangeTheTransfersOnTheServiceAndTheList() throws Exception {
        openTransfers(USER, PASSWORD, 10);
        act("6001", R.id.part_transfer_detail_cancel_transfer);
        assertEquals("zzr", server.transferStatus("6001"));
        act("6002", R.id.part_transfer_detail_complete_w_transfer);
        assertEquals("closed", server.transferStatus("6002"));
        assertEquals(5.0, server.stockQty("V101", "TNR-4000-CY"), 0);
        act("6003", R.id.part_transfer_detail_confirm_cancelled_warehouse);
        assertEquals("closed", server.transferStatus("6003"));
        act("6004", R.id.part_transfer_detail_cancel_transfer);
        assertEquals("zzr", server.transferStatus("6004"));
        // Cancelling two warehouse transfers and closing two more takes the 4 warehouse rows out
        // of the 10, leaving 6.
        assertEquals(6, list.getAdapter().getCount());

        // 6102 is acted on twice: the second open sees the actions of the new approved state, and
        // the message switches to the approval wording.
        act("6102", R.id.part_transfer_detail_approve_transfer);
        assertEquals("A", server.transferStatus("6102"));
        assertEquals("You approved the request from Sam Ortiz", message("6102"));
        act("6102", R.id.part_transfer_detail_complete_transfer);
        assertEquals("c", server.transferStatus("6102"));
        // Completing the approved request leaves 3 of PKR-100 in the V101 stock on the server.
        assertEquals(3.0, server.stockQty("V101", "PKR-100"), 0);
        act("6101", R.id.part_transfer_detail_cancel_transfer);
        assertEquals("x", server.transferStatus("6101"));
        act("6103", R.id.part_transfer_detail_complete_transfer);
        assertEquals("c", server.transferStatus("6103"));
        assertEquals(2.0, server.stockQty("V101", "DRM-4000"), 0);
        act("6104", R.id.part_transfer_detail_confirm_denied);
        act("6105", R.id.part_transfer_detail_confirm_cancelled);
        act("6106", R.id.part_transfer_detail_confirm_completed);
        // The three confirm actions each close their transfer on the server.
        for (String id : new String[] {"6104", "6105", "6106"}) assertEquals(id, "closed", server.transferStatus(id));
        // The exact title is read once the last refresh has finished.
        assertEquals("Part Transfers (3)", main.get().getSupportActionBar().getTitle().toString());
    }

    @Test
    public void serializedTransferIsCompletedWithItsSerial() throws Exception {
        // Dana is asked by Alex for the laser unit: she approves, then hands it over
        openTransfers("tech2", "pass2", 3);
        assertEquals("Alex Turner requested a part from you", message("6101"));
        act("6101", R.id.part_transfer_detail_approve_transfer);
        assertEquals("A", server.transferStatus("6101"));

        ActivityController<PartTransferDetail> detail = open("6101");
        // Once approved, the transfer offers cancel and complete, in that order.
        assertEquals(List.of("part_transfer_detail_cancel_transfer", "part_transfer_detail_complete_transfer"), visibleActions(detail.get()));
        shadowOf(detail.get()).clickMenuItem(R.id.part_transfer_detail_complete_transfer);
        // The first alert chooses between ways of giving the serial. Its positive button picks
        // typing, and settle(0) lets the serial entry alert come up.
        shownAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();      // type it in
        settle(0);
        // The serial field is the first EditText found in the alert's decor view.
        EditText serial = findFirst(shownAlert().getWindow().getDecorView(), EditText.class);
        // A serial made only of spaces is refused with a toast. The detail stays open and the
        // server still has the transfer as approved.
        serial.setText("  ");
        shownAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(200);
        assertEquals("An invalid serial was entered; the transfer cannot be completed.", ShadowToast.getTextOfLatestToast());
        assertFalse(detail.get().isFinishing());
        assertEquals("A", server.transferStatus("6101"));

        shadowOf(detail.get()).clickMenuItem(R.id.part_transfer_detail_complete_transfer);
        shownAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(0);
        findFirst(shownAlert().getWindow().getDecorView(), EditText.class).setText("LSR-S-0201");
        shownAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // With a real serial the detail closes, and back waits for the list to refresh.
        back(detail);
        assertEquals("c", server.transferStatus("6101"));
        // The serialized unit moves: V101 now holds 1 and V102 holds none.
        assertEquals(1.0, server.stockQty("V101", "LSR-5000"), 0);
        assertEquals(0.0, server.stockQty("V102", "LSR-5000"), 0);
    }

    @Test
    public void transfersGoneFromTheServiceAreMarkedDeniedAndRemoved() throws Exception {
        openTransfers(USER, PASSWORD, 10);
        // on the tech's other device the warehouse request 6001 and the return 6004 are cancelled
        serviceGet("/mwa_ws/inventory.svc/update_whse_request?key=6001&action=v");
        serviceGet("/mwa_ws/inventory.svc/update_whse_request?key=6004&action=v");
        SwipeRefreshLayout swipe = main.get().findViewById(R.id.part_transfer_list_swipe_container);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        waitUntil("the refreshed list", () -> !main.get().getSupportActionBar().getTitle().toString().contains("Updating"));
        // Of the 10 rows, the return 6004 drops out and 6001 stays, now shown as denied, which
        // gives 9.
        assertEquals(9, list.getAdapter().getCount());

        // the request the app still knew is taken as denied; the return simply leaves the list
        assertEquals("The part requested from Main Warehouse is denied", message("6001"));
        assertFalse(showsText(list, "6004"));
        ActivityController<PartTransferDetail> detail = open("6001");
        // A request that was gone from the service offers only removal.
        assertEquals(List.of("part_transfer_detail_remove_transfer"), visibleActions(detail.get()));
        shadowOf(detail.get()).clickMenuItem(R.id.part_transfer_detail_remove_transfer);
        back(detail);
        // Removing 6001 takes the list from 9 rows to 8.
        assertEquals(8, list.getAdapter().getCount());
        assertFalse(showsText(list, "6001"));
    }
}
