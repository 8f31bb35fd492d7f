package com.pritadex.utils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.PushbackInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * Pack server (the peer of RPC.call): a thread accepting peers on a TCP port, each peer served on
 * its own thread. The server's context, given to onAccept, is its name.
 */
public class TunnelNative<T> extends Thread implements TunnelServer<T> {
	/** Wait before each idle call, and the longest wait inside a pack. */
	static final int POLL = 100, TIMEOUT = 30000;

	protected final TunnelListener<T> listener;
	protected ServerSocket server;

	/** args: the program's key/value arguments (none is read here). */
	public TunnelNative(String[] args, String name, TunnelListener<T> listener) {
		super(name);
		this.listener = listener;
	}

	@SuppressWarnings("unchecked")
	protected T serverContext() {
		return (T) getName();
	}

	/**
	 * Must succeed before start, because run uses the socket set here. The POLL accept timeout is
	 * what lets run call idle.
	 */
	public boolean open(int port) {
		try {
			server = new ServerSocket(port);
			server.setSoTimeout(POLL);
			return true;
		} catch (IOException e) {
			listener.onFail(serverContext(), "open " + port + ": " + e);
			return false;
		}
	}

	/** Accepts peers until idle returns false (e.g. on interrupt). */
	@Override
	public void run() {
		T ctx = serverContext();
		// The server socket is closed when the loop ends. Each accept timeout calls idle with the
		// server's name.
		try (ServerSocket ss = server) {
			while (true) {
				try {
					Socket sock = ss.accept();
					Thread t = new Thread(() -> serve(sock), getName() + "-" + sock.getPort());
					// Daemon peer threads do not keep the JVM alive once the other threads end.
					t.setDaemon(true);
					t.start();
				} catch (SocketTimeoutException e) {
					if (!listener.idle(ctx))
						break;
				}
			}
		} catch (IOException e) {
			listener.onFail(ctx, e.toString());
		}
	}

	protected void serve(Socket sock) {
		TunnelPeer<T> peer = new TunnelPeer<>(sock);
		T ctx = null;
		try {
			// An exception from onAccept reaches onFail with a null context.
			ctx = listener.onAccept(serverContext(), peer);
			if (ctx == null)
				return;
			PushbackInputStream in = new PushbackInputStream(new BufferedInputStream(sock.getInputStream()));
			while (!peer.isClosed()) {
				// Waits at most POLL for the first byte of a pack, calling idle between waits. The
				// timeout is reset on every pass because it is raised to TIMEOUT below.
				sock.setSoTimeout(POLL);
				int b;
				try {
					b = in.read();
				} catch (SocketTimeoutException e) {
					if (!listener.idle(ctx))
						break;
					continue;
				}
				// -1 means the peer closed its side, and the loop ends without a failure.
				if (b < 0)
					break;
				// The byte is pushed back so that readPack reads the whole count. TIMEOUT then
				// covers the rest of the pack.
				in.unread(b);
				sock.setSoTimeout(TIMEOUT);
				listener.onMessage(ctx, this, peer, RPC.readPack(in));
			}
		} catch (Exception e) {
			// a socket the listener closed is the normal end
			if (!peer.isClosed())
				listener.onFail(ctx, "peer " + peer.getIP() + ": " + e);
		} finally {
			peer.close();
			listener.onClose(ctx, peer);
		}
	}
}
