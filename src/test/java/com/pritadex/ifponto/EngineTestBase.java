package com.pritadex.ifponto;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/** Engine runs on a new database and log folder per test, for the engine and drivers' tests. */
public abstract class EngineTestBase {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	File db, log;
	/** How long tearDown waits for each loop's thread, in ms. */
	long join = 5000;
	/** The iterations of each device loop, by codigo, as counter counts them. */
	final Map<String, Integer> iterations = new ConcurrentHashMap<>();

	/** Counts the iterations of each device loop. */
	final DeviceListener counter = new DeviceListener() {
		public void onStart(JSONObject dev) {}
		public void onStop(JSONObject dev) {}
		public void onGetTime(JSONObject dev, Date date) {}
		public void onSetTime(JSONObject dev, int timediff) {}
		public void onSendUser(JSONObject dev, JSONObject user, JSONObject res, int pos, int total) {}
		public void onGetBio(JSONObject dev, JSONObject userBios, int pos, int total) {}
		public void onEvents(JSONObject dev, JSONArray offs) {}
		public void onFinalize(JSONObject dev, boolean online, JSONArray users, JSONArray res) {
			// Loops run on their own threads, hence the concurrent map and merge.
			iterations.merge(dev.get("codigo").toString(), 1, Integer::sum);
		}
	};

	static Object json(String s) throws Exception {
		// Test JSON is written with single quotes. No value can hold an apostrophe.
		return new JSONParser().parse(s.replace('\'', '"'));
	}

	@Before
	public void setUp() throws Exception {
		db = new File(tmp.getRoot(), "ifponto.db");
		log = tmp.newFolder("log");
		// Engine keeps a static singleton and a static device array. Both are cleared so
		// getInstance builds a new engine on this test's database.
		Field f = Engine.class.getDeclaredField("engine");
		f.setAccessible(true);
		f.set(null, null);
		Engine.devices = null;
	}

	@After
	public void tearDown() throws Exception {
		// Every loop is stopped and joined, so no thread from one test reaches the next test's
		// database or log folder.
		if (Engine.devices != null)
			for (Device d : Engine.devices)
				if (d != null) {
					d.stopLoop();
					if (d.thread != null)
						d.thread.join(join);
				}
	}

	/** Engine's arguments: the new database and log folder, then more (as "LOOP", "60"). */
	String[] args(String... more) {
		List<String> a = new ArrayList<String>(Arrays.asList("DB", db.getPath(), "PATH_LOG", log.getPath()));
		a.addAll(Arrays.asList(more));
		return a.toArray(new String[0]);
	}

	/** The new database with the devices given, open; initialized with args(more). */
	IfpontoDB load(String devs, String... more) throws Exception {
		IfpontoDB idb = new IfpontoDB(null, null);
		idb.init(args(more), null);
		assertTrue(idb.open(null));
		idb.updateDevices((JSONArray) json(devs));
		return idb;
	}

	/** Writes the devices into a new database and starts Engine's main on it, both with args(more). */
	IfpontoDB runEngine(String devs, String... more) throws Exception {
		IfpontoDB idb = load(devs, more);
		Engine.main(args(more));
		return idb;
	}

	/** status_<nro>.json once its msg is msg (after at most 40 s; else the last one read). */
	JSONObject status(String nro, String msg) throws Exception {
		File f = new File(log, "status_" + nro + ".json");
		JSONObject st = new JSONObject();
		// This polls every 100 ms, up to 400 times (40 s). A read fails while the file is missing
		// or half written, so polling goes on.
		for (int i = 0; i < 400 && !msg.equals(st.get("msg")); i++) {
			Thread.sleep(100);
			try {
				st = (JSONObject) json(new String(Files.readAllBytes(f.toPath()), "UTF-8"));
			} catch (Exception e) {
				// not written yet
			}
		}
		return st;
	}

	/** The status the database holds for device codigo. */
	static JSONObject status(IfpontoDB idb, int codigo) throws Exception {
		return (JSONObject) json(((JSONObject) idb.getDeviceByCod(codigo).get(0)).get("status").toString());
	}

	/** The rows of a query, their columns joined by '|'. */
	List<String> rows(String sql) throws Exception {
		List<String> r = new ArrayList<String>();
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db.getPath());
		     ResultSet rs = c.createStatement().executeQuery(sql)) {
			while (rs.next()) {
				String l = rs.getString(1);
				for (int i = 2; i <= rs.getMetaData().getColumnCount(); i++)
					l += "|" + rs.getString(i);
				r.add(l);
			}
		}
		return r;
	}

	/** The columns given of each person link, by cod. */
	List<String> links(String cols) throws Exception {
		return rows("SELECT " + cols + " FROM pessoa_equipamento ORDER BY codigo_ifponto");
	}

	// for the Henry drivers' tests (HenryDriversTest and Hexa2Test)

	static byte[] template(int seed) {
		byte[] t = new byte[Hexa2.SUPREMA_BIO_LEN];
		for (int i = 0; i < t.length; i++)
			t[i] = (byte) (i * seed + 3); // also holds '{' bytes
		return t;
	}

	static String row(int codigo, String modelo, int port, String pass, String more) {
		// Nro is codigo × 10, so row(1, ...) writes status_10.json.
		return "{'codigo':" + codigo + ",'nro':" + codigo * 10 + ",'modelo':'" + modelo + "','ip':'127.0.0.1','porta':'"
			+ port + "','user':'admin','pass':'" + pass + "'" + more + "}";
	}

	static String person(int cod, String nome, String pis, String card, byte[]... ts) {
		StringBuilder t = new StringBuilder();
		for (byte[] b : ts)
			t.append(t.length() > 0 ? "," : "").append("{'vendor':'suprema','encode':'b64','template':'")
				.append(Base64.getEncoder().encodeToString(b)).append("'}");
		// The link codigo is cod − 4900, for example 5001 gives 101. Templates are Base64 under
		// vendor suprema.
		return "{'codigo':" + (cod - 4900) + ",'cod':" + cod + ",'nome':'" + nome + "','pis':'" + pis
			+ "','tipo':'incluir','nro_cartao':[{'nro':'" + card + "'}],'templates':[" + t + "]}";
	}

}
