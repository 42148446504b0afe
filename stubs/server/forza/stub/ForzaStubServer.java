/*
 * ForzaStubServer: a stand-in for the app's field-service web service (the /mwa_ws/... and /managerview/... paths
 * the handlers in com.melbeno.forza.handler call), for running and testing the app here. It is not the real service.
 *
 * JDK only (com.sun.net.httpserver + DOM). The state is read from an XML data file (default stubs/server/data.xml)
 * and kept in memory; every reply is computed from that state and the request. Element names in the data file are
 * the names the app parses; attributes there are server-side only and never sent.
 *
 * Run alone (JDK 17):  java stubs/server/forza/stub/ForzaStubServer.java [port] [data-file]
 * In-process:          ForzaStubServer s = ForzaStubServer.start(0, Paths.get("stubs/server/data.xml")); ... s.stop();
 *
 * Wire rules (see the API notes): paths match case-insensitively; the six POSTs carry a raw XML body; identity comes
 * from the `source` token; a bad token gets HTTP 401 with <Result Code="64">; every other reply is HTTP 200, compact
 * XML, with integer Code and a Message on the result node, and empty elements left out.
 */
package forza.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class ForzaStubServer {

    public static final String VERSION = "2.5.23";
    public static final Path DEFAULT_DATA = Paths.get("stubs/server/data.xml");
    private static final String INVALID_TOKEN = "<Result Code=\"64\" Message=\"Invalid Session ID\"/>";
    private static final String MANAGER_VIEW = "/managerview/technicians/";

    private final HttpServer http;
    private final ExecutorService pool;
    private final Element root;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> tokens = new HashMap<>();              // token -> login name
    private final Map<String, List<String>> posts = new HashMap<>();         // last path segment -> raw bodies
    private final Map<String, String> closeBodies = new HashMap<>();         // call id -> raw CloseData
    private final Map<String, List<String>> eodReports = new HashMap<>();    // employee id -> raw TechEODEntry
    private boolean verbose;

    /** Thrown by a handler to answer with a status other than 200. */
    private static final class Reply extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final String xml;

        Reply(int status, String xml) {
            super(null, null, false, false);
            this.status = status;
            this.xml = xml;
        }
    }

    private ForzaStubServer(int port, Path dataFile) throws IOException {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setIgnoringComments(true);
            f.setCoalescing(true);
            root = f.newDocumentBuilder().parse(dataFile.toFile()).getDocumentElement();
        } catch (Exception e) {
            throw new IOException("Cannot read data file " + dataFile + ": " + e, e);
        }
        http = HttpServer.create(new InetSocketAddress(port), 0);
        pool = Executors.newCachedThreadPool();
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    public static ForzaStubServer start(int port, Path dataFile) throws IOException {
        return new ForzaStubServer(port, dataFile);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path data = args.length > 1 ? Paths.get(args[1]) : DEFAULT_DATA;
        ForzaStubServer s = start(port, data);
        s.verbose = true;
        System.out.println("Forza stub server on port " + s.getPort() + " with " + data);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    // ------------------------------------------------------------------------------------------------------------
    // Read accessors and test hooks

    /** Makes every issued token invalid, so the next request gets HTTP 401 (the app then renews its token). */
    public synchronized void expireTokens() {
        tokens.clear();
    }

    public synchronized boolean isValidToken(String token) {
        return tokens.containsKey(token);
    }

    public synchronized int callStatusId(String callId) {
        Element c = call(callId);
        return c == null ? 0 : statusId(c);
    }

    /** Status text, e.g. Open, Dispatched, Arrived, Closed, Parts Hold, Cancelled; null for an unknown call. */
    public synchronized String callStatus(String callId) {
        return callField(callId, "Status");
    }

    public synchronized String callAssignee(String callId) {
        Element c = call(callId);
        return c == null ? null : c.getAttribute("assignee");
    }

    /** Any stored field of a call by element name (e.g. DispDate, EtaDate, InternalSN); "" when not set. */
    public synchronized String callField(String callId, String tag) {
        Element c = call(callId);
        return c == null ? null : f(c, tag);
    }

    /** A comment the service keeps with a call without sending it back (cancelComment, forwardComment). */
    public synchronized String callComment(String callId, String name) {
        Element c = call(callId);
        return c == null ? null : c.getAttribute(name);
    }

    /** Call ids get_call_list currently returns for this employee. */
    public synchronized List<String> callIds(String employeeId) {
        List<String> ids = new ArrayList<>();
        for (Element c : listedCalls(employeeId)) ids.add(f(c, "CallID"));
        return ids;
    }

    public synchronized String closeBody(String callId) {
        return closeBodies.get(callId);
    }

    public synchronized List<String> eodReports(String employeeId) {
        return new ArrayList<>(eodReports.getOrDefault(employeeId, List.of()));
    }

    /** Raw bodies posted to a path, by its last segment: close, end_of_day, add_activity, add_service_call, ... */
    public synchronized List<String> posts(String lastSegment) {
        return new ArrayList<>(posts.getOrDefault(lastSegment.toLowerCase(Locale.ROOT), List.of()));
    }

    /** Status code of a transfer (I, z, V, R, A, d, x, c, zzr) or "closed" once confirmed/completed; null if unknown. */
    public synchronized String transferStatus(String docNum) {
        Element t = transfer(docNum);
        return t == null ? null : f(t, "Status");
    }

    public synchronized String password(String userName) {
        Element u = user(userName);
        return u == null ? null : u.getAttribute("password");
    }

    public synchronized double stockQty(String warehouseCode, String partNumber) {
        Element w = warehouse(warehouseCode);
        Element s = w == null ? null : stock(w, partNumber, false);
        return s == null ? 0 : qty(s);
    }

    public synchronized int activityCount(String jobCallId) {
        Element j = find("JobQueues", "CallID", jobCallId);
        Element a = j == null ? null : kid(j, "ActivityEntries");
        return a == null ? 0 : kids(a, "ActivityEntry").size();
    }

    // ------------------------------------------------------------------------------------------------------------
    // HTTP

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String xml;
        String path = ex.getRequestURI().getPath();
        String key = path.toLowerCase(Locale.ROOT);
        try {
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String host = ex.getRequestHeaders().getFirst("Host");
            synchronized (this) {
                xml = route(key, path, q, body, host);
            }
        } catch (Reply r) {
            status = r.status;
            xml = r.xml;
        } catch (Exception e) {
            e.printStackTrace();
            xml = err("Result", "Server error: " + e);
        }
        if (verbose) System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status);
        byte[] out = ("<?xml version=\"1.0\" encoding=\"utf-8\"?>" + xml).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private String route(String key, String path, Map<String, String> q, String body, String host) {
        if (!body.isEmpty()) posts.computeIfAbsent(key.substring(key.lastIndexOf('/') + 1), k -> new ArrayList<>()).add(body);
        switch (key) {
            case "/mwa_ws/service.svc/version":
                return result("Result", 0, VERSION, "");
            case "/mwa_ws/user.svc/login":
                return login(q);
            case "/mwa_ws/user.svc/token":
                return token(q);
            case "/mwa_ws/user.svc/logout":
                tokens.remove(q.getOrDefault("source", ""));
                return ok("Result", "");
            default:
                break;
        }
        Element user = user(tokens.get(q.getOrDefault("source", "")));
        if (user == null) throw new Reply(401, INVALID_TOKEN);
        String emp = f(user, "EmployeeID");
        if (key.startsWith(MANAGER_VIEW)) return techViewModels(user, path.substring(MANAGER_VIEW.length()), q, host);
        switch (key) {
            case "/mwa_ws/user.svc/validate_token":
                return ok("ValidateTokenListResult", "");
            case "/mwa_ws/user.svc/change_password": {
                String pwd = q.getOrDefault("new_enc_pwd", "");
                if (pwd.isEmpty()) return err("Result", "The new password is empty");
                user.setAttribute("password", pwd);
                return ok("Result", "Password changed");
            }
            case "/mwa_ws/user.svc/get_tech_list":
                return records("TechListResult", "Technicians", "TechRecord", t -> true);
            case "/mwa_ws/service.svc/get_call_list":
                return callList(q.getOrDefault("assignee", emp));
            case "/mwa_ws/service.svc/dispatch":
            case "/mwa_ws/service.svc/arrive":
            case "/mwa_ws/service.svc/undispatch":
            case "/mwa_ws/service.svc/cancel":
            case "/mwa_ws/service.svc/forward":
            case "/mwa_ws/service.svc/set_eta":
            case "/mwa_ws/service.svc/retag_equipment":
            case "/mwa_ws/service.svc/receive_parts":
                return callAction(key.substring(key.lastIndexOf('/') + 1), user, q);
            case "/mwa_ws/service.svc/close":
                return close(user, body);
            case "/mwa_ws/service.svc/get_call_history":
                return callHistory(q);
            case "/mwa_ws/service.svc/end_of_day":
                return endOfDay(emp, body);
            case "/mwa_ws/service.svc/get_job_list": {
                String assignee = q.getOrDefault("assignee", emp);
                return records("JobListResult", "JobQueues", "JobRecord", j -> assignee.equals(j.getAttribute("assignee")));
            }
            case "/mwa_ws/service.svc/add_activity":
                return addActivity(user, body);
            case "/mwa_ws/service.svc/get_tech_status":
                return techStatus(q.getOrDefault("tech", ""));
            case "/mwa_ws/service.svc/add_service_call":
                return addServiceCall(body);
            case "/mwa_ws/partners.svc/get_active_customers": {
                String s = q.getOrDefault("search_text", "");
                return records("BusinessPartnerResult", "Customers", "BusinessPartner", b -> matches(b, s));
            }
            case "/mwa_ws/warranties/equipmentcard/get_equipment_cards": {
                String customer = q.get("customer"), s = q.getOrDefault("search_text", "");
                return records("EquipmentCardResult", "EquipmentCards", "EquipmentCard",
                        e -> customer != null ? customer.equalsIgnoreCase(f(e, "Customer")) : matches(e, s));
            }
            case "/mwa_ws/warranties/equipmentcard/get_equipment_service_contracts": {
                String customer = q.getOrDefault("customer", ""), ins = q.getOrDefault("insID", "");
                return records("ServiceContractResult", "ServiceContracts", "ServiceContract",
                        c -> customer.equalsIgnoreCase(c.getAttribute("customer"))
                                && (c.getAttribute("insids").isBlank() || words(c.getAttribute("insids")).contains(ins)));
            }
            case "/mwa_ws/warranties/equipmentcard": {
                Set<String> ids = new HashSet<>();
                q.forEach((k, v) -> { if (k.toLowerCase(Locale.ROOT).startsWith("insids")) ids.add(v); });
                return records("WarrantyResult", "Warranties", "WarrantyRecord", w -> ids.contains(f(w, "InsID")));
            }
            case "/mwa_ws/inventory.svc/get_user_inventory":
                return inventory(q.getOrDefault("employee_id", emp));
            case "/mwa_ws/inventory.svc/part_search":
                return partSearch(q.getOrDefault("search", ""));
            case "/mwa_ws/inventory.svc/get_part_inventory_locations":
                return partLocations(emp, q);
            case "/mwa_ws/inventory.svc/get_supplies":
                return supplies(emp, q);
            case "/mwa_ws/inventory.svc/warehouse_inventory_search":
                return warehouseSearch(q.getOrDefault("search", ""), q.getOrDefault("warehouse_code", ""));
            case "/mwa_ws/inventory.svc/get_warehouse_locations":
                return warehouseLocations(emp, q);
            case "/mwa_ws/inventory.svc/serial_number_validation":
                return serialValidation(q);
            case "/mwa_ws/inventory.svc/get_inventory_transfers":
                return transfers(user);
            case "/mwa_ws/inventory.svc/update_transfer_request":
            case "/mwa_ws/inventory.svc/update_whse_request":
                return updateTransfer(user, key.endsWith("update_whse_request"), q);
            case "/mwa_ws/inventory.svc/whse_transfer_request":
                return warehouseTransferRequest(body);
            case "/mwa_ws/inventory.svc/add_transfer_request":
                return techTransferRequest(body);
            default:
                throw new Reply(404, err("Result", "Unknown path " + path));
        }
    }

    // ------------------------------------------------------------------------------------------------------------
    // Users and tokens

    private String login(Map<String, String> q) {
        Element u = user(q.get("user"));
        if (u == null || !u.getAttribute("password").equals(q.getOrDefault("enc_pwd", ""))) {
            return err("LoginResult", "Invalid user name or password");
        }
        StringBuilder sb = new StringBuilder();
        el(sb, "SessionID", newToken(u));
        for (Element k : kids(u)) write(sb, k, k.getTagName());      // plain fields first, then the lists
        for (Element k : kids(sec("LoginLists"))) write(sb, k, k.getTagName());
        sb.append("<WarehouseKV>");
        for (Element w : kids(sec("Warehouses"))) {
            sb.append("<KeyValue>");
            el(sb, "Key", w.getAttribute("code"));
            el(sb, "Value", f(w, "Location"));
            sb.append("</KeyValue>");
        }
        sb.append("</WarehouseKV>");
        return result("LoginResult", 0, "", sb);
    }

    private String token(Map<String, String> q) {
        Element u = user(q.get("user"));
        if (u == null || !u.getAttribute("password").equals(q.getOrDefault("enc_pwd", ""))) {
            return err("ServerToken", "Invalid user name or password");
        }
        return result("ServerToken", 0, "", el(new StringBuilder(), "AccessToken", newToken(u)));
    }

    private String newToken(Element user) {
        byte[] b = new byte[24];
        random.nextBytes(b);
        String t = Base64.getUrlEncoder().withoutPadding().encodeToString(b);
        tokens.put(t, user.getAttribute("name"));
        return t;
    }

    private Element user(String name) {
        if (name == null) return null;
        for (Element u : kids(sec("Users"), "User")) if (u.getAttribute("name").equalsIgnoreCase(name)) return u;
        return null;
    }

    private static boolean isManager(Element user) {
        return f(user, "U_mngr_view").equalsIgnoreCase("Y");
    }

    private String fullName(String emp) {
        Element t = find("Technicians", "EmpNumber", emp);
        return t == null ? emp : (f(t, "FirstName") + " " + f(t, "LastName")).trim();
    }

    // ------------------------------------------------------------------------------------------------------------
    // Service calls

    private Element call(String id) {
        return find("Calls", "CallID", id);
    }

    private List<Element> listedCalls(String emp) {
        List<Element> l = new ArrayList<>();
        for (Element c : kids(sec("Calls"))) {
            if (emp.equals(c.getAttribute("assignee")) && c.getAttribute("done").isEmpty()) l.add(c);
        }
        return l;
    }

    private String callList(String assignee) {
        StringBuilder sb = new StringBuilder();
        for (Element c : listedCalls(assignee)) {
            String ins = f(c, "InsId");
            if (!ins.isEmpty()) set(c, "WarrantyCount", String.valueOf(kids(sec("Warranties")).stream().filter(w -> ins.equals(f(w, "InsID"))).count()));
            write(sb, c, "CallRecord");
        }
        return result("CallListResult", 0, "", sb);
    }

    private static int statusId(Element c) {
        return toInt(f(c, "StatusID"), 0);
    }

    private static void status(Element c, int id, String name) {
        set(c, "StatusID", String.valueOf(id));
        set(c, "Status", name);
    }

    private static void clearVisit(Element c) {
        for (String t : new String[] {"DispDate", "EtaDate", "EtaRange", "ArriveDate"}) if (kid(c, t) != null) set(c, t, "");
    }

    private String callAction(String action, Element user, Map<String, String> q) {
        String emp = f(user, "EmployeeID");
        String id = q.containsKey("callid") ? q.get("callid") : q.getOrDefault("call_id", "");
        Element c = call(id);
        if (c == null) return err("Result", "Service call " + id + " not found");
        String owner = c.getAttribute("assignee");
        String done = c.getAttribute("done");
        int st = statusId(c);
        String sched = q.getOrDefault("scheduleId", "");
        if (!sched.isEmpty() && !sched.equals("-1") && !sched.equals(f(c, "ScheduleID"))) {
            return err("Result", "Schedule " + sched + " not found for service call " + id);
        }
        if (action.equals("forward")) {
            String from = q.getOrDefault("from_employee", emp), to = q.getOrDefault("to_employee", "");
            if (owner.equals(to) && done.isEmpty()) return ok("Result", "");
            if (!done.isEmpty()) return err("Result", "Service call can't be forwarded");
            if (!owner.equals(from)) return err("Result", "Service call " + id + " is not assigned to " + from);
            if (!from.equals(emp) && !isManager(user)) return err("Result", "Not allowed to forward this service call");
            if (find("Technicians", "EmpNumber", to) == null) return err("Result", "Technician " + to + " not found");
            c.setAttribute("assignee", to);
            c.setAttribute("forwardComment", q.getOrDefault("message", ""));
            status(c, -3, "Open");
            clearVisit(c);
            return ok("Result", "");
        }
        if (!owner.equals(emp) && !isManager(user)) return err("Result", "Service call " + id + " is not assigned to you");
        switch (action) {
            case "dispatch": {
                if (st == 3 && done.isEmpty()) return ok("Result", "");
                if (!done.isEmpty() || (st != -3 && st != 8)) return err("Result", "Service call can't be dispatched");
                long t = seconds(q.get("dispatch_time"));
                status(c, 3, "Dispatched");
                set(c, "DispDate", String.valueOf(t));
                set(c, "EtaDate", String.valueOf(t + 60L * toInt(q.get("travel_time"), 0)));
                return ok("Result", "");
            }
            case "arrive":
                if (st == 4 && done.isEmpty()) return ok("Result", "");
                if (!done.isEmpty() || st != 3) return err("Result", "Service call can't be arrived");
                status(c, 4, "Arrived");
                set(c, "ArriveDate", String.valueOf(seconds(q.get("arrive_time"))));
                return ok("Result", "");
            case "undispatch":
                if (st == -3 && done.isEmpty()) return ok("Result", "");
                if (!done.isEmpty() || (st != 3 && st != 4)) return err("Result", "Service call can't be undispatched");
                status(c, -3, "Open");
                clearVisit(c);
                return ok("Result", "");
            case "set_eta":
                if (!done.isEmpty()) return err("Result", "Service call " + id + " is closed");
                set(c, "EtaDate", String.valueOf(seconds(q.get("eta_time"))));
                set(c, "EtaRange", String.valueOf(toInt(q.get("eta_range"), 0)));
                return ok("Result", "");
            case "cancel":
                if (done.equals("cancelled")) return ok("Result", "");
                if (!done.isEmpty()) return err("Result", "Service call can't be cancelled");
                c.setAttribute("done", "cancelled");
                c.setAttribute("cancelComment", q.getOrDefault("message", ""));
                set(c, "Status", "Cancelled");
                return ok("Result", "");
            case "retag_equipment": {
                String old = f(c, "InternalSN"), now = q.getOrDefault("new_equip_id", "").trim();
                if (now.isEmpty()) return err("Result", "The new equipment id is empty");
                if (now.equals(old)) return ok("Result", "");
                Element other = find("EquipmentCards", "EquipID", now);
                if (other != null && !f(other, "insID").equals(f(c, "InsId"))) return err("Result", "Equipment id " + now + " is already in use");
                set(c, "InternalSN", now);
                Element card = find("EquipmentCards", "insID", f(c, "InsId"));
                if (card != null) set(card, "EquipID", now);
                if (!old.isEmpty()) {
                    for (Element h : kids(sec("CallHistory"))) if (old.equals(h.getAttribute("equipment"))) h.setAttribute("equipment", now);
                }
                return ok("Result", "");
            }
            case "receive_parts": {
                if (c.getAttribute("received").equals("Y")) return ok("Result", "");
                if (st != 8 || !done.isEmpty()) return err("Result", "Service call parts can't be received");
                String car = carStock(owner);
                Element pe = kid(c, "PartEntries");
                for (Element p : pe == null ? List.<Element>of() : kids(pe, "PartEntry")) {
                    if (!f(p, "Category").equalsIgnoreCase("PART ORDERED") || f(p, "Delivered").equals("Y")) continue;
                    put(car, f(p, "PartNumber"), toDouble(f(p, "Qty"), 1), f(p, "SerialNumber"));
                    set(p, "Delivered", "Y");
                }
                c.setAttribute("received", "Y");
                return ok("Result", "Parts received");
            }
            default:
                throw new IllegalStateException(action);
        }
    }

    private String close(Element user, String body) {
        String emp = f(user, "EmployeeID");
        Element d = parseLenient(body);
        String id = d != null ? f(d, "CallID") : regex(body, "CallID");
        Element c = call(id);
        if (c == null) return err("Result", "Service call " + id + " not found");
        int st = statusId(c);
        if (emp.equals(c.getAttribute("closedBy")) && closeBodies.containsKey(id) && (st == 5 || st == 7)) {
            return ok("Result", "Service call " + id + " closed");
        }
        if (!c.getAttribute("assignee").equals(emp)) return err("Result", "Service call " + id + " is not assigned to you");
        if (d == null) return err("Result", "Close data could not be read");
        if (st != 4 || !c.getAttribute("done").isEmpty()) return err("Result", "Service call can't be closed");
        Element pe = kid(d, "PartEntries");
        List<Element> parts = pe == null ? List.of() : kids(pe, "PartEntry");
        for (Element p : parts) {
            String cat = f(p, "Category");
            if ((cat.equals("PARTUSED") || cat.equals("SUPPLY")) && find("Items", "PartNumber", f(p, "PartNumber")) == null) {
                return err("Result", "Invalid part number " + f(p, "PartNumber"));
            }
        }
        String car = carStock(emp);
        for (Element p : parts) {
            String cat = f(p, "Category");
            double n = toDouble(f(p, "Qty"), 1);
            if (cat.equals("PARTUSED")) take(f(p, "LocationCode").isEmpty() ? car : f(p, "LocationCode"), f(p, "PartNumber"), n, f(p, "SerialNumber"));
            else if (cat.equals("SUPPLY") && f(p, "Delivered").equals("Y")) take(car, f(p, "PartNumber"), n, "");
        }
        long comp = seconds(f(d, "CompTime"));
        addHistory(c, d, emp, comp);
        closeBodies.put(id, body);
        c.setAttribute("closedBy", emp);
        if (f(d, "Status").equalsIgnoreCase("P")) {
            // Closed with parts ordered: the call stays with the technician on parts hold, with the ordered parts.
            status(c, 7, "Parts Hold");
            clearVisit(c);
            Element callParts = kid(c, "PartEntries");
            if (callParts == null) callParts = (Element) c.insertBefore(c.getOwnerDocument().createElement("PartEntries"), kid(c, "CoverageTypes"));
            for (Element p : parts) {
                if (!f(p, "Category").equals("PARTORDER")) continue;
                Element item = find("Items", "PartNumber", f(p, "PartNumber"));
                Element n = add(callParts, "PartEntry");
                leaf(n, "PartNumber", f(p, "PartNumber"));
                leaf(n, "Description", item == null ? f(p, "Note") : f(item, "Description"));
                leaf(n, "Qty", num(toDouble(f(p, "Qty"), 1)));
                if (item != null) for (String t : new String[] {"VendorNumber", "UOM", "Price", "Serialized"}) leaf(n, t, f(item, t));
                leaf(n, "Category", "PART ORDERED");
                leaf(n, "Note", f(p, "Note"));
                leaf(n, "Delivered", "N");
            }
        } else {
            status(c, 5, "Closed");
            c.setAttribute("done", "closed");
        }
        return ok("Result", "Service call " + id + " closed");
    }

    /** Adds a CallHistoryRecord for the closed visit, so it shows in get_call_history for the equipment. */
    private void addHistory(Element c, Element d, String emp, long comp) {
        Element h = add(sec("CallHistory"), "CallHistoryRecord");
        h.setAttribute("equipment", f(c, "InternalSN"));
        h.setAttribute("manufsn", f(c, "ManufSN"));
        h.setAttribute("item", f(c, "ItemCode"));
        leaf(h, "CallID", f(c, "CallID"));
        leaf(h, "UserId", emp);
        leaf(h, "Technician", fullName(emp));
        leaf(h, "CustomerName", f(c, "CustomerName"));
        leaf(h, "OpenDate", f(c, "OpenDate"));
        leaf(h, "CompDate", String.valueOf(comp));
        leaf(h, "Subject", f(c, "Subject"));
        leaf(h, "Remarks", f(c, "Description"));
        leaf(h, "Solution", lookup("SolutionKV", f(d, "ResolutionCode")));
        leaf(h, "Resolution", f(d, "Resolution"));
        for (String t : new String[] {"Priority", "CallType", "ProblemType"}) leaf(h, t, f(c, t));
        leaf(h, "ProblemSubType", f(c, "ProbSubType"));
        Element used = add(h, "PartEntries"), ordered = add(h, "OrderedParts"), meters = add(h, "MeterEntries");
        Element pe = kid(d, "PartEntries");
        for (Element p : pe == null ? List.<Element>of() : kids(pe, "PartEntry")) {
            String cat = f(p, "Category");
            Element item = find("Items", "PartNumber", f(p, "PartNumber"));
            Element n = add(cat.equals("PARTORDER") ? ordered : used, "PartEntry");
            leaf(n, "PartNumber", f(p, "PartNumber"));
            leaf(n, "Description", item == null ? f(p, "Note") : f(item, "Description"));
            leaf(n, "Qty", num(toDouble(f(p, "Qty"), 1)));
            leaf(n, "SerialNumber", f(p, "SerialNumber"));
            leaf(n, "Category", cat.equals("PARTORDER") ? "PART ORDERED" : "I");
        }
        Element le = kid(d, "LaborEntries");
        for (Element l : le == null ? List.<Element>of() : kids(le, "LaborEntry")) {
            Element n = add(used, "PartEntry");
            leaf(n, "PartNumber", f(l, "Type"));
            leaf(n, "Description", lookup("LaborList", f(l, "Type")));
            leaf(n, "Qty", num(Math.round(toDouble(f(l, "Duration"), 0) / 60.0 * 100) / 100.0));
            leaf(n, "Category", "L");
        }
        Element me = kid(d, "MeterEntries"), callMeters = kid(c, "MeterEntries");
        for (Element m : me == null ? List.<Element>of() : kids(me, "MeterEntry")) {
            Element n = add(meters, "MeterEntry");
            leaf(n, "Type", f(m, "Type"));
            if (callMeters != null) {
                for (Element cm : kids(callMeters)) if (f(cm, "Type").equals(f(m, "Type"))) leaf(n, "Name", f(cm, "Name"));
            }
            leaf(n, "Count", f(m, "Count"));
            leaf(n, "Copies", f(m, "Copies"));
        }
    }

    private String callHistory(Map<String, String> q) {
        String eq = q.getOrDefault("equipment", ""), ms = q.getOrDefault("man_serial", ""), item = q.getOrDefault("item", "");
        List<Element> l = new ArrayList<>();
        for (Element h : kids(sec("CallHistory"))) {
            boolean m = !eq.isEmpty() ? eq.equalsIgnoreCase(h.getAttribute("equipment"))
                    : !ms.isEmpty() && ms.equalsIgnoreCase(h.getAttribute("manufsn")) && (item.isEmpty() || item.equalsIgnoreCase(h.getAttribute("item")));
            if (m) l.add(h);
        }
        l.sort(Comparator.comparingLong((Element h) -> toLong(f(h, "CompDate"), 0)).reversed());
        StringBuilder sb = new StringBuilder();
        for (Element h : l) write(sb, h, "CallHistoryRecord");
        return result("CallHistoryResult", 0, "", sb);
    }

    private String addServiceCall(String body) {
        Element d = parseLenient(body);
        if (d == null) return err("Result", "Error adding service call: the data could not be read");
        Element bp = find("Customers", "bpId", f(d, "CustomerCode"));
        if (bp == null) return err("Result", "Error adding service call: customer " + f(d, "CustomerCode") + " not found");
        String tech = f(d, "Technician");
        if (find("Technicians", "EmpNumber", tech) == null) return err("Result", "Error adding service call: technician " + tech + " not found");
        if (f(d, "Subject").isEmpty()) return err("Result", "Error adding service call: the subject is empty");
        Element card = null;
        if (!f(d, "EquipmentCardId").isEmpty()) {
            card = find("EquipmentCards", "insID", f(d, "EquipmentCardId"));
            if (card == null) return err("Result", "Error adding service call: equipment " + f(d, "EquipmentCardId") + " not found");
        }
        long id = 0, sched = 0;
        for (Element c : kids(sec("Calls"))) {
            id = Math.max(id, toLong(f(c, "CallID"), 0));
            sched = Math.max(sched, toLong(f(c, "ScheduleID"), 0));
        }
        id++;
        Element c = add(sec("Calls"), "CallRecord");
        c.setAttribute("assignee", tech);
        c.setAttribute("customer", f(bp, "bpId"));
        c.setAttribute("origin", f(d, "Origin"));
        leaf(c, "CallID", String.valueOf(id));
        leaf(c, "ScheduleID", String.valueOf(sched + 1));
        status(c, -3, "Open");
        leaf(c, "Subject", f(d, "Subject"));
        leaf(c, "Description", f(d, "Remarks"));
        String p = f(d, "Priority");
        leaf(c, "Priority", p.equals("H") ? "High" : p.equals("L") ? "Low" : "Medium");
        leaf(c, "CallType", lookup("CallTypeKV", f(d, "CallType")));
        leaf(c, "ProblemType", lookup("ProblemTypeKV", f(d, "ProblemType")));
        leaf(c, "ProbSubType", lookup("ProblemSubTypeKV", f(d, "ProblemSubType")));
        leaf(c, "OpenDate", String.valueOf(System.currentTimeMillis() / 1000));
        leaf(c, "CustomerName", f(bp, "name"));
        leaf(c, "ContactName", f(bp, "CntctPrsn"));
        leaf(c, "Phone1", f(bp, "Telephone1"));
        if (card != null) {
            for (String t : new String[] {"Street", "Block", "City", "State", "ZipCode", "County"}) leaf(c, t, f(card, t));
            leaf(c, "MachineLocation", f(card, "Location"));
            for (String t : new String[] {"ItemCode", "ItemName", "Model"}) leaf(c, t, f(card, t));
            leaf(c, "InternalSN", f(card, "EquipID"));
            leaf(c, "ManufSN", f(card, "ManufSN"));
            leaf(c, "InsId", f(card, "insID"));
        } else {
            leaf(c, "Street", f(bp, "Address"));
            leaf(c, "City", f(bp, "City"));
            leaf(c, "State", f(bp, "State1"));
            leaf(c, "ZipCode", f(bp, "ZipCode"));
        }
        if (f(d, "ContractID").matches("\\d+")) leaf(c, "ContractID", f(d, "ContractID"));
        return ok("Result", "Service call " + id + " created");
    }

    // ------------------------------------------------------------------------------------------------------------
    // End of day, jobs, technicians

    private String endOfDay(String emp, String body) {
        Element d = parseLenient(body);
        if (d == null || !d.getTagName().equals("TechEODEntry") || f(d, "Date").isEmpty()) return err("Result", "The report could not be read");
        eodReports.computeIfAbsent(emp, k -> new ArrayList<>()).add(body);
        return ok("Result", "End of day report saved");
    }

    private String addActivity(Element user, String body) {
        Element d = parseLenient(body);
        if (d == null) return err("Result", "The activity could not be read");
        Element job = find("JobQueues", "CallID", f(d, "CallID"));
        if (job == null) return err("Result", "Job " + f(d, "CallID") + " not found");
        Element list = kid(job, "ActivityEntries");
        if (list == null) list = add(job, "ActivityEntries");
        Element a = add(list, "ActivityEntry");
        long start = seconds(f(d, "StartDate"));
        leaf(a, "CallID", f(d, "CallID"));
        leaf(a, "User", user.getAttribute("name"));
        for (String t : new String[] {"Type", "Details", "Notes"}) leaf(a, t, f(d, t));
        leaf(a, "StartDate", String.valueOf(start));
        leaf(a, "EndDate", f(d, "EndDate").isEmpty() ? String.valueOf(start) : f(d, "EndDate"));
        return ok("Result", "Activity added");
    }

    private String techStatus(String emp) {
        if (find("Technicians", "EmpNumber", emp) == null) {
            return "<TechStatusList>" + err("TechStatusRecord", "Technician " + emp + " not found") + "</TechStatusList>";
        }
        Element active = activeCall(emp);
        StringBuilder sb = new StringBuilder();
        el(sb, "EmpNumber", emp);
        el(sb, "Status", active == null ? "Available" : f(active, "Status"));
        if (active != null) {
            el(sb, "Customer", f(active, "CustomerName"));
            el(sb, "CustAddress", (f(active, "StreetNo") + " " + f(active, "Street")).trim());
            el(sb, "CustAddress2", (f(active, "Building") + " " + f(active, "Block")).trim());
            el(sb, "CustCity", f(active, "City"));
            el(sb, "CustState", f(active, "State"));
            el(sb, "CustZip", f(active, "ZipCode"));
            el(sb, "CustPhone", f(active, "Phone1"));
        }
        return "<TechStatusList>" + result("TechStatusRecord", 0, "", sb) + "</TechStatusList>";
    }

    /** The technician's arrived call, else the dispatched one, else null. */
    private Element activeCall(String emp) {
        Element dispatched = null;
        for (Element c : listedCalls(emp)) {
            if (statusId(c) == 4) return c;
            if (statusId(c) == 3 && dispatched == null) dispatched = c;
        }
        return dispatched;
    }

    private String techViewModels(Element user, String rest, Map<String, String> q, String host) {
        String[] parts = rest.split("/", 2);
        String filter = parts[0].toLowerCase(Locale.ROOT), text = parts.length > 1 ? parts[1].trim() : "";
        String node = "PagedResponseOfTechnicianViewModel";
        if (!filter.equals("all") && !filter.equals("ofmanager")) throw new Reply(404, err(node, "Unknown filter " + parts[0]));
        if (!isManager(user)) return result(node, 1, "Not allowed", "<TotalCount>0</TotalCount>");
        String emp = f(user, "EmployeeID");
        List<Element> techs = new ArrayList<>();
        for (Element t : kids(sec("Technicians"))) {
            String name = f(t, "FirstName") + " " + f(t, "LastName") + " " + f(t, "EmpNumber") + " " + userName(f(t, "EmpNumber"));
            if ((filter.equals("all") || emp.equals(t.getAttribute("manager")))
                    && name.toLowerCase(Locale.ROOT).contains(text.toLowerCase(Locale.ROOT))) techs.add(t);
        }
        int size = Math.max(1, toInt(q.get("PageSize"), 500)), page = Math.max(1, toInt(q.get("PageNumber"), 1));
        StringBuilder sb = new StringBuilder();
        el(sb, "TotalCount", techs.size());
        sb.append("<Items>");
        for (Element t : techs.subList(Math.min(techs.size(), (page - 1) * size), Math.min(techs.size(), page * size))) {
            String id = f(t, "EmpNumber");
            Element c = activeCall(id);
            sb.append("<TechnicianViewModel>");
            el(sb, "Id", id);
            el(sb, "FirstName", f(t, "FirstName"));
            el(sb, "LastName", f(t, "LastName"));
            el(sb, "FullName", fullName(id));
            el(sb, "UserName", userName(id));
            el(sb, "ContactNumber", f(t, "Phone"));
            el(sb, "CurrentServiceCallsCount", listedCalls(id).size());
            if (c != null) {
                el(sb, "CallId", f(c, "CallID"));
                el(sb, "ScheduleId", f(c, "ScheduleID"));
                el(sb, "StatusId", f(c, "StatusID"));
                el(sb, "StatusName", f(c, "Status"));
                el(sb, "CustomerCode", c.getAttribute("customer"));
                el(sb, "CustomerName", f(c, "CustomerName"));
                el(sb, "Address", (f(c, "StreetNo") + " " + f(c, "Street") + ", " + f(c, "City") + ", " + f(c, "State") + " " + f(c, "ZipCode")).trim());
            }
            sb.append("</TechnicianViewModel>");
        }
        sb.append("</Items>");
        if (page * size < techs.size()) {
            String seg = text.isEmpty() ? "" : "/" + URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20");
            String href = "http://" + (host == null ? "localhost:" + getPort() : host) + MANAGER_VIEW + filter + seg
                    + "?PageNumber=" + (page + 1) + "&PageSize=" + size;
            sb.append("<Links><Link>");
            el(sb, "Rel", "nextPage");
            el(sb, "Href", href);
            sb.append("</Link></Links>");
        }
        return result(node, 0, "", sb);
    }

    private String userName(String emp) {
        for (Element u : kids(sec("Users"), "User")) if (emp.equals(f(u, "EmployeeID"))) return u.getAttribute("name");
        return "";
    }

    // ------------------------------------------------------------------------------------------------------------
    // Inventory

    private Element warehouse(String code) {
        for (Element w : kids(sec("Warehouses"))) if (w.getAttribute("code").equalsIgnoreCase(code)) return w;
        return null;
    }

    private String carStock(String emp) {
        for (Element w : kids(sec("Warehouses"))) if (emp.equals(w.getAttribute("employee"))) return w.getAttribute("code");
        return "";
    }

    private static Element stock(Element w, String part, boolean create) {
        for (Element s : kids(w, "Stock")) if (s.getAttribute("part").equalsIgnoreCase(part)) return s;
        if (!create) return null;
        Element s = add(w, "Stock");
        s.setAttribute("part", part);
        s.setAttribute("qty", "0");
        return s;
    }

    private static double qty(Element s) {
        return toDouble(s.getAttribute("qty"), 0);
    }

    private double totalQty(String part) {
        double n = 0;
        for (Element w : kids(sec("Warehouses"))) {
            Element s = stock(w, part, false);
            if (s != null) n += qty(s);
        }
        return n;
    }

    private void take(String code, String part, double n, String serial) {
        Element w = warehouse(code);
        Element s = w == null ? null : stock(w, part, false);
        if (s == null) return;
        s.setAttribute("qty", num(Math.max(0, qty(s) - n)));
        for (Element k : kids(s, "Serial")) if (!serial.isEmpty() && text(k).equalsIgnoreCase(serial)) s.removeChild(k);
    }

    private void put(String code, String part, double n, String serial) {
        Element w = warehouse(code);
        if (w == null) return;
        Element s = stock(w, part, true);
        s.setAttribute("qty", num(qty(s) + n));
        if (!serial.isEmpty()) leaf(s, "Serial", serial);
    }

    /** A PartRecord from the catalog entry, with the given quantity and location (either may be null). */
    private static void partRecord(StringBuilder sb, Element item, Object qty, String location, boolean alternates) {
        sb.append("<PartRecord>");
        el(sb, "PartNumber", f(item, "PartNumber"));
        el(sb, "Description", f(item, "Description"));
        el(sb, "VendorNumber", f(item, "VendorNumber"));
        el(sb, "Qty", qty);
        el(sb, "UOM", f(item, "UOM"));
        el(sb, "Price", f(item, "Price"));
        el(sb, "Serialized", f(item, "Serialized"));
        el(sb, "LocationCode", location);
        Element alt = kid(item, "AlternateNumbers");
        if (alternates && alt != null) write(sb, alt, "AlternateNumbers");
        sb.append("</PartRecord>");
    }

    private String inventory(String emp) {
        Element w = warehouse(carStock(emp));
        StringBuilder sb = new StringBuilder();
        for (Element s : w == null ? List.<Element>of() : kids(w, "Stock")) {
            Element item = find("Items", "PartNumber", s.getAttribute("part"));
            if (item != null) partRecord(sb, item, num(qty(s)), w.getAttribute("code"), true);
        }
        return result("PartListResult", 0, "", sb);
    }

    private boolean itemMatches(Element item, String search) {
        String s = search.trim().toLowerCase(Locale.ROOT);
        if (s.isEmpty()) return true;
        Element alt = kid(item, "AlternateNumbers");
        String all = f(item, "PartNumber") + " " + f(item, "Description") + " " + f(item, "VendorNumber") + " " + (alt == null ? "" : text(alt));
        return all.toLowerCase(Locale.ROOT).contains(s);
    }

    private String partSearch(String search) {
        StringBuilder sb = new StringBuilder();
        for (Element item : kids(sec("Items"))) if (itemMatches(item, search)) partRecord(sb, item, num(totalQty(f(item, "PartNumber"))), null, false);
        return result("PartListResult", 0, "", sb);
    }

    private String partLocations(String emp, Map<String, String> q) {
        Element item = find("Items", "PartNumber", q.getOrDefault("part_number", ""));
        if (item == null) return err("PartDetailResult", "Part " + q.get("part_number") + " not found");
        double lat = toDouble(q.get("tech_lat"), Double.NaN), lon = toDouble(q.get("tech_long"), Double.NaN);
        String pn = f(item, "PartNumber"), own = carStock(emp);
        StringBuilder sb = new StringBuilder("<PartRecord>");
        for (String t : new String[] {"PartNumber", "Description"}) el(sb, t, f(item, t));
        el(sb, "Qty", num(totalQty(pn)));
        for (String t : new String[] {"Price", "VendorNumber", "UOM", "Serialized"}) el(sb, t, f(item, t));
        for (Element w : kids(sec("Warehouses"))) {
            Element s = stock(w, pn, false);
            if (s == null || qty(s) <= 0 || w.getAttribute("code").equals(own)) continue;
            sb.append("<PartLocation>");
            for (String t : new String[] {"PartNumber", "Description"}) el(sb, t, f(item, t));
            el(sb, "Qty", num(qty(s)));
            el(sb, "LocationCode", w.getAttribute("code"));
            for (String t : new String[] {"Location", "Address1", "Address2", "City", "State", "ZipCode", "Country"}) el(sb, t, f(w, t));
            for (String t : new String[] {"Price", "VendorNumber"}) el(sb, t, f(item, t));
            el(sb, "EmployeeId", w.getAttribute("employee").isEmpty() ? "-1" : w.getAttribute("employee"));
            if (!Double.isNaN(lat + lon)) el(sb, "Distance", Math.round(miles(lat, lon, w)));
            for (String t : new String[] {"UOM", "Serialized"}) el(sb, t, f(item, t));
            sb.append("</PartLocation>");
        }
        return result("PartDetailResult", 0, "", sb.append("</PartRecord>"));
    }

    private String supplies(String emp, Map<String, String> q) {
        Set<String> keys = new HashSet<>(Arrays.asList(q.getOrDefault("model", "").toUpperCase(Locale.ROOT), q.getOrDefault("item", "").toUpperCase(Locale.ROOT)));
        Element car = warehouse(carStock(emp));
        StringBuilder sb = new StringBuilder();
        for (Element item : kids(sec("Items"))) {
            if (words(item.getAttribute("supplyFor").toUpperCase(Locale.ROOT)).stream().noneMatch(keys::contains)) continue;
            Element s = car == null ? null : stock(car, f(item, "PartNumber"), false);
            partRecord(sb, item, num(s == null ? 0 : qty(s)), null, false);
        }
        return result("SupplyListResult", 0, "", sb);
    }

    private String warehouseSearch(String search, String code) {
        Element w = warehouse(code);
        if (w == null) return err("PartListResult", "Invalid warehouse code " + code);
        List<Element> hits = new ArrayList<>(), exact = new ArrayList<>();
        for (Element s : kids(w, "Stock")) {
            Element item = find("Items", "PartNumber", s.getAttribute("part"));
            if (item == null) continue;
            if (f(item, "PartNumber").equalsIgnoreCase(search.trim())) exact.add(s);
            else if (itemMatches(item, search)) hits.add(s);
        }
        StringBuilder sb = new StringBuilder();
        for (Element s : exact.isEmpty() ? hits : exact) {
            Element item = find("Items", "PartNumber", s.getAttribute("part"));
            sb.append("<PartRecord>");
            for (String t : new String[] {"PartNumber", "Description", "Price"}) el(sb, t, f(item, t));
            el(sb, "Qty", (long) qty(s));
            el(sb, "Serialized", f(item, "Serialized"));
            for (Element b : kids(s, "Bin")) {
                sb.append("<BinLocation>");
                el(sb, "AbsEntry", b.getAttribute("abs"));
                el(sb, "BinCode", b.getAttribute("code"));
                sb.append("</BinLocation>");
            }
            sb.append("</PartRecord>");
        }
        return result("PartListResult", 0, "", sb);
    }

    /** The warehouses and the asking technician's own car stock (the used-parts page can take parts from either). */
    private String warehouseLocations(String emp, Map<String, String> q) {
        double lat = toDouble(q.get("tech_lat"), Double.NaN), lon = toDouble(q.get("tech_long"), Double.NaN);
        List<Element> l = new ArrayList<>();
        for (Element w : kids(sec("Warehouses"))) if (w.getAttribute("employee").isEmpty() || w.getAttribute("employee").equals(emp)) l.add(w);
        if (!Double.isNaN(lat + lon)) l.sort(Comparator.comparingDouble(w -> miles(lat, lon, w)));
        StringBuilder sb = new StringBuilder();
        for (Element w : l) {
            sb.append("<WarehouseRecord>");
            el(sb, "LocationCode", w.getAttribute("code"));
            el(sb, "Location", f(w, "Location"));
            sb.append("</WarehouseRecord>");
        }
        return result("WarehouseRecordsResult", 0, "", sb);
    }

    private String serialValidation(Map<String, String> q) {
        Element w = warehouse(q.getOrDefault("warehouse_code", ""));
        Element s = w == null ? null : stock(w, q.getOrDefault("part_number", ""), false);
        String serial = q.getOrDefault("Serial_Number", ""), bin = q.getOrDefault("bin_abs_entry", "");
        boolean exists = false;
        for (Element k : s == null ? List.<Element>of() : kids(s, "Serial")) {
            exists |= text(k).equalsIgnoreCase(serial) && (bin.isEmpty() || bin.equals("0") || bin.equals(k.getAttribute("bin")));
        }
        return result("SerialNumberValidationResult", 0, "", "<SerialNumberExists>" + exists + "</SerialNumberExists>");
    }

    private static double miles(double lat, double lon, Element w) {
        double lat2 = toDouble(w.getAttribute("lat"), lat), lon2 = toDouble(w.getAttribute("lon"), lon);
        double dLat = Math.toRadians(lat2 - lat), dLon = Math.toRadians(lon2 - lon);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 3958.8 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // ------------------------------------------------------------------------------------------------------------
    // Part transfers

    private Element transfer(String docNum) {
        return find("Transfers", "DocNum", docNum);
    }

    /** A warehouse transfer involves the user's car stock code, a tech transfer the user's employee id. */
    private boolean isParty(Element t, Element user) {
        String party = t.getTagName().equals("WhsTransferPartData") ? carStock(f(user, "EmployeeID")) : f(user, "EmployeeID");
        return party.equals(f(t, "TransferFrom")) || party.equals(f(t, "TransferTo"));
    }

    private String transfers(Element user) {
        StringBuilder sb = new StringBuilder();
        for (Element t : kids(sec("Transfers"))) {
            String st = f(t, "Status");
            if (isParty(t, user) && !st.equals("closed") && !st.equals("zzr")) write(sb, t, t.getTagName());
        }
        return result("InventoryTransferList", 0, "", sb);
    }

    private String updateTransfer(Element user, boolean warehousePath, Map<String, String> q) {
        String key = q.getOrDefault("key", ""), action = q.getOrDefault("action", ""), serial = q.getOrDefault("serial", "");
        Element t = transfer(key);
        if (t == null || !isParty(t, user)) return err("Result", "Transfer " + key + " not found");
        boolean whse = t.getTagName().equals("WhsTransferPartData");
        String st = f(t, "Status");
        // action -> {allowed current states, new state}
        String[] rule = (whse ? Map.of("v", new String[] {"I i", "zzr"}, "z", new String[] {"z", "closed"}, "V", new String[] {"V", "closed"})
                : Map.of("A", new String[] {"R", "A"}, "d", new String[] {"R", "d"}, "x", new String[] {"R A", "x"}, "c", new String[] {"A", "c"},
                        "X", new String[] {"x", "closed"}, "D", new String[] {"d", "closed"}, "C", new String[] {"c", "closed"})).get(action);
        if (rule == null || warehousePath != action.equals("v")) return err("Result", "Action " + action + " is not valid for transfer " + key);
        if (st.equals(rule[1])) return ok("Result", "");
        if (!words(rule[0]).contains(st)) return err("Result", "Transfer " + key + " can't be updated (status " + st + ")");
        boolean completes = action.equals("c") || action.equals("z");
        if (action.equals("c") && f(t, "Serialized").equals("Y") && serial.isEmpty()) return err("Result", "A serial number is required for transfer " + key);
        if (completes) {
            String from = whse ? f(t, "TransferFrom") : carStock(f(t, "TransferFrom")), to = whse ? f(t, "TransferTo") : carStock(f(t, "TransferTo"));
            double n = toDouble(f(t, "Qty"), 1);
            take(from, f(t, "PartNumber"), n, serial);
            put(to, f(t, "PartNumber"), n, serial);
            if (!serial.isEmpty()) t.setAttribute("serial", serial);
        }
        set(t, "Status", rule[1]);
        return ok("Result", "");
    }

    private long nextDocNum() {
        long n = 0;
        for (Element t : kids(sec("Transfers"))) n = Math.max(n, toLong(f(t, "DocNum"), 0));
        return n + 1;
    }

    private Element newTransfer(String tag, String from, String to, Element item, String qty, String note, String status) {
        Element t = add(sec("Transfers"), tag);
        leaf(t, "DocNum", String.valueOf(nextDocNum()));
        leaf(t, "DocDate", String.valueOf(System.currentTimeMillis() / 1000));
        leaf(t, "TransferFrom", from);
        leaf(t, "TransferTo", to);
        leaf(t, "Note", note);
        leaf(t, "Status", status);
        for (String k : new String[] {"PartNumber", "Description", "Price"}) leaf(t, k, f(item, k));
        leaf(t, "Qty", num(toDouble(qty, 1)));
        leaf(t, "Serialized", f(item, "Serialized").isEmpty() ? "N" : f(item, "Serialized"));
        return t;
    }

    private String warehouseTransferRequest(String body) {
        Element d = parseLenient(body);
        if (d == null) return err("NewRecordResult", "The transfer request could not be read");
        String tech = f(d, "TechID");
        String car = warehouse(tech) != null ? tech : carStock(tech);
        Element w = warehouse(f(d, "Warehouse"));
        if (car.isEmpty()) return err("NewRecordResult", "Technician " + tech + " has no car stock");
        if (w == null || !w.getAttribute("employee").isEmpty()) return err("NewRecordResult", "Invalid warehouse " + f(d, "Warehouse"));
        boolean back = f(d, "ToWarehouse").equalsIgnoreCase("Y");
        Element pe = kid(d, "PartEntries");
        List<Element> entries = pe == null ? List.of() : kids(pe, "PartEntry");
        if (entries.isEmpty()) return err("NewRecordResult", "No parts requested");
        for (Element p : entries) if (find("Items", "PartNumber", f(p, "PartNumber")) == null) return err("NewRecordResult", "Invalid part number " + f(p, "PartNumber"));
        List<String> docs = new ArrayList<>();
        for (Element p : entries) {
            Element t = newTransfer("WhsTransferPartData", back ? car : w.getAttribute("code"), back ? w.getAttribute("code") : car,
                    find("Items", "PartNumber", f(p, "PartNumber")), f(p, "Qty"), f(d, "Note"), "I");
            set(t, "ToWarehouse", back ? "Y" : "N");
            if (!f(p, "SerialNumber").isEmpty()) t.setAttribute("serial", f(p, "SerialNumber"));
            docs.add(f(t, "DocNum"));
        }
        return ok("NewRecordResult", "Transfer request " + String.join(", ", docs) + " created");
    }

    private String techTransferRequest(String body) {
        Element d = parseLenient(body);
        if (d == null) return err("NewRecordResult", "The transfer request could not be read");
        String from = f(d, "TransferFrom"), to = f(d, "TransferTo");
        if (find("Technicians", "EmpNumber", from) == null || find("Technicians", "EmpNumber", to) == null) {
            return err("NewRecordResult", "Invalid technician " + from + " / " + to);
        }
        Element p = kid(d, "PartEntry");
        Element item = p == null ? null : find("Items", "PartNumber", f(p, "PartNumber"));
        if (item == null) return err("NewRecordResult", "Invalid part number " + (p == null ? "" : f(p, "PartNumber")));
        Element t = newTransfer("TransferPartData", from, to, item, f(p, "Qty"), "", "R");
        if (!f(p, "SerialNumber").isEmpty()) t.setAttribute("serial", f(p, "SerialNumber"));
        return ok("NewRecordResult", "Transfer request " + f(t, "DocNum") + " created");
    }

    // ------------------------------------------------------------------------------------------------------------
    // Data helpers

    private Element sec(String name) {
        Element e = kid(root, name);
        if (e == null) e = add(root, name);
        return e;
    }

    /** First record of a data section whose field `tag` equals `value` (ignoring case). */
    private Element find(String section, String tag, String value) {
        if (value == null || value.isEmpty()) return null;
        for (Element e : kids(sec(section))) if (f(e, tag).equalsIgnoreCase(value)) return e;
        return null;
    }

    private String records(String node, String section, String tag, Predicate<Element> filter) {
        StringBuilder sb = new StringBuilder();
        for (Element e : kids(sec(section), tag)) if (filter.test(e)) write(sb, e, tag);
        return result(node, 0, "", sb);
    }

    /** Value of a lookup-list key (e.g. SolutionKV), or the key itself when unknown. */
    private String lookup(String list, String key) {
        Element l = kid(sec("LoginLists"), list);
        for (Element kv : l == null ? List.<Element>of() : kids(l, "KeyValue")) if (f(kv, "Key").equals(key)) return f(kv, "Value");
        return key;
    }

    private static boolean matches(Element record, String search) {
        return text(record).toLowerCase(Locale.ROOT).contains(search.trim().toLowerCase(Locale.ROOT));
    }

    static List<Element> kids(Element p) {
        List<Element> l = new ArrayList<>();
        for (Node n = p.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element) l.add((Element) n);
        return l;
    }

    static List<Element> kids(Element p, String tag) {
        List<Element> l = kids(p);
        l.removeIf(e -> !e.getTagName().equals(tag));
        return l;
    }

    static Element kid(Element p, String tag) {
        for (Node n = p.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ((Element) n).getTagName().equals(tag)) return (Element) n;
        }
        return null;
    }

    static String text(Element e) {
        return e.getTextContent().trim();
    }

    /** Text of a direct child element, "" when absent. */
    static String f(Element e, String tag) {
        Element k = kid(e, tag);
        return k == null ? "" : text(k);
    }

    /** Sets a field; a new one goes before the first container (MeterEntries, PartEntries, ...) so ids stay first. */
    static void set(Element e, String tag, String value) {
        Element k = kid(e, tag);
        if (k == null) {
            Element before = null;
            for (Element c : kids(e)) {
                if (!kids(c).isEmpty()) {
                    before = c;
                    break;
                }
            }
            k = (Element) e.insertBefore(e.getOwnerDocument().createElement(tag), before);
        }
        k.setTextContent(value == null ? "" : value);
    }

    static Element add(Element parent, String tag) {
        return (Element) parent.appendChild(parent.getOwnerDocument().createElement(tag));
    }

    static void leaf(Element parent, String tag, String value) {
        if (value != null && !value.isEmpty()) add(parent, tag).setTextContent(value);
    }

    static Set<String> words(String s) {
        return new HashSet<>(Arrays.asList(s.trim().split("\\s+")));
    }

    // ------------------------------------------------------------------------------------------------------------
    // XML in and out

    /** Writes an element compactly under `name`: children only (no attributes), empty leaves and containers left out. */
    static boolean write(StringBuilder sb, Element e, String name) {
        List<Element> k = kids(e);
        if (k.isEmpty()) {
            String t = text(e);
            if (t.isEmpty()) return false;
            sb.append('<').append(name).append('>').append(esc(t)).append("</").append(name).append('>');
            return true;
        }
        int mark = sb.length();
        sb.append('<').append(name).append('>');
        boolean any = false;
        for (Element c : k) any |= write(sb, c, c.getTagName());
        if (!any) {
            sb.setLength(mark);
            return false;
        }
        sb.append("</").append(name).append('>');
        return true;
    }

    static StringBuilder el(StringBuilder sb, String tag, Object value) {
        String s = value == null ? "" : value.toString();
        if (!s.isEmpty()) sb.append('<').append(tag).append('>').append(esc(s)).append("</").append(tag).append('>');
        return sb;
    }

    static String result(String node, int code, String message, CharSequence inner) {
        String head = "<" + node + " Code=\"" + code + "\" Message=\"" + esc(message) + "\"";
        return inner.length() == 0 ? head + "/>" : head + ">" + inner + "</" + node + ">";
    }

    static String ok(String node, String message) {
        return result(node, 0, message, "");
    }

    static String err(String node, String message) {
        return result(node, 1, message, "");
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static Element parseXml(String s) {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(s))).getDocumentElement();
        } catch (Exception e) {
            return null;
        }
    }

    /** Parses a posted body; the app inserts some free text (ShipMethod, ShipDestination, ShipNotes) unescaped. */
    static Element parseLenient(String s) {
        Element e = parseXml(s);
        if (e != null || s.isBlank()) return e;
        String fixed = s.replaceAll("&(?!(?:amp|lt|gt|quot|apos|#\\d+|#x[0-9a-fA-F]+);)", "&amp;");
        Matcher m = Pattern.compile("<(ShipMethod|ShipDestination|ShipNotes)>(.*?)</\\1>", Pattern.DOTALL).matcher(fixed);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String inner = m.group(2).replace("<", "&lt;").replace(">", "&gt;");
            m.appendReplacement(sb, Matcher.quoteReplacement("<" + m.group(1) + ">" + inner + "</" + m.group(1) + ">"));
        }
        m.appendTail(sb);
        return parseXml(sb.toString());
    }

    static String regex(String body, String tag) {
        Matcher m = Pattern.compile("<" + tag + ">\\s*([^<]*?)\\s*</" + tag + ">").matcher(body);
        return m.find() ? m.group(1) : "";
    }

    static Map<String, String> query(String raw) {
        Map<String, String> m = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        if (raw == null) return m;
        for (String p : raw.split("&")) {
            if (p.isEmpty()) continue;
            int i = p.indexOf('=');
            m.putIfAbsent(decode(i < 0 ? p : p.substring(0, i)), i < 0 ? "" : decode(p.substring(i + 1)));
        }
        return m;
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    static int toInt(String s, int dflt) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return dflt;
        }
    }

    static long toLong(String s, long dflt) {
        try {
            return Long.parseLong(s.trim());
        } catch (RuntimeException e) {
            return dflt;
        }
    }

    static double toDouble(String s, double dflt) {
        try {
            return Double.parseDouble(s.trim());
        } catch (RuntimeException e) {
            return dflt;
        }
    }

    /** Epoch seconds from a request value; now when missing or not a number. */
    static long seconds(String s) {
        long v = toLong(s == null ? "" : s, -1);
        return v > 0 ? v : System.currentTimeMillis() / 1000;
    }

    /** Whole numbers without a fraction ("2", not "2.0"); the app parses some quantities as int. */
    static String num(double d) {
        return d == Math.rint(d) ? String.valueOf((long) d) : String.valueOf(d);
    }
}
