package com.pritadex.ifponto;

import static org.junit.Assert.*;

import com.henry.hexa.MessagePack;
import com.pritadex.stubs.HexaClock;
import com.pritadex.stubs.PrimmeClock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Hexa2, HexaAdv and PrimmeSF through the engine against the clock stand-ins, then Hexa2's rules. */
public class HenryTest {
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

	List<String> links() throws Exception {
		List<String> r = new ArrayList<String>();
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db.getPath());
		     ResultSet rs = c.createStatement().executeQuery(
		         "SELECT codigo_ifponto, situacao, descricao FROM pessoa_equipamento ORDER BY codigo_ifponto")) {
			while (rs.next())
				r.add(rs.getInt(1) + "|" + rs.getInt(2) + "|" + rs.getString(3));
		}
		return r;
	}

	String row(int codigo, String modelo, int port, String pass, String more) {
		return "{'codigo':" + codigo + ",'nro':" + codigo * 10 + ",'modelo':'" + modelo + "','ip':'127.0.0.1','porta':'"
			+ port + "','user':'admin','pass':'" + pass + "'" + more + "}";
	}

	String person(int cod, String nome, String pis, String card, byte[]... ts) {
		StringBuilder t = new StringBuilder();
		for (byte[] b : ts)
			t.append(t.length() > 0 ? "," : "").append("{'vendor':'suprema','encode':'b64','template':'")
				.append(Base64.getEncoder().encodeToString(b)).append("'}");
		return "{'codigo':" + (cod - 4900) + ",'cod':" + cod + ",'nome':'" + nome + "','pis':'" + pis
			+ "','tipo':'incluir','nro_cartao':[{'nro':'" + card + "'}],'templates':[" + t + "]}";
	}

	@Test
	public void engineRunsHexa2HexaAdvAndPrimmeSFAgainstTheirClocks() throws Exception {
		HexaClock hexa = new HexaClock(0, "admin", "123", "21009632215", "12345678901");
		HexaClock adv = new HexaClock(0, "admin", "123");
		PrimmeClock primme = new PrimmeClock(0, "21009632215");
		hexa.offset = adv.offset = primme.offset = FIVE_HOURS;
		hexa.start();
		adv.start();
		primme.start();
		runEngine("[" + row(1, "Hexa2", hexa.getPort(), "123", ",'pessoas':[" + person(5001, "Ana", "21009632215", "1001", template(7)) + "]")
			+ "," + row(2, "HexaAdv", adv.getPort(), "123", ",'json_config':'{\\'vendor\\':\\'suprema\\'}','pessoas':["
				+ person(5002, "Carla", "33344455566", "2002", template(7), template(11)) + "]")
			+ "," + row(3, "PrimmeSF", primme.getPort(), "", "") + "]");
		assertEquals("ONLINE", status("30", "ONLINE"));
		assertEquals("ONLINE", status("10", "ONLINE"));
		assertEquals("ONLINE", status("20", "ONLINE"));
		tearDown();

		// clocks set (they were 5 h ahead)
		for (long off : new long[] {hexa.offset, adv.offset, primme.offset})
			assertTrue(off + "", Math.abs(off) < 60000);
		// Hexa2's AFD records stored as events
		IfpontoDB idb = Engine.getInstance(null, null, null).idb;
		JSONArray evs = idb.getLastEvents("10", 10);
		assertEquals(2, evs.size());
		for (Object o : evs)
			assertTrue(hexa.afd.contains(((JSONObject) o).get("afd")));
		assertEquals("2", ((JSONObject) idb.getDeviceByNro(10).get(0)).get("nsr").toString());
		// persons sent: user records and templates now on the clocks
		assertEquals(Arrays.asList("5001|3|inclusao: Ok | inclusao bio: Ok", "5002|3|inclusao: Ok | inclusao bio: Ok"), links());
		assertEquals("21009632215[Ana[1[1[1001", hexa.users.get("21009632215"));
		assertEquals("33344455566[Carla[1[1[2002", adv.users.get("33344455566"));
		assertEquals(new String(template(7), StandardCharsets.ISO_8859_1), hexa.templates.get("1001").get(0));
		assertEquals(new String(template(11), StandardCharsets.ISO_8859_1), adv.templates.get("2002").get(1));
		// PrimmeSF's info and clock
		Device p = Engine.devices[2];
		JSONObject info = new JSONObject();
		p.getInfo(info);
		assertEquals("Primme SF", info.get("MODELO"));
		assertTrue(Math.abs(p.getTime().getTime() - System.currentTimeMillis()) < 60000);
		hexa.close();
		adv.close();
		primme.close();
	}

	@Test
	public void wrongPasswordLeavesTheDeviceOfflineWithFalhaLogin() throws Exception {
		HexaClock hexa = new HexaClock(0, "admin", "123").start();
		runEngine("[" + row(4, "Hexa2", hexa.getPort(), "errada", ",'pessoas':[" + person(5004, "Davi", "44455566677", "4004") + "]") + "]");
		Device d = Engine.devices[0];
		for (int i = 0; i < 100 && !d.config.containsKey("msg"); i++)
			Thread.sleep(50);
		assertEquals("Falha login/senha", d.config.get("msg"));
		d.stopLoop();
		while (d.isAlive()) { // cuts Hexa2's 10 s waits between logins
			d.thread.interrupt();
			Thread.sleep(20);
		}
		assertEquals("Falha login/senha", status("40", "Falha login/senha"));
		assertEquals(Arrays.asList("5004|1|"), links());
		assertTrue(hexa.users.isEmpty());
		hexa.close();
	}

	@Test
	public void buildUserWritesPisNameBioAndUpToTwoActiveCards() throws Exception {
		Hexa2 h = new Hexa2(new JSONObject());
		int[] ret = {-1};
		assertEquals("123[Ana[1[2[11}33", h.buildUser((JSONObject) json("{'pis':'123','nome':'Ana','verificar_biometria':1,"
			+ "'nro_cartao':[{'nro':'11'},{'nro':'22','ativo':'0'},{'nro':'33'},{'nro':44}]}"), ret));
		assertEquals(0, ret[0]);
		assertEquals("123[[0[1[77", h.buildUser((JSONObject) json("{'pis':'123','cracha':'77'}"), ret));
		assertEquals("123[[0[0[", h.buildUser((JSONObject) json("{'pis':'123','nro_cartao':[{'nro':'9','ativo':'0'}]}"), ret));
		assertNull(h.buildUser((JSONObject) json("{'nome':'Ana'}"), ret));
		assertEquals(133, ret[0]);
	}

	/** A context that answers each request with the chunks queued for it. */
	static class FakeContext extends HenryContext {
		final LinkedList<byte[]> replies = new LinkedList<byte[]>(), in = new LinkedList<byte[]>();

		@Override public int availableData() { return in.isEmpty() ? 0 : in.peek().length; }
		@Override public byte[] receiveData(int n) { return in.poll(); }
		@Override public boolean sendData(byte[] d) { in.addAll(replies); replies.clear(); return true; }

		/** A clock's reply frame for the message, cut into chunks at the positions given. */
		FakeContext reply(String msg, int... cuts) {
			return reply(msg.getBytes(StandardCharsets.ISO_8859_1), cuts);
		}
		FakeContext reply(byte[] m, int... cuts) {
			ByteArrayOutputStream f = new ByteArrayOutputStream();
			f.write(2);
			f.write(m.length);
			f.write(m.length >> 8);
			f.write(m, 0, m.length);
			f.write(0); // checksum and end byte, which Hexa2 does not read
			f.write(3);
			byte[] b = f.toByteArray();
			int from = 0;
			for (int c : cuts) {
				replies.add(Arrays.copyOfRange(b, from, c));
				from = c;
			}
			replies.add(Arrays.copyOfRange(b, from, b.length));
			return this;
		}
	}

	@Test
	public void sendRecvReadsTheLengthAcrossChunksAndTheErrorCode() throws Exception {
		Hexa2 h = new Hexa2(new JSONObject());
		int[] err = {-1};
		char[] big = new char[300];
		Arrays.fill(big, 'x');
		String data = "U]" + new String(big);
		MessagePack p = h.send_recv(new FakeContext().reply("01+RC+000+" + data, 2, 5, 200), "RC", 5, true, err);
		assertEquals(data, p.getData()); // 312 bytes: the length's second byte counts 256
		assertEquals(0, err[0]);
		h.send_recv(new FakeContext().reply("01+RH+012"), "RH", 5, true, err);
		assertEquals(12, err[0]);
		// EU: the code is the user's, bytes 12 and 13, not the header's
		h.send_recv(new FakeContext().reply("01+EU+000+1+22"), "EU", "1+I[1[a[0[0[", 5, true, err);
		assertEquals(22, err[0]);
		assertNotNull(h.send_recv(new FakeContext().reply("01+RH+ok"), "RH", 5, true, err));
		assertEquals(1001, err[0]);
	}

	@Test
	public void getUserBioSplitsTheTemplatesAfterEachBrace() throws Exception {
		Hexa2 h = new Hexa2(new JSONObject());
		byte[] head = "01+RD+000+D]555]2{".getBytes(StandardCharsets.ISO_8859_1);
		ByteArrayOutputStream m = new ByteArrayOutputStream();
		m.write(head);
		m.write(template(7));
		m.write('{');
		m.write(template(11));
		JSONObject u = (JSONObject) json("{'cracha':'555'}");
		assertEquals(0, h.getUserBio(new FakeContext().reply(m.toByteArray()), u));
		JSONArray ts = (JSONArray) u.get("templates");
		assertEquals(2, ts.size());
		for (int i = 0; i < 2; i++) {
			JSONObject t = (JSONObject) ts.get(i);
			assertEquals("suprema", t.get("vendor"));
			assertEquals("hex", t.get("encode"));
			StringBuilder hex = new StringBuilder();
			for (byte b : template(i == 0 ? 7 : 11))
				hex.append(String.format("%02X", b & 255));
			assertEquals(hex.toString(), t.get("template"));
		}
		assertEquals(302, h.getUserBio(new FakeContext().reply("01+RD+026"), (JSONObject) json("{'cracha':'9'}")));
		assertEquals(132, h.getUserBio(new FakeContext(), new JSONObject()));
	}
}
