/*
 * Tests Engine and the device loop on fresh databases built by EngineTestBase's load, with
 * DummyDevice as the driver. The cases cover main skipping an unknown model, the rollback when
 * getTime returns null, applying an NSR override with no events, the listener call order inside
 * the loop, mapping modelo to a driver, and template decoding. Status files, link rows and proxy
 * listeners are what the tests read back.
 */
package com.pritadex.ifponto;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.Test;

/** Engine and the device loop on a new database per test (DummyDevice as the device). */
public class EngineTest extends EngineTestBase {
	/**
	 * Two people shared by the device fixtures; each becomes a link row whose situacao and
	 * descricao are read back in insertion order.
	 */
	static final String PESSOAS = "'pessoas':[{'codigo':101,'cod':5001,'nome':'Ana','pis':'21009632215'},"
		+ "{'codigo':102,'cod':5002,'nome':'Bruno','pis':'12345678901'}]";

	@Test
	public void mainRunsTheDummyAndSkipsAnUnknownModel() throws Exception {
		IfpontoDB idb = load("[{'codigo':1,'nro':10,'modelo':'DummyDevice','ip':'127.0.0.1','porta':'0'," + PESSOAS + "},"
			+ "{'codigo':2,'nro':20,'modelo':'NoSuchClock','ip':'127.0.0.1','porta':'0'}]", "LOOP", "60");
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Captures standard output so the configuration failure for the unknown model can be
		// checked; finally restores it even if main throws.
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			Engine.main(args("LOOP", "60"));
			assertEquals("ONLINE", status("10", "ONLINE").get("msg"));
		} finally {
			System.setOut(out);
		}
		assertTrue(buf.toString("UTF-8").contains("Falha configuração"));
		// The dummy's slot gets a driver, while NoSuchClock's slot stays null and writes no status
		// file.
		assertNotNull(Engine.devices[0]);
		assertNull(Engine.devices[1]);
		assertFalse(new File(log, "status_20.json").exists());

		JSONArray evs = idb.getLastEvents("10", 10);
		assertEquals(1, evs.size());
		JSONObject ev = (JSONObject) evs.get(0);
		assertEquals("Ana", ev.get("nome"));
		JSONObject dev = (JSONObject) idb.getDeviceByNro(10).get(0);
		assertEquals(ev.get("nsr").toString(), dev.get("nsr").toString());
		// The single event's NSR must match both the device row and the driver's in-memory
		// currentNSR.
		assertEquals(Integer.parseInt(ev.get("nsr").toString()), Engine.devices[0].currentNSR);
		List<String> l = links("situacao, descricao");
		assertEquals("3|inclusao: Ok | inclusao bio: Ok", l.get(0));
		assertEquals("3|inclusao: Ok | inclusao bio: Ok", l.get(1));
	}

	@Test
	public void offlineIterationRollsUsersBackAndReportsTheFailure() throws Exception {
		Engine e = Engine.getInstance(null, load("[{'codigo':1,'nro':10,'modelo':'DummyDevice'," + PESSOAS + "}]", "LOOP", "60"), null);
		assertEquals(1, e.initDevices(e.getDBDevices()));
		// Returning null from getTime makes the iteration count as offline; the replacement driver
		// keeps the original config.
		Engine.devices[0] = new DummyDevice(Engine.devices[0].config) {
			@Override
			public Date getTime() {
				return null;
			}
		};
		assertEquals(2, e.getDBPendingUsers("1", 30).size()); // both now in processing
		e.startAllDevices(null, null);
		JSONObject st = status("10", "Falha comunicacao...");
		assertEquals("Falha comunicacao...", st.get("msg"));
		assertNull(st.get("ultimo_contato"));
		List<String> l = links("situacao, descricao");
		// Both links are rolled back to situacao 1 with an empty descricao, not 3 with results as
		// in the online case.
		assertEquals("1|", l.get(0));
		assertEquals("1|", l.get(1));
	}

	@Test
	public void eventsWithNoneStillApplyAPendingSiinNsr() throws Exception {
		IfpontoDB idb = load("[{'codigo':1,'nro':10,'modelo':'DummyDevice','nsr_modificar':500}]", "LOOP", "60");
		Engine e = Engine.getInstance(null, idb, null);
		e.initDevices(e.getDBDevices());
		Engine.devices[0].getEvents(new JSONArray()); // the dummy's only event is used up
		// With no events left, the loop must still apply nsr_modificar 500 both to the driver and
		// to the stored NSR.
		e.startAllDevices(null, null);
		assertEquals("ONLINE", status("10", "ONLINE").get("msg"));
		assertEquals(500, Engine.devices[0].currentNSR);
		assertEquals(500, idb.getNsr("1"));
		assertEquals(0, idb.getLastEvents("10", 10).size());
	}

	@Test
	public void loopCallsListenersInOrderCollectsBioAndStopLoopEndsTheThread() throws Exception {
		final JSONArray users = (JSONArray) json("[{'cod':7,'codigo':70,'nome':'Ana','tipo':'incluir'},"
			+ "{'cod':8,'codigo':80,'nome':'Bia','tipo':'excluir','templates':[{'template':'QQ=='}]}]");
		// In the proxy engine, getDBPendingUsers returns the two fixture users, methods returning
		// long give 0, and every other method gives null.
		VirtualEngine ve = (VirtualEngine) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] {VirtualEngine.class}, (p, m, a) ->
				m.getName().equals("getDBPendingUsers") ? users : m.getReturnType() == long.class ? 0L : null);
		final List<String> calls = new ArrayList<String>();
		final JSONArray[] res = new JSONArray[1];
		DeviceListener rec = (DeviceListener) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] {DeviceListener.class}, (p, m, a) -> {
				// Listener calls arrive on the loop's thread, so calls is guarded while the test
				// polls it; onFinalize's fourth argument carries the results.
				synchronized (calls) {
					calls.add(m.getName());
					if (m.getName().equals("onFinalize"))
						res[0] = (JSONArray) a[3];
				}
				return null;
			});
		// The loop is expected to remove msg from conf, as checked after stopping.
		JSONObject conf = (JSONObject) json("{'codigo':'3','nro':'3','modelo':'DummyDevice','LOOP':'600','SYNCTIME':'1','msg':'old','centralizador':'1'}");
		Device d = new DummyDevice(conf) {
			@Override
			public int getUserBio(Object ctx, JSONObject juser) { // the device holds templates of cod 7 only
				if (juser.get("cod").toString().equals("7"))
					juser.put("templates", ((JSONObject) users.get(1)).get("templates"));
				return 0;
			}
		};
		// Passes one listener followed by a null entry; right after start the driver is expected
		// to report NSR 5.
		Thread th = d.startLoop(ve, new com.pritadex.utils.Observer[] {null}, new DeviceListener[] {rec, null}, 4);
		assertSame(th, d.thread);
		assertEquals(5, d.getNsr());
		// Polls for about 4 seconds at most (200 × 20 ms) until onFinalize has been recorded.
		for (int i = 0; i < 200 && !calls.contains("onFinalize"); i++)
			Thread.sleep(20);
		assertTrue(d.isAlive());
		d.stopLoop();
		th.join(2000);
		assertFalse(d.isAlive());
		assertFalse(conf.containsKey("msg"));
		assertEquals("[onStart, onGetTime, onSetTime, onEvents, onSendUser, onSendUser, onSendUser, onGetBio, onFinalize, onStop]",
			calls.toString());
		List<String> r = new ArrayList<String>();
		for (Object o : res[0])
			r.add(((JSONObject) o).get("cod") + "|" + ((JSONObject) o).get("status") + "|" + ((JSONObject) o).get("cod_error"));
		// After the two user results, cod 7 gets an "inclusao bio" result built from the templates
		// that getUserBio supplied.
		assertEquals("[7|inclusao: Ok|0, 8|exclusao: Ok|0, 7|inclusao bio: Ok|0]", r.toString());
	}

	@Test
	public void getNewDeviceMapsModeloToItsDriver() throws Exception {
		assertEquals(DummyDevice.class, Device.getNewDevice((JSONObject) json("{'modelo':'dummydevice'}")).getClass());
		assertEquals(IDAccess.class, Device.getNewDevice((JSONObject) json("{'modelo':'idface'}")).getClass());
		assertEquals(Hexa2.class, Device.getNewDevice((JSONObject) json("{'modelo':'HEXA2'}")).getClass());
		// Matching ignores case (idface maps to IDAccess); ControlID, Engine and a row without
		// modelo give no driver.
		assertNull(Device.getNewDevice((JSONObject) json("{'modelo':'ControlID'}")));
		assertNull(Device.getNewDevice((JSONObject) json("{'modelo':'Engine'}")));
		assertNull(Device.getNewDevice((JSONObject) json("{'nome':'sem modelo'}")));
	}

	@Test
	public void getTemplatesDecodesTheVendorsTemplates() throws Exception {
		Device d = new DummyDevice(new JSONObject());
		JSONArray t = (JSONArray) json("[{'vendor':'suprema','encode':'hex','template':'0A0bFF'},"
			+ "{'vendor':'idclass','encode':'b64','template':'AQID'},"
			+ "{'vendor':'suprema','template':'AQID'},{'vendor':'suprema','encode':'hex','template':'zz'}]");
		byte[][] s = d.getTemplates(t, "suprema");
		// Only suprema entries count: hex and a missing encode (decoded as base64) yield bytes,
		// while the invalid hex "zz" is dropped, leaving two.
		assertEquals(2, s.length);
		assertArrayEquals(new byte[] {10, 11, -1}, s[0]);
		assertArrayEquals(new byte[] {1, 2, 3}, s[1]);
		// A vendor with no entries, or no list at all, returns null rather than an empty array.
		assertNull(d.getTemplates(t, "zk"));
		assertNull(d.getTemplates(null, "suprema"));
	}
}
