// Stand-in for a Dahua access controller: an HTTP server answering the CGI calls that Dahua.kt makes
// (global.cgi, recordFinder.cgi, recordUpdater.cgi, FaceInfoManager.cgi) behind HTTP Digest
// authentication, from its own state: a clock, access cards, access records and faces.
package com.pritadex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Usage: DahuaDevice [port N] [user LOGIN] [pass PASSWORD] [card userid:name:cardno]... [punch userid]...
 * A punch becomes an AccessControlCardRec ("Entry", Status 1) at the current time. A find of
 * AccessControlCardRec gives the records created after StartTime, up to EndTime (epoch seconds).
 */
public class DahuaDevice implements HttpHandler {

    static class Fail extends RuntimeException {
        Fail(String msg) { super(msg); }
    }

    public String user = "admin", pass = "admin", realm = "Login to DahuaStandIn";
    public int port = 0;
    /** AccessControlCard records and AccessControlCardRec records, fields as the device names them */
    public final List<Map<String, String>> cards = new ArrayList<>(), recs = new ArrayList<>();
    /** face bodies (JSON as received) by UserID */
    public final Map<String, String> faces = new LinkedHashMap<>();
    /** requests refused for want of valid credentials */
    public int refused = 0;
    /** false: challenges without qop and opaque (RFC 2069) */
    public boolean qop = true;
    final Set<String> nonces = new HashSet<>();
    final SecureRandom random = new SecureRandom();
    long clockOffset = 0;
    int lastCard = 0, lastRec = 0;
    HttpServer server;

    public DahuaDevice(String[] args) {
        for (int i = 0; i + 1 < args.length; i += 2) {
            String v = args[i + 1];
            switch (args[i]) {
                case "port": port = Integer.parseInt(v); break;
                case "user": user = v; break;
                case "pass": pass = v; break;
                case "card": String[] c = v.split(":", 3);
                    card(Map.of("UserID", c[0], "CardName", c[1], "CardNo", c[2], "CardStatus", "0")); break;
                case "punch": punch(v, "Entry", 1, now() / 1000); break;
                default: throw new IllegalArgumentException("argumento desconhecido: " + args[i]);
            }
        }
    }

    public int start() throws IOException {
        // The server binds only to the loopback address and serves only the /cgi-bin/ context, so
        // unlike a real controller it cannot be reached from another host.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 16);
        server.createContext("/cgi-bin/", this);
        server.start();
        return port = server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    long now() { return System.currentTimeMillis() + clockOffset; }

    /** Inserts a card; the card number and the user id must both be new. Returns its RecNo. */
    public synchronized int card(Map<String, String> f) {
        for (Map<String, String> c : cards)
            if (c.get("CardNo").equals(f.get("CardNo")) || c.get("UserID").equals(f.get("UserID")))
                throw new Fail("card exists");
        Map<String, String> c = new LinkedHashMap<>();
        c.put("RecNo", "" + ++lastCard);
        c.putAll(f);
        cards.add(c);
        return lastCard;
    }

    /** An access by the card of userId at epoch second t; returns its RecNo. */
    public synchronized int punch(String userId, String type, int status, long t) {
        Map<String, String> r = new LinkedHashMap<>();
        r.put("RecNo", "" + ++lastRec);
        r.put("CreateTime", "" + t);
        r.put("CardNo", "");
        for (Map<String, String> c : cards)
            if (c.get("UserID").equals(userId)) r.put("CardNo", c.get("CardNo"));
        r.put("UserID", userId);
        r.put("Type", type);
        r.put("Status", "" + status);
        r.put("Method", "1");
        recs.add(r);
        return lastRec;
    }

    static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
                sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Checks a Digest Authorization header against user, pass and a nonce this device gave out. */
    synchronized boolean authorized(HttpExchange x) {
        String h = x.getRequestHeaders().getFirst("Authorization");
        if (h == null || !h.startsWith("Digest ")) return false;
        Map<String, String> a = new LinkedHashMap<>();
        Matcher m = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))").matcher(h.substring(7));
        while (m.find()) a.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
        String uri = x.getRequestURI().getRawPath() + (x.getRequestURI().getRawQuery() == null ? "" : "?" + x.getRequestURI().getRawQuery());
        if (!user.equals(a.get("username")) || !realm.equals(a.get("realm")) || !uri.equals(a.get("uri"))
                || !nonces.remove(a.get("nonce")))
            return false;
        String ha1 = md5(user + ":" + realm + ":" + pass), ha2 = md5(x.getRequestMethod() + ":" + uri);
        String expect = a.containsKey("qop") ? md5(ha1 + ":" + a.get("nonce") + ":" + a.get("nc") + ":" + a.get("cnonce") + ":" + a.get("qop") + ":" + ha2)
                : md5(ha1 + ":" + a.get("nonce") + ":" + ha2);
        return expect.equals(a.get("response"));
    }

    @Override
    public void handle(HttpExchange x) throws IOException {
        String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (!authorized(x)) {
            byte[] n = new byte[16];
            random.nextBytes(n);
            String nonce = md5(new String(n, StandardCharsets.ISO_8859_1));
            synchronized (this) { nonces.add(nonce); refused++; }
            x.getResponseHeaders().add("WWW-Authenticate", "Digest realm=\"" + realm + (qop ? "\", qop=\"auth" : "") + "\", nonce=\""
                    + nonce + (qop ? "\", opaque=\"" + md5(realm) : "") + "\"");
            send(x, 401, "Error\r\nUnauthorized\r\n");
            return;
        }
        Map<String, String> q = new LinkedHashMap<>();
        String raw = x.getRequestURI().getRawQuery();
        for (String kv : (raw == null ? "" : raw).split("&"))
            if (kv.contains("="))
                q.put(dec(kv.substring(0, kv.indexOf('='))), dec(kv.substring(kv.indexOf('=') + 1)));
        String path = x.getRequestURI().getPath();
        try {
            String out;
            synchronized (this) { out = answer(path.substring(path.lastIndexOf('/') + 1), q, body); }
            send(x, 200, out);
        } catch (Fail | IllegalArgumentException | ClassCastException | NullPointerException e) {
            send(x, 400, "Error\r\nBad Request!\r\n");
        } catch (Exception e) {
            send(x, 500, "Error\r\n" + e + "\r\n");
        }
    }

    static String dec(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    static void send(HttpExchange x, int code, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "text/plain;charset=utf-8");
        x.sendResponseHeaders(code, b.length);
        try (OutputStream os = x.getResponseBody()) { os.write(b); }
    }

    String answer(String cgi, Map<String, String> q, String body) throws Exception {
        String action = q.getOrDefault("action", ""), name = q.get("name");
        switch (cgi + " " + action) {
            case "global.cgi getCurrentTime":
                return "result=" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now()) + "\r\n";
            case "global.cgi setCurrentTime":
                clockOffset = new SimpleDateFormat("yyyy-M-d H:m:s").parse(q.get("time")).getTime() - System.currentTimeMillis();
                return "OK\r\n";
            case "recordFinder.cgi find":
                List<Map<String, String>> found = new ArrayList<>();
                if ("AccessControlCard".equals(name)) {
                    for (Map<String, String> c : cards)
                        if (!q.containsKey("condition.UserID") || c.get("UserID").equals(q.get("condition.UserID"))) found.add(c);
                } else if ("AccessControlCardRec".equals(name)) {
                    long start = Long.parseLong(q.getOrDefault("StartTime", "0")), end = Long.parseLong(q.getOrDefault("EndTime", "" + Long.MAX_VALUE));
                    int count = Integer.parseInt(q.getOrDefault("count", "1024"));
                    for (Map<String, String> r : recs) {
                        long t = Long.parseLong(r.get("CreateTime"));
                        if (t > start && t <= end && found.size() < count) found.add(r);
                    }
                } else throw new Fail("no table " + name);
                StringBuilder sb = new StringBuilder("found=" + found.size() + "\r\n");
                for (int i = 0; i < found.size(); i++)
                    for (Map.Entry<String, String> e : found.get(i).entrySet())
                        sb.append("records[").append(i).append("].").append(e.getKey()).append('=').append(e.getValue()).append("\r\n");
                return sb.toString();
            case "recordUpdater.cgi insert":
                if (!"AccessControlCard".equals(name) || !q.containsKey("CardNo") || !q.containsKey("UserID")) throw new Fail("fields");
                Map<String, String> f = new LinkedHashMap<>(q);
                f.remove("action");
                f.remove("name");
                return "RecNo=" + card(f) + "\r\n";
            case "recordUpdater.cgi update":
            case "recordUpdater.cgi remove":
                for (Map<String, String> c : cards) {
                    if (!c.get("RecNo").equals(q.get("recno"))) continue;
                    if (action.equals("remove")) cards.remove(c);
                    else for (String k : q.keySet())
                        if (!k.equals("action") && !k.equals("name") && !k.equals("recno")) c.put(k, q.get(k));
                    return "OK\r\n";
                }
                throw new Fail("no record");
            case "FaceInfoManager.cgi add":
            case "FaceInfoManager.cgi update":
                String id = ((JSONObject) ((JSONObject) new JSONParser().parse(body)).get("UserInfo")).get("UserId").toString();
                if (faces.containsKey(id) == action.equals("add")) throw new Fail("face");
                faces.put(id, body);
                return "OK\r\n";
            case "FaceInfoManager.cgi remove":
                if (faces.remove(q.get("UserID")) == null) throw new Fail("no face");
                return "OK\r\n";
            // Any cgi and action pair not listed above gets a 400 "Bad Request!" reply. A real
            // controller serves many more CGI actions than this handful.
            default:
                throw new Fail("unknown");
        }
    }

    public static void main(String[] args) throws Exception {
        DahuaDevice dev = new DahuaDevice(args);
        int p = dev.start();
        System.out.println("Dahua stand-in: http://127.0.0.1:" + p + "/cgi-bin/ user " + dev.user + ", "
                + dev.cards.size() + " cards, " + dev.recs.size() + " records");
    }
}
