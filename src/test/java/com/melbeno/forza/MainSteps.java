package com.melbeno.forza;

import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import forza.stub.ForzaStubServer;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Steps on the main screen shared by its tests: the call list, and the dispatch office's changes on the service. */
final class MainSteps {
    private MainSteps() {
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

    static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
