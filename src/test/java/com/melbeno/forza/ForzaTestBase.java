package com.melbeno.forza;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melbeno.forza.adapter.DrawerRecyclerViewAdapter;
import com.melbeno.forza.call.close.Complete;
import com.melbeno.forza.call.close.CompleteGeneralFragment;
import com.melbeno.forza.database.AbstractTable;
import com.melbeno.forza.database.DatabaseHelper;
import com.melbeno.forza.database.ItemTable;
import com.melbeno.forza.database.ServiceCallTable;
import com.melbeno.forza.database.TechsTable;
import com.melbeno.forza.transport.RequestQueue;
import com.melbeno.forza.util.DatePickerFragment;
import com.melbeno.forza.util.SystemLog;
import com.melbeno.forza.util.TimePickerFragment;

import java.net.URL;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.provider.FirebaseInitProvider;

import forza.stub.ForzaStubServer;
import me.leolin.shortcutbadger.ShortcutBadger;
import okhttp3.OkHttpClient;
import okhttp3.OkUrlFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * Common ground of the tests: the device's HTTP stack, the web-service stand-in on a free port of this machine,
 * and the steps a person takes to reach the app's screens (add an account that points at the stand-in, sign in) and
 * to move on them (drawer rows, action bar menus).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ForzaTestBase {
    protected static final String USER = "tech1";
    protected static final String PASSWORD = "pass1";
    protected static final String EMP_ID = "101";

    protected ForzaStubServer server;

    private static boolean urlFactoryInstalled;
    private static OkHttpClient deviceHttp;

    /** Android's HttpURLConnection is OkHttp's; the JVM's one, which Robolectric leaves in place, is not. */
    public static synchronized void installDeviceHttp() {
        if (urlFactoryInstalled) return;
        try {
            OkHttpClient client = new OkHttpClient();
            URL.setURLStreamHandlerFactory(new OkUrlFactory(client));
            deviceHttp = client;
        } catch (Error alreadySet) {
            // set once per JVM: an earlier sandbox did it
        }
        urlFactoryInstalled = true;
    }

    /**
     * On a device the app's statics and threads end with its process; in one JVM they would reach the next test.
     * Ended after every @After (stopping the app there still logs through the tables): the request threads are
     * stopped and waited for, so none posts its result into the next test, then the statics are set back to the
     * values a new process starts with.
     */
    @Rule
    public final ExternalResource freshProcess = new ExternalResource() {
        @Override
        protected void after() {
            endBackgroundWork();
            ReflectionHelpers.setStaticField(RequestQueue.class, "_requestQueue", null);
            ReflectionHelpers.setStaticField(DatabaseHelper.class, "mInstance", null);
            for (String name : new String[] {"db", "helper", "context"}) {
                ReflectionHelpers.setStaticField(AbstractTable.class, name, null);
            }
            ForzaApp.fCurrentActivity = null;
            ForzaApp.fCurrentLocation = null;
            ForzaApp.fAppStarted = false;
            ForzaApp.fBuildingTokenPool = false;
            ForzaApp.queueManager = null;
            ForzaApp.initialDialogue = null;
            ForzaApp.itrStallDialogue = null;
            ForzaApp.fHubConnection = null;
            LoginMenu.pDialog = null;
            DrawerRecyclerViewAdapter.selected_item = 0;
            ServiceCallTable.ORDER_BASE = "";
            CompleteGeneralFragment.needsToUpdateCloseStatus = false;
            Complete.needsToResolveNestedFragmentResult = false;
            ReflectionHelpers.setStaticField(DatePickerFragment.class, "mCalendar", null);
            ReflectionHelpers.setStaticField(TimePickerFragment.class, "mCalendar", null);
            ReflectionHelpers.setStaticField(SystemLog.class, "init", true);
            // receivers of this test's activities, which were never destroyed
            ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
            FirebaseInstanceId.clearInstancesForTest();
            FirebaseApp.clearInstancesForTest();
            for (String name : new String[] {"sIsBadgeCounterSupported", "sShortcutBadger", "sComponentName"}) {
                ReflectionHelpers.setStaticField(ShortcutBadger.class, name, null);
            }
            if (deviceHttp != null) deviceHttp.connectionPool().evictAll();
        }
    };

    /** Stops the request queue's worker and the queue manager's timer and waits until they and all AsyncTasks are done. */
    private static void endBackgroundWork() {
        RequestQueue queue = ReflectionHelpers.getStaticField(RequestQueue.class, "_requestQueue");
        if (queue != null) {
            queue.stopAllRequests();
            awaitEnd("the request queue's worker", () -> {
                Thread worker = ReflectionHelpers.getField(queue, "mReqEx");
                return worker == null || !worker.isAlive();
            });
        }
        if (ForzaApp.queueManager != null) {
            ScheduledThreadPoolExecutor timer = ReflectionHelpers.getField(ForzaApp.queueManager, "queueTimer");
            if (timer != null) {
                timer.shutdownNow();
                awaitEnd("the queue manager's timer", timer::isTerminated);
            }
        }
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        Object serial = AsyncTask.SERIAL_EXECUTOR;
        awaitEnd("the AsyncTasks", () -> {
            synchronized (serial) {
                if (ReflectionHelpers.getField(serial, "mActive") != null
                        || !((Collection<?>) ReflectionHelpers.getField(serial, "mTasks")).isEmpty()) return false;
            }
            return pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
        });
    }

    private static void awaitEnd(String what, BooleanSupplier ended) {
        long deadline = System.currentTimeMillis() + 60000;
        while (!ended.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) fail("still running after the test: " + what);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    @Before
    public void startServer() throws Exception {
        // a device's spinner reports its selection after layout, not inside setSelection as Robolectric's does
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        installDeviceHttp();
        startDeviceProviders();
        setWifiConnected(true);
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        server = ForzaStubServer.start(0, ForzaStubServer.DEFAULT_DATA);
    }

    /** A device creates the manifest's init providers at process start; Robolectric only creates those that are queried. */
    public static void startDeviceProviders() {
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.melbeno.forza.firebaseinitprovider");
    }

    /** The device's networks as a phone reports them: WIFI (connected or not) and MOBILE (not connected). */
    public static void setWifiConnected(boolean connected) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, "WIFI", connected));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, "MOBILE", false));
        shadowOf(cm).setActiveNetworkInfo(connected ? cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI) : null);
    }

    private static NetworkInfo network(int type, String name, boolean connected) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, connected);
        ReflectionHelpers.setField(info, "mTypeName", name);
        return info;
    }

    @After
    public void stopServer() throws Exception {
        if (server != null) server.stop();
        // On a device the process ends with the app; in one JVM its statics carry over to the next test.
        ForzaApp.stopAutoRefreshService();
        ForzaApp.stopApplication();
    }

    /** The stand-in's address as a person types it into an account: host:port. */
    protected String serverAddress() {
        return "127.0.0.1:" + server.getPort();
    }

    /** Runs the main looper until the condition holds, letting the request threads work meanwhile. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) fail("timed out waiting for " + what);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Lets background work that nobody waits for run for a while, delivering its results. */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper's work that is due. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The drawer row of the item with this id (row 0 is the header), scrolled into view. */
    protected static View drawerRow(ForzaMain main, int itemId) {
        RecyclerView drawer = main.findViewById(R.id.RecyclerView);
        drawer.scrollToPosition(itemId + 1);
        idle();
        RecyclerView.ViewHolder row = drawer.findViewHolderForAdapterPosition(itemId + 1);
        assertNotNull("drawer row of item " + itemId, row);
        return row.itemView;
    }

    protected static void tapDrawerItem(ForzaMain main, int itemId) {
        drawerRow(main, itemId).performClick();
        idle();
    }

    /** The menu of the screen's action bar (ForzaMain's toolbar, another screen's window action bar) as it shows now. */
    protected static Menu actionBarMenu(Activity screen) {
        idle();
        return findFirst(screen.getWindow().getDecorView(), Toolbar.class).getMenu();
    }

    /** Picks an item the screen's action bar offers (also one inside a sub-menu), as a tap on it does. */
    protected static void pickMenuItem(Activity screen, int itemId) {
        Menu menu = actionBarMenu(screen);
        MenuItem item = menu.findItem(itemId);
        assertNotNull("menu item " + screen.getResources().getResourceEntryName(itemId), item);
        assertTrue(item.getTitle() + " is offered", item.isVisible() && item.isEnabled());
        menu.performIdentifierAction(itemId, 0);
        idle();
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    /** A text of a laid-out row of a list. */
    protected static String rowText(ListView list, int row, int id) {
        shadowOf(list).populateItems();
        return text(list.getChildAt(row), id);
    }

    /** The alert dialog on top, still showing. */
    protected static AlertDialog shownAlert() {
        idle();
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof AlertDialog && shown.get(i).isShowing()) return (AlertDialog) shown.get(i);
        }
        throw new AssertionError("no alert shown");
    }

    /** The message of the alert dialog shown last, or null when the dialog shown last is no alert or is gone. */
    protected static String alertMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing() || d instanceof ProgressDialog) return null;
        TextView message = d.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /** Waits for an alert whose message starts with this text; returns the message. */
    protected static String waitForDialog(String start) {
        String[] message = new String[1];
        waitUntil("a dialog saying " + start, () -> (message[0] = alertMessage()) != null && message[0].startsWith(start));
        return message[0];
    }

    /** Presses a button (DialogInterface.BUTTON_*) of the dialog shown last, AppCompat or framework, once it shows. */
    protected static void pressDialogButton(int which) {
        View[] button = new View[1];
        waitUntil("a dialog button", () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            button[0] = d == null || !d.isShowing() ? null : d instanceof AlertDialog
                    ? ((AlertDialog) d).getButton(which) : ((androidx.appcompat.app.AlertDialog) d).getButton(which);
            return button[0] != null && button[0].getVisibility() == View.VISIBLE;
        });
        button[0].performClick();
        idle();
    }

    /** Taps the button that opens a date picker and sets the date in it (month from 0). */
    protected static void pickDate(View button, int year, int month, int day) {
        button.performClick();
        idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Taps the button that opens a time picker and sets the time in it. */
    protected static void pickTime(View button, int hour, int minute) {
        button.performClick();
        idle();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    protected ActivityController<LoginMenu> startLoginMenu() {
        return Robolectric.buildActivity(LoginMenu.class).setup();
    }

    /** "New account" on the sign-in screen: types user name and server into the dialog and confirms. */
    protected void addAccount(LoginMenu login, String user, String server) {
        login.findViewById(R.id.login_new_account).performClick();
        idle();
        fillAccountDialog(user, server);
    }

    /** The user name and server fields of the account dialog on screen. */
    protected static EditText[] accountDialogFields() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("the account dialog", dialog);
        LinearLayout fields = (LinearLayout) findFirst(dialog.getWindow().getDecorView(), EditText.class).getParent();
        return new EditText[] {(EditText) fields.getChildAt(0), (EditText) fields.getChildAt(1)};
    }

    /** Types user name and server into the account dialog on screen and confirms. */
    protected static void fillAccountDialog(String user, String server) {
        EditText[] fields = accountDialogFields();
        fields[0].setText(user);
        fields[1].setText(server);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @SuppressWarnings("unchecked")
    protected static <T extends android.view.View> T findFirst(android.view.View v, Class<T> type) {
        if (type.isInstance(v)) return (T) v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                T found = findFirst(g.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Types the password and presses sign in. */
    protected void pressSignIn(LoginMenu login, String password) {
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        ((Button) login.findViewById(R.id.login_sign_in_btn)).performClick();
    }

    /** Waits until the given activity starts one of the given class (passing over others, e.g. permission requests). */
    protected static Intent nextStarted(Activity from, Class<? extends Activity> target) {
        Intent[] next = new Intent[1];
        waitUntil(from.getClass().getSimpleName() + " starting " + target.getSimpleName(), () -> {
            Intent i = shadowOf(from).getNextStartedActivity();
            if (i != null && i.getComponent() != null && i.getComponent().getClassName().equals(target.getName())) next[0] = i;
            return next[0] != null;
        });
        return next[0];
    }

    /** Asserts that the activity started no screen of the given class. */
    protected static void assertNothingStarted(Activity a, Class<? extends Activity> target) {
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) {
            assertTrue(i.toString(), i.getComponent() == null || !i.getComponent().getClassName().equals(target.getName()));
        }
    }

    /** Waits until the refresh started at sign-in has loaded the van stock and, after it, the technicians. */
    protected static void waitForStockAndTechs() {
        waitUntil("the van stock", () -> !ItemTable.getLocalList().isEmpty());
        waitUntil("the technicians", () -> DatabaseUtils.queryNumEntries(
                DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase(), TechsTable.TABLE_NAME) > 0);
    }

    /** Runs the services the app asked to start, as the device would (Robolectric only records the request). */
    @SuppressWarnings("unchecked")
    public static void runStartedServices() throws ClassNotFoundException {
        shadowOf(Looper.getMainLooper()).idle();
        Intent i;
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<? extends Service> c = (Class<? extends Service>) Class.forName(i.getComponent().getClassName());
            Robolectric.buildService(c, i).create().startCommand(0, 1);
        }
    }

    /** Signs in as a person does from a first start: adds the account, types the password, and opens ForzaMain. */
    protected ActivityController<ForzaMain> signIn(String user, String password) {
        ActivityController<LoginMenu> login = startLoginMenu();
        addAccount(login.get(), user, serverAddress());
        pressSignIn(login.get(), password);
        Intent main = nextStarted(login.get(), ForzaMain.class);
        ActivityController<ForzaMain> forzaMain = Robolectric.buildActivity(ForzaMain.class, main).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return forzaMain;
    }
}
