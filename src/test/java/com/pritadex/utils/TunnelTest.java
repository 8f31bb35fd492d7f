package com.pritadex.utils;

import static org.junit.Assert.*;

import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** A pack through RPC.call and TunnelNative, and the ways a call fails. */
public class TunnelTest {
	final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
	TunnelNative<String> tn;
	int port;

	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** Echoes each pack; a pack starting with "hangup" is answered by closing the peer. */
	class Echo implements TunnelListener<String> {
		public String onAccept(String ctx, TunnelPeer<String> peer) {
			calls.add("accept " + ctx);
			return ctx + "/" + peer.getIP();
		}
		public void onMessage(String ctx, TunnelServer<String> ts, TunnelPeer<String> peer, String[] pack) {
			calls.add("message " + ctx);
			if (pack.length > 0 && pack[0].equals("hangup"))
				peer.close();
			else
				peer.send(pack);
		}
		public void onFail(String ctx, String msg) {
			calls.add("fail " + ctx);
		}
		public boolean idle(String ctx) {
			return !Thread.currentThread().isInterrupted();
		}
		public void onClose(String ctx, TunnelPeer<String> peer) {
			calls.add("close " + ctx);
		}
	}

	@Before
	public void setUp() throws Exception {
		port = freePort();
		tn = new TunnelNative<String>(new String[0], "T", new Echo());
		assertTrue(tn.open(port));
		tn.start();
	}

	@After
	public void tearDown() throws Exception {
		tn.interrupt();
		tn.join(3000);
		assertFalse(tn.isAlive());
	}

	void awaitCalls(int n) throws Exception {
		for (int i = 0; i < 100 && calls.size() < n; i++)
			Thread.sleep(30);
	}

	@Test
	public void packRoundTripKeepsSeparatorsEmptyValuesAndText() throws Exception {
		String[] pack = {"json", "{\"a\":[1,\"x;y|z\"]}", "empty", "", "lines", "a\nb\r\n\u0000,:/", "nome", "João ção 😀"};
		assertArrayEquals(pack, RPC.call("127.0.0.1", port, pack));
		assertArrayEquals(new String[0], RPC.call("127.0.0.1", port, new String[0], 2000));
		awaitCalls(6);
		Collections.sort(calls); // a peer per call; the first may close after the second is accepted
		assertEquals("[accept T, accept T, close T/127.0.0.1, close T/127.0.0.1, message T/127.0.0.1, message T/127.0.0.1]",
			calls.toString());
	}

	@Test
	public void peerClosingEarlyGivesNullOrAFailure() throws Exception {
		assertNull(RPC.call("127.0.0.1", port, new String[] {"hangup", "1"}, 2000));
		awaitCalls(3);
		calls.clear();
		try (Socket s = new Socket("127.0.0.1", port)) { // a pack cut short
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			out.writeInt(2);
			out.writeInt(10);
			out.write("abc".getBytes());
			out.flush();
		}
		awaitCalls(3);
		assertEquals("[accept T, fail T/127.0.0.1, close T/127.0.0.1]", calls.toString());
	}

	@Test
	public void deadPortOrBusyPortFails() throws Exception {
		assertNull(RPC.call("127.0.0.1", freePort(), new String[] {"method", "getTime"}, 2000));
		TunnelNative<String> other = new TunnelNative<String>(null, "U", new Echo());
		assertFalse(other.open(port));
		assertEquals("[fail U]", calls.toString());
	}
}
