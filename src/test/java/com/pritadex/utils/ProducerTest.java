/*
 * Tests Producer through the Target subclass: messages reach observers only within the VERBOSITY
 * level, arrays of type and value strings select and call a method by reflection, directly or on a
 * new thread, and newObject builds a named class or gives null. The last test drives Util.jsonIter
 * with an IfaceJSONIter.
 */
package com.pritadex.utils;

import static org.junit.Assert.*;

import com.elvofen.Elvofen;
import com.pritadex.desktop.ScannerDummy;
import java.util.ArrayList;
import java.util.List;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.Test;

public class ProducerTest {
	public static class Target extends Producer {
		public Target(String[] args) { super(null, args); }
		public String echo(String s, int n, long l, boolean b) { return s + n + l + b; }
		public int size(JSONArray a, JSONObject o) { return a.size() + o.size(); }
		public void nothing(int n) { }
	}

	@Test
	public void sendMessageReachesObserversWithinVerbosity() {
		final List<String> got = new ArrayList<>();
		// VERBOSITY 3 keeps levels up to 3: the level-4 message and the debug call never arrive,
		// while verboseWARN arrives as level 3 with code 0.
		Target t = new Target(new String[]{"VERBOSITY", "3"});
		// Sent before any observer exists, so nothing records it.
		t.sendMessage(1, "no observer yet");
		t.addObserver(new Producer(null, null) {
			@Override
			public void onMessage(Producer p, int level, String msg, int code) { got.add(level + msg + code); }
		});
		t.sendMessage(2, "a");
		t.sendMessage(3, "b", 7);
		t.sendMessage(4, "c");
		t.verboseWARN("w");
		t.verboseDEBUG("d", new byte[]{1});
		assertEquals(List.of("2a0", "3b7", "3w0"), got);
	}

	@Test
	public void callStringMethodMatchesParameterTypes() throws Exception {
		Target t = new Target(null);
		// After the method name come type and value pairs; echo concatenates x, 7, -2 and true.
		assertEquals("x7-2true", t.callStringMethod(new String[]{"method", "echo",
			"String", "x", "int", "7", "long", "-2", "boolean", "true"}));
		assertEquals("3", t.callStringMethod(new String[]{"method", "size",
			"JSONArray", "[1,2]", "JSONObject", "{\"a\":1}"}));
		// A void method gives null.
		assertNull(t.callStringMethod(new String[]{"method", "nothing", "int", "1"}));
		try {
			// No Target method takes only an int under that name, so the exception names
			// echo(int).
			t.callStringMethod(new String[]{"method", "echo", "int", "1"});
			fail();
		} catch (NoSuchMethodException nsme) {
			assertTrue(nsme.getMessage().contains("echo(int)"));
		}
	}

	@Test
	public void concurrentCallHandsTheResultToTheListener() throws Exception {
		final String[] res = new String[2];
		Thread th = new Target(null).concurrentCall("ctx", (ctx, r) -> { res[0] = ctx; res[1] = r; },
			new String[]{"method", "echo", "String", "a", "int", "1", "long", "2", "boolean", "false"});
		// concurrentCall returns the started thread; once it ends the listener holds the context
		// and the result.
		th.join(5000);
		assertArrayEquals(new String[]{"ctx", "a12false"}, res);
	}

	@Test
	public void newObjectUsesEitherConstructorShape() {
		assertTrue(Producer.newObject(null, new String[]{"class", ScannerDummy.class.getName()}) instanceof ScannerDummy);
		assertTrue(Producer.newObject(null, new String[]{"class", Elvofen.class.getName()}) instanceof Elvofen);
		// An unknown class name gives null instead of throwing.
		assertNull(Producer.newObject(null, new String[]{"class", "no.such.Klass"}));
	}

	@Test
	public void performReachesIter() {
		final List<Object> seen = new ArrayList<>();
		JSONArray arr = new JSONArray();
		JSONObject o = new JSONObject();
		o.put("k", 1);
		arr.add(o);
		arr.add(o);
		Util.jsonIter(arr, new IfaceJSONIter() {
			@Override
			public void iter(Object e, Object[] pars) { seen.add(pars[0]); }
		}, new Object[]{"p"}, null);
		// iter runs once per array element, each time with the same pars.
		assertEquals(List.of("p", "p"), seen);
	}
}
