/*
 * Adapts Android's SQLiteOpenHelper to ConnectDB, taking the schema, schema changes and named
 * statements from a ConsumerDB. The helper builds or migrates the database through its onCreate
 * and onUpgrade callbacks. getNewSession hands out sessions sharing this helper; each compiles the
 * consumer's statements on the writable handle and routes execute calls by key prefix to a query,
 * an upsert or one write, returning rows or one object holding an "error" code.
 */
package com.pritadex.utils;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class ConnectDBAndroid extends SQLiteOpenHelper implements ConnectDB {
	protected ConsumerDB consumer = null;
	protected String dbname = null;
	protected int revision = 0;

	public ConnectDBAndroid(Context ctx, String db, int rev, ConsumerDB cons) {
		super(ctx, db, null, rev);

		dbname = db;
		revision = rev;
		consumer = cons;
	}

	public void onCreate(SQLiteDatabase db) {
		String sql = consumer.getSQLSchema();
		// Splitting on ';' means no statement may hold a semicolon inside a literal; the piece
		// after the last ';' is never run, so every statement must end with one, and the semicolon
		// is put back before each execSQL.
		String[] statements = sql.split(";");

		for (int i = 0; i < statements.length - 1; i++) {
			statements[i] += ";";
			db.execSQL(statements[i]);
		}
	}

	/**
	 * Left empty so that opening with a lower revision does nothing; SQLiteOpenHelper's default
	 * downgrade throws.
	 */
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		String[] sql = consumer.getSQLChangeSchema(oldVersion);
		if (sql == null)
			return;

		for (String ch : sql)
			db.execSQL(ch);
	}

	private class SessionAndroid extends SessionDB {
		ConnectDBAndroid ca = null;
		ConsumerDB cons = null;
		SQLiteDatabase dbw = null;
		String[] stmtkeys = null;
		SQLiteStatement[] pstmts = null;

		public SessionAndroid(ConsumerDB consumer, ConnectDBAndroid c, Observer obs) {
			super(obs);
			ca = c;
			cons = consumer;
		}

		@Override
		public boolean open() {
			// Reuses an open handle; pstmts is only kept while the handle it was compiled on is
			// open, because close() clears it.
			if ((dbw != null) && dbw.isOpen())
				return true;
			dbw = ca.getWritableDatabase();
			if (pstmts != null)
				return true;

			String[] stmts = cons.getStatements();
			// getStatements is read as key, SQL pairs: with five entries, two statements are
			// compiled and the fifth entry is ignored.
			pstmts = new SQLiteStatement[stmts.length / 2];
			stmtkeys = new String[pstmts.length];

			int i, k;

			for (i = 0, k = 0; (i + 1) < stmts.length; i += 2, k++) {
				stmtkeys[k] = stmts[i + 0];
				pstmts[k] = dbw.compileStatement(stmts[i + 1]);
			}
			return true;
		}

		@Override
		public void close() {
			dbw.close();
			// The statements belong to the closed handle; open() compiles them again.
			pstmts = null;
		}

		@Override
		public synchronized JSONArray execute(String stmtKey, String[] fields, String iStmtKey, String[] iFields) {
			int error = 0;
			JSONArray res = new JSONArray();
			JSONObject ret = new JSONObject();
			if (!open())
				return res;

			if (stmtKey.startsWith("Select")) {
				res = executeQuery(stmtKey, fields);
				return res;
			} else if ((iStmtKey != null) && (iFields != null)) {
				error = executeUpsert(stmtKey, iStmtKey, fields, iFields);
			} else if (stmtKey.startsWith("Update") || stmtKey.startsWith("Insert") || stmtKey.startsWith("Delete")) {
				error = executeUpdate(stmtKey, fields);
			}
			ret.put("error", error);
			res.add(ret);
			return res;
		}

		@Override
		public int executeUpsert(String uStmtKey, String iStmtKey, String[] uFields, String[] iFields) {
			// Tries the update first and falls back to the insert when no row changed or the
			// update failed for a reason other than a constraint; a constraint violation on either
			// step counts as success (0).
			boolean update = false;
			SQLiteStatement uStmt = getStatement(uStmtKey);
			SQLiteStatement iStmt = getStatement(iStmtKey);
			if ((uStmt == null) || (iStmt == null))
				return -1;

			try {
				update = DBAndroid.executeUpdate(this, uStmt, uFields);
				if (update)
					return 0;
			} catch (SQLException se) {
				sendMessage(5, se.getMessage());
				if (se instanceof SQLiteConstraintException)
					return 0;
			}

			try {
				update = DBAndroid.executeInsert(this, iStmt, iFields);
				if (!update)
					return -1;
				return 0;
			} catch (SQLException se) {
				sendMessage(5, se.getMessage());
				if (se instanceof SQLiteConstraintException)
					return 0;
			}

			return -1;
		}

		@Override
		public int executeUpdate(String stmtKey, String[] fields) {
			SQLiteStatement stmt = getStatement(stmtKey);
			if (stmt == null)
				return -1;

			try {
				boolean update = false;
				// Keys starting with 'i' or 'I' go through the insert helper and all others
				// through the update helper.
				if (stmtKey.startsWith("i") || stmtKey.startsWith("I")) {
					update = DBAndroid.executeInsert(this, stmt, fields);
					if (update)
						return 0;
					return -1;
				} else {
					update = DBAndroid.executeUpdate(this, stmt, fields);
					if (!update)
						return -1;
					return 0;
				}
			} catch (SQLException se) {
				sendMessage(1, se.getMessage());
				if (se instanceof SQLiteConstraintException)
					return 0;
			}

			return -1;
		}

		@Override
		public JSONArray executeQuery(String stmtKey, String[] fields) {
			SQLiteStatement stmt = getStatement(stmtKey);
			if (stmt == null)
				return null;
			return DBAndroid.executeQuery(this, dbw, stmt, fields);
		}

		/**
		 * Linear search; needs open() to have filled stmtkeys and returns null for an unknown key.
		 */
		protected SQLiteStatement getStatement(String key) {
			for (int i = 0; i < stmtkeys.length; i++) {
				if (stmtkeys[i].equals(key))
					return pstmts[i];
			}
			return null;
		}
	}

	@Override
	public SessionDB getNewSession(ConsumerDB consumer, Observer obs) {
		return new SessionAndroid(consumer, this, obs);
	}
}
