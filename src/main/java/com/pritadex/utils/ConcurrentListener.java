package com.pritadex.utils;

/**
 * Receives the result of a method that Producer.concurrentCall ran on its own thread.
 */
public interface ConcurrentListener<T> {
	void onResult(T ctx, String result);
}
