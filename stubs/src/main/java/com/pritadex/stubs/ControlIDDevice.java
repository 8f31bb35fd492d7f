// Stand-in for a ControlID device (iDClass clock and iDAccess/iDFace controller): an HTTP(S) server
// answering the .fcgi JSON calls that ControlID.java, IDClass.java and IDAccess.java make, from its
// own state in memory: login sessions, users, cards, templates, access rules, face images, access
// logs, AFD records and a clock. Punches given at start become AFD records and access logs.
package com.pritadex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;


import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Usage: ControlIDDevice [port N] [user LOGIN] [pass PASSWORD] [keystore FILE storepass PW]
 * [serial S] [person id:name:pis:card[:template]]... [punch who]...
 * With a keystore it serves https; a missing keystore file is made with keytool for 127.0.0.1.
 * A punch names a pis, user id or card number; it becomes an AFD record and an access log.
 */
public class ControlIDDevice implements HttpHandler {

    static class Fail extends RuntimeException {
        final int code;
        Fail(int code, String msg) { super(msg); this.code = code; }
    }

    /** Tables of the access API; IDClass users live in "users" too, keyed by pis. */
    public final Map<String, JSONArray> tables = new HashMap<>();
    /** AFD records, the nsr of each being its index + 1. */
    public final List<String> afd = new ArrayList<>();
    /**
     * Sessions never expire in this stub. They, the tables, the AFD list and the clock offset live
     * only in memory and vanish when the process ends, unlike a real device whose users and
     * records survive a restart.
     */
    final Set<String> sessions = new HashSet<>();
    final SecureRandom random = new SecureRandom();
    String login = "admin", password = "admin", serial = "0M0000000000001", keystore, storepass;
    int port = 0;
    /** device clock minus host clock, in ms */
    long clockOffset = 0;
    HttpServer server;

    public ControlIDDevice(String[] args) {
        for (String t : new String[]{"users", "cards", "templates", "user_access_rules", "access_logs", "user_images"})
            tables.put(t, new JSONArray());
        List<String> punches = new ArrayList<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            String v = args[i + 1];
            switch (args[i]) {
                case "port": port = Integer.parseInt(v); break;
                case "user": login = v; break;
                case "pass": password = v; break;
                case "serial": serial = v; break;
                case "keystore": keystore = v; break;
                case "storepass": storepass = v; break;
                case "person": addPerson(v.split(":")); break;
                case "punch": punches.add(v); break;
                default: throw new IllegalArgumentException("argumento desconhecido: " + args[i]);
            }
        }
        for (String p : punches)
            punch(p);
    }

    /** Starts serving on 127.0.0.1; returns the port. */
    public int start() throws Exception {
        // The server binds only to the loopback address, so only programs on this host can reach
        // it, unlike a real controller that is reached over the network.
        InetSocketAddress addr = new InetSocketAddress("127.0.0.1", port);
        if (keystore != null) {
            String pw = storepass == null ? "changeit" : storepass;
            if (!new File(keystore).exists())
                StubTls.makeKeystore(new File(keystore), pw, "127.0.0.1");
            server = StubTls.server(addr, 16, new File(keystore), pw);
        } else {
            server = HttpServer.create(addr, 16);
        }
        server.createContext("/", this);
        server.start();
        port = server.getAddress().getPort();
        return port;
    }

    public int getPort() {
        return port;
    }

    public void stop() {
        if (server != null)
            server.stop(0);
    }

    // ---- state helpers ----

    static long num(Object o) {
        if (o == null) return 0;
        if (o instanceof Number) return ((Number) o).longValue();
        if (o instanceof Boolean) return (Boolean) o ? 1 : 0;
        try { return Long.parseLong(o.toString().trim()); } catch (NumberFormatException e) { return 0; }
    }

    /** The card code as the drivers send it: the digits before the last five go to the upper 32 bits. */
    static long cardCode(String nominal) {
        int n = nominal.length();
        if (n <= 5) return Long.parseLong(nominal);
        return Long.parseLong(nominal.substring(n - 5)) + (Long.parseLong(nominal.substring(0, n - 5)) << 32);
    }

    JSONObject find(String table, String key, Object value) {
        for (Object o : tables.get(table))
            if (num(((JSONObject) o).get(key)) == num(value)) return (JSONObject) o;
        return null;
    }

    long nextId(String table) {
        long max = 0;
        for (Object o : tables.get(table)) max = Math.max(max, num(((JSONObject) o).get("id")));
        return max + 1;
    }

    JSONObject newUser(long id, String name) {
        JSONObject u = new JSONObject();
        u.put("id", id);
        u.put("name", name);
        u.put("registration", "" + id);
        u.put("password", "");
        u.put("salt", "");
        return u;
    }

    void addPerson(String[] f) {
        long id = num(f[0]);
        JSONObject u = newUser(id, f.length > 1 ? f[1] : "");
        if (f.length > 2 && !f[2].isEmpty()) u.put("pis", num(f[2]));
        tables.get("users").add(u);
        if (f.length > 3 && !f[3].isEmpty()) {
            long code = cardCode(f[3]);
            u.put("rfid", code);
            JSONObject c = new JSONObject();
            c.put("id", code);
            c.put("value", code);
            c.put("user_id", id);
            tables.get("cards").add(c);
        }
        if (f.length > 4)
            addTemplate(id, f[4]);
    }

    /** Removes a user and every row that refers to it. */
    void removeUser(JSONObject u) {
        long id = num(u.get("id"));
        tables.get("users").remove(u);
        for (String t : new String[]{"cards", "templates", "user_access_rules", "user_images"})
            tables.get(t).removeIf(o -> num(((JSONObject) o).get("user_id")) == id);
    }

    JSONArray userTemplates(long userId) {
        JSONArray a = new JSONArray();
        for (Object o : tables.get("templates"))
            if (num(((JSONObject) o).get("user_id")) == userId) a.add(((JSONObject) o).get("template"));
        return a;
    }

    void addTemplate(long userId, Object template) {
        JSONObject t = new JSONObject();
        t.put("id", nextId("templates"));
        t.put("user_id", userId);
        t.put("finger_type", 0L);
        t.put("template", template);
        tables.get("templates").add(t);
    }

    /** Device clock as a Calendar in the local zone. */
    Calendar clock() {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis() + clockOffset);
        return c;
    }

    /** The device keeps local wall time, read as epoch seconds. */
    long wallSeconds() {
        long t = System.currentTimeMillis() + clockOffset;
        return (t + TimeZone.getDefault().getOffset(t)) / 1000;
    }

    /** A punch by a pis, user id or card number: an AFD record (type 3) and an access log. */
    public synchronized void punch(String who) {
        long n = num(who);
        JSONObject u = find("users", "pis", n);
        if (u == null || n == 0) u = find("users", "id", n);
        JSONObject card = find("cards", "value", cardCode(who));
        if (u == null && card != null) u = find("users", "id", card.get("user_id"));
        long pis = u != null && num(u.get("pis")) != 0 ? num(u.get("pis")) : n;
        String when = new SimpleDateFormat("ddMMyyyyHHmm").format(clock().getTime());
        afd.add(String.format("%09d3%s%012d", afd.size() + 1, when, pis));
        JSONObject log = new JSONObject();
        log.put("id", nextId("access_logs"));
        log.put("time", wallSeconds());
        log.put("user_id", u == null ? 0L : num(u.get("id")));
        if (card == null && u != null) card = find("cards", "user_id", u.get("id"));
        log.put("card_value", card != null ? num(card.get("value")) : (u == null ? cardCode(who) : 0L));
        // 7 access granted, 6 access denied (nobody known)
        log.put("event", u == null ? 6L : 7L);
        tables.get("access_logs").add(log);
    }

    // ---- where clauses: {field: value} or {field: {">=": a, "<=": b, ...}} ----

    static boolean matches(JSONObject row, JSONObject cond) {
        if (cond == null) return true;
        for (Object k : cond.keySet()) {
            Object want = cond.get(k), have = row.get(k);
            if (want instanceof JSONObject) {
                for (Object op : ((JSONObject) want).keySet()) {
                    long a = num(have), b = num(((JSONObject) want).get(op));
                    boolean ok;
                    switch (op.toString()) {
                        case ">=": ok = a >= b; break;
                        case "<=": ok = a <= b; break;
                        case ">": ok = a > b; break;
                        case "<": ok = a < b; break;
                        case "!=": ok = a != b; break;
                        default: ok = a == b;
                    }
                    if (!ok) return false;
                }
            } else if (have == null || !have.toString().equals(String.valueOf(want))) {
                return false;
            }
        }
        return true;
    }

    JSONArray table(JSONObject in) {
        Object name = in.get("object");
        JSONArray t = name == null ? null : tables.get(name.toString());
        if (t == null) throw new Fail(400, "Objeto invalido: " + name);
        return t;
    }

    static JSONObject where(JSONObject in) {
        JSONObject w = (JSONObject) in.get("where");
        return w == null ? null : (JSONObject) w.get(in.get("object"));
    }

    // ---- HTTP ----

    @Override
    public void handle(HttpExchange x) throws IOException {
        String name = x.getRequestURI().getPath().substring(1);
        String session = null, query = x.getRequestURI().getQuery();
        if (query != null)
            for (String p : query.split("&"))
                if (p.startsWith("session=")) session = p.substring(8);
        int code = 200;
        Object out;
        try {
            String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            JSONObject in = body.isEmpty() ? new JSONObject() : (JSONObject) new JSONParser().parse(body);
            synchronized (this) {
                if (name.equals("login.fcgi")) {
                    if (!login.equals(in.get("login")) || !password.equals(in.get("password")))
                        throw new Fail(401, "Login ou senha invalidos");
                    session = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
                    sessions.add(session);
                    out = obj("session", session);
                } else if (name.equals("session_is_valid.fcgi")) {
                    out = obj("session_is_valid", sessions.contains(session));
                } else if (!sessions.contains(session)) {
                    throw new Fail(401, "Sessao invalida");
                } else {
                    out = call(name, in);
                }
            }
        } catch (Fail f) {
            code = f.code;
            out = obj("error", f.getMessage());
        } catch (Exception e) {
            code = 400;
            out = obj("error", "Requisicao invalida: " + e);
        }
        byte[] data = (out instanceof String ? (String) out : ((JSONObject) out).toJSONString()).getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", out instanceof String ? "text/plain" : "application/json");
        x.sendResponseHeaders(code, data.length);
        try (OutputStream os = x.getResponseBody()) {
            os.write(data);
        }
    }

    static JSONObject obj(String k, Object v) {
        JSONObject o = new JSONObject();
        o.put(k, v);
        return o;
    }

    Object call(String name, JSONObject in) {
        switch (name) {
            case "get_about.fcgi": {
                JSONObject o = obj("serial", serial);
                o.put("version", "stand-in 1.0");
                return o;
            }
            case "system_information.fcgi": {
                JSONObject o = obj("serial", serial);
                o.put("version", "stand-in 1.0");
                o.put("time", wallSeconds());
                return o;
            }
            case "get_system_date_time.fcgi": {
                Calendar c = clock();
                JSONObject o = obj("day", (long) c.get(Calendar.DAY_OF_MONTH));
                o.put("month", (long) c.get(Calendar.MONTH) + 1);
                o.put("year", (long) c.get(Calendar.YEAR));
                o.put("hour", (long) c.get(Calendar.HOUR_OF_DAY));
                o.put("minute", (long) c.get(Calendar.MINUTE));
                o.put("second", (long) c.get(Calendar.SECOND));
                return o;
            }
            case "set_system_date_time.fcgi":
            case "set_system_time.fcgi": {
                Calendar c = Calendar.getInstance();
                c.set((int) num(in.get("year")), (int) num(in.get("month")) - 1, (int) num(in.get("day")),
                        (int) num(in.get("hour")), (int) num(in.get("minute")), (int) num(in.get("second")));
                c.set(Calendar.MILLISECOND, 0);
                // Setting the clock only stores an offset from the host clock, read in the host's
                // default time zone. The host clock itself is never changed, and the offset is
                // lost when the process stops.
                clockOffset = c.getTimeInMillis() - System.currentTimeMillis();
                return new JSONObject();
            }
            case "add_users.fcgi":
            case "update_users.fcgi":
            case "remove_users.fcgi":
                // the clock's user calls report a refused user inside a 200 reply
                try {
                    return idclassUsers(name, (JSONArray) in.get("users"));
                } catch (Fail f) {
                    return obj("error", f.getMessage());
                }
            case "load_users.fcgi": return loadUsers(in);
            case "get_afd.fcgi": {
                StringBuilder sb = new StringBuilder();
                // Only the type-3 punch lines are returned, from initial_nsr on. The header and
                // trailer lines that a full AFD file carries, and every other record type, are
                // never produced here.
                for (int i = Math.max(0, (int) num(in.get("initial_nsr")) - 1); i < afd.size(); i++)
                    sb.append(afd.get(i)).append("\r\n");
                return sb.toString();
            }
            case "load_objects.fcgi": {
                JSONArray rows = new JSONArray();
                JSONObject w = where(in);
                for (Object o : table(in))
                    if (matches((JSONObject) o, w)) rows.add(o);
                return obj(in.get("object").toString(), rows);
            }
            case "create_objects.fcgi": return create(in);
            case "modify_objects.fcgi": {
                JSONObject values = (JSONObject) in.get("values"), w = where(in);
                long n = 0;
                for (Object o : table(in))
                    if (matches((JSONObject) o, w)) { ((JSONObject) o).putAll(values); n++; }
                return obj("changes", n);
            }
            case "destroy_objects.fcgi": {
                JSONObject w = where(in);
                long n = 0;
                for (Object o : new ArrayList<Object>(table(in)))
                    if (matches((JSONObject) o, w)) {
                        if (in.get("object").equals("users")) removeUser((JSONObject) o);
                        else table(in).remove(o);
                        n++;
                    }
                return obj("changes", n);
            }
            case "user_set_image_list.fcgi": {
                JSONArray results = new JSONArray();
                for (Object o : (JSONArray) in.get("user_images")) {
                    JSONObject img = (JSONObject) o;
                    long uid = num(img.get("user_id"));
                    JSONObject r = obj("user_id", uid);
                    boolean ok = find("users", "id", uid) != null && img.get("image") != null;
                    if (ok) {
                        tables.get("user_images").removeIf(i -> num(((JSONObject) i).get("user_id")) == uid);
                        tables.get("user_images").add(img);
                    } else {
                        r.put("errors", "Usuario inexistente ou imagem vazia");
                    }
                    r.put("success", ok);
                    results.add(r);
                }
                return obj("results", results);
            }
            // Any method not listed above gets a 404. A real device answers many more .fcgi
            // methods than this handful.
            default:
                throw new Fail(404, "Metodo desconhecido: " + name);
        }
    }

    /** add/update/remove of the clock's users, keyed by pis. */
    JSONObject idclassUsers(String name, JSONArray users) {
        if (users == null) throw new Fail(400, "Falta users");
        long n = 0;
        for (Object o : users) {
            if (name.startsWith("remove")) {
                JSONObject u = find("users", "pis", o);
                if (u == null) throw new Fail(400, "PIS nao cadastrado: " + o);
                removeUser(u);
                n++;
                continue;
            }
            JSONObject in = (JSONObject) o;
            long pis = num(in.get("pis"));
            if (pis == 0) throw new Fail(400, "PIS invalido");
            JSONObject u = find("users", "pis", pis);
            if (name.startsWith("add")) {
                if (u != null) throw new Fail(400, "PIS ja cadastrado: " + pis);
                u = newUser(nextId("users"), "");
                u.put("pis", pis);
            } else if (u == null) {
                throw new Fail(400, "PIS nao cadastrado: " + pis);
            }
            long rfid = in.containsKey("rfid") ? num(in.get("rfid")) : num(u.get("rfid"));
            JSONObject other = rfid == 0 ? null : find("users", "rfid", rfid);
            if (other != null && other != u) throw new Fail(400, "Cartao em uso: " + rfid);
            for (String k : new String[]{"name", "password", "bars", "code", "rfid", "admin"})
                if (in.containsKey(k)) u.put(k, k.equals("rfid") || k.equals("code") ? num(in.get(k)) : in.get(k));
            if (name.startsWith("add")) tables.get("users").add(u);
            long id = num(u.get("id"));
            if (Boolean.TRUE.equals(in.get("remove_templates")))
                tables.get("templates").removeIf(t -> num(((JSONObject) t).get("user_id")) == id);
            if (in.get("templates") instanceof JSONArray)
                for (Object t : (JSONArray) in.get("templates")) addTemplate(id, t);
            n++;
        }
        return obj("changes", n);
    }

    JSONObject loadUsers(JSONObject in) {
        JSONArray pisList = (JSONArray) in.get("users_pis"), page = new JSONArray();
        long offset = num(in.get("offset")), limit = in.containsKey("limit") ? num(in.get("limit")) : Long.MAX_VALUE;
        long i = 0;
        for (Object o : tables.get("users")) {
            JSONObject u = (JSONObject) o;
            boolean listed = pisList == null;
            for (Iterator<?> it = pisList == null ? null : pisList.iterator(); it != null && it.hasNext(); )
                listed |= num(it.next()) == num(u.get("pis"));
            if (!listed || i++ < offset || page.size() >= limit) continue;
            JSONObject r = new JSONObject();
            for (String k : new String[]{"name", "bars", "password"})
                r.put(k, u.get(k) == null ? "" : u.get(k));
            for (String k : new String[]{"pis", "code", "rfid"})
                r.put(k, num(u.get(k)));
            r.put("admin", Boolean.TRUE.equals(u.get("admin")));
            JSONArray temps = userTemplates(num(u.get("id")));
            r.put("templates_count", (long) temps.size());
            if (Boolean.TRUE.equals(in.get("templates"))) r.put("templates", temps);
            page.add(r);
        }
        return obj("users", page);
    }

    JSONObject create(JSONObject in) {
        String name = in.get("object").toString();
        JSONArray t = table(in), ids = new JSONArray();
        for (Object o : (JSONArray) in.get("values")) {
            JSONObject row = new JSONObject();
            row.putAll((JSONObject) o);
            if (!row.containsKey("id")) row.put("id", nextId(name));
            if (!name.equals("access_logs") && !name.equals("user_access_rules")) {
                if (find(name, "id", row.get("id")) != null)
                    throw new Fail(400, name + ": id ja existe: " + row.get("id"));
            }
            if (name.equals("cards") && find("cards", "value", row.get("value")) != null)
                throw new Fail(400, "Cartao em uso: " + row.get("value"));
            if (row.containsKey("user_id") && find("users", "id", row.get("user_id")) == null)
                throw new Fail(400, name + ": usuario inexistente: " + row.get("user_id"));
            if (name.equals("users")) {
                JSONObject u = newUser(num(row.get("id")), "");
                u.putAll(row);
                row = u;
            }
            t.add(row);
            ids.add(row.get("id"));
        }
        return obj("ids", ids);
    }

    public static void main(String[] args) throws Exception {
        ControlIDDevice dev = new ControlIDDevice(args);
        int p = dev.start();
        System.out.println("ControlID stand-in: " + (dev.keystore != null ? "https" : "http") + "://127.0.0.1:" + p
                + " user " + dev.login + ", " + dev.afd.size() + " punches");
    }
}
