/*
 * Contract for handling a byte-array message with context and replying.
 */
package com.pritadex.utils;

public interface IfaceRPC<T>
{
	public byte[][] onMessage( byte[][] msg, T ctx );
}
