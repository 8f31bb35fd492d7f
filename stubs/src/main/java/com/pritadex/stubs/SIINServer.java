// Stand-in for the SIIN server (the maker's web system that SIIN.java syncs with): HTTPS, form
// posts to /<CLIENTID>/db/<SIIN_PATH>[?nros=[..]] with "unixtime" and base64 RC4 "dados". It hands
// out keys, answers syncs with the device/person list it was given and records what it receives.
package com.pritadex.stubs;

import com.pritadex.utils.Util;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.*;
import javax.crypto.Cipher;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class SIINServer {
	final JSONArray devices;
	final String siinPath;
	final Map<String, List<String>> keys = new HashMap<>(); // CLIENTID -> keys handed out
	public final JSONArray received = new JSONArray(); // events, results, templates with their device
	HttpsServer server;

	public SIINServer(JSONArray devices, String siinPath) {
		this.devices = devices;
		this.siinPath = siinPath;
	}

	public int start(int port, File ks, String pass) throws Exception {
		server = StubTls.server(new InetSocketAddress("127.0.0.1", port), 0, ks, pass);
		server.createContext("/", this::handle);
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	static Object parse(String s) {
		try { return s.startsWith("{") ? new JSONParser().parse(s) : null; } catch (Throwable t) { return null; }
	}

	static JSONObject decrypt(String key, byte[] cipher) {
		byte[] plain = Util.processRC4(Cipher.DECRYPT_MODE, key, cipher);
		Object o = plain == null ? null : parse(new String(plain, StandardCharsets.UTF_8));
		return o instanceof JSONObject ? (JSONObject) o : null;
	}

	void handle(HttpExchange ex) {
		try {
			String path = ex.getRequestURI().getPath(), tail = "/db/" + siinPath;
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			if (!path.endsWith(tail) || !"POST".equals(ex.getRequestMethod())) {
				reply(ex, 404, "Not found");
				return;
			}
			String clientid = path.substring(1, path.length() - tail.length());
			Map<String, String> form = new HashMap<>();
			for (String kv : body.split("&")) {
				String[] p = kv.split("=", 2);
				form.put(URLDecoder.decode(p[0], "UTF-8"), p.length > 1 ? URLDecoder.decode(p[1], "UTF-8") : "");
			}
			long now = Long.parseLong(form.get("unixtime"));
			byte[] cipher = Util.base642byte(form.get("dados"));
			List<String> known = keys.computeIfAbsent(clientid, c -> new ArrayList<>());
			JSONObject out = new JSONObject();
			String key = clientid.substring(clientid.indexOf('/') + 1);
			if (decrypt(key, cipher) != null) { // key request
				String id = String.format("%08X", new SecureRandom().nextInt());
				known.add(id);
				out.put("erro", 0);
				out.put("id", id);
				System.out.println("SIIN stand-in: key " + id + " for " + clientid);
			} else {
				JSONObject jdata = null;
				for (String k : known) {
					key = String.format("%02X%s%02X", (now >> 16) & 0xFF, k, (now >> 8) & 0xFF);
					if ((jdata = decrypt(key, cipher)) != null)
						break;
				}
				if (jdata == null) {
					System.out.println("SIIN stand-in: unknown key from " + clientid);
					reply(ex, 200, "{\"erro\":1,\"msg\":\"Chave inválida.\"}");
					return;
				}
				record((JSONArray) jdata.get("equipamentos"), now);
				out.put("erro", 0);
				out.put("equipamentos", select(ex.getRequestURI().getQuery()));
			}
			reply(ex, 200, Util.byte2base64(Util.processRC4(Cipher.ENCRYPT_MODE, key, out.toString().getBytes(StandardCharsets.UTF_8))));
		} catch (Exception e) {
			e.printStackTrace();
			reply(ex, 500, String.valueOf(e));
		}
	}

	/** Keeps each event, result and template sent, marked with the time it was received. */
	synchronized void record(JSONArray status, long now) {
		int n = 0;
		for (Object d : status == null ? new JSONArray() : status) {
			JSONObject dev = (JSONObject) d;
			for (String list : new String[]{"eventos", "pessoas", "templates"})
				if (dev.get(list) instanceof JSONArray)
					for (Object o : (JSONArray) dev.get(list)) {
						JSONObject item = (JSONObject) o;
						item.put("tipo_envio", list);
						item.put("nro", dev.get("nro"));
						item.put("recebido", now);
						received.add(item);
						n++;
					}
		}
		System.out.println("SIIN stand-in: sync of " + (status == null ? 0 : status.size()) + " devices, " + n + " records received");
	}

	/** The devices asked for (all, or those in nros=[..]); an NSR change is sent once. */
	synchronized JSONArray select(String query) throws Exception {
		List<String> nros = null;
		if (query != null && query.startsWith("nros="))
			nros = Arrays.asList(query.substring(5).replaceAll("[\\[\\] ]", "").split(","));
		JSONArray res = new JSONArray();
		for (Object d : devices) {
			JSONObject dev = (JSONObject) d;
			if (nros != null && !nros.contains(String.valueOf(dev.get("nro"))))
				continue;
			res.add(new JSONParser().parse(dev.toString()));
			dev.remove("nsr_modificar");
		}
		return res;
	}

	static void reply(HttpExchange ex, int code, String text) {
		try {
			byte[] b = text.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(code, b.length);
			ex.getResponseBody().write(b);
		} catch (Exception e) {
			e.printStackTrace();
		}
		ex.close();
	}

	/** Usage: SIINServer PORT DEVICES.json [KEYSTORE [PASS [SIIN_PATH]]]; a missing keystore is made. */
	public static void main(String[] args) throws Exception {
		File ks = new File(args.length > 2 ? args[2] : "conf/siin-stand-in.p12");
		String pass = args.length > 3 ? args[3] : "changeit";
		if (!ks.exists())
			StubTls.makeKeystore(ks, pass, "webhost.example", "localhost", "127.0.0.1");
		JSONArray devs = (JSONArray) new JSONParser().parse(new FileReader(args[1]));
		SIINServer s = new SIINServer(devs, args.length > 4 ? args[4] : "siin_equipamentos.php");
		System.out.println("SIIN stand-in on https://127.0.0.1:" + s.start(Integer.parseInt(args[0]), ks, pass));
	}
}
