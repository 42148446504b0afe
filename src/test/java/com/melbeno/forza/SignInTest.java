/*
 * Tests sign in from LoginMenu against the test's server. They cover the online path's requests
 * and stored user details, an empty or refused password, and offline sign in for the last user
 * within a day of the last good login. The class also holds static helpers that SessionTest
 * imports: prefs, requestUrls and requested. These read request URLs from the app's "Request
 * Manager" log, so all request checks depend on that log's wording. Time is moved by rewriting the
 * stored last-login seconds rather than changing the clock.
 */
package com.melbeno.forza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melbeno.forza.database.AppDataTable;
import com.melbeno.forza.model.AppDataItem;
import com.melbeno.forza.util.PreferenceHelper;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Signing in from LoginMenu: online (version, login, token), refused, and offline. */
public class SignInTest extends ForzaTestBase {

    @Test
    public void signInStoresTheTechAndOpensMainGreetingTheTech() {
        LoginMenu login = startLoginMenu().get();
        addAccount(login, USER, serverAddress());
        EditText password = login.findViewById(R.id.login_password);
        password.setText(PASSWORD);
        // The Done action on the password field submits the sign in, with no button press.
        password.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Intent main = nextStarted(login, ForzaMain.class);
        assertTrue(login.isFinishing());

        // Exactly the three login paths, each once, in the order version, login, token.
        assertEquals(List.of(LOGIN_PATHS), requested(LOGIN_PATHS));
        // No push service answers here: Firebase starts, gives no token, and the login sends an empty one.
        assertTrue(requestUrls().stream().anyMatch(u -> u.contains("/mwa_ws/user.svc/login") && u.matches("(?s).*device_token=(&.*|\\s*$)")));

        PreferenceHelper prefs = prefs();
        assertTrue(prefs.isUserLoggedIn());
        assertTrue(server.isValidToken(prefs.getUserToken()));
        assertEquals("Alex Turner", prefs.getTechName());
        assertEquals(EMP_ID, prefs.getEmpID());
        assertTrue(prefs.isAllowJobQueue());
        assertFalse(prefs.isAllowRequestApproval());
        assertFalse(prefs.isAllowToViewManagerQueue());
        // Lookup lists arrive after sign in, so this waits until call type BF resolves.
        waitUntil("the lookup lists", () -> "Break/Fix".equals(AppDataTable.getValueFromKey("BF", AppDataItem.CALL_TYPE)));

        ActivityController<ForzaMain> forzaMain = Robolectric.buildActivity(ForzaMain.class, main).setup();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView drawer = forzaMain.get().findViewById(R.id.RecyclerView);
        TextView greeting = drawer.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.greeting);
        TextView name = drawer.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.name);
        assertTrue(greeting.getText().toString().matches("Good (Morning|Afternoon)"));
        assertEquals("Alex Turner", name.getText().toString());
        // Takes the activity through pause, stop and destroy, so that main does not stay alive
        // after the test.
        forzaMain.pause().stop().destroy();
    }

    @Test
    public void emptyOrWrongPasswordStaysOnLoginMenu() {
        LoginMenu login = startLoginMenu().get();
        addAccount(login, USER, serverAddress());
        Dialog accountDialog = ShadowDialog.getLatestDialog();

        // An empty password sets an error on the field without contacting the server. The latest
        // dialog staying the account dialog shows that no progress dialog opened.
        pressSignIn(login, "");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(login.getString(R.string.login_error_invalid_password), ((EditText) login.findViewById(R.id.login_password)).getError().toString());
        assertEquals(accountDialog, ShadowDialog.getLatestDialog());   // no "contacting the server"

        pressSignIn(login, "wrong");
        waitUntil("the failure message", () -> "Incorrect password username combination, try again.".equals(alertMessage()));
        assertFalse(login.isFinishing());
        assertFalse(prefs().isUserLoggedIn());
        assertNothingStarted(login, ForzaMain.class);
    }

    @Test
    public void offlineLoginOnlyForTheLastGoodLoginWithinADay() throws Exception {
        // Never signed in: an unreachable server is reported as such.
        LoginMenu login = startLoginMenu().get();
        // Nothing listens on the port from closedPort, so the connection is refused before any
        // sign in has succeeded.
        addAccount(login, USER, "127.0.0.1:" + closedPort());
        pressSignIn(login, PASSWORD);
        waitUntil("the failure message", () -> "Unable to Contact Server".equals(alertMessage()));
        assertFalse(login.isFinishing());

        // After a good sign in (and a log out), the same credentials get in while the server is down.
        ActivityController<ForzaMain> main = signIn(USER, PASSWORD);
        // Not when the server refuses them: here the password was changed elsewhere.
        MainSteps.get("http://" + serverAddress() + "/mwa_ws/user.svc/change_password?user=" + USER + "&source=" + prefs().getUserToken() + "&new_enc_pwd=changed");
        shadowOf(main.get()).clickMenuItem(R.id.forza_main_logout);
        login = startLoginMenu().get();
        pressSignIn(login, PASSWORD);
        waitUntil("the refusal", () -> "Incorrect password username combination, try again.".equals(alertMessage()));
        assertNothingStarted(login, ForzaMain.class);
        // With the server stopped, the same credentials get in offline, and a toast announces it.
        server.stop();
        login = startLoginMenu().get();
        pressSignIn(login, PASSWORD);
        nextStarted(login, ForzaMain.class);
        assertEquals("Unable to contact server. Performing Offline Login", ShadowToast.getTextOfLatestToast());
        assertTrue(prefs().isUserLoggedIn());

        // Without a network: the last user's password gets in, another password does not.
        setWifiConnected(false);
        login = startLoginMenu().get();
        pressSignIn(login, "wrong");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(login.getString(R.string.msg_only_previous_user_can_be_logged_into_offline), alertMessage());
        pressSignIn(login, PASSWORD);
        nextStarted(login, ForzaMain.class);

        // The window is a day from the last good login.
        lastGoodLoginHoursAgo(23);
        login = startLoginMenu().get();
        pressSignIn(login, PASSWORD);
        nextStarted(login, ForzaMain.class);
        lastGoodLoginHoursAgo(25);
        login = startLoginMenu().get();
        pressSignIn(login, PASSWORD);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(login.isFinishing());
        assertNothingStarted(login, ForzaMain.class);
        assertEquals(login.getString(R.string.msg_only_previous_user_can_be_logged_into_offline), alertMessage());
    }

    /**
     * The requests one online sign in makes, in the order it makes them.
     */
    static final String[] LOGIN_PATHS = {"/mwa_ws/service.svc/version", "/mwa_ws/user.svc/login", "/mwa_ws/user.svc/token"};

    /**
     * A new PreferenceHelper over the application on each call, so it reads the current stored
     * values.
     */
    static PreferenceHelper prefs() {
        return new PreferenceHelper(RuntimeEnvironment.getApplication());
    }

    /** The URLs the app reports requesting, in order (its own log, password hidden). */
    static List<String> requestUrls() {
        List<String> urls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Request Manager")) {
            // Strips the prefix. The rest starts with the path followed by a space, which
            // requested relies on.
            if (item.msg.startsWith("Attempting Connection ")) urls.add(item.msg.substring("Attempting Connection ".length()));
        }
        return urls;
    }

    /** Which of the given paths were requested, in the order of the requests. */
    static List<String> requested(String... paths) {
        List<String> seen = new ArrayList<>();
        for (String url : requestUrls()) {
            // The trailing space stops a path from matching a longer one that shares its start.
            // For example, "/mwa_ws/user.svc/token ..." adds only the token path, and one URL adds
            // each path it starts with.
            for (String p : paths) if (url.startsWith(p + " ")) seen.add(p);
        }
        return seen;
    }

    private static int closedPort() throws Exception {
        // Port 0 asks the system for a free port. The socket closes when the try block ends, so
        // nothing listens there afterwards.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Lets time pass: moves the stored time of the last good login back. */
    private static void lastGoodLoginHoursAgo(int hours) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putLong("last_login_date", System.currentTimeMillis() / 1000 - hours * 3600L).commit();
    }
}
