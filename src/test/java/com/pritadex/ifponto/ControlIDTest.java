package com.pritadex.ifponto;

import static org.junit.Assert.*;

import com.pritadex.stubs.ControlIDDevice;
import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** IDClass (over https) and IDAccess through the engine and the ControlID device stand-in. */
public class ControlIDTest extends EngineTestBase {
	@ClassRule public static TemporaryFolder keys = new TemporaryFolder();
	static ControlIDDevice cls, acc;

	{
		join = 10000;
	}

	@BeforeClass
	public static void startDevices() throws Exception {
		File ks = new File(keys.getRoot(), "cid.p12");
		// Person fields are colon-separated; Gil's fifth field is the template that
		// noUsableTemplateIs302 expects to stay. Punches name a PIS; 12345678901 is Ana's, who is
		// not on the device at start.
		cls = new ControlIDDevice(new String[] {"keystore", ks.getPath(), "storepass", "segredo", "pass", "s1",
			"person", "1:Bia:22222222222:2222222", "person", "2:Davi:44444444444:4444444", "person", "3:Gil:66666666666:6666661:R0lM", "punch", "22222222222", "punch", "12345678901"});
		cls.start();
		// The clock is served with the keystore just made, so the same file is set as trust store;
		// stopDevices clears both properties so later tests are unaffected.
		System.setProperty("javax.net.ssl.trustStore", ks.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", "segredo");
		// Here Bia has an empty PIS and is known by id 102; punches name ids, 999 matching no
		// person.
		acc = new ControlIDDevice(new String[] {"pass", "s2", "person", "102:Bia::2222222", "punch", "102", "punch", "999"});
		acc.start();
	}

	@AfterClass
	public static void stopDevices() {
		cls.stop();
		acc.stop();
		System.clearProperty("javax.net.ssl.trustStore");
		System.clearProperty("javax.net.ssl.trustStorePassword");
	}

	static String row(int codigo, String modelo, ControlIDDevice d, String pass, String pessoas) {
		// nro always equals codigo, so results and events are looked up by the same number as the
		// row.
		return "{'codigo':" + codigo + ",'nro':" + codigo + ",'modelo':'" + modelo + "','nome':'D" + codigo
			+ "','ip':'127.0.0.1','porta':'" + d.getPort() + "','user':'admin','pass':'" + pass + "','pessoas':[" + pessoas + "]}";
	}

	/**
	 * Ana is included with a card and an idclass template; Bia is excluded.
	 */
	static final String ANA = "'codigo':101,'nome':'Ana','pis':'12345678901','tipo':'incluir','nro_cartao':[{'nro':'1234567'}],"
		+ "'templates':[{'vendor':'idclass','encode':'b64','template':'QUFBQQ=='}]";
	static final String BIA = "'codigo':102,'nome':'Bia','pis':'22222222222','tipo':'excluir'";

	static JSONObject find(JSONArray rows, String key, Object value) {
		// Values are compared as strings, so a Long 101 matches "101".
		for (Object o : rows)
			if (String.valueOf(value).equals(String.valueOf(((JSONObject) o).get(key))))
				return (JSONObject) o;
		return null;
	}

	static Map<String, String> results(IfpontoDB idb, int nro) {
		Map<String, String> m = new HashMap<>();
		for (Object o : idb.getNotSyncResults(nro, 10)) {
			JSONObject r = (JSONObject) o;
			// Each result becomes cod → "cod_error status", e.g. "5002" → "0 exclusao...".
			m.put(r.get("cod").toString(), r.get("cod_error") + " " + r.get("status"));
		}
		return m;
	}

	/** Engine with one IDClass row, one IDAccess row and one IDAccess row with a wrong password. */
	@Test
	public void engineRunsBothDrivers() throws Exception {
		IfpontoDB idb = load("[" + row(11, "IDClass", cls, "s1", "{'cod':5001," + ANA + "},{'cod':5002," + BIA + "},"
				+ "{'cod':5003,'codigo':103,'nome':'Caio','pis':'33333333333','tipo':'incluir','nro_cartao':[{'nro':'7654321'}],"
				+ "'templates':[{'vendor':'suprema','template':'QkJC'}]}")
			+ "," + row(12, "IDAccess", acc, "s2", "{'cod':6001," + ANA + "},{'cod':6002," + BIA + "}")
			+ "," + row(13, "IDAccess", acc, "errada", "{'cod':7001," + ANA + "}") + "]");
		Engine e = Engine.getInstance(null, idb, null);
		// All three rows start a driver, the one with the wrong password too.
		assertEquals(3, e.initDevices(e.getDBDevices()));
		e.startAllDevices(null, counter);
		// each loop stops after its first iteration (ControlID loops do not pause)
		Set<String> stopped = new HashSet<>();
		// Polls at most 500 × 50 ms = 25 s, stopping each device once its loop has run at least
		// once.
		for (int i = 0; i < 500 && stopped.size() < 3; i++, Thread.sleep(50))
			for (String c : new String[] {"11", "12", "13"})
				if (iterations.containsKey(c) && e.stopDevice(Integer.parseInt(c)))
					stopped.add(c);
		// The engine is torn down before the stored data is checked.
		tearDown();

		// every punch stored; the clock's with its AFD line, the controller's without
		JSONArray ev = idb.getNotSyncEventsAfd(11, 50);
		assertEquals(2, ev.size());
		assertEquals("1", find(ev, "afd", cls.afd.get(0)).get("nsr"));
		assertEquals("2", find(ev, "afd", cls.afd.get(1)).get("nsr"));
		ev = idb.getNotSyncEventsAfd(12, 50);
		assertEquals(2, ev.size());
		// Controller punches are stored with an empty afd.
		assertEquals("", find(ev, "nsr", 1).get("afd"));
		assertNotNull(find(ev, "nsr", 2));

		// IDClass: Ana added with her card and template, Bia removed, Caio added without templates
		JSONArray users = cls.tables.get("users");
		JSONObject ana = find(users, "pis", "12345678901");
		// The card is stored in its converted device code, not as written.
		assertEquals(ControlID.convertRFID_nominal2code("1234567"), ana.get("rfid"));
		assertEquals("QUFBQQ==", find(cls.tables.get("templates"), "user_id", ana.get("id")).get("template"));
		assertNull(find(users, "pis", "22222222222"));
		assertNull(find(cls.tables.get("templates"), "user_id", find(users, "pis", "33333333333").get("id")));
		// IDAccess: Ana (id = codigo) with card and template, Bia and her card removed
		assertEquals("Ana", find(acc.tables.get("users"), "id", 101).get("name"));
		assertEquals(101L, find(acc.tables.get("cards"), "value", ControlID.convertRFID_nominal2code("1234567")).get("user_id"));
		assertEquals("QUFBQQ==", find(acc.tables.get("templates"), "user_id", 101).get("template"));
		assertNull(find(acc.tables.get("users"), "id", 102));
		assertNull(find(acc.tables.get("cards"), "user_id", 102));

		// results: the 302 of Caio's unusable template leaves no "inclusao bio" result
		Map<String, String> r = results(idb, 11);
		// Error 0, the inclusion, then a separate "inclusao bio" part.
		assertTrue(r.get("5001"), r.get("5001").matches("0 inclusao.* \\| inclusao bio.*"));
		assertTrue(r.get("5002"), r.get("5002").startsWith("0 exclusao"));
		assertFalse(r.get("5003"), r.get("5003").contains("bio"));
		r = results(idb, 12);
		assertTrue(r.get("6001"), r.get("6001").matches("0 inclusao.* \\| inclusao bio.*"));
		assertTrue(r.get("6002"), r.get("6002").startsWith("0 exclusao"));

		// wrong password: offline, nothing sent, status written
		assertTrue(results(idb, 13).isEmpty());
		JSONObject st = status(idb, 13);
		assertEquals("Falha comunicacao...", st.get("msg"));
		// A failed contact does not record a last-contact time.
		assertFalse(st.containsKey("ultimo_contato"));
		assertEquals("ONLINE", status(idb, 12).get("msg"));
	}

	@Test
	public void engineReadsDeviceUsers() throws Exception {
		IfpontoDB idb = load("[" + row(12, "IDAccess", acc, "s2", "") + "]");
		Engine e = Engine.getInstance(null, idb, null);
		assertEquals(1, e.initDevices(e.getDBDevices()));
		JSONArray users = e.getDeviceUsers("12");
		assertEquals(acc.tables.get("users").size(), users.size());
		for (Object u : acc.tables.get("users"))
			assertEquals(((JSONObject) u).get("name"), find(users, "id", ((JSONObject) u).get("id")).get("name"));
	}

	/** Card numbers read back from the device code: short ones, and last five digits that start with zeros. */
	@Test
	public void cardNumbersRoundTrip() {
		for (String card : new String[] {"605", "1200123", "8889990", "100000"})
			assertEquals(card, ControlID.convertRFID_code2nominal(ControlID.convertRFID_nominal2code(card)));
	}

	static JSONObject config(ControlIDDevice d, String pass) throws Exception {
		// codigo and nro are strings here, where row uses numbers.
		return (JSONObject) json("{'codigo':'90','nro':'90','ip':'127.0.0.1','porta':'" + d.getPort() + "','user':'admin','pass':'" + pass + "'}");
	}

	/** IDClass updates when the device refuses the add (PIS known); both refused is ERRO_INSERT_PIS. */
	@Test
	public void idclassAddThenUpdate() throws Exception {
		IDClass d = new IDClass(config(cls, "s1"));
		Object[] ctx = d.openContext();
		JSONObject davi = (JSONObject) json("{'pis':'44444444444','nome':'Davi Lima','nro_cartao':[{'nro':'4444444'}]}");
		assertEquals(Device.OK, d.updateUser(ctx, davi));
		assertEquals("Davi Lima", find(cls.tables.get("users"), "pis", "44444444444").get("name"));
		// another PIS with Davi's card: add refused (card in use), update refused (unknown PIS)
		JSONObject eva = (JSONObject) json("{'pis':'55555555555','nome':'Eva','nro_cartao':[{'nro':'4444444'}]}");
		assertEquals(Device.ERRO_INSERT_PIS, d.updateUser(ctx, eva));
		assertNull(find(cls.tables.get("users"), "pis", "55555555555"));
	}

	/** IDAccess creates an unknown id and updates a known one, replacing its cards. */
	@Test
	public void idaccessInsertThenUpdate() throws Exception {
		IDAccess d = new IDAccess(config(acc, "s2"));
		JSONObject fabi = (JSONObject) json("{'codigo':'201','nome':'Fabi','nro_cartao':[{'nro':'5555555'}]}");
		assertEquals(0, d.updateUser(d.openContext(), fabi));
		// putAll keeps codigo 201 and replaces name and cards.
		fabi.putAll((JSONObject) json("{'nome':'Fabiana','nro_cartao':[{'nro':'6666666'}]}"));
		assertEquals(0, d.updateUser(d.openContext(), fabi));
		assertEquals("Fabiana", find(acc.tables.get("users"), "id", 201).get("name"));
		assertEquals(ControlID.convertRFID_nominal2code("6666666"), find(acc.tables.get("cards"), "user_id", 201).get("value"));
		// The old card is removed, not kept beside the new one.
		assertNull(find(acc.tables.get("cards"), "value", ControlID.convertRFID_nominal2code("5555555")));
	}

	/** A poll with no new records answers the NSR it asked from, not 1. */
	@Test
	public void noNewEventsKeepsNsr() throws Exception {
		IDClass d = new IDClass(config(cls, "s1"));
		// Starting at the size of the AFD means nothing newer exists.
		d.currentNSR = cls.afd.size();
		JSONArray offs = new JSONArray();
		assertEquals(d.getNsr(), d.getEvents(offs));
		IDAccess a = new IDAccess(config(acc, "s2"));
		a.currentNSR = acc.tables.get("access_logs").size();
		assertEquals(a.getNsr(), a.getEvents(offs));
		assertTrue(offs.isEmpty());
	}

	/** IDAccess reloads its cached user list once it is older than ten_minutes, however often it is read. */
	@Test
	public void idaccessUserCacheExpires() throws Exception {
		IDAccess a = new IDAccess(config(acc, "s2"));
		// ctx[1] is in seconds: cache age 3 s is under 5, so the empty cached list is returned;
		// after 3 s more, age 6 exceeds 5 and the users are reloaded.
		a.ten_minutes = 5;
		Object[] ctx = a.openContext();
		ctx[1] = new java.util.Date().getTime() / 1000 - 3;
		// An empty cached list makes a reload visible as a non-empty result.
		ctx[2] = new JSONArray();
		assertTrue(a.getUsers(ctx).isEmpty());
		Thread.sleep(3000);
		assertEquals(acc.tables.get("users").size(), a.getUsers(ctx).size());
	}

	/** No idclass/idbio template: 302, no result, and IDClass keeps the templates the device has. */
	@Test
	public void noUsableTemplateIs302() throws Exception {
		IDClass d = new IDClass(config(cls, "s1"));
		JSONObject gil = (JSONObject) json("{'pis':'66666666666','nome':'Gil','cracha':'6666661',"
			+ "'templates':[{'vendor':'suprema','template':'WFhY'},{'vendor':'idclass'}]}");
		JSONArray users = new JSONArray(), res = new JSONArray();
		users.add(gil);
		assertEquals(0, d.sendBio(users, res));
		// sendBio returns 0 and adds no result when no template was sent.
		assertTrue(res.isEmpty());
		Object id = find(cls.tables.get("users"), "pis", "66666666666").get("id");
		// The template Gil had on the device is left in place.
		assertEquals("R0lM", find(cls.tables.get("templates"), "user_id", id).get("template"));

		IDAccess a = new IDAccess(config(acc, "s2"));
		JSONObject hugo = (JSONObject) json("{'codigo':'202','nome':'Hugo','nro_cartao':[],'templates':[{'vendor':'suprema','template':'WFhY'}]}");
		assertEquals(302, a.sendUserBio(a.openContext(), hugo));
	}
}
