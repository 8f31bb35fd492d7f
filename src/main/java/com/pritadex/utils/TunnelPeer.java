package com.pritadex.utils;

import java.io.IOException;
import java.net.Socket;

/**
 * One connection accepted by TunnelNative: replies go back with send, in the RPC pack format.
 */
public class TunnelPeer<T> {
	protected final Socket sock;

	/**
	 * Package-private. TunnelNative creates one for each accepted socket.
	 */
	TunnelPeer(Socket sock) {
		this.sock = sock;
	}

	public String getIP() {
		return sock.getInetAddress().getHostAddress();
	}

	/** Returns false when the pack could not be written. */
	public boolean send(String[] pack) {
		try {
			// A null element in pack throws NullPointerException rather than returning false.
			RPC.writePack(sock.getOutputStream(), pack);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public void close() {
		// Errors on close are ignored, so it can be called more than once.
		try {
			sock.close();
		} catch (IOException e) {
		}
	}

	public boolean isClosed() {
		return sock.isClosed();
	}
}
