package com.melbeno.forza;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.melbeno.forza.util.PreferenceHelper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Steps of the inventory, part search and transfer jobs: drawer pages, list rows, and screens started for a
 * result whose result goes back to the screen that started them.
 */
public abstract class PartsJobTestBase extends ForzaTestBase {

    /** Signs in, lets the start-up refresh service load the stock and the technicians, and taps the drawer row of the page. */
    protected ActivityController<ForzaMain> openPage(String user, String password, int drawerIndex) throws Exception {
        ActivityController<ForzaMain> main = signIn(user, password);
        runStartedServices();
        waitForStockAndTechs();
        tapDrawerItem(main.get(), drawerIndex);
        return main;
    }

    /** Ids (entry names) of the action bar items a screen shows. */
    protected static List<String> visibleActions(Activity a) {
        settle(50);
        Menu m = ((Toolbar) a.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < m.size(); i++) {
            if (m.getItem(i).isVisible()) shown.add(a.getResources().getResourceEntryName(m.getItem(i).getItemId()));
        }
        return shown;
    }

    /** Laid-out row of a list whose view with the given tag or id shows the text; fails when there is none. */
    protected static int rowWith(ListView list, String tag, String text) {
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewWithTag(tag);
            if (t != null && t.getText().toString().equals(text)) return i;
        }
        throw new AssertionError("no row with " + tag + " = " + text);
    }

    protected static String rowTag(ListView list, int row, String tag) {
        shadowOf(list).populateItems();
        return ((TextView) list.getChildAt(row).findViewWithTag(tag)).getText().toString();
    }

    /** Starts the screen the given one asked for, as the device does. */
    protected static <T extends Activity> ActivityController<T> startNext(Activity from, Class<T> target) {
        return Robolectric.buildActivity(target, nextStarted(from, target)).setup();
    }

    /** Waits until the screen closes by itself, then hands its result to the screen that started it. */
    protected static int closeInto(ActivityController<? extends Activity> child, Activity parent) {
        waitUntil(child.get().getClass().getSimpleName() + " closing", () -> child.get().isFinishing());
        int result = shadowOf(child.get()).getResultCode();
        shadowOf(parent).receiveResult(child.getIntent(), result, shadowOf(child.get()).getResultIntent());
        child.pause().stop().destroy();
        return result;
    }

    /** A request the tech's session makes elsewhere (e.g. on another device) to the service. */
    protected void serviceGet(String path) throws Exception {
        PreferenceHelper prefs = new PreferenceHelper(RuntimeEnvironment.getApplication());
        URL url = new URL("http://" + serverAddress() + path + "&user=" + prefs.getUserName() + "&source=" + prefs.getUserToken());
        HttpURLConnection http = (HttpURLConnection) url.openConnection();
        assertEquals(200, http.getResponseCode());
        http.getInputStream().readAllBytes();
        http.disconnect();
    }

    protected static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
