package com.pritadex.utils;

import org.json.simple.JSONArray;

/**
 * Base class for database sessions.
 */
public abstract class SessionDB extends Producer {
	/**
	 * The constructor of the class
	 * @param observer the observer class (messages are redirected to them)
	 */
	public SessionDB(Observer observer) {
		super(observer);
	}
	
	/**
	 * Opens the connection to the database
	 * @return true if the connection was open
	 */
	public abstract boolean open();
	
	/**
	 * Closes the connection to the database
	 */
	public abstract void close();
	
	/**
	 * Subclasses supply the statement execution. The statement key and its fields are passed as
	 * separate strings and arrays, and upserts also receive the key of the insert statement and
	 * its fields.
	 */
	public abstract JSONArray execute(String stmtKey, String[] fields, String iStmtKey, String[] iFields);
	public abstract int executeUpsert(String uStmtKey, String iStmtKey, String[] uFields, String iFields[]);
	public abstract int executeUpdate(String stmtKey, String fields[]);
	public abstract JSONArray executeQuery(String stmtKey, String[] fields);
}
