/*
 * Runs IfpontoDB against a Robolectric SQLite database. Each test opens its own file through open,
 * usually loads devices from the shared DEVS fixture, and checks one behaviour: the
 * pending-to-processing handoff, punch storage, upgrading a file of an older revision, blank
 * defaults for absent keys, and reusing a closed session. Separate file names keep the tests' data
 * apart.
 */
package com.pritadex.android;

import static com.pritadex.ifponto.IfpontoDBTest.DEVS;
import static com.pritadex.ifponto.IfpontoDBTest.json;
import static org.junit.Assert.*;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.pritadex.ifponto.IfpontoDB;
import com.pritadex.ifponto.Version;
import com.pritadex.utils.ConnectDBAndroid;
import com.pritadex.utils.Producer;
import com.pritadex.utils.SessionDB;
import com.pritadex.utils.Util;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** IfpontoDB on the Android path (ConnectDBAndroid + DBAndroid) under Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class IfpontoDBAndroidTest {
	final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Sets the Android context on Producer before init and open. The file name goes in as the DB
	 * key/value argument, and a failed open stops the test here.
	 */
	IfpontoDB open(String name) {
		Producer.setAndroidContext(app);
		IfpontoDB idb = new IfpontoDB(null, null);
		idb.init(new String[] {"DB", name}, null);
		assertTrue(idb.open(app, null));
		return idb;
	}

	static JSONObject row(JSONArray a, int i) {
		return (JSONObject) a.get(i);
	}

	@Test
	public void androidJob() throws Exception {
		IfpontoDB idb = open("ifponto.db");
		assertEquals(2, idb.updateDevices((JSONArray) json(DEVS)));
		JSONArray devs = idb.getDevices();
		assertEquals(2, devs.size());
		assertEquals("x", row(devs, 1).get("vendor"));
		JSONArray pend = idb.getPendingUsers("101", 10);
		assertEquals(2, pend.size());
		assertEquals("111", row(pend, 0).get("cracha"));
		assertEquals("QUFB", row((JSONArray) row(pend, 0).get("templates"), 0).get("template"));
		// The first getPendingUsers call moves both users to processing, so a second call returns
		// none while getProcessingUsers still sees the two.
		assertEquals(0, idb.getPendingUsers("101", 10).size());
		assertEquals(2, idb.getProcessingUsers("101").size());
		// The second punch carries no nsr key, yet the call is expected to return 9, and two
		// unsynced events follow for device 1.
		assertEquals(9, idb.updateOffs("101", (JSONArray) json("[{'nsr':'9','data':'01022024','hora':'0830','pis':'012345678901'},"
			+ "{'data':'01022024','hora':'0900','pis':'099999999999'}]")));
		assertEquals(2, idb.getNotSyncEvents(1, 10).size());
		assertEquals("Ana Souza", row(idb.getLastEvents("1", 10), 0).get("nome"));
		assertEquals("2", row(idb.getNotSyncEvents(1, 10), 1).get("nsr"));
		assertEquals("Android", Util.getInfo(app).get("platform"));
	}

	/** A database of revision 2733 gets the later change (evento.codigo) when opened. */
	@Test
	public void upgradeFromOlderVersion() throws Exception {
		String schema = Util.getContent(IfpontoDB.class.getResourceAsStream("/com/pritadex/ifponto/rep.sql"));
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("old.db"), null);
		// Dropping the codigo column from the schema text rebuilds the older layout; the last
		// piece after the final semicolon is skipped.
		String[] sts = schema.replace("codigo INTEGER NULL,", "").split(";");
		for (int i = 0; i < sts.length - 1; i++)
			db.execSQL(sts[i]);
		// Stamping user version 2733 makes open apply the later change, which the codigo value
		// read back at the end confirms.
		db.setVersion(2733);
		db.close();
		IfpontoDB idb = open("old.db");
		assertEquals(2, idb.updateDevices((JSONArray) json(DEVS)));
		assertEquals(7, idb.updateOffs("101", (JSONArray) json("[{'nsr':'7','data':'01022024','hora':'0830','codigo':'42'}]")));
		assertEquals("42", row(idb.getNotSyncEvents(1, 10), 0).get("codigo"));
	}

	/** A device sent without nome and ip gets them blank, not the value of the key before. */
	@Test
	public void absentKeysStoredBlank() throws Exception {
		IfpontoDB idb = open("blank.db");
		assertEquals(1, idb.updateDevices((JSONArray) json("[{'codigo':103,'nro':3,'modelo':'DummyDevice','porta':'2'}]")));
		JSONObject dev = row(idb.getDevices(), 0);
		assertEquals("", dev.get("nome"));
		assertEquals("", dev.get("ip"));
	}

	/** A session closed and then used again writes through the database it opens anew. */
	@Test
	public void sessionUsedAfterClose() throws Exception {
		IfpontoDB idb = open("reuse.db");
		assertEquals(2, idb.updateDevices((JSONArray) json(DEVS)));
		// A second connection to the same file at the current revision. Its session must report
		// error 0 both before and after close.
		SessionDB sess = new ConnectDBAndroid(app, "reuse.db", Version.getRevision(), idb).getNewSession(idb, null);
		assertEquals(0, row(sess.execute("Update_inativa_equipamentos", null, null, null), 0).get("error"));
		sess.close();
		assertEquals(0, row(sess.execute("Update_inativa_equipamentos", null, null, null), 0).get("error"));
	}
}
