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
	 * Subclasses supply the statement execution. The command and its parameters are passed as
	 * separate strings and arrays, and upserts also receive the target table and its index
	 * columns.
	 */
	public abstract JSONArray execute(String command, String[] parameters, String tableName, String[] indexColumn);
	public abstract int executeUpsert(String command, String tableName, String[] indexColumn, String parameters[]);
	public abstract int executeUpdate(String command, String parameters[]);
	public abstract JSONArray executeQuery(String command, String[] parameters);
}
