package com.pritadex.ifponto;

import static org.junit.Assert.*;

import com.pritadex.stubs.DriverServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Engine's main with an RPCDevice row whose dev_port is the device-driver stand-in's. */
public class RPCDeviceTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	DriverServer drv;

	@After
	public void tearDown() throws Exception {
		for (Device d : Engine.devices)
			if (d != null) {
				d.stopLoop();
				d.thread.join(5000);
			}
		drv.stop();
	}

	@Test
	public void engineStoresPunchesSendsPendingPersonsAndReadsTheClock() throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		drv = new DriverServer(port, 3600);
		drv.punch("21009632215");
		drv.punch("12345678901");
		File db = new File(tmp.getRoot(), "ifponto.db"), log = tmp.newFolder("log");
		String[] args = {"DB", db.getPath(), "PATH_LOG", log.getPath(), "LOOP", "60", "SYNCTIME", "1"};
		IfpontoDB idb = new IfpontoDB(null, null);
		idb.init(args, null);
		assertTrue(idb.open(null));
		JSONArray devs = (JSONArray) new JSONParser().parse(("[{'codigo':1,'nro':10,'modelo':'RPCDevice','ip':'127.0.0.1',"
			+ "'porta':'0','pessoas':[{'codigo':101,'cod':5001,'nome':'Ana','pis':'21009632215',"
			+ "'templates':[{'vendor':'v','template':'AQID'}]},{'codigo':102,'cod':5002,'nome':'Bruno','pis':'12345678901'}]}]")
			.replace('\'', '"'));
		((JSONObject) devs.get(0)).put("json_config", "{\"dev_port\":" + port + "}"); // the row's config keys
		idb.updateDevices(devs);
		Field f = Engine.class.getDeclaredField("engine");
		f.setAccessible(true);
		f.set(null, null);
		Engine.devices = null;

		Engine.main(args);
		File st = new File(log, "status_10.json");
		for (int i = 0; i < 200 && !st.exists(); i++)
			Thread.sleep(50);
		Thread.sleep(200);
		JSONObject status = (JSONObject) new JSONParser().parse(new String(Files.readAllBytes(st.toPath()), "UTF-8"));
		assertEquals("ONLINE", status.get("msg")); // getTime answered
		assertEquals(0, drv.clockOffset); // SYNCTIME set it
		assertEquals(RPCDevice.class, Engine.devices[0].getClass());

		JSONArray evs = idb.getLastEvents("10", 10);
		assertEquals(2, evs.size());
		assertEquals("Ana|2", ((JSONObject) evs.get(0)).get("nome") + "|" + ((JSONObject) evs.get(0)).get("nsr"));
		assertEquals("Bruno|3", ((JSONObject) evs.get(1)).get("nome") + "|" + ((JSONObject) evs.get(1)).get("nsr"));
		assertEquals(3, Engine.devices[0].currentNSR);

		assertEquals("[21009632215, 12345678901]", drv.users.keySet().toString());
		assertEquals("AQID", ((JSONObject) drv.templates.get("21009632215").get(0)).get("template"));
		List<String> links = new ArrayList<String>();
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db.getPath());
		     ResultSet rs = c.createStatement().executeQuery(
		         "SELECT situacao, descricao FROM pessoa_equipamento ORDER BY codigo_ifponto")) {
			while (rs.next())
				links.add(rs.getInt(1) + "|" + rs.getString(2));
		}
		assertEquals("[3|inclusao ok | inclusao bio ok, 3|inclusao ok]", links.toString());
	}
}
