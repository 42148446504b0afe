/*
 * Signs tech1 in and checks the technicians page and the technician detail screen. It covers the
 * list the service sends, search filtering, pull-to-refresh, a technician's status and current
 * customer, and the detail's menu actions. Each test starts from openTechsPage, which leaves the
 * main screen and the list in fields for name and openTech. Menu actions that need a permission go
 * through the app's explanation dialog and then answerPermission. Contact writes land in the
 * nested Contacts provider, which records each insert.
 */
package com.melbeno.forza.drawer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melbeno.forza.ForzaMain;
import com.melbeno.forza.R;
import com.melbeno.forza.TechDetail;
import com.melbeno.forza.database.TechsTable;
import com.melbeno.forza.model.Tech;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Technicians page (drawer item 8) and the technician detail screen, for tech1. */
public class TechsTest extends DrawerTestBase {
    /**
     * Both set by openTechsPage before any other helper runs.
     */
    private ActivityController<ForzaMain> main;
    private ListView list;

    private void openTechsPage() {
        main = signIn(USER, PASSWORD);
        tapDrawerItem(main.get(), 8);
        list = main.get().findViewById(R.id.tech_display_list);
        // contentEquals compares with the CharSequence title directly; "Techs (4)" appears once
        // all four technicians are listed.
        waitUntil("the technicians", () -> "Techs (4)".contentEquals(main.get().getSupportActionBar().getTitle()));
    }

    /**
     * Reads the views tagged FirstName and LastName in a freshly built row and joins them with one
     * space.
     */
    private String name(int row) {
        View card = list.getAdapter().getView(row, null, list);
        return ((TextView) card.findViewWithTag("FirstName")).getText() + " " + ((TextView) card.findViewWithTag("LastName")).getText();
    }

    /**
     * Taps the row, brings the started detail up over main and waits until its status view becomes
     * visible before returning.
     */
    private ActivityController<TechDetail> openTech(int row) {
        tapRow(list, row);
        ActivityController<TechDetail> detail = open(main, TechDetail.class);
        waitUntil("the status", () -> detail.get().findViewById(R.id.t_status).getVisibility() == View.VISIBLE);
        return detail;
    }

    @Test
    public void techniciansFromTheServiceWithSearchAndPullToRefresh() {
        openTechsPage();
        assertEquals("Dana Brooks", name(0));
        assertEquals("Alex Turner", name(3));
        SearchView search = (SearchView) actionBarMenu(main.get()).findItem(R.id.action_menu_tech_frag_search).getActionView();
        // Typing without submitting (false) filters the rows already loaded: "orti" leaves only
        // Sam Ortiz, and an empty query restores all four.
        search.setQuery("orti", false);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Sam Ortiz", name(0));
        search.setQuery("", false);
        assertEquals(4, list.getAdapter().getCount());

        // A technician the service no longer lists goes away when the person pulls the list down.
        Tech gone = new Tech();
        // Puts technician 199, whom the service does not list, into the stored table, so the
        // refresh has a row to drop.
        gone.setEmployee_num(199);
        HashMap<String, Tech> stale = new HashMap<>();
        stale.put("199", gone);
        TechsTable.updateTechsList(stale);
        SwipeRefreshLayout swipe = main.get().findViewById(R.id.techs_swipe_container);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        // The title shows "Updating…" while loading; afterwards four rows remain, so technician
        // 199 is gone.
        assertEquals("Techs (Updating…)", main.get().getSupportActionBar().getTitle().toString());
        waitUntil("the refreshed list", () -> "Techs (4)".contentEquals(main.get().getSupportActionBar().getTitle()));
        assertEquals(4, list.getAdapter().getCount());
    }

    @Test
    public void technicianDetailShowsStatusAndCustomerFromTheService() {
        openTechsPage();
        // Row 3 is Alex Turner, whose status is Arrived, with his current customer's name, phone
        // and address shown.
        ActivityController<TechDetail> screen = openTech(3);
        TechDetail detail = screen.get();
        assertEquals("Alex J Turner", text(detail, R.id.full_tech_name));
        assertEquals("217-555-0101", text(detail, R.id.tech_detail_phone));
        assertEquals("Arrived", text(detail, R.id.t_status));
        assertEquals("Lakeside Library", text(detail, R.id.t_customerName));
        assertEquals("217-555-0160", text(detail, R.id.t_customerPhoneNumber));
        assertEquals("12 Lake Drive, Chatham, IL 62629", text(detail, R.id.t_customerAddress));
        for (int id : new int[] {R.id.t_customerName, R.id.t_customerPhoneNumber, R.id.t_customerAddress}) {
            assertEquals(View.VISIBLE, detail.findViewById(id).getVisibility());
        }

        // A technician without a call is available, and no customer is shown.
        back(screen, main);
        // Row 1 is Priya Nair, who has no call, so the customer fields and their labels are
        // hidden.
        TechDetail free = openTech(1).get();
        assertEquals("Priya Nair", text(free, R.id.full_tech_name));
        assertEquals("Available", text(free, R.id.t_status));
        assertEquals(View.GONE, free.findViewById(R.id.t_customerName).getVisibility());
        assertEquals(View.GONE, free.findViewById(R.id.tlabel_customerAddress).getVisibility());
    }

    @Test
    public void technicianDetailMenuCopiesAddsToContactsAndSendsAMessage() {
        openTechsPage();
        TechDetail detail = openTech(0).get();
        pickMenuItem(detail, R.id.tech_details_do_copy);
        ClipboardManager clipboard = detail.getSystemService(ClipboardManager.class);
        // The copy puts the phone number on the clipboard, labelled with the technician's name.
        assertEquals("217-555-0102", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Dana Brooks", clipboard.getPrimaryClip().getDescription().getLabel().toString());

        // Contacts: the app explains, asks for the permission, then writes the contact once it is allowed.
        Contacts contacts = Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        pickMenuItem(detail, R.id.tech_details_do_add_to_contacts);
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        answerPermission(detail, true);
        // Three inserts: the second holds the name and the third the phone. RAW_CONTACT_ID 1 is
        // the id insert returned for the first row, since ids are the list size after each add.
        assertEquals(3, contacts.inserted.size());
        assertEquals("Dana Brooks", contacts.inserted.get(1).getAsString(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME));
        assertEquals("217-555-0102", contacts.inserted.get(2).getAsString(ContactsContract.CommonDataKinds.Phone.NUMBER));
        assertEquals(Long.valueOf(1), contacts.inserted.get(2).getAsLong(ContactsContract.Data.RAW_CONTACT_ID));
        assertEquals("Technicians: Dana Brooks has been added to your contacts", ShadowToast.getTextOfLatestToast());

        // Send message: denied leaves a note; allowed opens the messaging app on the tech's number.
        pickMenuItem(detail, R.id.tech_details_do_send_message);
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Denying shows a toast. After the permission is granted directly, choosing the item again
        // opens the messaging app with no dialog step.
        answerPermission(detail, false);
        assertEquals("Send SMS permission denied", ShadowToast.getTextOfLatestToast());
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS);
        pickMenuItem(detail, R.id.tech_details_do_send_message);
        Intent sms = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("sms:217-555-0102", sms.getDataString());
    }

    @Test
    public void customerNumberTappedBeforeThePhonePermissionIsDialledOnceAllowed() {
        openTechsPage();
        TechDetail detail = openTech(3).get();
        // The customer phone is tapped before the phone permission is held; after the explanation
        // and an allowed answer, the number is dialled.
        detail.findViewById(R.id.t_customerPhoneNumber).performClick();
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        answerPermission(detail, true);
        assertEquals("tel:217-555-0160", shadowOf(detail).getNextStartedActivity().getDataString());
    }

    /** The device's contacts store, as far as the app writes to it. */
    public static class Contacts extends ContentProvider {
        /**
         * Every values set passed to insert, in call order, read by the tests.
         */
        final List<ContentValues> inserted = new ArrayList<>();

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            inserted.add(values);
            return ContentUris.withAppendedId(uri, inserted.size());
        }

        @Override
        public boolean onCreate() {
            // Returning true reports the provider as ready.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            // Reads, type lookups, deletes and updates are answered with null or zero; only
            // inserts are recorded.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }
}
