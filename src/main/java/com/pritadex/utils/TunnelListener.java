package com.pritadex.utils;

/**
 * Callbacks of a TunnelNative server. onAccept gets the server's context and returns the peer's
 * context (null refuses the peer); the other calls get the peer's context.
 */
public interface TunnelListener<T> {
	T onAccept(T ctx, TunnelPeer<T> peer);
	void onMessage(T ctx, TunnelServer<T> server, TunnelPeer<T> peer, String[] pack);
	void onFail(T ctx, String msg);
	/** Called while nothing arrives; false stops waiting. */
	boolean idle(T ctx);
	/**
	 * Called once for each accepted peer, after its socket is closed. ctx is null when onAccept
	 * refused the peer or threw.
	 */
	void onClose(T ctx, TunnelPeer<T> peer);
}
