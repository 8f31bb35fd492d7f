/*
 * Checks Hexa2 first through Engine's main with a wrong password, then directly: how it builds a
 * user record, how it reads framed replies that arrive in chunks, the error code it takes from
 * each reply, and how it splits biometric templates. FakeContext plays the clock session,
 * answering each sent request with the next queued reply frame cut into chunks, and recording
 * whether it was closed. The on() helper makes a Hexa2 whose every session is that one context, so
 * a test can queue replies, call a method and then check that the session ended closed.
 */
package com.pritadex.ifponto;

import static org.junit.Assert.*;

import com.henry.hexa.MessagePack;
import com.pritadex.stubs.HexaClock;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedList;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.Test;

/** Hexa2: a wrong password through the engine, then its record, frame and template rules. */
public class Hexa2Test extends EngineTestBase {
	@Test
	public void wrongPasswordLeavesTheDeviceOfflineWithFalhaLogin() throws Exception {
		// The clock accepts password 123 while the row gives another, so each login fails; the
		// row's codigo 4 makes its status file status_40.json.
		HexaClock hexa = new HexaClock(0, "admin", "123");
		hexa.start();
		runEngine("[" + row(4, "Hexa2", hexa.getPort(), "errada", ",'pessoas':[" + person(5004, "Davi", "44455566677", "4004") + "]") + "]", "LOOP", "60");
		Device d = Engine.devices[0];
		// Waits up to 100 × 50 ms for the device to post a message in its config.
		for (int i = 0; i < 100 && !d.config.containsKey("msg"); i++)
			Thread.sleep(50);
		assertEquals("Falha login/senha", d.config.get("msg"));
		d.stopLoop();
		// Interrupts the thread again and again until it ends, as a single interrupt may land
		// outside one of those waits.
		while (d.isAlive()) { // cuts Hexa2's 10 s waits between logins
			d.thread.interrupt();
			Thread.sleep(20);
		}
		assertEquals("Falha login/senha", status("40", "Falha login/senha").get("msg"));
		// Nothing was sent: the link keeps situacao 1 with an empty description and the clock has
		// no users.
		assertEquals(Arrays.asList("5004|1|"), links("codigo_ifponto, situacao, descricao"));
		assertTrue(hexa.users.isEmpty());
		hexa.close();
	}

	@Test
	public void buildUserWritesPisNameBioAndUpToTwoActiveCards() throws Exception {
		Hexa2 h = new Hexa2(new JSONObject());
		int[] ret = {-1};
		// Card 22 is inactive and dropped; of the active ones only 11 and 33 are written, joined
		// by '}', with 2 as the count field.
		assertEquals("123[Ana[1[2[11}33", h.buildUser((JSONObject) json("{'pis':'123','nome':'Ana','verificar_biometria':1,"
			+ "'nro_cartao':[{'nro':'11'},{'nro':'22','ativo':'0'},{'nro':'33'},{'nro':44}]}"), ret));
		assertEquals(0, ret[0]);
		// With no card list, cracha becomes the one card.
		assertEquals("123[[0[1[77", h.buildUser((JSONObject) json("{'pis':'123','cracha':'77'}"), ret));
		// A list whose cards are all inactive gives count 0 and an empty last field.
		assertEquals("123[[0[0[", h.buildUser((JSONObject) json("{'pis':'123','nro_cartao':[{'nro':'9','ativo':'0'}]}"), ret));
		// Without a pis no record is built and ret carries 133.
		assertNull(h.buildUser((JSONObject) json("{'nome':'Ana'}"), ret));
		assertEquals(133, ret[0]);
	}

	/** A context that answers each request with the next reply queued, in its chunks; without one the send fails. */
	static class FakeContext extends HenryContext {
		/**
		 * replies holds one chunk list per queued reply; in holds the chunks of the reply now
		 * being read.
		 */
		final LinkedList<LinkedList<byte[]>> replies = new LinkedList<LinkedList<byte[]>>();
		final LinkedList<byte[]> in = new LinkedList<byte[]>();
		boolean closed;

		/**
		 * Reports only the length of the head chunk, and receiveData hands back that whole chunk
		 * whatever n asks for.
		 */
		@Override public int availableData() { return in.isEmpty() ? 0 : in.peek().length; }
		@Override public byte[] receiveData(int n) { return in.poll(); }
		/**
		 * Moves the next reply's chunks into in; with no reply queued the send returns false.
		 */
		@Override public boolean sendData(byte[] d) { return !replies.isEmpty() && in.addAll(replies.poll()); }
		@Override public void disconnect() { closed = true; }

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
			LinkedList<byte[]> r = new LinkedList<byte[]>();
			int from = 0;
			// Cuts are ascending byte offsets into the whole frame; the bytes after the last cut
			// form the final chunk.
			for (int c : cuts) {
				r.add(Arrays.copyOfRange(b, from, c));
				from = c;
			}
			r.add(Arrays.copyOfRange(b, from, b.length));
			replies.add(r);
			return this;
		}
	}

	/** A Hexa2 whose sessions are all c. */
	static Hexa2 on(FakeContext c) {
		return new Hexa2(new JSONObject()) {
			@Override protected HenryContext init() { return c; }
		};
	}

	@Test
	public void refusalsAndShortRepliesFailAndEachSessionIsClosed() throws Exception {
		FakeContext c = new FakeContext();
		// A non-numeric verificar_biometria gives PARAMETRO_INVALIDO.
		assertEquals(IFPONTO_config.PARAMETRO_INVALIDO, on(c).updateUser(c, (JSONObject) json("{'pis':'123','verificar_biometria':'sim'}"), "I"));
		// A reply whose header code is not 000 makes setTime return false.
		assertFalse(on(c.reply("01+EH+012")).setTime(0));
		// c is replaced inside the call, so closed below is read from the context this Hexa2 used.
		assertEquals(-2, on(c = new FakeContext()).getEvents(new JSONArray())); // no reply to RQ
		assertTrue(c.closed);
		// an RQ reply that ends with the count, then records 2 and 3 (currentNSR is 1)
		String afd = "%09d3131220260909021009632215";
		JSONArray offs = new JSONArray();
		// The RR reply carries records 2 and 3 split by CRLF; the result 3 is the highest NSR
		// read, with two events added.
		c = new FakeContext().reply("01+RQ+000+R]3").reply("01+RR+000+2]" + String.format(afd, 2) + "\r\n" + String.format(afd, 3));
		assertEquals(3, on(c).getEvents(offs));
		assertEquals(2, offs.size());
		assertTrue(c.closed);
		assertNull(on(c = new FakeContext().reply("01+RD+026")).getBioList());
		assertTrue(c.closed);
		// a user without cards: the record ends with an empty field
		JSONArray us = on(c = new FakeContext().reply("01+RU+000+1+123[Ana[0[0[")).getUsers();
		assertEquals("Ana", ((JSONObject) us.get(0)).get("nome"));
		assertTrue(c.closed);
	}

	@Test
	public void sendRecvReadsTheLengthAcrossChunksAndTheErrorCode() throws Exception {
		Hexa2 h = new Hexa2(new JSONObject());
		int[] err = {-1};
		char[] big = new char[300];
		Arrays.fill(big, 'x');
		String data = "U]" + new String(big);
		// The frame is 317 bytes, read as chunks of 4, 16, 180 and 117; 312 is 1 × 256 + 56, so
		// both length bytes are needed.
		MessagePack p = h.send_recv(new FakeContext().reply("01+RC+000+" + data, 4, 20, 200), "RC", 5, true, err);
		assertEquals(data, p.getData()); // 312 bytes: the length's second byte counts 256
		assertEquals(0, err[0]);
		h.send_recv(new FakeContext().reply("01+RH+012"), "RH", 5, true, err);
		assertEquals(12, err[0]);
		// EU: the code is the user's, bytes 12 and 13, not the header's
		h.send_recv(new FakeContext().reply("01+EU+000+1+22"), "EU", "1+I[1[a[0[0[", 5, true, err);
		assertEquals(22, err[0]);
		// A header code that is not a number still yields a message, with err set to 1001.
		assertNotNull(h.send_recv(new FakeContext().reply("01+RH+ok"), "RH", 5, true, err));
		assertEquals(1001, err[0]);
	}

	@Test
	public void getUserBioSplitsTheTemplatesAfterEachBrace() throws Exception {
		Hexa2 h = new Hexa2(new JSONObject());
		// template(7) and template(11) contain '{' bytes of their own, so getting both templates
		// back whole shows the split does not cut at every brace.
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
			// Each template comes back as uppercase hex, two digits per byte.
			assertEquals(hex.toString(), t.get("template"));
		}
		// A refused RD gives 302; with no reply queued and no cracha the result is 132.
		assertEquals(302, h.getUserBio(new FakeContext().reply("01+RD+026"), (JSONObject) json("{'cracha':'9'}")));
		assertEquals(132, h.getUserBio(new FakeContext(), new JSONObject()));
	}
}
