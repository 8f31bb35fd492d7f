package com.pritadex.utils;

/**
 * Receives the messages that a Producer sends, with their level (1 fatal to 5 debug).
 */
public interface Observer {
	void onMessage(Producer prod, int level, String msg);
	/**
	 * Producer's own three-argument version forwards here with code 0.
	 */
	void onMessage(Producer prod, int level, String msg, int code);
}
