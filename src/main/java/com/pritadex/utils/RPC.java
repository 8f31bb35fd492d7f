package com.pritadex.utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Client of a TunnelNative server. A pack (String[] of key/value pairs) goes on the wire as a
 * 4-byte count, then each string as a 4-byte length and its UTF-8 bytes; the reply is one pack.
 */
public class RPC {
	public static final int TIMEOUT = 30000;

	public static String[] call(String host, int port, String[] pack) {
		return call(host, port, pack, TIMEOUT);
	}

	/** Returns the reply pack, or null on any failure (no server, timeout, peer closed early). */
	public static String[] call(String host, int port, String[] pack, int timeoutMillis) {
		// The connect and every read share the same limit in milliseconds. The socket is closed on
		// every path.
		try (Socket sock = new Socket()) {
			sock.connect(new InetSocketAddress(host, port), timeoutMillis);
			sock.setSoTimeout(timeoutMillis);
			writePack(sock.getOutputStream(), pack);
			return readPack(new BufferedInputStream(sock.getInputStream()));
		} catch (IOException | RuntimeException e) {
			return null;
		}
	}

	static void writePack(OutputStream os, String[] pack) throws IOException {
		// The pack is built in memory first and then written in one piece. ["a"] becomes 00 00 00
		// 01, 00 00 00 01, 61.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bos);
		out.writeInt(pack.length);
		for (String s : pack) {
			// A null element throws NullPointerException.
			byte[] b = s.getBytes(StandardCharsets.UTF_8);
			out.writeInt(b.length);
			out.write(b);
		}
		bos.writeTo(os);
		os.flush();
	}

	static String[] readPack(InputStream is) throws IOException {
		DataInputStream in = new DataInputStream(is);
		// Counts and lengths are big-endian ints, as written by writePack. A stream that ends
		// mid-pack throws EOFException.
		String[] pack = new String[in.readInt()];
		for (int i = 0; i < pack.length; i++) {
			byte[] b = new byte[in.readInt()];
			in.readFully(b);
			pack[i] = new String(b, StandardCharsets.UTF_8);
		}
		return pack;
	}
}
