/*
 * Runs IfpontoDB on a new SQLite file per test, loading the DEVS fixture through updateDevices and
 * calling the public methods directly or through main. The tests cover device and person upserts,
 * event numbering in updateOffs, the pending, processing and result states of person links, and
 * the desktop's template methods. commandLine drives the same database by running main with
 * System.out captured, so each answer is read back as printed JSON or a number.
 */
package com.pritadex.ifponto;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** IfpontoDB on the JDBC path, each test on a new database in a temporary folder. */
public class IfpontoDBTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Two devices with four person links; Ana appears on both with codigo 1001, so the database
	 * holds three persons and three templates. The escaped quotes leave json_config a JSON string
	 * once ' becomes ".
	 */
	public static final String DEVS = "[{'codigo':101,'nro':1,'modelo':'DummyDevice','nome':'Portaria','ip':'127.0.0.1','porta':'1',"
		+ "'pessoas':[{'codigo':1001,'cod':5001,'nome':'Ana Souza','pis':'012345678901','nro_cartao':[{'nro':'111'}],'templates':[{'template':'QUFB'}]},"
		+ "{'codigo':1002,'cod':5002,'nome':'Bruno Lima','pis':'023456789012','nro_cartao':[{'nro':'222'}],'templates':[{'template':'QkJC'}]}]},"
		+ "{'codigo':102,'nro':2,'modelo':'IDClass','nome':'Fabrica','ip':'127.0.0.1','porta':'2','json_config':'{\\\"vendor\\\":\\\"x\\\"}',"
		+ "'pessoas':[{'codigo':1003,'cod':5003,'nome':'Carla Dias','pis':'034567890123','nro_cartao':[{'nro':'333'},{'nro':'334'}],'templates':[{'template':'Q0ND'}]},"
		+ "{'codigo':1001,'cod':5004,'nome':'Ana Souza','pis':'012345678901','nro_cartao':[{'nro':'111'}],'templates':[{'template':'QUFB'}]}]}]";

	/**
	 * Every ' turns into ", so the fixtures cannot hold an apostrophe inside a value.
	 */
	public static Object json(String s) throws Exception {
		return new JSONParser().parse(s.replace('\'', '"'));
	}

	IfpontoDB open() throws Exception {
		IfpontoDB idb = new IfpontoDB(null, null);
		// Only DB is passed, so the other settings keep whatever init gives them.
		idb.init(new String[] {"DB", new File(tmp.getRoot(), "ifponto.db").getPath()}, null);
		assertTrue(idb.open(null));
		return idb;
	}

	IfpontoDB loaded() throws Exception {
		IfpontoDB idb = open();
		assertEquals(2, idb.updateDevices((JSONArray) json(DEVS)));
		return idb;
	}

	static JSONObject row(JSONArray a, int i) {
		return (JSONObject) a.get(i);
	}

	/**
	 * System.out is swapped for a buffer while main runs and restored in finally even if main
	 * throws; the text is trimmed before it is compared.
	 */
	String run(String... args) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			IfpontoDB.main(args);
		} finally {
			System.setOut(out);
		}
		return buf.toString("UTF-8").trim();
	}

	/** The command line job: a new database filled from a JSON file, then queried. */
	@Test
	public void commandLine() throws Exception {
		String db = new File(tmp.getRoot(), "cli.db").getPath();
		File f = tmp.newFile("devices.json");
		Files.write(f.toPath(), DEVS.replace('\'', '"').getBytes("UTF-8"));
		// main takes the database path, the method name, then pairs of a type and a value; the
		// JSONArray value here is read from the file given.
		assertEquals("2", run(db, "updateDevices", "JSONArray", f.getPath()));
		JSONArray devs = (JSONArray) json(run(db, "getDevices"));
		assertEquals("x", row(devs, 1).get("vendor"));
		assertEquals("Fabrica", row((JSONArray) json(run(db, "getDeviceByNro", "int", "2")), 0).get("nome"));
		// The first call hands out both of device 101's links, so the same call right after finds
		// none pending.
		JSONArray pend = (JSONArray) json(run(db, "getPendingUsers", "String", "101", "int", "10"));
		assertEquals(2, pend.size());
		assertEquals("111", row(pend, 0).get("cracha"));
		assertEquals("QUFB", row((JSONArray) row(pend, 0).get("templates"), 0).get("template"));
		assertEquals("[]", run(db, "getPendingUsers", "String", "101", "int", "10"));
		assertEquals("Ana Souza", row((JSONArray) json(run(db, "getUserByName", "String", "Souza")), 0).get("nome"));
		// Four links but three persons, since codigo 1001 is shared.
		assertEquals("3", row((JSONArray) json(run(db, "getQtdUsers")), 0).get("qtd_pessoa"));
		assertEquals("3", row((JSONArray) json(run(db, "getQtdBio")), 0).get("qtd_bio"));
		assertEquals("[]", run(db, "getNotSyncBios", "int", "10"));
		// An unknown method prints nothing.
		assertEquals("", run(db, "noSuchMethod", "String", "x"));
	}

	/** Upserts keep one row per key; excluir and a missing card list drop the person's cards. */
	@Test
	public void upserts() throws Exception {
		IfpontoDB idb = loaded();
		// updateDevices afterwards sets ativo back to 1 and renames device 1, with still only two
		// rows.
		assertTrue(idb.disableDevices());
		assertEquals("0", row(idb.getDevices(), 0).get("ativo"));
		JSONArray devs = (JSONArray) json(DEVS);
		row(devs, 0).put("nome", "Entrada");
		assertEquals(2, idb.updateDevices(devs));
		assertEquals(2, idb.getDevices().size());
		assertEquals("1", row(idb.getDevices(), 0).get("ativo"));
		assertEquals("Entrada", row(idb.getDeviceByNro(1), 0).get("nome"));
		assertEquals("3", row(idb.getQtdUsers(), 0).get("qtd_pessoa"));
		assertEquals("3", row(idb.getQtdBio(), 0).get("qtd_bio"));
		// Ana's excluir drops her cards and the template count falls from 3 to 2; Bruno's entry
		// has no card list, so his cards go too.
		idb.updateUserList((JSONArray) json("[{'codigo':1001,'cod':5001,'nome':'Ana S','pis':'012345678901','tipo':'excluir'},"
			+ "{'codigo':1002,'cod':5002,'nome':'Bruno Lima','pis':'023456789012'}]"), 101);
		assertEquals("Ana S", row(idb.getUserByName("Ana"), 0).get("nome"));
		assertEquals("2", row(idb.getQtdBio(), 0).get("qtd_bio"));
		// Both links are pending again, each with no cards, and Ana's carries tipo excluir.
		JSONArray pend = idb.getPendingUsers("101", 10);
		assertEquals(2, pend.size());
		for (Object o : pend) {
			assertEquals(0, ((JSONArray) ((JSONObject) o).get("nro_cartao")).size());
			assertEquals(((JSONObject) o).get("codigo").equals("1001") ? "excluir" : "incluir", ((JSONObject) o).get("tipo"));
		}
	}

	/** updateOffs: numbering from the stored nsr, highest kept, PIS match, a pending siin_nsr wins once. */
	@Test
	public void offsNsr() throws Exception {
		IfpontoDB idb = loaded();
		assertEquals(0, idb.updateOffs("101", new JSONArray()));
		assertEquals(0, idb.getNsr("101"));
		// The stored NSR is 0; the record with no nsr is numbered 2, the AFD record's time comes
		// from its afd, and 9 is returned as the highest.
		assertEquals(9, idb.updateOffs("101", (JSONArray) json("[{'nsr':'9','data':'01022024','hora':'0830','pis':'012345678901'},"
			+ "{'data':'01022024','hora':'0900','pis':'099999999999'},{'nsr':'4','afd':'000000004301022024091501234'}]")));
		assertEquals(9, idb.getNsr("101"));
		JSONArray evs = idb.getNotSyncEvents(1, 10);
		assertEquals(3, evs.size());
		assertEquals("2", row(evs, 1).get("nsr"));
		assertEquals("2024-02-01 09:15:00", row(evs, 2).get("datahora"));
		// Only the record whose PIS matches Ana is returned here.
		JSONArray named = idb.getLastEvents("1", 10);
		assertEquals(1, named.size());
		assertEquals("Ana Souza", row(named, 0).get("nome"));
		// A record with no nsr after the stored 9 is numbered 10.
		assertEquals(10, idb.updateOffs("101", (JSONArray) json("[{'data':'01022024','hora':'1000'}]")));
		JSONArray dev = (JSONArray) json("[{'codigo':101,'nro':1,'modelo':'DummyDevice','nome':'P','ip':'127.0.0.1','porta':'1','nsr_modificar':50}]");
		idb.updateDevices(dev);
		// nsr_modificar 50 is given back once, by an empty call; the next empty call gives 0 and
		// the next record gets 51.
		assertEquals(50, idb.updateOffs("101", new JSONArray()));
		assertEquals(0, idb.updateOffs("101", new JSONArray()));
		assertEquals(51, idb.updateOffs("101", (JSONArray) json("[{'data':'01022024','hora':'1100'}]")));
		// Five events are stored; two marked synced leaves three.
		assertEquals(2, idb.updateSyncEvents(idb.getNotSyncEvents(1, 2)));
		assertEquals(3, idb.getNotSyncEvents(1, 10).size());
		idb.updateOffs("101", (JSONArray) json("[{'data':'01022024','hora':'1200','pis':'012345678901'}]"));
		// getLastEvents puts the newest first.
		assertEquals("2024-02-01 12:00:00", row(idb.getLastEvents("1", 1), 0).get("datahora"));
	}

	/** Pending (1) -> processing (2) -> result 3/4 -> synced; rollback gives pending again. */
	@Test
	public void pendingTransitions() throws Exception {
		IfpontoDB idb = loaded();
		// A limit of 1 moves one link to processing; the next call takes the other one.
		assertEquals(1, idb.getPendingUsers("101", 1).size());
		assertEquals(1, idb.getProcessingUsers("101").size());
		JSONArray second = idb.getPendingUsers("101", 10);
		assertEquals(1, second.size());
		// The rollback puts the second link back to pending, so only the first stays processing.
		assertEquals(1, idb.rollbackPendingUsers(second));
		assertEquals(1, idb.getProcessingUsers("101").size());
		idb.updatePendingUsers("101", (JSONArray) json("[{'cod':5001,'status':'ok'}]"));
		// Two results for the same link are joined into one status, "ok | falhou"; the stored
		// cod_error reads "1" although '7' was sent.
		idb.updatePendingUsers("101", (JSONArray) json("[{'cod':5001,'status':'falhou','cod_error':'7'}]"));
		assertEquals(0, idb.getProcessingUsers("101").size());
		JSONArray res = idb.getNotSyncResults(1, 10);
		assertEquals(1, res.size());
		assertEquals("1", row(res, 0).get("cod_error"));
		assertEquals("ok | falhou", row(res, 0).get("status"));
		// A limit of 201 gives null, where 10 gives a list.
		assertNull(idb.getNotSyncResults(1, 201));
		assertEquals(1, idb.updateSyncResults(res));
		assertEquals(0, idb.getNotSyncResults(1, 10).size());
		// The one left pending is the link rolled back above.
		assertEquals(1, idb.getPendingUsers("101", 10).size());
	}

	/** The desktop's template methods, keyed by the id_ifponto that getUserByName returns. */
	@Test
	public void desktopBio() throws Exception {
		IfpontoDB idb = loaded();
		// The desktop methods take this id_ifponto, not the person's codigo.
		String id = row(idb.getUserByName("Bruno"), 0).get("id_ifponto").toString();
		assertEquals(0, idb.updateBio("nobody", "dummy", "b64", "AAAA"));
		// Bruno had one template from DEVS; this adds a second, and only the added one shows as
		// not synced.
		assertEquals(1, idb.updateBio(id, "dummy", "b64", "Tk9WTw=="));
		JSONArray bios = idb.selectBio(id);
		assertEquals(2, bios.size());
		assertEquals("Tk9WTw==", row(bios, 1).get("template"));
		JSONArray notSync = idb.getNotSyncBios(10);
		assertEquals(1, notSync.size());
		assertEquals("1002", row(notSync, 0).get("codigo"));
		assertEquals(1, idb.updateSyncBios(notSync));
		assertEquals(0, idb.getNotSyncBios(10).size());
		// After one row is deleted selectBio finds none, and a second delete finds nothing to
		// remove.
		assertEquals(1, idb.deleteBioDesktop(id));
		assertEquals(0, idb.selectBio(id).size());
		assertEquals(0, idb.deleteBioDesktop(id));
	}
}
