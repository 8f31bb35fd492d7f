/*
 * Opens a JDBC database, creating or migrating a SQLite file when constructed, and hands out
 * sessions that run named prepared statements from a ConsumerDB. The constructor runs init, which
 * compares the given version with the one recorded in version.txt and applies the full schema or
 * the change list before rewriting that file. Each execute call on a session opens a fresh
 * connection, prepares all statements, runs one query, upsert or write chosen by key prefix, and
 * closes everything again.
 */
package com.pritadex.utils;

import com.pritadex.ifponto.Version;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class ConnectJDBC extends Producer implements ConnectDB {
	public static final int SQLITE_CONSTRAINT = 19;

	protected final ConsumerDB consumer;
	protected final String dbname;
	protected final int version;

	public ConnectJDBC(String db, int ver, ConsumerDB cons, Observer obs) {
		super(obs);
		dbname = db;
		version = ver;
		consumer = cons;
		init();
	}

	public int getVersion() {
		// A missing file and text that is not an integer both give 0, which init treats as no
		// recorded version.
		String content = Util.getContent("version.txt");
		if (content == null)
			return 0;

		int ver = 0;
		try {
			ver = Integer.parseInt(content.trim());
		} catch (NumberFormatException nfe) {
			return 0;
		}

		return ver;
	}

	public void saveVersion() throws IOException {
		FileWriter fw = new FileWriter("version.txt");
		fw.write(Version.getRevision() + "\n");
		fw.close();
	}

	public boolean init() {
		int last = getVersion();
		String sql = null;
		String[] changes = null;
		// Only SQLite URLs are managed; others return true untouched. The file path is the third
		// ':'-separated part, e.g. 'jdbc:sqlite:data.db' gives 'data.db'.
		if (dbname.startsWith("jdbc:sqlite:")) {
			String[] parts = dbname.split(":");
			File f = new File(parts[2]);
			// An existing file with no recorded version, or one already at this version, is left
			// alone; a missing file gets the full schema, otherwise the changes since the recorded
			// version apply.
			if (f.exists()) {
				if (last == 0) {
					sendMessage(3, "Versão não encontrada.");
					return true;
				}

				if (version == last) {
					sendMessage(4, "Sem novas atualizações.");
					return true;
				}
				changes = consumer.getSQLChangeSchema(last);
			} else {
				sql = consumer.getSQLSchema();
			}
			if ((sql == null) && (changes == null)) {
				sendMessage(3, "Sem atualizações.");
				return true;
			}
		} else {
			return true;
		}

		// The whole schema string goes to a single executeUpdate; version.txt is rewritten only
		// after every statement succeeds, and a failure reports its message and returns false.
		try (Connection conn = DriverManager.getConnection(dbname);
				Statement stmt = conn.createStatement()) {

			if (sql != null)
				stmt.executeUpdate(sql);
			if (changes != null)
				for (String ch : changes)
					stmt.executeUpdate(ch);

			stmt.close();
			conn.close();
			saveVersion();
		} catch (SQLException se) {
			sendMessage(1, se.getMessage());
			return false;
		} catch (IOException ioe) {
			sendMessage(1, ioe.getMessage());
			return false;
		}

		return true;
	}

	private class SessionJDBC extends SessionDB {
		ConsumerDB cons = null;
		Connection conn = null;
		String[] stmtkeys = null;
		PreparedStatement[] pstmts = null;

		public SessionJDBC(ConsumerDB consumer, ConnectJDBC c, Observer obs) {
			super(obs);
			cons = consumer;
		}

		@Override
		public boolean open() {
			try {
				conn = DriverManager.getConnection(ConnectJDBC.this.dbname);

				String[] stmts = cons.getStatements();
				if (stmts == null)
					return true;

				pstmts = new PreparedStatement[stmts.length / 2];
				stmtkeys = new String[pstmts.length];

				int i, k;

				for (i = 0, k = 0; (i + 1) < stmts.length; i += 2, k++) {
					stmtkeys[k] = stmts[i + 0];
					pstmts[k] = conn.prepareStatement(stmts[i + 1]);
				}

				return true;
			} catch (SQLException se) {
				sendMessage(1, se.getMessage());
				close();
				return false;
			}
		}

		@Override
		public void close() {
			try {
				if (conn == null)
					return;

				if (pstmts != null) {
					for (PreparedStatement ps : pstmts)
						if (ps != null)
							ps.close();
				}
				conn.close();
			} catch (SQLException se) {
				sendMessage(1, se.getMessage());
			}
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
				close();
				return res;
			} else if ((iStmtKey != null) && (iFields != null)) {
				error = executeUpsert(stmtKey, iStmtKey, fields, iFields);
			} else if (stmtKey.startsWith("Update") || stmtKey.startsWith("Insert") || stmtKey.startsWith("Delete")) {
				error = executeUpdate(stmtKey, fields);
			}
			ret.put("error", error);
			res.add(ret);
			close();
			return res;
		}

		@Override
		public int executeUpsert(String uStmtKey, String iStmtKey, String[] uFields, String[] iFields) {
			boolean update = false;
			PreparedStatement uPs = getStatement(uStmtKey);
			if (uPs == null)
				return -1;

			try {
				update = DB.executeUpdate(this, uPs, uFields);
				if (update)
					return 0;
			} catch (SQLException e) {
				if (e.getErrorCode() == SQLITE_CONSTRAINT)
					return 0;

				sendMessage(5, e.getMessage());
				String msg;
				msg = uStmtKey + "\n";
				if (uFields != null)
					for (String s : uFields)
						msg += s + "|";
				sendMessage(5, msg);
			}
			return executeUpdate(iStmtKey, iFields);
		}

		@Override
		public int executeUpdate(String stmtKey, String[] fields) {
			PreparedStatement ps = getStatement(stmtKey);
			if (ps == null)
				return -1;

			try {
				boolean ret = DB.executeUpdate(this, ps, fields);
				if (!ret)
					return -1;
				return 0;
			} catch (SQLException e) {
				if (e.getErrorCode() != SQLITE_CONSTRAINT) {
					sendMessage(2, e.getMessage());
					String msg = stmtKey + "\n";
					if (fields != null)
						for (String s : fields)
							msg += s + "|";
					sendMessage(2, msg);
				} else {
					sendMessage(5, e.getMessage());
					return 0;
				}
				return e.getErrorCode();
			}
		}

		@Override
		public JSONArray executeQuery(String stmtKey, String[] fields) {
			PreparedStatement ps = getStatement(stmtKey);
			if (ps == null)
				return null;

			return DB.executeQuery(this, ps, fields);
		}

		private PreparedStatement getStatement(String key) {
			for (int i = 0; i < stmtkeys.length; i++) {
				if (stmtkeys[i].equals(key))
					return pstmts[i];
			}
			return null;
		}
	}

	@Override
	public SessionDB getNewSession(ConsumerDB consumer, Observer obs) {
		return new SessionJDBC(consumer, this, obs);
	}
}
