/*
 * Starts one clock server per Henry model with its time set 5 h ahead, runs Engine's main over one
 * device row for each, and waits until each device's status file reports ONLINE. Once the loops
 * are stopped, it checks what a full pass left behind: clock offsets back near zero, AFD records
 * stored once as events, person links with their results, and users and templates on each clock.
 * It then drives PrimmeSF directly for a later punch, its info and its time. A second test feeds
 * PrimmeSF a reply in pieces over a raw socket, then a server that never answers.
 */
package com.pritadex.ifponto;

import static org.junit.Assert.*;

import com.pritadex.stubs.HexaClock;
import com.pritadex.stubs.PrimmeClock;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.Test;

/** Hexa2, HexaAdv and PrimmeSF through Engine's main, each against its clock stand-in. */
public class HenryDriversTest extends EngineTestBase {
	static final long FIVE_HOURS = 5 * 3600000L;

	@Test
	public void engineRunsHexa2HexaAdvAndPrimmeSFAgainstTheirClocks() throws Exception {
		HexaClock hexa = new HexaClock(0, "admin", "123", "21009632215", "12345678901");
		HexaClock adv = new HexaClock(0, "admin", "123");
		PrimmeClock primme = new PrimmeClock(0, "21009632215", "44455566677");
		hexa.offset = adv.offset = primme.offset = FIVE_HOURS;
		hexa.start();
		adv.start();
		primme.start();
		// Status files are named by nro, which row() makes codigo * 10, so these rows report as
		// 10, 20 and 30; the replace turns only Davi's person into an excluir, because it runs on
		// his string alone.
		runEngine("[" + row(1, "Hexa2", hexa.getPort(), "123", ",'pessoas':[" + person(5001, "Ana", "21009632215", "1001", template(7)) + "]")
			+ "," + row(2, "HexaAdv", adv.getPort(), "123", ",'json_config':'{\\'vendor\\':\\'suprema\\'}','pessoas':["
				+ person(5002, "Carla", "33344455566", "2002", template(7), template(11)) + "]")
			+ "," + row(3, "PrimmeSF", primme.getPort(), "", ",'pessoas':[" + person(5003, "Bia", "55566677788", "3003", template(5))
				+ "," + person(5004, "Davi", "44455566677", "4004").replace("incluir", "excluir") + "]") + "]", "LOOP", "60");
		// Each call polls for up to 40 s, so all three devices must reach ONLINE before the checks
		// go on.
		assertEquals("ONLINE", status("30", "ONLINE").get("msg"));
		assertEquals("ONLINE", status("10", "ONLINE").get("msg"));
		assertEquals("ONLINE", status("20", "ONLINE").get("msg"));
		// Stops and joins every loop here, so the clocks and the database no longer change while
		// the asserts below read them.
		tearDown();

		// clocks set (they were 5 h ahead)
		for (long off : new long[] {hexa.offset, adv.offset, primme.offset})
			assertTrue(off + "", Math.abs(off) < 60000);
		// Hexa2's and PrimmeSF's AFD records stored as events, each once
		assertEquals(Arrays.asList("1|1|Ana|" + hexa.afd.get(0), "1|2|null|" + hexa.afd.get(1), "3|1|Ana|" + primme.afd.get(0),
			"3|2|Davi|" + primme.afd.get(1)), rows("SELECT e.equipamento_id, e.nsr, p.nome, e.afd FROM evento e"
				+ " LEFT JOIN pessoa p ON p.id = e.pessoa_id ORDER BY e.equipamento_id, e.nsr"));
		// The Hexa2 row (nro 10) keeps NSR 2, the last of the two AFD records its clock handed
		// over.
		assertEquals(Arrays.asList("2"), rows("SELECT nsr FROM equipamento WHERE numero = 10"));
		// persons sent: user records and templates now on the clocks
		assertEquals(Arrays.asList("5001|3|inclusao: Ok | inclusao bio: Ok", "5002|3|inclusao: Ok | inclusao bio: Ok",
			"5003|3|inclusao: Ok | inclusao bio: Ok", "5004|3|exclusao: Ok"), links("codigo_ifponto, situacao, descricao"));
		// The clock holds the record as pis, name and card fields joined by '[', with the card
		// count in the fourth field, as in Hexa2Test's buildUser checks.
		assertEquals("21009632215[Ana[1[1[1001", hexa.users.get("21009632215"));
		assertEquals("33344455566[Carla[1[1[2002", adv.users.get("33344455566"));
		// The clocks keep each template as its raw bytes read as ISO-8859-1 text, listed under the
		// card number; Carla's second template sits at index 1.
		assertEquals(new String(template(7), StandardCharsets.ISO_8859_1), hexa.templates.get("1001").get(0));
		assertEquals(new String(template(11), StandardCharsets.ISO_8859_1), adv.templates.get("2002").get(1));
		// Davi's PIS is gone after the excluir, while the clock's own user Ana stays and Bia is
		// added.
		assertEquals(Arrays.asList("21009632215", "55566677788"), Arrays.asList(primme.users.keySet().toArray()));
		assertEquals("55566677788[Bia[1[1[3003", primme.users.get("55566677788"));
		assertEquals(new String(template(5), StandardCharsets.ISO_8859_1), primme.templates.get("3003").get(0));
		// PrimmeSF: a later punch is read from the next NSR; its info and clock
		Device p = Engine.devices[2];
		primme.punch("21009632215");
		JSONArray offs = new JSONArray();
		// The punch appended AFD record 3; records 1 and 2 are already read, so one event comes
		// back and 3 is the highest NSR returned.
		assertEquals(3, p.getEvents(offs));
		assertEquals(primme.afd.get(2), ((JSONObject) offs.get(0)).get("afd"));
		assertEquals(1, offs.size());
		JSONObject info = new JSONObject();
		p.getInfo(info);
		assertEquals("Primme SF", info.get("MODELO"));
		// Allows a minute of difference, since the clock was set back from 5 h ahead during the
		// run.
		assertTrue(Math.abs(p.getTime().getTime() - System.currentTimeMillis()) < 60000);
		hexa.close();
		adv.close();
		primme.close();
	}

	/** A clock that reads one request, writes the pieces given with a pause before each, then waits for the close. */
	static ServerSocket clock(byte[]... pieces) throws Exception {
		// Port 0 lets the system pick a free port, on loopback with a backlog of one connection.
		ServerSocket srv = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try (Socket s = srv.accept()) {
				// One read of up to 64 bytes takes the request; its content is not checked.
				s.getInputStream().read(new byte[64]);
				OutputStream o = s.getOutputStream();
				for (byte[] p : pieces) {
					// The 200 ms pause before each write makes every piece arrive separately, so
					// the reader has to join them.
					Thread.sleep(200);
					o.write(p);
					o.flush();
				}
				// Holds the socket open until the client closes it or sends more.
				s.getInputStream().read();
			} catch (Exception e) {
				// closed
			}
		}).start();
		return srv;
	}

	@Test(timeout = 20000)
	public void primmeSFReadsAReplyInPiecesAndGivesUpOnASilentClock() throws Exception {
		// The 45-byte message fits a single length byte, so the header is 2, 45, 0, and the
		// message is then split after its 12th byte.
		byte[] m = "01+RH+000+13/12/26 09:30:00]00/00/00]00/00/00".getBytes(StandardCharsets.ISO_8859_1);
		try (ServerSocket srv = clock(new byte[] {2, (byte) m.length, 0}, Arrays.copyOf(m, 12),
				Arrays.copyOfRange(m, 12, m.length), new byte[] {0, 3})) {
			assertNotNull(new PrimmeSF((JSONObject) json("{'ip':'127.0.0.1','porta':'" + srv.getLocalPort() + "'}")).getTime());
		}
		// TIMEOUT is static and shared, so it is lowered to 500 ms only for the silent server and
		// restored in finally, keeping the test under its 20 s limit.
		int t = PrimmeSF.TIMEOUT;
		PrimmeSF.TIMEOUT = 500;
		try (ServerSocket srv = clock()) {
			assertNull(new PrimmeSF((JSONObject) json("{'ip':'127.0.0.1','porta':'" + srv.getLocalPort() + "'}")).getTime());
		} finally {
			PrimmeSF.TIMEOUT = t;
		}
	}
}
