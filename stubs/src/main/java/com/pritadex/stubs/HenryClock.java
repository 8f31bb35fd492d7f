// Stand-in for a Henry time clock on TCP (the common part of HexaClock and PrimmeClock): the frame
// envelope (start byte 0x02, payload length in 2 bytes little-endian, payload, XOR checksum of the
// length and payload bytes, end byte 0x03), the messages "index+command+error[+data]", and the
// clock's own time, users, templates and AFD records, with the status codes PrimmeSF.getError reads.
package com.pritadex.stubs;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public abstract class HenryClock {
    static final Charset RAW = StandardCharsets.ISO_8859_1;
    static final int OK = 0, UNKNOWN = 10, BAD_SIZE = 11, BAD_PARAM = 12, BAD_CHECKSUM = 13,
        BAD_PARAM_SIZE = 14, BAD_START = 16, NO_USERS = 21, NO_USER = 22, NO_TEMPLATE = 26, NO_EVENTS = 28,
        BAD_PIS = 34, TEMPLATE_LEN = 384;

    protected final ServerSocket server;
    /** Clock time minus host time, ms; set by EH. */
    public long offset = 0;
    protected String dst = "00/00/00]00/00/00";
    /** AFD lines; a line's NSR is its position + 1. */
    public final List<String> afd = new ArrayList<>();
    /** User records "pis[nome[verbio[count[card}card" by pis. */
    public final Map<String, String> users = new LinkedHashMap<>();
    /** Templates (384 bytes, as ISO-8859-1 text) by card number, then finger index. */
    public final Map<String, TreeMap<Integer, String>> templates = new LinkedHashMap<>();
    /** What RC answers. */
    protected final Map<String, String> info = new LinkedHashMap<>();

    /** Listens on 127.0.0.1:port (0 picks a free port); each pis is a user with one punch. */
    protected HenryClock(int port, String[] pis) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        for (String p : pis) {
            users.put(p, p + "[[0[0[");
            punch(p);
        }
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** Records a punch (AFD type 3) of pis at the clock's time. */
    public synchronized void punch(String pis) {
        afd.add(String.format("%09d3%s%012d", afd.size() + 1,
            new SimpleDateFormat("ddMMyyyyHHmm").format(now()), Long.parseLong(pis)));
    }

    protected Date now() {
        return new Date(System.currentTimeMillis() + offset);
    }

    /** Accepts connections until closed, each on a thread of its own. */
    public void run() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                new Thread(() -> session(s)).start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    /** run() on a daemon thread. */
    public void start() {
        Thread t = new Thread(this::run, getClass().getSimpleName());
        t.setDaemon(true);
        t.start();
    }

    public void close() throws IOException {
        server.close();
    }

    /** Per connection: answers each frame until the peer closes. */
    protected void session(Socket s) {
        String[] key = new String[1];
        try (s) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            for (int b; (b = in.read()) >= 0; ) {
                if (b != 2) { // no frame: the session ends
                    out.write(frame(String.format("00++%03d", BAD_START).getBytes(RAW)));
                    return;
                }
                int len = in.readUnsignedByte();
                len += in.readUnsignedByte() << 8;
                byte[] p = new byte[len];
                in.readFully(p);
                int sum = len ^ (len >> 8) ^ in.readUnsignedByte(), end = in.readUnsignedByte();
                for (byte x : p)
                    sum ^= x;
                String k = key[0];
                byte[] msg = k == null ? p : decrypt(k, p);
                String[] req = new String(msg, RAW).split("\\+", 4);
                int[] err = {(sum & 0xFF) != 0 ? BAD_CHECKSUM : end != 3 || req.length < 3 ? BAD_SIZE : OK};
                String data = null;
                if (err[0] == OK) {
                    try {
                        data = answer(req[1], req.length > 3 ? req[3] : "", err, key);
                    } catch (RuntimeException | ParseException e) {
                        err[0] = BAD_PARAM;
                    }
                }
                String r = (req[0].length() == 2 ? req[0] : "00") + "+" + (req.length > 1 ? req[1] : "")
                    + String.format("+%03d", err[0]) + (data == null ? "" : "+" + data);
                out.write(frame(k == null ? r.getBytes(RAW) : encrypt(k, r.getBytes(RAW))));
                out.flush();
            }
        } catch (IOException e) {
            // peer gone, or a frame that cannot be decrypted: the session ends
        }
    }

    static byte[] frame(byte[] p) {
        byte[] f = new byte[p.length + 5];
        f[0] = 2;
        f[1] = (byte) p.length;
        f[2] = (byte) (p.length >> 8);
        System.arraycopy(p, 0, f, 3, p.length);
        for (int i = 1; i < f.length - 2; i++)
            f[f.length - 2] ^= f[i];
        f[f.length - 1] = 3;
        return f;
    }

    /** Session crypto after a login (none here). */
    protected byte[] decrypt(String key, byte[] p) throws IOException {
        return p;
    }

    protected byte[] encrypt(String key, byte[] p) throws IOException {
        return p;
    }

    /** Card numbers of a user record "pis[nome[verbio[count[card}card". */
    static List<String> cards(String record) {
        String[] f = record.split("\\[", -1);
        return f.length < 5 || f[4].isEmpty() ? List.of() : Arrays.asList(f[4].split("\\}"));
    }

    /**
     * The reply data of one request (null for none), err[0] set to its status; key[0] holds the
     * session key. Here RC, RH, EH, RR, RU, EU and ED; subclasses add their commands.
     */
    protected synchronized String answer(String cmd, String data, int[] err, String[] key) throws ParseException {
        String[] q = data.split("\\]");
        switch (cmd) {
        case "RC": {
            StringBuilder sb = new StringBuilder();
            for (String k : q)
                if (info.containsKey(k))
                    sb.append(sb.length() > 0 ? "]" : "").append(k).append('[').append(info.get(k));
            return sb.toString();
        }
        case "RH":
            return new SimpleDateFormat("dd/MM/yy HH:mm:ss").format(now()) + "]" + dst;
        case "EH": {
            SimpleDateFormat f = new SimpleDateFormat("dd/MM/yy HH:mm:ss");
            f.setLenient(false);
            offset = f.parse(q[0]).getTime() - System.currentTimeMillis();
            dst = q[1] + "]" + q[2];
            return null;
        }
        case "RR": {
            // "N]qty]nsr": qty records from NSR nsr; "D]qty]dd/MM/yyyy HH:mm:ss": from that time
            int qty = Integer.parseInt(q[1]);
            List<String> out = new ArrayList<>();
            SimpleDateFormat t = new SimpleDateFormat("ddMMyyyyHHmm");
            Date from = q[0].equals("D") ? new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").parse(q[2]) : null;
            int nsr = from == null ? Integer.parseInt(q[2]) : 1;
            if (from == null && !q[0].equals("N") || nsr < 1)
                throw new IllegalArgumentException(data);
            for (int i = nsr - 1; i < afd.size() && out.size() < qty; i++)
                if (from == null || !t.parse(afd.get(i).substring(10, 22)).before(from))
                    out.add(afd.get(i));
            return out.size() + "]" + String.join("\r\n", out);
        }
        case "RU": {
            // "qty]index": up to qty user records from position index
            int qty = Integer.parseInt(q[0]), index = Integer.parseInt(q[1]);
            List<String> all = new ArrayList<>(users.values());
            List<String> out = all.subList(Math.min(index, all.size()), Math.min(index + qty, all.size()));
            return out.size() + "+" + String.join("]", out);
        }
        case "EU": {
            // "1+I[record" inserts or replaces the user, "1+E[record" removes it; the data of the
            // reply carries the user's own status: "1+NN"
            String[] u = data.split("\\+", 2)[1].split("\\[", 2);
            String pis = u[1].split("\\[", 2)[0];
            int st = !pis.matches("\\d{1,12}") ? BAD_PIS : u[0].equals("E") && !users.containsKey(pis) ? NO_USER : OK;
            if (st == OK && u[0].equals("I"))
                users.put(pis, u[1]);
            else if (st == OK && u[0].equals("E"))
                users.remove(pis);
            else if (st == OK)
                st = BAD_PARAM;
            return String.format("1+%02d", st);
        }
        case "ED": {
            if (q[0].equals("E")) { // "E]card": removes the card's templates
                if (templates.remove(q[1]) == null)
                    err[0] = NO_TEMPLATE;
                return null;
            }
            // "D]card}count}finger{" and the template's bytes
            int b = data.indexOf('{');
            String[] h = data.substring(2, b).split("\\}");
            String t = data.substring(b + 1);
            boolean known = users.values().stream().anyMatch(r -> cards(r).contains(h[0]));
            if (!q[0].equals("D") || t.length() != TEMPLATE_LEN)
                err[0] = BAD_PARAM_SIZE;
            else if (!known)
                err[0] = NO_USER;
            else
                templates.computeIfAbsent(h[0], k -> new TreeMap<>()).put(Integer.parseInt(h[2]), t);
            return null;
        }
        default:
            err[0] = UNKNOWN;
            return null;
        }
    }
}
