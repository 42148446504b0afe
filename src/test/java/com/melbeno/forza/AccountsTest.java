package com.melbeno.forza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** The saved accounts on the sign-in screen: add, list, select, edit, remove, and what survives a restart. */
public class AccountsTest extends ForzaTestBase {

    @Test
    public void accountsAreAddedSelectedEditedAndRemoved() {
        ActivityController<LoginMenu> controller = startLoginMenu();
        LoginMenu login = controller.get();

        // First start: tapping the user name with no saved account opens the new-account dialog.
        tap(login, R.id.login_username);
        fillAccountDialog(USER, serverAddress());
        assertEquals(USER, shownUser(login));

        // A second account from the list's "new account" button; the new one becomes the selected one.
        tap(login, R.id.login_username);
        tap(login, R.id.login_new_account);
        fillAccountDialog("tech2", serverAddress());
        assertEquals("tech2", shownUser(login));
        assertEquals(List.of("tech1@" + serverAddress(), "tech2@" + serverAddress()), rows(login));

        // Tap tech1 in the list: it is selected and the sign-in form comes back.
        tap(login, R.id.login_username);
        ListView list = login.findViewById(R.id.login_users_list);
        list.performItemClick(null, 0, list.getItemIdAtPosition(0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(USER, shownUser(login));
        assertEquals(View.VISIBLE, login.findViewById(R.id.signin_form).getVisibility());

        // Long-press tech2, Edit: the dialog holds tech2 (the pressed row), and the edited account is the one shown.
        tap(login, R.id.login_username);
        longPressRow(login, 1);
        pressDialogButton(AlertDialog.BUTTON_NEUTRAL);
        assertEquals("tech2@" + serverAddress(), accountInDialog());
        fillAccountDialog("tech3", "127.0.0.1:1");
        assertEquals(List.of("tech1@" + serverAddress(), "tech3@127.0.0.1:1"), rows(login));
        assertEquals("tech3", shownUser(login));

        // The list and the selection survive a restart of the activity.
        controller.pause().stop().destroy();
        controller = startLoginMenu();
        login = controller.get();
        assertEquals("tech3", shownUser(login));
        assertEquals(List.of("tech1@" + serverAddress(), "tech3@127.0.0.1:1"), rows(login));

        // Remove the selected account: it leaves the list, and signing in now asks for an account
        // instead of using another one (or none).
        tap(login, R.id.login_username);
        longPressRow(login, 1);
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(List.of("tech1@" + serverAddress()), rows(login));
        tap(login, R.id.login_username);
        pressSignIn(login, PASSWORD);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, login.findViewById(R.id.account_select_form).getVisibility());
        assertFalse(login.isFinishing());
        assertTrue(LoginMenu.pDialog == null || !LoginMenu.pDialog.isShowing());
        controller.pause().stop().destroy();
    }

    private static void tap(LoginMenu login, int id) {
        login.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String shownUser(LoginMenu login) {
        return ((TextView) login.findViewById(R.id.login_username)).getText().toString();
    }

    /** The account rows as the list shows them: user@server. */
    private static List<String> rows(LoginMenu login) {
        ListView list = login.findViewById(R.id.login_users_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewWithTag("Username")).getText() + "@" + ((TextView) row.findViewWithTag("Server")).getText());
        }
        return rows;
    }

    private static void longPressRow(LoginMenu login, int position) {
        ListView list = login.findViewById(R.id.login_users_list);
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, list.getItemIdAtPosition(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The account the shown account dialog holds: user@server. */
    private static String accountInDialog() {
        EditText[] fields = accountDialogFields();
        return fields[0].getText() + "@" + fields[1].getText();
    }
}
