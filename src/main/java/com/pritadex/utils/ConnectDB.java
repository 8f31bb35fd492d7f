package com.pritadex.utils;

/**
 * A database back end (JDBC or Android) that hands out sessions.
 */
public interface ConnectDB {
	/**
	 * Each call builds a new session around this back end; none is cached or reused here.
	 */
	SessionDB getNewSession(ConsumerDB consumer, Observer obs);
}
