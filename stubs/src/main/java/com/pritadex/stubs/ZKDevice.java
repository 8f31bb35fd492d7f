// Stand-in for a ZK access controller speaking the push protocol over HTTP, where the device is the
// client: it registers at the driver's server (ZK.java, port ZK_PORT), polls it for commands, runs
// each one against its own users, authorizations, templates, photos and transactions, posts the
// rows asked for (querydata, in packs) and confirms every command (devicecmd).
package com.pritadex.stubs;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Usage: ZKDevice [server HOST:PORT] [sn SERIAL] [poll MS] [person pin:name:card]... [punch pin]...
 * A punch becomes a transaction of that pin at the current time; indexes start at 1.
 */
public class ZKDevice implements Runnable {

    public String host = "127.0.0.1", sn = "ZK0000000001";
    public int port = 8088, poll = 100, packSize = 2;
    /** user rows by pin, keys as the device posts them (pin, name, cardno, ...) */
    public final Map<String, Map<String, String>> users = new LinkedHashMap<>();
    public final Map<String, Map<String, String>> authorize = new LinkedHashMap<>();
    public final Map<String, Map<String, String>> photos = new LinkedHashMap<>();
    public final List<Map<String, String>> biodata = new ArrayList<>();
    public final List<Map<String, String>> transactions = new ArrayList<>();
    /** every command run, as "ID Return COMMAND" */
    public final List<String> done = new ArrayList<>();
    volatile boolean running, registered;
    Thread thread;

    public ZKDevice(String[] args) {
        for (int i = 0; i + 1 < args.length; i += 2) {
            String v = args[i + 1];
            switch (args[i]) {
                case "server": host = v.substring(0, v.lastIndexOf(':')); port = Integer.parseInt(v.substring(v.lastIndexOf(':') + 1)); break;
                case "sn": sn = v; break;
                case "poll": poll = Integer.parseInt(v); break;
                case "person": String[] p = v.split(":", 3);
                    run("DATA UPDATE user Pin=" + p[0] + "\tName=" + p[1] + "\tCardNo=" + (p.length > 2 ? p[2] : "")); break;
                case "punch": punch(v, 0, Calendar.getInstance()); break;
                default: throw new IllegalArgumentException("argumento desconhecido: " + args[i]);
            }
        }
    }

    public void start() {
        running = true;
        thread = new Thread(this, "ZKDevice " + sn);
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() throws InterruptedException {
        running = false;
        thread.join(5000);
    }

    public boolean isRegistered() { return registered; }

    /** ZK time: seconds counted with 31-day months and 12-month years from 2000. */
    static int zkTime(Calendar c) {
        return ((c.get(Calendar.YEAR) - 2000) * 372 + c.get(Calendar.MONTH) * 31 + c.get(Calendar.DATE) - 1) * 86400
                + c.get(Calendar.HOUR_OF_DAY) * 3600 + c.get(Calendar.MINUTE) * 60 + c.get(Calendar.SECOND);
    }

    /** A verification of pin at time t; returns its index. */
    public synchronized int punch(String pin, int eventtype, Calendar t) {
        Map<String, String> u = users.get(pin), r = new LinkedHashMap<>();
        r.put("cardno", u == null ? "" : u.get("cardno"));
        r.put("pin", pin);
        // The verification mode, door and in/out state of each punch are fixed here (4, door 1,
        // state 0), whereas a real ZK controller records the values of the verification that
        // actually took place.
        r.put("verified", "4");
        r.put("doorid", "1");
        r.put("eventtype", "" + eventtype);
        r.put("inoutstate", "0");
        r.put("time_second", "" + zkTime(t));
        r.put("index", "" + (transactions.size() + 1));
        transactions.add(r);
        return transactions.size();
    }

    @Override
    public void run() {
        while (running) {
            try {
                if (!registered) {
                    String[] r = http("POST", "registry", "", "DeviceType=acc,~DeviceName=ZK stand-in,FirmVer=" + options("FirmVer")
                            + ",~SerialNumber=" + sn + ",UserCount=" + users.size());
                    registered = r != null && r[0].equals("200");
                } else {
                    String[] r = http("GET", "getrequest", "", null);
                    if (r == null || r[0].equals("406")) registered = false;
                    else if (r[1].startsWith("C:")) {
                        String[] c = r[1].trim().split(":", 3);
                        int ret = command(c[1], c[2]);
                        http("POST", "devicecmd", "", "ID=" + c[1] + "&Return=" + ret + "&CMD=" + c[2].split(" ")[0]);
                    }
                }
                Thread.sleep(poll);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** One HTTP exchange with the server: {status, body}, or null when it cannot be reached. */
    String[] http(String method, String what, String query, String body) {
        try (Socket s = new Socket(host, port)) {
            s.setSoTimeout(15000);
            byte[] data = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            String req = method + " /iclock/" + what + "?SN=" + sn + query + " HTTP/1.1\r\nHost: " + host + ":" + port
                    + "\r\nUser-Agent: iClock Proxy/1.09\r\nContent-Type: text/plain\r\n"
                    + (body == null ? "" : "Content-Length: " + data.length + "\r\n") + "\r\n";
            OutputStream os = s.getOutputStream();
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            all.write(req.getBytes(StandardCharsets.UTF_8));
            all.write(data);
            os.write(all.toByteArray());
            os.flush();
            InputStream is = s.getInputStream();
            String resp = new String(is.readAllBytes(), StandardCharsets.UTF_8);
            int h = resp.indexOf("\r\n\r\n");
            if (h < 0) return null;
            return new String[]{resp.split(" ")[1], resp.substring(h + 4)};
        } catch (Exception e) {
            return null;
        }
    }

    String options(String key) {
        switch (key) {
            case "~SerialNumber": return sn;
            // The firmware version is a fixed text here; a real ZK controller reports the version
            // of the firmware it runs.
            case "FirmVer": return "AC Ver 5.7.8 stand-in";
            case "~DeviceName": return "ZK stand-in";
            case "LockCount": case "ReaderCount": return "1";
            case "~MaxUserCount": return "3000";
            case "~MaxAttLogCount": return "100000";
            case "UserCount": return "" + users.size();
            case "TransactionCount": return "" + transactions.size();
            default: return null;
        }
    }

    synchronized int command(String id, String cmd) {
        int ret;
        if (cmd.startsWith("GET OPTIONS ")) {
            StringBuilder sb = new StringBuilder();
            for (String k : cmd.substring(12).split(","))
                if (options(k) != null) sb.append(sb.length() > 0 ? "," : "").append(k).append('=').append(options(k));
            ret = post(id, "options", List.of(sb.toString()), 1);
        } else if (cmd.startsWith("ACCOUNT transaction MaxIndex=")) {
            int max = Integer.parseInt(cmd.substring(29).trim());
            List<Map<String, String>> rows = new ArrayList<>();
            for (Map<String, String> t : transactions)
                if (Integer.parseInt(t.get("index")) > max) rows.add(t);
            ret = post(id, "transaction", rows);
        } else if (cmd.startsWith("DATA QUERY ")) ret = query(id, cmd.substring(11));
        else ret = run(cmd) == null ? -1 : 0;
        done.add(id + " " + ret + " " + cmd);
        return ret;
    }

    /** Runs a DATA UPDATE/DELETE command on the device tables; null for a command it does not know. */
    public synchronized String run(String cmd) {
        String[] w = cmd.split(" ", 4);
        if (w.length < 3 || !w[0].equals("DATA")) return null;
        Map<String, String> f = new LinkedHashMap<>();
        for (String kv : (w.length > 3 ? w[3] : "").split("\t"))
            if (kv.contains("=")) f.put(kv.substring(0, kv.indexOf('=')).toLowerCase(), kv.substring(kv.indexOf('=') + 1));
        String pin = f.get("pin");
        if (pin == null) return null;
        if (w[1].equals("UPDATE")) {
            switch (w[2]) {
                case "user": users.computeIfAbsent(pin, k -> new LinkedHashMap<>()).putAll(f); return pin;
                case "userauthorize": authorize.put(pin, f); return pin;
                case "biophoto": photos.put(pin, f); return pin;
                case "biodata":
                    biodata.removeIf(b -> pin.equals(b.get("pin")) && Objects.equals(b.get("no"), f.get("no")) && Objects.equals(b.get("type"), f.get("type")));
                    biodata.add(f);
                    return pin;
                default: return null;
            }
        } else if (w[1].equals("DELETE")) {
            switch (w[2]) {
                case "user": users.remove(pin); authorize.remove(pin); photos.remove(pin);
                    biodata.removeIf(b -> pin.equals(b.get("pin"))); return pin;
                case "userauthorize": authorize.remove(pin); return pin;
                case "biophoto": photos.remove(pin); return pin;
                case "biodata": biodata.removeIf(b -> pin.equals(b.get("pin"))); return pin;
                default: return null;
            }
        }
        return null;
    }

    /** QUERY tablename=T,fielddesc=*,filter=*|Key=Value: posts the matching rows. */
    int query(String id, String pars) {
        String table = null, filter = "*";
        for (String p : pars.split(",")) {
            if (p.startsWith("tablename=")) table = p.substring(10);
            if (p.startsWith("filter=")) filter = p.substring(7);
        }
        List<Map<String, String>> src = "user".equals(table) ? new ArrayList<>(users.values())
                : "biodata".equals(table) ? biodata : "transaction".equals(table) ? transactions : null;
        if (src == null) return -1;
        List<Map<String, String>> rows = new ArrayList<>();
        for (Map<String, String> r : src) {
            if (!filter.equals("*")) {
                String[] kv = filter.split("=", 2);
                if (kv.length < 2 || !kv[1].equals(r.get(kv[0].toLowerCase()))) continue;
            }
            rows.add(r);
        }
        return post(id, table, rows);
    }

    int post(String id, String table, List<Map<String, String>> rows) {
        List<String> lines = new ArrayList<>();
        for (Map<String, String> r : rows) {
            StringBuilder sb = new StringBuilder(table);
            for (Iterator<Map.Entry<String, String>> it = r.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, String> e = it.next();
                sb.append(sb.length() == table.length() ? " " : "\t").append(e.getKey()).append('=').append(e.getValue());
            }
            lines.add(sb.toString());
        }
        return post(id, table, lines, packSize);
    }

    /** Posts lines to querydata in packs of size; 0, or -2 when the server does not take them. */
    int post(String id, String table, List<String> lines, int size) {
        int cnt = Math.max(1, (lines.size() + size - 1) / size);
        for (int i = 0; i < cnt; i++) {
            List<String> pack = lines.subList(Math.min(i * size, lines.size()), Math.min((i + 1) * size, lines.size()));
            String[] r = http("POST", "querydata", "&type=" + (table.equals("options") ? "options" : "tabledata") + "&cmdid=" + id
                    + "&tablename=" + table + "&count=" + lines.size() + "&packcnt=" + cnt + "&packidx=" + (i + 1), String.join("\r\n", pack));
            if (r == null || !r[0].equals("200")) return -2;
        }
        return 0;
    }

    public static void main(String[] args) {
        ZKDevice dev = new ZKDevice(args);
        System.out.println("ZK stand-in " + dev.sn + " -> http://" + dev.host + ":" + dev.port + "/iclock/, "
                + dev.users.size() + " users, " + dev.transactions.size() + " transactions");
        dev.start();
        try {
            dev.thread.join();
        } catch (InterruptedException e) { }
    }
}
