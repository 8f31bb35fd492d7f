/*
 * Drives one ZK device and two Dahua devices through Engine against local ZKDevice and DahuaDevice
 * servers, then reads back what the engine stored in IfpontoDB and what each server received. The
 * end-to-end test relies on the inherited iterations map, counter, status helper and tearDown, and
 * ends the run before any assertion reads the database. The other tests call the pieces directly:
 * encodeZKTime and decodeZKTime, Dahua record parsing and user sending, confirmations arriving
 * while commands are added, and digest retries in Util.sendPOST.
 */
package com.pritadex.ifponto;

import static org.junit.Assert.*;

import com.pritadex.stubs.DahuaDevice;
import com.pritadex.stubs.ZKDevice;
import com.pritadex.utils.Producer;
import com.pritadex.utils.Util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.ServerSocket;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.Test;

/** ZK and Dahua through the engine and their device stand-ins, then the rules they rest on. */
public class ZKDahuaTest extends EngineTestBase {
	/**
	 * One fixed-width pattern builds the device clocks and is compared with the datahora strings
	 * the engine stores; SimpleDateFormat keeps parse state, and here it is only used from the
	 * test thread.
	 */
	static final SimpleDateFormat FMT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	{
		// Instance initializer: JUnit builds a new instance per test, so every test here starts
		// with the inherited join field at 10000.
		join = 10000;
	}

	/**
	 * Indexes rows by the string form of one field, with the chosen fields joined by single spaces
	 * as the value; a missing field appends "null", and a later row with the same key replaces an
	 * earlier one, so the size counts distinct keys. Example: {nsr:1, codigo:101,
	 * datahora:'2024-03-05 10:20:30'} keyed by nsr gives "1" -> "101 2024-03-05 10:20:30".
	 */
	static Map<String, String> byKey(JSONArray rows, String key, String... vals) {
		Map<String, String> m = new HashMap<>();
		for (Object o : rows) {
			JSONObject r = (JSONObject) o;
			StringBuilder sb = new StringBuilder();
			for (String v : vals) sb.append(sb.length() > 0 ? " " : "").append(r.get(v));
			m.put(String.valueOf(r.get(key)), sb.toString());
		}
		return m;
	}

	static Calendar at(String s) throws Exception {
		Calendar c = Calendar.getInstance();
		c.setTime(FMT.parse(s));
		return c;
	}

	@Test
	public void engineRunsZKAndDahua() throws Exception {
		int zkPort;
		// Reserves a free port by binding port 0 and closing it at once; the ZKDevice pushes to it
		// and the engine gets the same number as ZK_PORT.
		try (ServerSocket s = new ServerSocket(0)) { zkPort = s.getLocalPort(); }
		// Name/value pairs: sn ZKT1 matches the SN in device 21's json_config, and person 102 is
		// preloaded so the exclusion sent for that person has a user to remove.
		ZKDevice zk = new ZKDevice(new String[] {"server", "127.0.0.1:" + zkPort, "sn", "ZKT1", "poll", "50", "person", "102:Bia:999"});
		// Punches in this order become nsr 1, 2 and 3 in the stored events checked below.
		zk.punch("101", 0, at("2024-03-05 10:20:30"));
		zk.punch("101", 27, at("2024-03-05 18:00:00"));
		zk.punch("102", 1, at("2024-12-31 23:59:59"));
		// Its pass s3 matches device 22 while device 23 sends another one; the preloaded card for
		// 101 is why that card is expected at RecNo 1, updated instead of added.
		DahuaDevice dh = new DahuaDevice(new String[] {"pass", "s3", "card", "101:Ana:1234567"});
		// Epoch seconds; t1 + 60 is the 08:01:00 expected for person 102.
		long t1 = FMT.parse("2024-03-05 08:00:00").getTime() / 1000;
		dh.punch("101", "Entry", 1, t1);
		dh.punch("102", "Exit", 0, t1 + 60);
		dh.start();
		zk.start();

		String ana = "'codigo':101,'nome':'Ana Souza','pis':'12345678901','nro_cartao':[{'nro':'1234567'}]";
		// Device 21 is ZK with its SN in json_config, 22 is Dahua with matching credentials and
		// two people to send, 23 is Dahua with a wrong password and nobody; CENTRALIZADORES lists
		// 21, whose biometrics are later read with getNotSyncBios.
		IfpontoDB idb = load("[{'codigo':21,'nro':21,'modelo':'ZK','ip':'127.0.0.1','porta':'0','json_config':'{\\\"SN\\\":\\\"ZKT1\\\"}',"
			+ "'pessoas':[{'cod':5001," + ana + ",'templates':[{'vendor':'zk_unified','template':'QUFBQQ=='}]},"
			+ "{'cod':5002,'codigo':102,'nome':'Bia','pis':'22222222222','tipo':'excluir'}]},"
			+ "{'codigo':22,'nro':22,'modelo':'Dahua','ip':'127.0.0.1:" + dh.port + "','porta':'0','user':'admin','pass':'s3',"
			+ "'pessoas':[{'cod':6001," + ana + "},{'cod':6003,'codigo':103,'nome':'Caio','pis':'33333333333',"
			+ "'nro_cartao':[{'nro':'7654321'}],'templates':[{'vendor':'jpg','template':'QkJC'}]}]},"
			+ "{'codigo':23,'nro':23,'modelo':'Dahua','ip':'127.0.0.1:" + dh.port + "','porta':'0','user':'admin','pass':'errada'}]",
			"ZK_PORT", "" + zkPort, "LOOP", "1", "CENTRALIZADORES", "21");
		idb.updateNsr("21", "0"); // the ZK device's transactions count from index 1

		Engine e = Engine.getInstance(null, idb, null);
		assertEquals(3, e.initDevices(e.getDBDevices()));
		e.startAllDevices(null, counter);
		// the second ZK iteration has no pending users: it must not wait for confirmations
		for (int i = 0; i < 600 && (iterations.getOrDefault("21", 0) < 2 || iterations.getOrDefault("22", 0) < 2
				|| iterations.getOrDefault("23", 0) < 1); i++)
			Thread.sleep(50);
		// Ends the run through the inherited tearDown before the device servers stop and before
		// any assertion reads the database.
		tearDown();
		zk.stop();
		dh.stop();
		assertTrue(iterations.toString(), iterations.getOrDefault("21", 0) >= 2);

		// ZK: every transaction stored once, its ZK time decoded
		Map<String, String> ev = byKey(idb.getNotSyncEvents(21, 50), "nsr", "codigo", "datahora");
		assertEquals(3, ev.size());
		assertEquals("101 2024-03-05 10:20:30", ev.get("1"));
		assertEquals("101 2024-03-05 18:00:00", ev.get("2"));
		assertEquals("102 2024-12-31 23:59:59", ev.get("3"));
		// ZK: Ana sent (last 5 card digits), authorized, her template stored; Bia removed; all confirmed
		assertEquals("Ana Souza", zk.users.get("101").get("name"));
		assertEquals("34567", zk.users.get("101").get("cardno"));
		assertTrue(zk.authorize.containsKey("101"));
		assertEquals("QUFBQQ==", zk.biodata.get(0).get("tmp"));
		assertNull(zk.users.get("102"));
		// Each entry in zk.done carries its return value as the second space-separated field; the
		// whole entry is the failure message.
		for (String d : zk.done) assertEquals(d, "0", d.split(" ")[1]);
		// Maps each person row's cod to "cod_error status", so "0 inclusao..." is error code 0
		// followed by the status text.
		Map<String, String> r = byKey(idb.getNotSyncResults(21, 10), "cod", "cod_error", "status");
		// ZK is a centralizador: Ana's template read back from the device, whole
		JSONObject bio = (JSONObject) idb.getNotSyncBios(10).get(0);
		// Picks the template whose encode is b64 and compares codigo, vendor and template with
		// what was sent.
		assertEquals("101 zk_unified QUFBQQ==", bio.get("codigo") + " " + byKey((JSONArray) bio.get("templates"), "encode", "vendor", "template").get("b64"));
		assertTrue(r.get("5001"), r.get("5001").matches("0 inclusao.* \\| inclusao bio.*"));
		assertTrue(r.get("5002"), r.get("5002").startsWith("0 exclusao"));

		// Dahua: each card record stored once (two iterations), Status and Type mapped
		ev = byKey(idb.getNotSyncEvents(22, 50), "nsr", "codigo", "datahora");
		assertEquals(2, ev.size());
		assertEquals("101 2024-03-05 08:00:00", ev.get("1"));
		assertEquals("102 2024-03-05 08:01:00", ev.get("2"));
		// Dahua: Ana's card existed, so it was updated in place; Caio's inserted, with his face
		assertEquals(2, dh.cards.size());
		assertEquals("1 Ana Souza 1234567", String.join(" ", dh.cards.get(0).get("RecNo"), dh.cards.get(0).get("CardName"), dh.cards.get(0).get("CardNo")));
		assertEquals("103 7654321", dh.cards.get(1).get("UserID") + " " + dh.cards.get(1).get("CardNo"));
		assertTrue(dh.faces.get("103").contains("UserInfo"));
		String end = (String) ((JSONObject) ((JSONObject) ((JSONObject) json(dh.faces.get("103"))).get("UserInfo")).get("Valid")).get("EndTime");
		// The pattern is fixed-width from year to second, so comparing the strings orders them as
		// times: an EndTime after now sorts after the current formatted time.
		assertTrue(end, end.compareTo(FMT.format(new Date())) > 0);
		r = byKey(idb.getNotSyncResults(22, 10), "cod", "cod_error", "status");
		assertTrue(r.get("6001"), r.get("6001").startsWith("0 inclusao"));
		assertTrue(r.get("6003"), r.get("6003").matches("0 inclusao.* \\| inclusao bio.*"));
		assertEquals("ONLINE", status(idb, 22).get("msg"));
		// wrong password: offline
		assertEquals("Falha comunicacao...", status(idb, 23).get("msg"));
	}

	@Test
	public void zkTimeEncodesBothWays() throws Exception {
		assertEquals(0, ZK.encodeZKTime("2000-01-01 00:00:00"));
		// Worked value: 24 years of 12 months of 31 days, plus 2 months of 31 days and 4 days, is
		// 8994 days; times 86400 plus 37230 seconds for 10:20:30 gives 777118830.
		assertEquals(((24 * 12 * 31 + 2 * 31 + 4) * 86400) + 10 * 3600 + 20 * 60 + 30, ZK.encodeZKTime("2024-03-05 10:20:30"));
		for (String s : new String[] {"2024-03-05 10:20:30", "2023-12-31 23:59:59", "2024-02-29 00:00:01"})
			assertEquals(s, FMT.format(ZK.decodeZKTime(ZK.encodeZKTime(s))));
		// Text not in the yyyy-MM-dd HH:mm:ss shape encodes to 0, the same as the epoch.
		assertEquals(0, ZK.encodeZKTime("05/03/2024"));
	}

	@Test
	public void dahuaParsesRecords() throws Exception {
		Dahua d = new Dahua((JSONObject) json("{'codigo':'9','nro':'9','ip':'127.0.0.1:1'}"));
		String nl = System.lineSeparator();
		// Pairs of device field name and stored field name; Method is not listed, so it is
		// dropped.
		String[] names = {"CardNo", "cracha", "UserID", "codigo", "Status", "auth", "Type", "sentido", "CreateTime", "datahora", "RecNo", "nsr"};
		JSONArray a = new JSONArray();
		// Traced from the expected result: Status 0 becomes auth B and 1 becomes L; Type Exit
		// becomes sentido S, Entry E and an empty Type I; a record without CreateTime or Status
		// lacks datahora or auth.
		d.respToJson(a, "found=3" + nl + "records[0].RecNo=7" + nl + "records[0].CreateTime=" + FMT.parse("2024-03-05 08:00:00").getTime() / 1000
			+ nl + "records[0].Status=0" + nl + "records[0].Type=Exit" + nl + "records[0].Method=1" + nl
			+ "records[1].RecNo=8" + nl + "records[1].Status=1" + nl + "records[1].Type=Entry" + nl
			+ "records[2].RecNo=9" + nl + "records[2].Type=" + nl, names);
		assertEquals(json("[{'nsr':'7','datahora':'2024-03-05 08:00:00','auth':'B','sentido':'S'},"
			+ "{'nsr':'8','auth':'L','sentido':'E'},{'nsr':'9','sentido':'I'}]"), a);
		// an empty answer gives no record, so getEvents reads none
		a.clear();
		d.respToJson(a, "found=0" + nl, names);
		assertTrue(a.isEmpty());
		// a person without a card cannot be sent: 132, before any request
		assertEquals(132, d.updateUser(null, (JSONObject) json("{'codigo':5,'nome':'Sem Cartao','nro_cartao':[]}")));
		// the first card goes, without validity when it has none
		DahuaDevice dh = new DahuaDevice(new String[] {});
		dh.start();
		try {
			d = new Dahua((JSONObject) json("{'codigo':'9','nro':'9','ip':'127.0.0.1:" + dh.port + "','user':'admin','pass':'admin'}"));
			// Only the first card is sent; having no hrinicio, it reaches the device with no
			// ValidDateStart.
			assertEquals(0, d.updateUser(null, (JSONObject) json("{'codigo':5,'nome':'Rui','nro_cartao':[{'nro':'111'},"
				+ "{'nro':'222','hrinicio':'2024-01-01','hrfim':'2024-12-31'}]}")));
			assertEquals("111 null", dh.cards.get(0).get("CardNo") + " " + dh.cards.get(0).get("ValidDateStart"));
		} finally {
			dh.stop();
		}
	}

	@Test
	public void zkConfirmsWhileCommandsAreAdded() throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
		ZK zk = new ZK((JSONObject) json("{'codigo':'31','nro':'31','ip':'127.0.0.9','SN':'ZKT31','ZK_PORT':'" + port + "'}"));
		zk.openContext();
		// The expected final size 100300 is these 100000 plus one per addCmd call, so
		// confirmations handled meanwhile must leave the count unchanged.
		zk.confirmList.addAll(Collections.nCopies(100000, 0));
		Thread t = new Thread(() -> {
			for (int i = 0; i < 300; i++) {
				zk.addCmd("QUERY tablename=user");
				try { Thread.sleep(1); } catch (InterruptedException e) { }
			}
		});
		t.start();
		// the device confirms a command while the polling thread adds others
		String[] req = {"POST /iclock/devicecmd?SN=ZKT31 HTTP/1.1", "ID=-1&Return=0"};
		while (t.isAlive()) ZK.handler("127.0.0.9", new PrintWriter(new StringWriter()), req);
		t.join();
		assertEquals(100300, zk.confirmList.size());
	}

	@Test
	public void digestRetry() throws Exception {
		DahuaDevice dh = new DahuaDevice(new String[] {"user", "u1", "pass", "p1"});
		dh.start();
		try {
			Producer p = new Producer(null) {};
			URL url = new URL("http://127.0.0.1:" + dh.port + "/cgi-bin/global.cgi?action=getCurrentTime");
			// dh.refused counts rejected requests: a correct pair is refused once, then accepted.
			assertTrue(Util.sendPOST(p, url, null, "text/plain", null, "u1", "p1").startsWith("result="));
			assertEquals(1, dh.refused);
			assertNull(Util.sendPOST(p, url, null, "text/plain", null, "u1", "p2"));
			assertNull(Util.sendPOST(p, url, null, "text/plain", null, "u2", "p1"));
			assertNull(Util.sendPOST(p, url, null, "text/plain"));
			// The three failing calls add five refusals to the first one.
			assertEquals(6, dh.refused);
			// a challenge without qop and opaque (RFC 2069)
			dh.qop = false;
			assertTrue(Util.sendPOST(p, url, null, "text/plain", null, "u1", "p1").startsWith("result="));
		} finally {
			dh.stop();
		}
	}
}
