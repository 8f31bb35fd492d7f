// Stand-in for the device-driver RPC server that RPCDevice calls on 127.0.0.1:dev_port: a clock
// with its own users, templates, punches and time, served by TunnelNative.
package com.pritadex.stubs;

import com.pritadex.utils.TunnelListener;
import com.pritadex.utils.TunnelNative;
import com.pritadex.utils.TunnelPeer;
import com.pritadex.utils.TunnelServer;
import com.pritadex.utils.Util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class DriverServer implements TunnelListener<String> {
	public final Map<String, JSONObject> users = new LinkedHashMap<>();
	public final Map<String, JSONArray> templates = new LinkedHashMap<>();
	public final List<JSONObject> punches = new ArrayList<>();
	public long clockOffset; // seconds the clock is ahead of the host, until setTime
	final TunnelNative<String> tunnel;

	public DriverServer(int port, long clockOffset) {
		this.clockOffset = clockOffset;
		tunnel = new TunnelNative<>(new String[0], "DriverServer", this);
		if (!tunnel.open(port))
			throw new IllegalStateException("port " + port);
		tunnel.start();
	}

	public void stop() {
		tunnel.interrupt();
	}

	long now() {
		return System.currentTimeMillis() / 1000 + clockOffset;
	}

	/** A person identifies at the clock: one record, with the next NSR (NSR 1 is the clock's own header record). */
	public synchronized JSONObject punch(String pis) {
		Date d = new Date(now() * 1000);
		String data = new SimpleDateFormat("ddMMyyyy").format(d), hora = new SimpleDateFormat("HHmm").format(d);
		int nsr = punches.size() + 2;
		JSONObject p = new JSONObject();
		p.put("nsr", "" + nsr);
		p.put("data", data);
		p.put("hora", hora);
		p.put("pis", pis);
		p.put("tipo_registro", "3");
		p.put("afd", String.format("%09d3%s%s%s", nsr, data, hora, pis));
		punches.add(p);
		return p;
	}

	static JSONObject result(Object cod, String status, int err) {
		JSONObject r = new JSONObject();
		r.put("cod", cod);
		r.put("status", status);
		r.put("cod_error", "" + err);
		return r;
	}

	synchronized String[] answer(String[] pack) {
		String m = Util.getValueFromArgs(pack, "method");
		JSONArray in = (JSONArray) Util.getJSONFromArgs(pack, "users");
		JSONArray out = new JSONArray();
		int ret = 0;
		switch (m == null ? "" : m) {
		case "getModels":
			out.add("DriverServer");
			return new String[] { "models", out.toJSONString() };
		case "getInfo":
			JSONObject info = new JSONObject();
			info.put("usuarios", users.size());
			info.put("biometrias", templates.size());
			info.put("registros", punches.size());
			info.put("unixtime", now());
			return new String[] { "info", info.toJSONString() };
		case "getTime":
			return new String[] { "unixtime", "" + now() };
		case "setTime":
			clockOffset = 0;
			return new String[] { "return", "0" };
		case "sendUsers":
			for (Object o : in) {
				JSONObject u = (JSONObject) o;
				String pis = "" + u.get("pis");
				if ("excluir".equals(u.get("tipo"))) {
					boolean had = users.remove(pis) != null;
					templates.remove(pis);
					out.add(result(u.get("cod"), had ? "exclusao ok" : "nao cadastrado", had ? 0 : 1));
				} else {
					JSONObject k = new JSONObject();
					k.put("pis", pis);
					k.put("nome", u.get("nome"));
					users.put(pis, k);
					out.add(result(u.get("cod"), "inclusao ok", 0));
				}
				ret++;
			}
			return new String[] { "result", out.toJSONString(), "return", "" + ret };
		case "sendBio":
			for (Object o : in) {
				JSONObject u = (JSONObject) o;
				String pis = "" + u.get("pis");
				JSONArray t = (JSONArray) u.get("templates");
				if ("excluir".equals(u.get("tipo")) || t == null || t.isEmpty())
					continue;
				boolean known = users.containsKey(pis);
				if (known)
					templates.put(pis, t);
				out.add(result(u.get("cod"), known ? "inclusao bio ok" : "nao cadastrado", known ? 0 : 1));
				ret++;
			}
			return new String[] { "result", out.toJSONString(), "return", "" + ret };
		case "getUsers":
			out.addAll(users.values());
			return new String[] { "users", out.toJSONString() };
		case "getBio":
			for (Object o : in) {
				JSONObject u = (JSONObject) o;
				JSONArray t = templates.get("" + u.get("pis"));
				if (t != null) {
					u.put("templates", t);
					ret++;
				}
				out.add(u);
			}
			return new String[] { "users", out.toJSONString(), "return", "" + ret };
		case "getEvents":
			int from = Util.getIntFromArgs(pack, "currentNSR");
			for (JSONObject p : punches)
				if (Integer.parseInt((String) p.get("nsr")) > from)
					out.add(p);
			return new String[] { "offs", out.toJSONString(), "nsr", "" + (punches.size() + 1) };
		}
		return new String[] { "error", "metodo desconhecido: " + m };
	}

	@Override
	public String onAccept(String ctx, TunnelPeer<String> peer) {
		return ctx + " " + peer.getIP();
	}

	@Override
	public void onMessage(String ctx, TunnelServer<String> server, TunnelPeer<String> peer, String[] pack) {
		String[] r = answer(pack);
		System.out.println(ctx + " " + Util.getValueFromArgs(pack, "method") + " -> " + String.join(" ", r));
		peer.send(r);
		peer.close();
	}

	@Override
	public void onFail(String ctx, String msg) {
		System.err.println(ctx + ": " + msg);
	}

	@Override
	public boolean idle(String ctx) {
		return !Thread.currentThread().isInterrupted();
	}

	@Override
	public void onClose(String ctx, TunnelPeer<String> peer) {
	}

	/** port P [clock_offset SECONDS] [punches PIS,PIS...]; then each PIS typed on stdin punches. */
	public static void main(String[] args) throws Exception {
		DriverServer s = new DriverServer(Util.getIntFromArgs(args, "port"), Util.getLongFromArgs(args, "clock_offset"));
		String p = Util.getValueFromArgs(args, "punches");
		if (p != null)
			for (String pis : p.split(","))
				s.punch(pis.trim());
		System.out.println("DriverServer on port " + Util.getIntFromArgs(args, "port") + ", " + s.punches.size() + " punches");
		BufferedReader r = new BufferedReader(new InputStreamReader(System.in));
		for (String l; (l = r.readLine()) != null;)
			if (!l.trim().isEmpty())
				System.out.println("punch " + s.punch(l.trim()));
		s.tunnel.join();
	}
}
