package com.pritadex.utils;

/**
 * The user of a database: its schema, its statements and the changes of each revision.
 */
public interface ConsumerDB {
	String getSQLSchema();
	String[] getStatements();
	/**
	 * Returns the SQL that changes the schema for revision lastVersion.
	 */
	String[] getSQLChangeSchema(int lastVersion);
}
