package com.pritadex.utils;

/**
 * The server that hands a pack to TunnelListener.onMessage (TunnelNative passes itself).
 */
public interface TunnelServer<T> {
}
