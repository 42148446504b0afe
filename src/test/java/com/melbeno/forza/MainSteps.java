package com.melbeno.forza;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import forza.stub.ForzaStubServer;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Steps on the main screen shared by this tests: the drawer, the action bar menu, the call list. */
final class MainSteps {
    private MainSteps() {
    }

    /** Opens the drawer and returns the row at the adapter position (0 is the greeting header). */
    static View drawerRow(ForzaMain main, int position) {
        RecyclerView rv = main.findViewById(R.id.RecyclerView);
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(rv);
        rv.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    static void tapDrawerRow(ForzaMain main, int position) {
        drawerRow(main, position).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Picks an item of the action bar's menu (the activity's and the showing page's items). */
    static void pick(ForzaMain main, int itemId) {
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar toolbar = main.findViewById(R.id.tool_bar);
        assertTrue(toolbar.getMenu().findItem(itemId).isVisible());
        // (the app's onOptionsItemSelected returns false even for the items it handles)
        toolbar.getMenu().performIdentifierAction(itemId, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ListView callList(ForzaMain main) {
        return main.findViewById(R.id.call_list_view);
    }

    /** Call ids in the order the call list shows them. */
    static List<String> shownCalls(ForzaMain main) {
        ListView list = callList(main);
        List<String> ids = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            ids.add(String.valueOf(list.getAdapter().getItemId(i)));
        }
        return ids;
    }

    static void waitForCalls(ForzaMain main, List<String> ids) {
        ForzaTestBase.waitUntil("the call list showing " + ids, () -> shownCalls(main).containsAll(ids) && shownCalls(main).size() == ids.size());
    }

    /** The dispatch office's side: the manager tech2 forwards a call to another technician on the service. */
    static void forwardOnService(ForzaStubServer server, String callId, String fromEmp, String toEmp) throws Exception {
        managerAction(server, "forward", "callid=" + callId + "&from_employee=" + fromEmp + "&to_employee=" + toEmp);
    }

    private static void managerAction(ForzaStubServer server, String action, String params) throws Exception {
        String base = "http://127.0.0.1:" + server.getPort();
        String login = get(base + "/mwa_ws/user.svc/login?user=tech2&enc_pwd=pass2");
        String token = login.substring(login.indexOf("<SessionID>") + 11, login.indexOf("</SessionID>"));
        String reply = get(base + "/mwa_ws/service.svc/" + action + "?user=tech2&source=" + token + "&" + params);
        assertTrue(reply, reply.contains("Code=\"0\""));
    }

    private static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
