/*
 * Runs Engine's main with one RPCDevice row whose json_config points at a DriverServer holding two
 * punches, then checks the punches stored as named events, the clock offset cleared by SYNCTIME,
 * and both persons and Ana's template delivered with their results on the links.
 */
package com.pritadex.ifponto;

import static org.junit.Assert.*;

import com.pritadex.stubs.DriverServer;

import java.net.ServerSocket;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.Test;

/** Engine's main with an RPCDevice row whose dev_port is the device-driver stand-in's. */
public class RPCDeviceTest extends EngineTestBase {
	DriverServer drv;

	@Override
	public void tearDown() throws Exception {
		super.tearDown();
		drv.stop();
	}

	@Test
	public void engineStoresPunchesSendsPendingPersonsAndReadsTheClock() throws Exception {
		// Opens and closes a ServerSocket on port 0 only to get a free port number.
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		drv = new DriverServer(port, 3600);
		drv.punch("21009632215");
		drv.punch("12345678901");
		IfpontoDB idb = runEngine("[{'codigo':1,'nro':10,'modelo':'RPCDevice','ip':'127.0.0.1',"
			+ "'porta':'0','json_config':'{\\'dev_port\\':" + port + "}'," // the row's config keys
			+ "'pessoas':[{'codigo':101,'cod':5001,'nome':'Ana','pis':'21009632215',"
			+ "'templates':[{'vendor':'v','template':'AQID'}]},{'codigo':102,'cod':5002,'nome':'Bruno','pis':'12345678901'}]}]",
			"LOOP", "60", "SYNCTIME", "1");
		assertEquals("ONLINE", status("10", "ONLINE").get("msg")); // getTime answered
		assertEquals(0, drv.clockOffset); // SYNCTIME set it
		assertEquals(RPCDevice.class, Engine.devices[0].getClass());

		JSONArray evs = idb.getLastEvents("10", 10);
		assertEquals(2, evs.size());
		// The events are numbered 2 and 3, so currentNSR ends at 3.
		assertEquals("Ana|2", ((JSONObject) evs.get(0)).get("nome") + "|" + ((JSONObject) evs.get(0)).get("nsr"));
		assertEquals("Bruno|3", ((JSONObject) evs.get(1)).get("nome") + "|" + ((JSONObject) evs.get(1)).get("nsr"));
		assertEquals(3, Engine.devices[0].currentNSR);

		assertEquals("[21009632215, 12345678901]", drv.users.keySet().toString());
		assertEquals("AQID", ((JSONObject) drv.templates.get("21009632215").get(0)).get("template"));
		// Each link ends at situacao 3; Ana's description adds the template result.
		assertEquals("[3|inclusao ok | inclusao bio ok, 3|inclusao ok]", links("situacao, descricao").toString());
	}
}
