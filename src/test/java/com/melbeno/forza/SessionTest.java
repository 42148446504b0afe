/*
 * Robolectric tests that drive ForzaMain through log out, renewal of an expired token and a
 * password change. Each test signs in first, then acts through menu clicks, drawer taps and dialog
 * buttons. It idles the main looper so that posted work runs before the asserts. The checks cover
 * stored preferences, the scheduled alarm, the stopped refresh service, the call change queue and
 * the server's record of calls and passwords. Request order is read with prefs and requested from
 * SignInTest, so those checks depend on the app's "Request Manager" log.
 */
package com.melbeno.forza;

import static com.melbeno.forza.SignInTest.prefs;
import static com.melbeno.forza.SignInTest.requested;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melbeno.forza.call.Dispatch;
import com.melbeno.forza.transport.CallListRefreshService;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Log out, renewal of an expired session, and the password change, from ForzaMain. */
public class SessionTest extends ForzaTestBase {

    @Test
    public void logOutFromTheOptionsMenuClearsTheSession() throws Exception {
        // An alarm has to exist after sign in, so that the null check after log out shows that log
        // out cancels it.
        ForzaMain main = signInWithCalls();
        AlarmManager alarms = RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class);
        assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());

        // A call change made without a network waits in the queue (and in storage) for the server.
        setWifiConnected(false);
        // With wifi off the dispatch cannot reach the server, so exactly one change for call 3101
        // waits in the queue.
        dispatch(main, "3101");
        assertEquals(1, ForzaApp.queueManager.getQueue().size());

        // The options item is clicked directly, and no dialog appears. One click must start
        // LoginMenu, finish main, clear the logged-in and first-load flags, remove the alarm, stop
        // CallListRefreshService and empty the queue.
        shadowOf(main).clickMenuItem(R.id.forza_main_logout);
        Intent login = nextStarted(main, LoginMenu.class);
        assertTrue(main.isFinishing());
        assertFalse(prefs().isUserLoggedIn());
        assertFalse(prefs().getHasCallListFirstLoaded());
        assertEquals(null, shadowOf(alarms).peekNextScheduledAlarm());
        // getNextStoppedService reads the shadow application's record of stopService calls, so
        // this shows that log out stopped the refresh service.
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(CallListRefreshService.class.getName(), stopped.getComponent().getClassName());
        assertTrue(ForzaApp.queueManager.getQueue().isEmpty());

        // Signing in again does not bring the dropped call change back.
        setWifiConnected(true);
        signInAgain(login, PASSWORD);
        assertTrue(ForzaApp.queueManager.getQueue().isEmpty());
        assertEquals("Open", server.callStatus("3101"));
    }

    @Test
    public void logOutFromTheDrawerAsksFirst() {
        ForzaMain main = signIn(USER, PASSWORD).get();
        // The drawer entry asks for confirmation first. The negative button must leave main
        // running and the session stored.
        tapDrawerItem(main, ForzaMain.LOG_OUT);
        assertEquals(main.getString(R.string.msg_are_you_sure_you_want_to_log_out), alertMessage());
        pressDialogButton(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(main.isFinishing());
        assertTrue(prefs().isUserLoggedIn());

        tapDrawerItem(main, ForzaMain.LOG_OUT);
        // The positive button then logs out the same way the menu item does.
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        nextStarted(main, LoginMenu.class);
        assertTrue(main.isFinishing());
        assertFalse(prefs().isUserLoggedIn());
    }

    @Test
    public void expiredTokenIsRenewedAndTheQueuedDispatchGoesOn() throws Exception {
        ForzaMain main = signInWithCalls();
        String oldToken = prefs().getUserToken();
        // Tokens issued so far, including the one from sign in, stop being valid, so the next
        // dispatch has to renew the session.
        server.expireTokens();

        dispatch(main, "3101");
        // The renewal and the retried dispatch finish some time after the click, so waitUntil
        // keeps checking the server's call status.
        waitUntil("the dispatch on the server", () -> "Dispatched".equals(server.callStatus("3101")));
        String newToken = prefs().getUserToken();
        assertNotEquals(oldToken, newToken);
        assertTrue(server.isValidToken(newToken));
        // The renewal: after the sign in's token, the old token is logged out, then a new one is fetched with the
        // stored user name and password.
        List<String> renewal = requested("/mwa_ws/user.svc/logout", "/mwa_ws/user.svc/token");
        // requested keeps only the logout and token paths, in request order. For example, [token,
        // logout, token] is the sign in's token, the logout of the expired token, then the
        // renewal's fetch.
        assertEquals(List.of("/mwa_ws/user.svc/token", "/mwa_ws/user.svc/logout"), renewal.subList(0, 2));
        assertTrue(renewal.subList(2, renewal.size()).contains("/mwa_ws/user.svc/token"));
        // The renewal counts as over only when fBuildingTokenPool is false and the stored token is
        // valid on the server. Checking both avoids asserting while a renewal is still running.
        waitUntil("the renewal settled", () -> !ForzaApp.fBuildingTokenPool && server.isValidToken(prefs().getUserToken()));
        assertTrue(prefs().isUserLoggedIn());
    }

    @Test
    public void twoExpiryNoticesAtOnceStartOneRenewal() {
        ForzaMain main = signIn(USER, PASSWORD).get();
        server.expireTokens();
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(main);
        // Two expiry notices are sent back to back. A single logout request in the log shows that
        // the second notice did not start its own renewal.
        broadcasts.sendBroadcast(new Intent(ForzaMain.kCALLBACK_SESSION_EXPIRED));
        broadcasts.sendBroadcast(new Intent(ForzaMain.kCALLBACK_SESSION_EXPIRED));
        waitUntil("the renewal settled", () -> !ForzaApp.fBuildingTokenPool && server.isValidToken(prefs().getUserToken()));
        assertEquals(List.of("/mwa_ws/user.svc/logout"), requested("/mwa_ws/user.svc/logout"));
    }

    @Test
    public void updatePasswordThenSignInWithTheNewOne() {
        // In the same run of the app as an earlier log out.
        ForzaMain main = signIn(USER, PASSWORD).get();
        // A log out and a second sign in come first, so the password change runs after an earlier
        // log out in the same run.
        shadowOf(main).clickMenuItem(R.id.forza_main_logout);
        main = signInAgain(nextStarted(main, LoginMenu.class), PASSWORD);

        tapDrawerItem(main, ForzaMain.SETTINGS_ACTIVITY);
        // Settings is built from the intent ForzaMain started, and the looper is idled before the
        // button is looked up by its text.
        Activity settings = Robolectric.buildActivity(Settings.class, nextStarted(main, Settings.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        button(settings.getWindow().getDecorView(), settings.getString(R.string.title_update_password)).performClick();
        UpdatePassword update = Robolectric.buildActivity(UpdatePassword.class, nextStarted(settings, UpdatePassword.class)).setup().get();

        // The screen's own checks: both fields, equal, 4 to 10 characters.
        submitPassword(update, "newpw1", "newpw2");
        assertEquals(update.getString(R.string.error_passwords_do_not_match), alertMessage());
        submitPassword(update, "abc", "abc");
        // The length message has the entered length appended, so "abc" gives the message followed
        // by 3.
        assertEquals(update.getString(R.string.msg_password_must_have_4_to_10_characters_lenght_of_password_enetered) + 3, alertMessage());
        submitPassword(update, "", "");
        assertEquals(update.getString(R.string.error_invalid_entry_please_complete_both_fields), alertMessage());
        assertFalse(update.isFinishing());

        // A matching pair within the limits finishes the screen. The success dialog appears later,
        // so it is waited for before the server password is checked.
        submitPassword(update, "newpw1", "newpw1");
        assertTrue(update.isFinishing());
        waitUntil("the success message", () -> alertMessage() != null && alertMessage().startsWith(update.getString(R.string.update_password_password_changed_successfully)));
        assertEquals("newpw1", server.password(USER));
        // The dialog's neutral button leads to LoginMenu, built next from the intent it started.
        pressDialogButton(AlertDialog.BUTTON_NEUTRAL);
        Intent login = nextStarted(update, LoginMenu.class);

        // The old password is refused now, the new one signs in.
        LoginMenu loginMenu = Robolectric.buildActivity(LoginMenu.class, login).setup().get();
        // The old password must now get the refusal and keep LoginMenu open. The new one must
        // start ForzaMain.
        pressSignIn(loginMenu, PASSWORD);
        waitUntil("the failure message", () -> "Incorrect password username combination, try again.".equals(alertMessage()));
        assertFalse(loginMenu.isFinishing());
        pressSignIn(loginMenu, "newpw1");
        nextStarted(loginMenu, ForzaMain.class);
    }

    /** Signs in, runs the refresh the app starts, and waits for the call list from the stand-in. */
    private ForzaMain signInWithCalls() throws Exception {
        ForzaMain main = signIn(USER, PASSWORD).get();
        // Running the services that sign in started is what loads the call list. Waiting on the
        // first-load flag makes calls such as 3101 available to the test.
        runStartedServices();
        waitUntil("the call list", () -> prefs().getHasCallListFirstLoaded());
        return main;
    }

    /**
     * Builds LoginMenu from the intent that log out started and signs in with the given password.
     * It then builds ForzaMain from the intent LoginMenu started, and idles the looper so that
     * main's startup work is done before it returns.
     */
    private ForzaMain signInAgain(Intent loginIntent, String password) {
        LoginMenu login = Robolectric.buildActivity(LoginMenu.class, loginIntent).setup().get();
        pressSignIn(login, password);
        Intent main = nextStarted(login, ForzaMain.class);
        ForzaMain forzaMain = Robolectric.buildActivity(ForzaMain.class, main).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return forzaMain;
    }

    /** Dispatches a call with 15 minutes of travel, as the call's Dispatch screen does. */
    private void dispatch(ForzaMain main, String callId) {
        // ScheduleID is read from the server's copy of the call as text and passed as an int
        // extra, together with the call id.
        Intent intent = new Intent(main, Dispatch.class)
                .putExtra(Dispatch.CALL_ID, callId)
                .putExtra(Dispatch.SCHEDULE_ID, Integer.parseInt(server.callField(callId, "ScheduleID")));
        ActivityController<Dispatch> dispatch = Robolectric.buildActivity(Dispatch.class, intent).setup();
        ((EditText) dispatch.get().findViewById(R.id.travel_time)).setText("15");
        shadowOf(dispatch.get()).clickMenuItem(R.id.dispatch_do_dispatch);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void submitPassword(UpdatePassword update, String password, String confirmation) {
        ((EditText) update.findViewById(R.id.update_password_set)).setText(password);
        ((EditText) update.findViewById(R.id.update_password_confirm)).setText(confirmation);
        shadowOf(update).clickMenuItem(R.id.update_password_submit_option);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search of the view tree for the first Button whose text equals text. It returns
     * null when none matches, so a caller's performClick would then throw NullPointerException.
     */
    private static Button button(View v, String text) {
        // contentEquals compares the String with the button's CharSequence text, so it works
        // whatever CharSequence type getText returns.
        if (v instanceof Button && text.contentEquals(((Button) v).getText())) return (Button) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Button b = button(((ViewGroup) v).getChildAt(i), text);
                if (b != null) return b;
            }
        }
        return null;
    }
}
