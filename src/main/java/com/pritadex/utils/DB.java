/*
 * Static helpers that bind string parameters to a PreparedStatement and run it as an update or as
 * a query turned into JSON; both public methods lock the class, so calls from all sessions run one
 * at a time.
 */
package com.pritadex.utils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class DB {
	/**
	 * Fields bind in order to placeholders 1..n as strings; true only when at least one row
	 * changed, and SQL errors propagate.
	 */
	public static synchronized boolean executeUpdate(Producer prod, PreparedStatement pstmt, String[] fields) throws SQLException {
		if (fields != null) {
			for (int i = 0; i < fields.length; i++)
				pstmt.setString(i + 1, fields[i]);
		}

		int updates = pstmt.executeUpdate();
		if (updates < 1)
			return false;
		return true;

	}

	/**
	 * Each row becomes an object keyed by column name with string values, so a repeated column
	 * name keeps its last value; no rows give an empty array.
	 */
	private static JSONArray resultset2json(ResultSet rs) throws SQLException {
		JSONArray res = new JSONArray();
		ResultSetMetaData meta = rs.getMetaData();
		if (meta == null)
			return res;

		int cols = meta.getColumnCount();
		while (rs.next()) {
			JSONObject e = new JSONObject();
			res.add(e);
			for (int j = 1; j <= cols; j++) {
				String col = meta.getColumnName(j);

				e.put(col, rs.getString(j));
			}
		}

		return res;
	}

	/**
	 * Returns null after reporting an SQL error.
	 */
	public static synchronized JSONArray executeQuery(Producer prod, PreparedStatement pstmt, String[] fields) {
		JSONArray res = null;
		try {
			if (fields != null) {
				for (int i = 0; i < fields.length; i++)
					pstmt.setString(i + 1, fields[i]);
			}
			ResultSet rs = pstmt.executeQuery();
			res = resultset2json(rs);
			rs.close();
		} catch (SQLException sqle) {
			prod.sendMessage(2, sqle.getMessage());
			return null;
		}
		return res;
	}
}
