/*
 * Runs SIIN's loop against an HTTPS SIIN server loaded from the siin_equipamentos.json resource,
 * using a keystore made at setup that also serves as the client's trust store. The server,
 * database, SIIN instance and running flag are static and shared by every test. Listener puts each
 * callback's name on calls and blocks the loop at every idle on gate; loop() starts the loop or
 * releases gate, then collects the names up to the next idle. stopLoop after each test stops the
 * loop and drains the state, so the next test starts it anew.
 */
package com.pritadex.ifponto;

import static org.junit.Assert.*;

import com.pritadex.stubs.SIINServer;
import com.pritadex.stubs.StubTls;
import com.pritadex.utils.Producer;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** SIIN's loop against the SIIN server stand-in over HTTPS, one loop at a time. */
public class SIINTest {
	static SIINServer server;
	static IfpontoDB db;
	static SIIN siin;
	static boolean running;
	/**
	 * Callbacks run on the loop's thread, so the test reads them through this queue; gate starts
	 * with no permits.
	 */
	static final LinkedBlockingQueue<String> calls = new LinkedBlockingQueue<>();
	static final Semaphore gate = new Semaphore(0);

	/** Records what the loop reports and holds it at each idle until the test lets it go on. */
	static class Listener implements SIINListener {
		public void onStart() {}
		public void onStop() { calls.add("stop"); }
		/**
		 * Blocks the loop until loop() or stopLoop() releases a permit; interrupts do not end the
		 * wait.
		 */
		public void onIdle() { calls.add("idle"); gate.acquireUninterruptibly(); }
		public void onSynchronized() { calls.add("sync"); }
		public void onFail(String message) { calls.add("fail:" + message); }
		public void onEnable(String key) { calls.add("enable:" + key); }
		public void onProgress(int total, int pos, String notify) {}
		public void onMessage(Producer p, int level, String msg) {}
		public void onMessage(Producer p, int level, String msg, int code) {}
	}

	@BeforeClass
	public static void setUp() throws Exception {
		File dir = Files.createTempDirectory("siin").toFile(), ks = new File(dir, "siin.p12");
		StubTls.makeKeystore(ks, "secret", "localhost", "127.0.0.1");
		System.setProperty("javax.net.ssl.trustStore", ks.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", "secret");
		JSONArray devs = (JSONArray) new JSONParser().parse(new InputStreamReader(
			SIINTest.class.getResourceAsStream("/siin_equipamentos.json")));
		server = new SIINServer(devs, "siin_equipamentos.php");
		int port = server.start(0, ks, "secret");
		new File("conf").mkdirs();
		db = new IfpontoDB(null, null);
		db.init(new String[]{"DB", new File(dir, "ifponto.db").getPath(), "CLIENTID", "grupo/desenvolvimento",
			"WEBHOST", "127.0.0.1", "WEBPORT", "" + port, "CHAVE", ""}, null);
		assertTrue(db.open(null));
		siin = SIIN.getInstance(null, db, new Listener());
		siin.idleTick = 0;
	}

	@AfterClass
	public static void tearDown() {
		server.stop();
		System.clearProperty("javax.net.ssl.trustStore");
		System.clearProperty("javax.net.ssl.trustStorePassword");
	}

	/** Runs one loop and returns what it reported up to its idle. */
	static List<String> loop() throws Exception {
		// Only the first call starts the loop; later calls free it from the idle it is held in.
		if (running)
			gate.release();
		else
			siin.startSIINLoop();
		running = true;
		List<String> got = new ArrayList<>();
		// Gathers callback names until the next idle, waiting up to 20 s for each.
		for (String c; !(c = calls.poll(20, TimeUnit.SECONDS)).equals("idle"); )
			got.add(c);
		return got;
	}

	@After
	public void stopLoop() throws Exception {
		if (!running)
			return;
		// The release lets a loop held in onIdle go on and see the stop; the drain below ends at
		// stop or after 20 s with no callback.
		siin.stopSIINLoop();
		gate.release();
		for (String c = ""; c != null && !c.equals("stop"); c = calls.poll(20, TimeUnit.SECONDS))
			;
		// Drops any leftover permit so the next test's loop stops at its first idle.
		gate.drainPermits();
		running = false;
	}

	/**
	 * The value of the CHAVE line in the INI file, or null if there is none.
	 */
	static String iniChave() throws Exception {
		for (String l : Files.readAllLines(new File(IfpontoDB.INIFILE).toPath()))
			if (l.startsWith("CHAVE="))
				return l.substring(6);
		return null;
	}

	@Test
	public void keyThenDevicesThenEventsSynced() throws Exception {
		// An empty key makes the loop ask for one, report it through onEnable and save it both in
		// config and in the INI file.
		IfpontoDB.config.put("CHAVE", "");
		List<String> got = loop();
		String key = IfpontoDB.config.get("CHAVE");
		assertTrue(got.toString(), got.contains("enable:" + key) && got.contains("sync"));
		assertEquals(8, key.length());
		assertEquals(key, iniChave());

		assertTrue(loop().contains("sync"));
		JSONArray devs = db.getDevices();
		assertEquals(2, devs.size());
		assertEquals(2, db.getDeviceUsers("5").size());
		assertEquals(1, db.getDeviceUsers("6").size());

		JSONArray offs = (JSONArray) new JSONParser().parse("[{\"nsr\":7,\"pis\":\"12345678901\",\"data\":\"01022024\",\"hora\":\"0800\"},"
			+ "{\"nsr\":8,\"pis\":\"10987654321\",\"data\":\"01022024\",\"hora\":\"0805\"}]");
		// Events stored for device 11 are counted under 5 by getNotSyncEventsAfd and the server.
		db.updateOffs("11", offs);
		assertEquals(2, db.getNotSyncEventsAfd(5, 50).size());
		assertTrue(loop().contains("sync"));
		assertEquals(0, db.getNotSyncEventsAfd(5, 50).size());
		int n = 0;
		for (Object o : server.received)
			if ("eventos".equals(((JSONObject) o).get("tipo_envio")) && "5".equals(((JSONObject) o).get("nro")))
				n++;
		assertEquals(2, n);

		// A refused request leaves the events it carried unsynchronized.
		db.updateOffs("11", (JSONArray) new JSONParser().parse("[{\"nsr\":9,\"pis\":\"12345678901\",\"data\":\"01022024\",\"hora\":\"1200\"}]"));
		// The server refuses this key, so the new event stays unsynced.
		IfpontoDB.config.put("CHAVE", "0BADC0DE");
		assertFalse(loop().contains("sync"));
		assertEquals(1, db.getNotSyncEventsAfd(5, 50).size());
	}

	@Test
	public void unknownKeyFailsClearsKeyAndAsksAnew() throws Exception {
		IfpontoDB.config.put("CHAVE", "0BADC0DE");
		List<String> got = loop();
		// An unknown key reports enable:null and the failure, and clears CHAVE in config and the
		// INI file, so the next loop obtains a new key.
		assertTrue(got.toString(), got.contains("enable:null") && got.contains("fail:Chave inválida."));
		assertFalse(got.contains("sync"));
		assertFalse(siin.isEnabled());
		assertEquals("", IfpontoDB.config.get("CHAVE"));
		assertEquals("", iniChave());

		got = loop();
		assertTrue(got.toString(), got.contains("sync") && siin.isEnabled());
		assertEquals(IfpontoDB.config.get("CHAVE"), iniChave());
	}
}
