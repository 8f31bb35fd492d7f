package com.pritadex.utils;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Versao Android de DB: executa os comandos preparados (SQLiteStatement) com os campos como texto.
 * As excecoes (android.database.SQLException) de update/insert chegam ao chamador.
 */
public class DBAndroid {
	/**
	 * Binds each field as text by position: index i goes to parameter i+1, because SQLite
	 * parameters start at 1. A null entry binds SQL NULL.
	 */
	private static void bind(SQLiteStatement stmt, String[] fields) {
		// Clearing first means a statement reused with fewer fields, or with null, keeps no values
		// from the previous call.
		stmt.clearBindings();
		if (fields == null)
			return;
		for (int i = 0; i < fields.length; i++) {
			if (fields[i] == null)
				stmt.bindNull(i + 1);
			else
				stmt.bindString(i + 1, fields[i]);
		}
	}

	/** @return true se alguma linha foi alterada. */
	public static synchronized boolean executeUpdate(Producer prod, SQLiteStatement stmt, String[] fields) {
		bind(stmt, fields);
		// executeUpdateDelete returns the number of changed rows, so a statement that matches
		// nothing gives false.
		return stmt.executeUpdateDelete() > 0;
	}

	/** @return true se uma linha foi inserida. */
	public static synchronized boolean executeInsert(Producer prod, SQLiteStatement stmt, String[] fields) {
		bind(stmt, fields);
		// executeInsert returns the new row id, or -1 when no row was inserted.
		return stmt.executeInsert() != -1;
	}

	/**
	 * Um SQLiteStatement nao devolve linhas: o seu SQL (toString() da "SQLiteProgram: " + sql)
	 * e executado como consulta em db.
	 * @return as linhas, cada coluna como texto (ou null), ou null em caso de falha.
	 */
	public static synchronized JSONArray executeQuery(Producer prod, SQLiteDatabase db, SQLiteStatement stmt, String[] fields) {
		String sql = stmt.toString();
		// Keeps the text after the first colon, so "SQLiteProgram: SELECT a FROM t" gives "SELECT
		// a FROM t".
		sql = sql.substring(sql.indexOf(':') + 1).trim();
		JSONArray res = new JSONArray();
		// The fields become the query's selection arguments. The cursor is closed on every path,
		// including a failure.
		try (Cursor c = db.rawQuery(sql, fields)) {
			while (c.moveToNext()) {
				JSONObject e = new JSONObject();
				res.add(e);
				for (int j = 0; j < c.getColumnCount(); j++)
					e.put(c.getColumnName(j), c.getString(j));
			}
		} catch (SQLException sqle) {
			prod.sendMessage(2, sqle.getMessage());
			return null;
		}
		return res;
	}
}
