package com.pritadex.ifponto;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/** Engine runs on a new database per test, for the Henry drivers' tests. */
public abstract class HenryEngineBase {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	static final long FIVE_HOURS = 5 * 3600000L;
	File db, log;

	static Object json(String s) throws Exception {
		return new JSONParser().parse(s.replace('\'', '"'));
	}

	static byte[] template(int seed) {
		byte[] t = new byte[Hexa2.SUPREMA_BIO_LEN];
		for (int i = 0; i < t.length; i++)
			t[i] = (byte) (i * seed + 3); // also holds '{' bytes
		return t;
	}

	@Before
	public void setUp() throws Exception {
		db = new File(tmp.getRoot(), "ifponto.db");
		log = tmp.newFolder("log");
		Field f = Engine.class.getDeclaredField("engine");
		f.setAccessible(true);
		f.set(null, null);
		Engine.devices = null;
	}

	@After
	public void tearDown() throws Exception {
		if (Engine.devices != null)
			for (Device d : Engine.devices)
				if (d != null) {
					d.stopLoop();
					if (d.thread != null)
						d.thread.join(5000);
				}
	}

	/** Writes the devices into a new database and starts Engine's main on it. */
	void runEngine(String devs) throws Exception {
		String[] args = {"DB", db.getPath(), "PATH_LOG", log.getPath(), "LOOP", "60"};
		IfpontoDB idb = new IfpontoDB(null, null);
		idb.init(args, null);
		assertTrue(idb.open(null));
		idb.updateDevices((JSONArray) json(devs));
		Engine.main(args);
	}

	/** The status message of device nro once it is msg (after at most 40 s). */
	String status(String nro, String msg) throws Exception {
		File f = new File(log, "status_" + nro + ".json");
		String m = null;
		for (int i = 0; i < 400 && !msg.equals(m); i++) {
			Thread.sleep(100);
			try {
				m = (String) ((JSONObject) json(new String(Files.readAllBytes(f.toPath()), "UTF-8"))).get("msg");
			} catch (Exception e) {
				// not written yet
			}
		}
		return m;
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

	List<String> links() throws Exception {
		return rows("SELECT codigo_ifponto, situacao, descricao FROM pessoa_equipamento ORDER BY codigo_ifponto");
	}

	static String row(int codigo, String modelo, int port, String pass, String more) {
		return "{'codigo':" + codigo + ",'nro':" + codigo * 10 + ",'modelo':'" + modelo + "','ip':'127.0.0.1','porta':'"
			+ port + "','user':'admin','pass':'" + pass + "'" + more + "}";
	}

	static String person(int cod, String nome, String pis, String card, byte[]... ts) {
		StringBuilder t = new StringBuilder();
		for (byte[] b : ts)
			t.append(t.length() > 0 ? "," : "").append("{'vendor':'suprema','encode':'b64','template':'")
				.append(Base64.getEncoder().encodeToString(b)).append("'}");
		return "{'codigo':" + (cod - 4900) + ",'cod':" + cod + ",'nome':'" + nome + "','pis':'" + pis
			+ "','tipo':'incluir','nro_cartao':[{'nro':'" + card + "'}],'templates':[" + t + "]}";
	}

}
