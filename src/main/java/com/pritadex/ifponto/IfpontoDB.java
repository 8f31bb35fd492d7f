/*
 * Stores time-clock devices (equipamento), people, their device links, cards, biometric templates
 * and punch events in SQLite, and returns query results as JSONArrays. init builds the config map
 * and picks an Android or a JDBC connection. open then obtains the session that every query method
 * shares, so calls must go init, open, then queries. Each method binds a String array to a
 * statement that getStatements registers by name. Links in pessoa_equipamento move through
 * situacao 1 (pending), 2 (handed out) and 3 or 4 (answered), while sincronizado flags track
 * uploads and rollback methods reset them.
 */
package com.pritadex.ifponto;

import android.content.Context;

import com.pritadex.utils.ConnectDB;
import com.pritadex.utils.ConnectDBAndroid;
import com.pritadex.utils.ConnectJDBC;
import com.pritadex.utils.ConsumerDB;
import com.pritadex.utils.Getopts;
import com.pritadex.utils.IfaceJSONIter;
import com.pritadex.utils.Observer;
import com.pritadex.utils.Producer;
import com.pritadex.utils.SessionDB;
import com.pritadex.utils.Util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Classe para comunicacao com banco de dados.
 */
public class IfpontoDB extends Producer implements ConsumerDB, Cloneable {
	
	/** Caminho do arquivo de inicializacao. */
	public final static String INIFILE = IFPONTO_config.filename.replace("/", File.separator);
	
	/**
	 * Static, so every instance and every clone share it; each init call replaces it with a fresh
	 * map, and both connection branches read its "DB" entry.
	 */
	public static HashMap<String,String> config = null;

	/** Estrutura auxiliar para mudancas na estrutura do banco. */
	private class SQLChange {
		/**
		 * Revision at which these statements take effect; getSQLChangeSchema emits them only when
		 * this is greater than the revision the database already has.
		 */
		public final int version;
		/**
		 * Emitted in array order, after the statements of every earlier entry in changeTable.
		 */
		public final String[] changes;
		public SQLChange(int v, String[] c) {
			version = v;
			changes = c;
		}
	};

	/** Tabela de mudanca da estrutura do banco de dados. */
	private final SQLChange[] changeTable = {
		new SQLChange(2709, new String[]{
			"ALTER TABLE equipamento ADD COLUMN ativo BOOLEAN NOT NULL DEFAULT true;",
			"ALTER TABLE equipamento ADD COLUMN timediff INTEGER NOT NULL DEFAULT 0;"}),
		new SQLChange(2712, new String[]{
			"ALTER TABLE biometria ADD COLUMN sincronizado BOOLEAN NOT NULL DEFAULT 'FALSE';"
			}),
		new SQLChange(2733, new String[]{
			"ALTER TABLE equipamento ADD COLUMN siin_nsr INTEGER NOT NULL DEFAULT 0;"
			}),
		new SQLChange(2849, new String[]{
			"ALTER TABLE evento ADD COLUMN codigo INTEGER NULL;"
			})
	};

	/**
	 * Classe de conexao com o banco de dados.
	 */
	protected ConnectDB cdb = null;
	/**
	 * Holds the bare file path on Android and the jdbc:sqlite: URL otherwise; open uses it only in
	 * its failure message.
	 */
	protected String dbname = null;
	/**
	 * Classe de sessao com o banco de dados.
	 */
	protected SessionDB sess = null;
	
	/**
	 * Construtor. A conexao com o banco de dados e definida em init().
	 * @param args Parametros (nao utilizados).
	 * @param obs Observador de mensagens.
	 */
	public IfpontoDB(String[] args, Observer obs) {
		// Leaves cdb and sess null; init must run before open, since open dereferences cdb.
		super(obs);
	}

	/**
	 * Inicializa Banco de Dados.
	 */
	public void init(String[] params, Observer obs) {
		// The map is rebuilt from IFPONTO_config on every call, then handed to Getopts with the
		// ini file and afterwards with params, so params are applied last.
		config = IFPONTO_config.getParams();
		Getopts.parseIniFile(config, INIFILE);
		Getopts.parseStringArray(config, params);
		try {
			// Probes for the Android SQLite helper class. When it loads, the Android connection is
			// used; when it is absent, the ClassNotFoundException selects the JDBC branch. Either
			// way config must hold "DB" after parsing, or the replace call throws a
			// NullPointerException.
			Class.forName("android.database.sqlite.SQLiteOpenHelper");
			dbname = config.get("DB").replace("/", File.separator);
			// Passes this object as the ConsumerDB together with the current revision; its
			// getSQLSchema, getStatements and getSQLChangeSchema supply the schema, the named
			// statements and the changes.
			cdb = new ConnectDBAndroid((Context) Producer.androidContext, dbname, Version.getRevision(), this);
		} catch (ClassNotFoundException cnfe) {
			dbname = "jdbc:sqlite:" + config.get("DB").replace("/", File.separator);
			cdb = new ConnectJDBC(dbname, Version.getRevision(), this, obs);
		}
	}

	/**
	 * Schema base do banco de dados.
	 */
	@Override
	public String getSQLSchema() {
		sendMessage(4, "Inicializa Banco de Dados.");
		// The resource path starts with a slash, so it resolves from the classpath root rather
		// than relative to this class's package.
		InputStream is = this.getClass().getResourceAsStream("/com/pritadex/ifponto/rep.sql");
		return Util.getContent(is);
	}

	/**
	 * Returns a flat array of alternating name and SQL text. Every sess.execute call in this class
	 * looks its statement up by one of these names, so entries must stay in name-then-SQL order
	 * and each name used below must appear here.
	 */
	@Override
	public String[] getStatements() {
		String[] sts = {
			"Insert_equipamento", Insert_equipamento,
			"Update_equipamento", Update_equipamento,
			"Update_inativa_equipamentos", Update_inativa_equipamentos,
			"Update_equipamento_nsr", Update_equipamento_nsr,
			"Update_equipamento_siin_nsr", Update_equipamento_siin_nsr,
			"Update_equipamento_status", Update_equipamento_status,
			"Insert_pessoa", Insert_pessoa,
			"Update_pessoa", Update_pessoa,
			"Insert_pessoa_equipamento", Insert_pessoa_equipamento,
			"Update_pessoa_equipamento", Update_pessoa_equipamento,
			"Delete_cartoes", Delete_cartoes,
			"Delete_cartao", Delete_cartao,
			"Insert_cartao", Insert_cartao,
			"Update_cartao", Update_cartao,
			"Delete_bio", Delete_bio,
			"Insert_bio", Insert_bio,
			"Insert_bio_desktop", Insert_bio_desktop,
			"Delete_bio_desktop", Delete_bio_desktop,
			"Select_bio_desktop", Select_bio_desktop,
			"Select_devices", Select_devices,
			"Select_device_nro", Select_device_nro,
			"Select_device_cod", Select_device_cod,
			"Select_pessoas", Select_pessoas,
			"Select_pessoa_nome", Select_pessoa_nome,
			"Select_pessoa_pis", Select_pessoa_pis,
			"Select_qtd_pessoa", Select_qtd_pessoa,
			"Select_qtd_bio", Select_qtd_bio,
			"Select_pendentes", Select_pendentes,
			"Select_pendentes_processando", Select_pendentes_processando,
			"Select_descricao_pendente", Select_descricao_pendente,
			"Update_pendentes", Update_pendentes,
			"Select_cartoes", Select_cartoes,
			"Select_bios", Select_bios,
			"Select_evento_nsr", Select_evento_nsr,
			"Select_ultimo_evento_nro", Select_ultimo_evento_nro,
			"Select_ultimo_evento", Select_ultimo_evento,
			"Select_ultimos_eventos", Select_ultimos_eventos,
			"Select_no_sync_events", Select_no_sync_events,
			"Select_no_sync_events_afd", Select_no_sync_events_afd,
			"Select_no_sync_results", Select_no_sync_results,
			"Select_no_sync_bios", Select_no_sync_bios,
			"Update_sync_evento", Update_sync_evento,
			"Update_rollback_evento", Update_rollback_evento,
			"Update_rollback_eventos_from_nsr", Update_rollback_eventos_from_nsr,
			"Update_sync_result", Update_sync_result,
			"Update_rollback_result", Update_rollback_result,
			"Update_sync_bio", Update_sync_bio,
			"Insert_evento", Insert_evento,
			"Insert_evento_anonimo", Insert_evento_anonimo,
			"Insert_evento_pis", Insert_evento_pis,
			"Insert_evento_login", Insert_evento_login,
		};
		return sts;
	}

	/**
	 * Collects the statements of every changeTable entry newer than lastVersion, in table order. A
	 * first pass sizes the array and a second pass copies into it. For example, lastVersion 2712
	 * keeps the 2733 and 2849 entries and returns their two ALTER statements. When nothing is
	 * newer, as for lastVersion 2849 or above, it returns null rather than an empty array.
	 */
	@Override
	public String[] getSQLChangeSchema(int lastVersion) {
		sendMessage(4, "Atualiza versao do banco de dados.");
		int len = 0;
		for (SQLChange ch: changeTable) {
			if (ch.version > lastVersion)
				len += ch.changes.length;
		}
		if (len < 1)
			return null;
		int i = 0;
		String[] changes = new String[len];
		for (SQLChange ch: changeTable) {
			if (ch.version > lastVersion) {
				for (String s: ch.changes)
					changes[i++] = s;
			}
		}
		return changes;
	}

	/**
	 * Stores the platform context through setAndroidContext, then opens a session exactly as the
	 * one-argument overload does.
	 */
	public boolean open(Object ctx, Observer obs) {
		setAndroidContext(ctx);
		return open(obs);
	}

	public boolean open(Observer obs) {
		// Each call asks the connection for a new session and replaces sess. A null session is
		// reported at level 2 and makes open return false; the query methods need a non-null sess.
		sess = cdb.getNewSession(this, obs);
		if (sess == null) {
			sendMessage(2, "Falha ao tentar inicializar banco de dados: " + dbname);
			return false;
		}
		return true;
	}

	/**
	 * Does nothing; the session stays assigned, so the object keeps working after close.
	 */
	public void close() {
		return;
	}
	
	
	/**===[ Equipamento ]===*/
	protected final static String Insert_equipamento =
		"INSERT INTO equipamento(codigo_ifponto,numero,modelo,nome,ip,porta,login,senha,config) VALUES(?,?,?,?,?,?,?,?,?);";
	/**
	 * Sets ativo back to 1, undoing Update_inativa_equipamentos for each device present in the
	 * next updateDevices list. Parameters follow the uKeys order in updateDevices, with the device
	 * code last.
	 */
	protected final static String Update_equipamento =
		"UPDATE equipamento SET ativo = 1, dtupdated = CURRENT_TIMESTAMP, modelo = ?, nome = ?, ip = ?, porta = ?, login = ?, senha = ?, config = ?, timediff = ? WHERE codigo_ifponto = ?;";
	/**
	 * Clears ativo on every device row; disableDevices runs it.
	 */
	protected final static String Update_inativa_equipamentos =
		"UPDATE equipamento SET ativo = 0;";
	protected final static String Update_equipamento_nsr =
		"UPDATE equipamento SET nsr = ? WHERE codigo_ifponto = ?";
	/**
	 * siin_nsr holds an NSR sent by the server. updateDevices sets it, and updateOffs uses it once
	 * and then resets it to 0.
	 */
	protected final static String Update_equipamento_siin_nsr =
		"UPDATE equipamento SET siin_nsr = ? WHERE codigo_ifponto = ?";
	protected final static String Update_equipamento_status = 
		"UPDATE equipamento SET status = ? WHERE codigo_ifponto = ?";
	
	
	/**===[ Pessoa ]===*/
	protected final static String Insert_pessoa =
		"INSERT INTO pessoa(codigo_ifponto,nome,pis,id_ifponto,verificar_biometria) VALUES (?,?,?,?,?);";
	/**
	 * Parameter order is nome, pis, id_ifponto, verificar_biometria and then the person code,
	 * matching uKeys in updateUserList.
	 */
	protected final static String Update_pessoa =
		"UPDATE pessoa SET dtupdated = CURRENT_TIMESTAMP, nome = ?, pis = ?, id_ifponto = ?, verificar_biometria = ? WHERE codigo_ifponto = ?;";
	
	/**
	 * Inserts from a join, so no row is written unless both the device code and the person code
	 * already exist. Parameters are the link code, operacao, the device code and the person code.
	 */
	protected final static String Insert_pessoa_equipamento =
		"INSERT INTO pessoa_equipamento(equipamento_id,pessoa_id, codigo_ifponto, operacao) SELECT e.id, p.id, ?, ? " +
		"FROM equipamento e, pessoa p WHERE e.codigo_ifponto = ? AND p.codigo_ifponto = ?;";
	/**
	 * Resets situacao to 1 and sincronizado to 0 and clears descricao, so an updated link
	 * re-enters the pending queue that Select_pendentes reads.
	 */
	protected final static String Update_pessoa_equipamento =
		"UPDATE pessoa_equipamento SET dtupdated = CURRENT_TIMESTAMP, situacao = 1, sincronizado = 0, descricao = '', codigo_ifponto = ?, operacao = ? WHERE equipamento_id IN (" +
		"SELECT id FROM equipamento WHERE codigo_ifponto = ?) AND pessoa_id IN (SELECT id FROM pessoa WHERE codigo_ifponto = ?);";
	
	/**===[ Cartão ]===*/
	protected final static String Delete_cartoes =
		"DELETE FROM cartao WHERE pessoa_id IN (SELECT id FROM pessoa WHERE codigo_ifponto = ?);";
	/**
	 * Deletes by card number alone, whichever person owns the card.
	 */
	protected final static String Delete_cartao =
		"DELETE FROM cartao WHERE numero = ?;";
	/**
	 * Writes a row only when the person code matches a pessoa row; the person code is bound last,
	 * after the seven card fields.
	 */
	protected final static String Insert_cartao =
		"INSERT INTO cartao(pessoa_id,numero,tipo,tecnologia,hrinicio,hrfim,liberador,ativo) " +
		"SELECT p.id,?,?,?,?,?,?,? FROM pessoa p WHERE p.codigo_ifponto = ?;";
	protected final static String Update_cartao =
		"UPDATE cartao SET dtupdated = CURRENT_TIMESTAMP, tipo = ?, tecnologia = ?, hrinicio = ?, hrfim = ?, liberador = ?, ativo = ? WHERE numero = ?;";
	
	/**===[ Banco de Biometrias ]===*/
	protected final static String Delete_bio =
		"DELETE FROM biometria WHERE pessoa_id IN (SELECT id FROM pessoa WHERE codigo_ifponto = ?);";
	/**
	 * Parameters are sincronizado, template, vendor, encode and then the person code; updateBio
	 * builds them in this order.
	 */
	protected final static String Insert_bio =
		"INSERT INTO biometria(pessoa_id,sincronizado,template,vendor,encode) SELECT p.id,?,?,?,? " +
		"FROM pessoa p WHERE p.codigo_ifponto = ?;";
	/** Biometrias do desktop, pela pessoa (id_ifponto) encontrada por getUserByName. */
	protected final static String Insert_bio_desktop =
		"INSERT INTO biometria(pessoa_id,sincronizado,vendor,encode,template) SELECT p.id,0,?,?,? FROM pessoa p WHERE p.id_ifponto = ?;";
	/**
	 * Keyed by id_ifponto rather than codigo_ifponto, like the other desktop statements.
	 */
	protected final static String Delete_bio_desktop =
		"DELETE FROM biometria WHERE pessoa_id IN (SELECT id FROM pessoa WHERE id_ifponto = ?);";
	protected final static String Select_bio_desktop =
		"SELECT b.vendor, b.encode, b.template FROM biometria b, pessoa p WHERE b.pessoa_id = p.id AND p.id_ifponto = ?;";
	
	/**===[ Consulta de Relogios ]===*/
	protected final static String Select_devices =
		"SELECT codigo_ifponto as codigo, numero as nro, nsr, modelo, nome, ip, porta, login as user, senha as pass, status, timediff, ativo, config FROM equipamento;";
	/**
	 * Unlike Select_devices, these two queries also return siin_nsr, which getSiinNsr reads, but
	 * they omit ativo and config.
	 */
	protected final static String Select_device_nro =
		"SELECT codigo_ifponto as codigo, numero as nro, nsr, siin_nsr, modelo, nome, ip, porta, login as user, senha as pass, status, timediff FROM equipamento e WHERE e.numero = ?;";
	protected final static String Select_device_cod =
		"SELECT codigo_ifponto as codigo, numero as nro, nsr, siin_nsr, modelo, nome, ip, porta, login as user, senha as pass, status, timediff FROM equipamento e WHERE e.codigo_ifponto = ?;";
	
	/**===[ Consulta de Pessoas ]===*/
	protected final static String Select_pessoas =
		"SELECT p.id_ifponto, p.pis, p.nome, p.verificar_biometria, p.dtupdated FROM pessoa p, pessoa_equipamento pe, equipamento e " +
		"WHERE pe.pessoa_id = p.id AND pe.equipamento_id = e.id AND e.numero = ?;";
	/**
	 * The bound value is wrapped in % on both sides, so this query and the PIS query match any
	 * value that contains it.
	 */
	protected final static String Select_pessoa_nome =
		"SELECT id_ifponto, pis, nome, verificar_biometria, dtupdated FROM pessoa WHERE nome LIKE '%'||?||'%';";
	protected final static String Select_pessoa_pis =
		"SELECT p.id_ifponto, p.pis, p.nome, p.verificar_biometria, p.dtupdated FROM pessoa p WHERE p.pis LIKE '%'||?||'%';";
	protected final static String Select_qtd_pessoa =
		"SELECT COUNT(*) AS qtd_pessoa FROM pessoa";
	protected final static String Select_qtd_bio =
		"SELECT COUNT(*) AS qtd_bio FROM biometria";
	
	/**===[ Tratamento de Sincronia ]===*/
	protected final static String Select_pendentes =
		"SELECT pe.pessoa_id, pe.equipamento_id, pe.codigo_ifponto as cod, p.codigo_ifponto as codigo, p.nome, p.pis, p.verificar_biometria, pe.operacao as tipo FROM pessoa p, pessoa_equipamento pe, equipamento e " +
		"WHERE pe.pessoa_id = p.id AND pe.equipamento_id = e.id AND pe.situacao = 1 AND e.codigo_ifponto = ? limit ?;";

	/**
	 * Rows in situacao 2 are the ones getPendingUsers already handed out that no result has
	 * updated yet; unlike Select_pendentes, this query has no limit.
	 */
	protected final static String Select_pendentes_processando =
		"SELECT pe.pessoa_id, pe.equipamento_id, pe.codigo_ifponto as cod, p.codigo_ifponto as codigo, p.nome, p.pis, p.verificar_biometria, pe.operacao as tipo FROM pessoa p, pessoa_equipamento pe, equipamento e " +
		"WHERE pe.pessoa_id = p.id AND pe.equipamento_id = e.id AND pe.situacao = 2 AND e.codigo_ifponto = ?;";

	protected final static String Select_descricao_pendente =
		"SELECT descricao FROM pessoa_equipamento WHERE codigo_ifponto = ?;";

	/**
	 * Parameters are situacao, sincronizado, descricao and the link code; every move of a link
	 * between situations goes through this statement.
	 */
	protected final static String Update_pendentes =
		"UPDATE pessoa_equipamento SET dtupdated = CURRENT_TIMESTAMP, situacao = ?, sincronizado = ?, descricao = ? WHERE codigo_ifponto = ?;";
	
	/**
	 * Returns only active cards; the parameter is compared with cartao.pessoa_id, so the caller
	 * must pass the internal pessoa.id.
	 */
	protected final static String Select_cartoes =
		"SELECT c.numero as nro, c.tipo, c.hrinicio, c.hrfim, c.liberador, c.json, c.id FROM cartao c WHERE c.ativo = 1 AND c.pessoa_id = ?;";
	/**
	 * Compares pessoa.id with the bound value, so the caller must pass the internal person id, not
	 * a code.
	 */
	protected final static String Select_bios =
		"SELECT b.vendor, b.encode, b.template, b.json FROM biometria b, pessoa p WHERE b.pessoa_id = p.id AND p.id = ?;";
	
	/**===[ Tratamento de Eventos ]===*/
	protected final static String Insert_evento =
		"INSERT INTO evento (pessoa_id,equipamento_id, nsr, afd, tipo_afd, datahora, descricao, codigo) " +
		"SELECT p.id, e.id, ?, ?, ?, ?, ?, ? FROM pessoa p, equipamento e WHERE " +
		"((p.pis != ? AND p.pis = ?) OR (p.id_ifponto != ? AND p.id_ifponto = ?)) AND e.codigo_ifponto = ?;";
	/**
	 * Fallback that updateOffs uses when an event cannot be tied to a person; it stores the event
	 * against the device only. Parameters are nsr, afd, tipo_afd, datahora, descricao, codigo and
	 * the device code.
	 */
	protected final static String Insert_evento_anonimo =
		"INSERT INTO evento (equipamento_id, nsr, afd, tipo_afd, datahora, descricao, codigo) " +
		"SELECT e.id, ?, ?, ?, ?, ?, ? FROM equipamento e WHERE e.codigo_ifponto = ?;";
	/**
	 * Finds the person by PIS and the device by its numero, not by its code; only the two ids are
	 * written.
	 */
	protected final static String Insert_evento_pis =
		"INSERT INTO evento (pessoa_id,equipamento_id) SELECT p.id, e.id FROM pessoa p, equipamento e WHERE " +
		"p.pis = ? AND e.numero = ?;";
	protected final static String Insert_evento_login =
		"INSERT INTO evento (pessoa_id,equipamento_id) SELECT p.id, e.id FROM pessoa p, equipamento e WHERE " +
		"p.login = ? AND p.senha = ? AND e.numero = ?;";
	protected final static String Select_evento_nsr =
		"SELECT strftime('%Y-%m-%d %H:%M:%S', datahora) as datahora, e.nsr, e.id as evento_id, tipo_afd as tipo_registro, afd, sincronizado " +
		"FROM evento e, equipamento eq WHERE e.equipamento_id = eq.id AND eq.numero = ? AND e.nsr = ?";
	protected final static String Select_ultimo_evento_nro =
		"SELECT strftime('%Y-%m-%d %H:%M:%S', datahora) as datahora, e.nsr, e.id as evento_id, tipo_afd as tipo_registro, afd, sincronizado " +
		"FROM evento e, equipamento eq WHERE e.equipamento_id = eq.id AND eq.numero = ? ORDER BY datahora DESC limit 1";
	/**
	 * Relies on last_insert_rowid(), so it must run on the same session right after a successful
	 * insert, as insertEventLogin and insertEventPIS do. The afd column is the event id in 9
	 * digits, one digit of tipo_afd, then day, month, year, hour and minute, then the PIS in 12
	 * digits; the date sits at the same positions that updateOffs reads.
	 */
	protected final static String Select_ultimo_evento =
		"SELECT strftime('%Y-%m-%d %H:%M:%S', datahora) as datahora, e.id as nsr, " +
		"printf('%09d%d%s%012d', e.id, tipo_afd, strftime('%d%m%Y%H%M',datahora), p.pis) as afd, " +
		"p.nome, p.pis FROM evento e, pessoa p WHERE e.id = last_insert_rowid() AND e.pessoa_id = p.id;";
	/**
	 * Builds afd the same way and returns the newest events first, up to the limit; the join with
	 * pessoa leaves out events that have no person.
	 */
	protected final static String Select_ultimos_eventos =
		"SELECT strftime('%Y-%m-%d %H:%M:%S', datahora) as datahora, e.nsr, " +
		"printf('%09d%d%s%012d', e.id, tipo_afd, strftime('%d%m%Y%H%M',datahora), p.pis) as afd, " +
		"p.nome, p.pis FROM evento e, pessoa p, equipamento eq WHERE e.pessoa_id = p.id AND e.equipamento_id = eq.id AND eq.numero = ? ORDER BY datahora DESC limit ?;";
	/**
	 * Returns the oldest events first, so uploads go in time order; the device is selected by its
	 * numero.
	 */
	protected final static String Select_no_sync_events =
		"SELECT strftime('%Y-%m-%d %H:%M:%S', datahora) as datahora, e.nsr, e.id as evento_id, tipo_afd as tipo_registro, "+
		"codigo FROM evento e, equipamento eq " +
		"WHERE e.equipamento_id = eq.id AND eq.numero = ? AND NOT e.sincronizado ORDER BY datahora limit ?";
	protected final static String Select_no_sync_events_afd =
		"SELECT strftime('%Y-%m-%d %H:%M:%S', datahora) as datahora, e.nsr, e.id as evento_id, tipo_afd as tipo_registro, "+
		"afd, codigo FROM evento e, equipamento eq " +
		"WHERE e.equipamento_id = eq.id AND eq.numero = ? AND NOT e.sincronizado ORDER BY datahora limit ?";
	/**
	 * Returns only links whose result came back (situacao 3 or 4) and that are not yet uploaded;
	 * cod_error becomes '0' for situacao 3 and '1' for situacao 4.
	 */
	protected final static String Select_no_sync_results =
		"SELECT pe.dtupdated as datahora, pe.codigo_ifponto as cod, p.nome, p.codigo_ifponto as codigo, " +
		"pe.descricao as status, CASE situacao WHEN '3' THEN '0' WHEN '4' THEN '1' END as cod_error " +
		"FROM pessoa_equipamento pe, pessoa p, equipamento eq " +
		"WHERE pe.pessoa_id = p.id AND pe.equipamento_id = eq.id AND eq.numero = ? AND NOT pe.sincronizado " +
		"AND (situacao = '3' OR situacao = '4') ORDER BY datahora limit ?";
	/**
	 * Has no device filter, so it returns the pending templates of all people.
	 */
	protected final static String Select_no_sync_bios =
		"SELECT p.codigo_ifponto as codigo, p.pis, b.template, b.vendor, b.encode, b.id as bio_id " +
		"FROM pessoa p, biometria b WHERE p.id = b.pessoa_id AND NOT b.sincronizado limit ?";
	protected final static String Update_sync_evento =
		"UPDATE evento SET sincronizado = 1 WHERE id = ?;";
	protected final static String Update_rollback_evento =
		"UPDATE evento SET sincronizado = 0 WHERE id = ?;";
	/**
	 * Marks every event of the device whose nsr is at or above the bound value for upload again;
	 * for example, a start of 120 resets 120, 121 and each higher one.
	 */
	protected final static String Update_rollback_eventos_from_nsr =
		"UPDATE evento SET sincronizado = 0 WHERE equipamento_id IN (SELECT id FROM equipamento WHERE numero = ?) AND nsr >= ?;";
	protected final static String Update_sync_result =
		"UPDATE pessoa_equipamento SET sincronizado = 1 WHERE codigo_ifponto = ?;";
	protected final static String Update_rollback_result =
		"UPDATE pessoa_equipamento SET sincronizado = 0 WHERE codigo_ifponto = ?;";
	protected final static String Update_sync_bio =
		"UPDATE biometria SET sincronizado = 1 WHERE id = ?;";

	/**
	 * Atualiza Status de um Device
	 */
	public void updateStatus(String codigo, JSONObject config) {
		// Stores the whole status object as JSON text; getDevices parses it back into an object.
		String[] values = {config.toString(), codigo};
		sess.execute("Update_equipamento_status", values, null, null);
		return;
	}

	/**
	 * Atualiza Nsr de um Device
	 */
	public void updateNsr(String codigo, String nsr) {
		String[] values = {nsr, codigo};
		sess.execute("Update_equipamento_nsr", values, null, null);
		return;
	}
	
	/**
	 * Recupera nsr mudado pelo siin.
	 * @param codigo Codigo da Equipamento.
	 * @return Nsr a ser atualizado
	 */
	public int getSiinNsr(String codigo) {
		// Reads siin_nsr from the device row. It returns -1 when there is no row, no such column
		// or a null value, which updateOffs treats as no override. parseInt throws on a value that
		// is not numeric.
		String[] values = {codigo};
		JSONArray jdevice = sess.execute("Select_device_cod", values, null, null);
		if (jdevice == null || jdevice.size() < 1 || !((JSONObject) jdevice.get(0)).containsKey("siin_nsr"))
			return -1;
		if (((JSONObject) jdevice.get(0)).get("siin_nsr") == null)
			return -1;
		return Integer.parseInt(((JSONObject) jdevice.get(0)).get("siin_nsr").toString());
	}

	/**
	 * Recupera Nsr do device especificado.
	 * @param codigo Codigo da Equipamento.
	 * @return Nsr a ser atualizado
	 */
	public int getNsr(String codigo) {
		// Does the same lookup as getSiinNsr but for nsr, and returns 1 when the device or the
		// value is missing.
		String[] values = {codigo};
		JSONArray jdevice = sess.execute("Select_device_cod", values, null, null);
		if (jdevice == null || jdevice.size() < 1 || !((JSONObject) jdevice.get(0)).containsKey("nsr"))
			return 1;
		if (((JSONObject) jdevice.get(0)).get("nsr") == null)
			return 1;
		return Integer.parseInt(((JSONObject) jdevice.get(0)).get("nsr").toString());
	}

	/**
	 * Recupera ultimo evento do numero de equipamento especificado.
	 * @param nro Numero (Equipamento.nro) do equipamento.
	 * @return JSONArray com o ultimo evento.
	 */
	public JSONArray getLastEventByNro(String nro) {
		String[] values = {nro};
		return sess.execute("Select_ultimo_evento_nro", values, null, null);
	}

	/**
	 * Recupera evento do numero de equipamento e nsr especificados.
	 * @param nro Numero (Equipamento.nro) do equipamento.
	 * @param nsr Nsr do evento.
	 * @return JSONArray com o evento encontrado.
	 */
	public JSONArray getEventByNsr(String nro, String nsr) {
		String[] values = {nro, nsr};
		return sess.execute("Select_evento_nsr", values, null, null);
	}
	
	/**
	 * Atualiza banco com muitos Offs de um mesmo equipamento.
	 * @param codigo Codigo do equipamento que fez a leitura dos offs especificados.
	 * @param offs JSONArray com offs do rep para inserir no banco.
	 * @return Retorna novo Nsr para o Requisitador.
	 */
	public int updateOffs(final String codigo, final JSONArray offs) {
		// Stores each off through the callback below and then updates the device NSR. count[0]
		// tracks the highest NSR stored, and count[1] is a running default, seeded from the stored
		// NSR, for offs that carry no nsr of their own.
		final IfaceJSONIter iter =
			new IfaceJSONIter() {
				public int perform(final JSONObject off, final Object[] pars, final int[] count) {
					boolean done = false;
					String tipo_registro = "3";
					String datahora = "";
					String descricao = off.toString();
					// The counter advances for every off, including ones that bring their own nsr;
					// with a stored NSR of 100, the first off gets a default of 101 and the second
					// 102.
					count[1]++;
					int nsr_default = count[1];
					// data is read as ddMMyyyy and hora as HHmm, which gives yyyy-MM-dd HH:mm:00;
					// a shorter string makes substring throw.
					if (off.containsKey("data") && off.containsKey("hora")) {
						final String year = off.get("data").toString().substring(4, 8);
						final String month = off.get("data").toString().substring(2, 4);
						final String day = off.get("data").toString().substring(0, 2);
						final String hour = off.get("hora").toString().substring(0, 2);
						final String min = off.get("hora").toString().substring(2, 4);
						datahora = String.format("%s-%s-%s %s:%s:00", year, month, day, hour, min);
					} else if (off.containsKey("afd")) {
						String afd = off.get("afd").toString();
						final String year = afd.substring(14, 18);
						final String month = afd.substring(12, 14);
						final String day = afd.substring(10, 12);
						final String hour = afd.substring(18, 20);
						final String min = afd.substring(20, 22);
						datahora = String.format("%s-%s-%s %s:%s:00", year, month, day, hour, min);
					}
					// Pairs of key and default value passed to Util.fillObject. descricao was
					// taken from the off before this call, so it holds only the keys the off
					// arrived with.
					final String[] defaults = new String[] {
						"nsr", Integer.toString(nsr_default),
						"afd", "",
						"tipo_registro", tipo_registro,
						"datahora", datahora,
						"pis", "",
						"empty", "",
						"nro_cartao", "",
						"codigo_ifponto", codigo, 
						"descricao", descricao, 
						"codigo", null };
					Util.fillObject(off, defaults);
					// The order matches the Insert_evento placeholders. The two "empty" slots bind
					// an empty string to the p.pis != ? and p.id_ifponto != ? guards, so a blank
					// PIS or a blank card number never matches a person; nro_cartao is compared
					// with id_ifponto.
					final String[] keys = new String[] {
						"nsr",
						"afd",
						"tipo_registro",
						"datahora",
						"descricao",
						"codigo",
						"empty",
						"pis",
						"empty",
						"nro_cartao",
						"codigo_ifponto" };
					final String[] out = Util.fillStringArray(off, keys, null);
				   // Parameters for Insert_evento_anonimo, taken before the PIS is trimmed below;
				   // descricao is the original off JSON and out[10] is the device code.
				   final String[] out2 = new String[] { out[0], out[1], out[2], out[3], descricao, out[5], out[10] };
				   // Strips leading zeros from the PIS so it matches the values that
				   // updateUserList saves after trimming them the same way; for example,
				   // "012345678901" becomes "12345678901". A PIS of all zeros becomes empty and is
				   // then rejected by the != guard.
				   while (out[7].length() >= 1 && out[7].charAt(0) == '0')
						out[7] = out[7].substring(1);
					// The person-linked insert is tried first. The event is stored anonymously
					// only when that insert does not report error "0", and if the fallback also
					// fails the off is skipped without changing count[0].
					JSONArray ret = sess.execute("Insert_evento", out, null,null);
					if (ret != null && ((JSONObject) ret.get(0)).containsKey("error") && ((JSONObject) ret.get(0)).get("error").toString().equals("0"))
						done = true;
					if (!done)
						ret = sess.execute("Insert_evento_anonimo", out2, null,null);
					if (ret != null && ((JSONObject) ret.get(0)).containsKey("error") && ((JSONObject) ret.get(0)).get("error").toString().equals("0"))
						done = true;
					if (!done)
						return 0;
					// count[0] keeps the largest nsr stored in this batch, not the last one.
					int last_nsr = Integer.parseInt(out[0]);
					if (last_nsr > count[0])
						count[0] = last_nsr;
					return 0;
				}
			};
		// Seeds the running default for offs that have no nsr.
		int nsr_default = getNsr(codigo);
		int[] count = new int[]{0, nsr_default};
		Util.jsonIter(offs, iter, null, count);
		String nsr = count[0] + "";
		int siin_nsr = getSiinNsr(codigo);
		// When nothing was stored and there is no server override, the device NSR is left
		// untouched and the method returns 0.
		if (count[0] < 1 && siin_nsr <= 0)
			return 0;
		// A positive siin_nsr takes precedence over the batch maximum and is reset to 0 so it
		// applies only once; for example, a batch maximum of 150 with siin_nsr 80 stores and
		// returns 80.
		if (siin_nsr > 0) {
			nsr = siin_nsr + "";
			String[] values = {"0", codigo};
			sess.execute("Update_equipamento_siin_nsr", values, null, null);
		}
		String[] values = {nsr, codigo};
		sess.execute("Update_equipamento_nsr", values, null, null);
		return Integer.parseInt(nsr);
	}

	/**
	 * Registra evento pelo login enviado.
	 * @param login Login do usuario que gerou o evento.
	 * @param pass Senha do usuario que gerou o evento.
	 * @param nro Numero do equipamento cadastrado.
	 */
	public JSONArray insertEventLogin(String login, String pass, int nro) {
		// Reads the inserted event back through Select_ultimo_evento; returns null when the insert
		// did not report error "0".
		String[] values = {login, pass, nro+""};
		JSONArray ret = sess.execute("Insert_evento_login", values, null, null);
		if (ret != null && ((JSONObject) ret.get(0)).containsKey("error") && ((JSONObject) ret.get(0)).get("error").toString().equals("0")) {
			return sess.execute("Select_ultimo_evento", null, null, null);
		}
		return null;
	}

	/**
	 * Registra evento pelo PIS enviado.
	 * @param pis Pis do usuario que gerou o evento.
	 * @param nro Numero do equipamento cadastrado.
	 */
	public JSONArray insertEventPIS(String pis, int nro) {
		String[] values = {pis, nro+""};
		JSONArray ret = sess.execute("Insert_evento_pis", values, null, null);
		if (ret != null && ((JSONObject) ret.get(0)).containsKey("error") && ((JSONObject) ret.get(0)).get("error").toString().equals("0")) {
			return sess.execute("Select_ultimo_evento", null, null, null);
		}
		return null;
	}
	
	/**
	 * Recupera um numero especificado de eventos.
	 * @param nro Numero do equipamento a consultar
	 * @param limit Quantidade limite de eventos. 
	 */
	public JSONArray getLastEvents(String nro, int limit) {
		// The limit is bound as text to the LIMIT clause.
		String[] values = {nro, ""+limit};
		return sess.execute("Select_ultimos_eventos", values, null, null);
	}

	/**
	 * Recupera dispositivos configurados.
	 */
	public JSONArray getDevices() {
		final IfaceJSONIter iter =
			new IfaceJSONIter() {
				// Rewrites each device row in place: the status text becomes a parsed object, and
				// the keys of the config JSON are copied onto the row.
				public int perform(final JSONObject jdev, final Object[] pars, final int[] count) {
					JSONParser parser = new JSONParser();
					String status = jdev.get("status").toString();
					// A device that never reported gets a status with unixtime 0, and the same
					// text in both msg and notificacoes.
					if (status.equals("")) { // caso nao tenha comunicado
						JSONObject jstat = new JSONObject();
						long unixtime = 0;
						jstat.put("unixtime", unixtime);
						jstat.put("msg", "Sem comunicação.");
						jstat.put("notificacoes", jstat.get("msg"));
						status = jstat.toString();
					}
					try {
						JSONObject jstatus = (JSONObject) parser.parse(status);
						jdev.put("status", jstatus);
					} catch (ClassCastException cce) {
						sendMessage(3, "Device status - JSONObject invalido: " + status);
					} catch (ParseException pe) {
						sendMessage(3, "Device status - JSON invalido: " + status);
					}
					// An empty config leaves the row's "config" entry as an empty string. The
					// entry is removed only after a successful merge, and merged keys overwrite
					// columns that have the same name.
					String conf = jdev.get("config").toString();
					if (conf.equals(""))
						return 0;
					try {
						JSONObject jconf = (JSONObject) parser.parse(conf);
						for (Object key : jconf.keySet()) {
							jdev.put(key, jconf.get(key));
						}
						jdev.remove("config");
					} catch (ClassCastException cce) {
						sendMessage(3, "Device config - JSONObject invalido: " + conf);
					} catch (ParseException pe) {
						sendMessage(3, "Device config - JSON invalido: " + conf);
					}
					return 0;
				}
			};
		// A null result from the session is returned unchanged.
		JSONArray jdevs = sess.execute("Select_devices", null, null, null);
		if (jdevs == null)
			return jdevs;
		Util.jsonIter(jdevs, iter, null, null);
		return jdevs;
	}

	/**
	 * Recupera dispositivo pelo numero.
	 */
	public JSONArray getDeviceByNro(final int nro) {
		// nro is bound as text and compared with equipamento.numero.
		final String[] values = {nro+""};
		return sess.execute("Select_device_nro", values, null, null);
	}

	/**
	 * Recupera dispositivo pelo codigo.
	 */
	public JSONArray getDeviceByCod(final int codigo) {
		final String[] values = {codigo+""};
		return sess.execute("Select_device_cod", values, null, null);
	}

	/**
	 * Recupera usuarios do equipamento pelo numero.
	 */
	public JSONArray getDeviceUsers(final String nro) {
		final String[] values = {nro+""};
		return sess.execute("Select_pessoas", values, null, null);
	}

	/**
	 * Recupera usuarios pelo nome.
	 */
	public JSONArray getUserByName(final String nome) {
		final String[] values = {nome};
		return sess.execute("Select_pessoa_nome", values, null, null);
	}

	/**
	 * Recupera usuarios pelo pis.
	 */
	public JSONArray getUserByPis(final String pis) {
		final String[] values = {pis};
		return sess.execute("Select_pessoa_pis", values, null, null);
	}
	
	/**
	 * Recupera quantidade de pessoas cadastradas.
	 */
	public JSONArray getQtdUsers() {
		return sess.execute("Select_qtd_pessoa", null, null, null);
	}
	
	/**
	 * Recupera quantidade de biometria cadastradas.
	 */
	public JSONArray getQtdBio() {
		return sess.execute("Select_qtd_bio", null, null, null);
	}
	
	/**
	 * Recupera biometria dos usuarios informados.
	 */
	public JSONArray getBio(JSONArray jusers) {
		// Attaches each user's templates under "templates" and returns the same array, modified in
		// place.
		final IfaceJSONIter iter =
			new IfaceJSONIter() {
				@SuppressWarnings("unchecked")
				public int perform(JSONObject user, Object[] pars, int[] count) {
					// The "codigo" value is bound to pessoa.id in Select_bios, so it must hold the
					// internal id rather than codigo_ifponto.
					final String pessoa_id = user.get("codigo").toString();
					count[0]++;
					final String[] values = {pessoa_id};
					final JSONArray bios = sess.execute("Select_bios", values, null, null);
					user.put("templates", bios);
					return 0;
				}
			};
			int[] count = new int[] {0};
			Util.jsonIter(jusers, iter, null, count);
			return jusers;
	}

	/**
	 * Recupera os resultados de cadastro enviados e ainda nao sincronizados.
	 * @return JSONArray com os resultados do envio. 
	 */
	public JSONArray getNotSyncResults(final int nro, final int limit) {
		// A request above 200 rows is refused with a level-4 message and null; a limit of exactly
		// 200 is allowed.
		if (limit > 200) {
			sendMessage(4, "Limite para a quantidade de offs ultrapassado. (" + limit + "/200)");
			return null;
		}
		String[] values = {nro+"", ""+limit};
		return sess.execute("Select_no_sync_results", values, null, null);
	}

	/**
	 * Atualiza status "_sincronizado" na tabela pessoa_equipamento dos resultados do envio enviados.
	 * @return Quantidade de resultados atualizados no banco.
	 */
	public int updateSyncResults(JSONArray results) {
		// Marks each result's link as uploaded, finding it by the "cod" field that
		// Select_no_sync_results returns; only updates that report error "0" are counted.
		final IfaceJSONIter iter =
			new IfaceJSONIter() {
				public int perform(final JSONObject res, final Object[] pars, final int[] count) {
					final String codigo_ifponto = res.get("cod").toString();
					final String[] values = {codigo_ifponto};
					final JSONArray ret = sess.execute("Update_sync_result", values, null, null);
					if (ret == null || !((JSONObject) ret.get(0)).containsKey("error") || !((JSONObject) ret.get(0)).get("error").toString().equals("0"))
						return 0;
					count[0]++;
					return 0;
				}
			};

		int[] count = new int[] {0};
		Util.jsonIter(results, iter, null, count);
		return count[0];
	}

	/**
	 * Retorna status "sincronizando" para "sincronizar" na tabela pessoa_equipamento dos resultados do envio enviados.
	 * para caso de erro no update da tabela ou no envio.
	 * @return Quantidade de resultados atualizados no banco.
	 */
	public int rollbackSyncResults(JSONArray results) {
		// Works like updateSyncResults but clears sincronizado, so getNotSyncResults offers these
		// results again.
		final IfaceJSONIter iter =
			new IfaceJSONIter() {
				public int perform(final JSONObject res, final Object[] pars, final int[] count) {
					final String codigo_ifponto = res.get("cod").toString();
					final String[] values = {codigo_ifponto};
					final JSONArray ret = sess.execute("Update_rollback_result", values, null, null);
					if (ret == null || !((JSONObject) ret.get(0)).containsKey("error") || !((JSONObject) ret.get(0)).get("error").toString().equals("0"))
						return 0;
					count[0]++;
					return 0;
				}
			};

		int[] count = new int[] {0};
		Util.jsonIter(results, iter, null, count);
		return count[0];
	}

	/**
	 * Recupera os offs que nao foram sincronizados.
	 * @return JSONArray com os offs encontrados. 
	 */
	public JSONArray getNotSyncEvents(int nro, int limit) {
		String[] values = {nro+"", ""+limit};
		return sess.execute("Select_no_sync_events", values, null, null);
	}

	/**
	 * Recupera os offs (com afd) que nao foram sincronizados.
	 * @return JSONArray com os offs encontrados. 
	 */
	public JSONArray getNotSyncEventsAfd(int nro, int limit) {
		String[] values = {nro+"", ""+limit};
		return sess.execute("Select_no_sync_events_afd", values, null, null);
	}

	/**
	 * Atualiza status "_sincronizado" dos offs enviados.
	 * @return Quantidade de offs atualizados no banco.
	 */
	public int updateSyncEvents(JSONArray events) {
		// Uses the evento_id that Select_no_sync_events returns, and counts only updates that
		// report error "0".
		final IfaceJSONIter iter =
			new IfaceJSONIter() {
				public int perform(final JSONObject event, final Object[] pars, final int[] count) {
					final String evento_id = event.get("evento_id").toString();
					final String[] values = {evento_id};
					final JSONArray ret = sess.execute("Update_sync_evento", values, null, null);
					if (ret == null || !((JSONObject) ret.get(0)).containsKey("error") || !((JSONObject) ret.get(0)).get("error").toString().equals("0"))
						return 0;
					count[0]++;
					return 0;
				}
			};

		int[] count = new int[] {0};
		Util.jsonIter(events, iter, null, count);
		return count[0];
	}

	/**
	 * Retorna status "sincronizando" para "sincronizar" dos offs especificados.
	 * para caso de erro no update da tabela ou no envio.
	 * @return Quantidade de offs processados.
	 */
	public int rollbackSyncEvents(JSONArray events) {
		// Counts every event passed in, whether or not its update succeeded, unlike
		// updateSyncEvents.
		final IfaceJSONIter iter =
			new IfaceJSONIter() {
				public int perform(final JSONObject event, final Object[] pars, final int[] count) {
					final String evento_id = event.get("evento_id").toString();
					count[0]++;
					final String[] values = {evento_id};
					sess.execute("Update_rollback_evento", values, null, null);
					return 0;
				}
			};

		int[] count = new int[] {0};
		Util.jsonIter(events, iter, null, count);
		return count[0];
	}

	/**
	 * Retorna status para nao sincronizado de todos os offs acima de certo NSR para um equipamento especificado.
	 * @param nro Numero do equipamento.
	 * @param startNsr Em que nsr comecar a marcar offs como nao sync.
	 */
	public void rollbackSyncEventsFromNsr(String nro, String startNsr) {
		String[] values = {nro, startNsr};
		sess.execute("Update_rollback_eventos_from_nsr", values, null, null);
	}

	/**
	 * Recupera os biometrias que nao foram sincronizadas.
	 * @return JSONArray com as biometrias encontradas. 
	 */
	public JSONArray getNotSyncBios(int limit) {
		// Moves template, vendor, encode and bio_id out of each row into a one-element "templates"
		// array, the shape in which updateSyncBios finds bio_id.
		final IfaceJSONIter iter =
			new IfaceJSONIter() {
				public int perform(final JSONObject user, final Object[] pars, final int[] count) {
					JSONObject template = new JSONObject();
					JSONArray templates = new JSONArray();
					template.put("template", user.get("template").toString());
					template.put("vendor", user.get("vendor").toString());
					template.put("encode", user.get("encode").toString());
					template.put("bio_id", user.get("bio_id").toString());
					templates.add(template);
					user.remove("template");
					user.remove("vendor");
					user.remove("encode");
					user.remove("bio_id");
					user.put("templates", templates);
					return 0;
				}
			};
		String[] values = {limit+""};
		JSONArray list = sess.execute("Select_no_sync_bios", values, null, null);
		Util.jsonIter(list, iter, null, null);
		return list;
	}

	/**
	 * Atualiza status "_sincronizado" das biometrias enviadas.
	 * @return Quantidade de biometrias atualizadas no banco.
	 */
	public int updateSyncBios(JSONArray users) {
		// The inner iterator shares the outer count array, so the result is the total number of
		// templates updated across all users.
		final IfaceJSONIter iterTemps =
			new IfaceJSONIter() {
				public int perform(final JSONObject temp, final Object[] pars, final int[] count) {
					final String bio_id = temp.get("bio_id").toString();
					final String[] values = {bio_id};
					final JSONArray ret = sess.execute("Update_sync_bio", values, null, null);
					if (ret == null || !((JSONObject) ret.get(0)).containsKey("error") || !((JSONObject) ret.get(0)).get("error").toString().equals("0"))
						return 0;
					count[0]++;
					return 0;
				}
			};
		final IfaceJSONIter iter =
			new IfaceJSONIter() {
				public int perform(final JSONObject user, final Object[] pars, final int[] count) {
					JSONArray temps = (JSONArray) user.get("templates");
					Util.jsonIter(temps, iterTemps, null, count);
					return 0;
				}
			};
		int[] count = new int[] {0};
		Util.jsonIter(users, iter, null, count);
		return count[0];
	}
	
	/**
	 * Recupera os usuarios pendentes de processamento (ja puxados, mas nao devolvidos - sit 2).
	 * @param codigo_ifponto_device Codigo Ifponto do equipamento pendente.
	 * @return JSONArray com os cadastros em processamento.
	 */
	public JSONArray getProcessingUsers(String codigo_ifponto_device) {
		// Lists the device's links still in situacao 2, that is, ones handed out by
		// getPendingUsers and not yet answered or rolled back.
		String[] vals = {codigo_ifponto_device};
		return sess.execute("Select_pendentes_processando", vals, null, null);
	}

	/**
	 * Recupera os usuarios pendentes de atualizacao e marca eles como "em processamento" (sit 2).
	 * @param codigo_ifponto_device Codigo Ifponto do equipamento pendente.
	 * @param limit Quantidade limite de cadastros pendentes.
	 * @return JSONArray com os cadastros pendentes.
	 */
	public JSONArray getPendingUsers(String codigo_ifponto_device, final int limit) {
		// Returns up to limit links in situacao 1 for the device and moves each one to situacao 2
		// as it is read, so the next call returns different rows.
		final IfaceJSONIter iter =
			new IfaceJSONIter() {
				public int perform(final JSONObject user, final Object[] pars, final int[] count) {
					final String codigo_ifponto = user.get("cod").toString();
					final String pessoa_id = user.get("pessoa_id").toString();
					String[] values = {pessoa_id};
					// Cards and templates are looked up by the internal pessoa_id. The whole card
					// array goes under "nro_cartao", and the first card's number, if there is one,
					// under "cracha".
					final JSONArray cards = sess.execute("Select_cartoes", values, null, null);
					user.put("nro_cartao", cards);
					if (cards != null && cards.size() > 0 && cards.get(0) != null) {
						final JSONObject card = (JSONObject) cards.get(0);
						if (card.containsKey("nro"))
							user.put("cracha", card.get("nro"));
					}
					final JSONArray bios = sess.execute("Select_bios", values, null, null);
					user.put("templates", bios);
					// Marks the link as in processing and clears its description;
					// rollbackPendingUsers moves it back to situacao 1.
					String situacao = "2";
					String sincronizado = "0";
					String descricao = "";
					values = new String[] {situacao, sincronizado, descricao, codigo_ifponto};
					sess.execute("Update_pendentes", values, null, null);
					return 0;
				}
			};
		String[] vals = {codigo_ifponto_device, Integer.toString(limit)};
		JSONArray list = sess.execute("Select_pendentes", vals, null, null);
		Util.jsonIter(list, iter, null, null);
		return list;
	}

	/**
	 * Atualiza status das pessoas pendentes de atualizacao.
	 * @return Sempre 0.
	 */
	public int updatePendingUsers(final String codigo, final JSONArray result) {
		// Records the device's answer for each link. The status text is appended to any stored
		// description after " | ", so a stored "A" and a status "B" become "A | B". A cod_error
		// other than "0" gives situacao 4, otherwise situacao 3.
		final IfaceJSONIter iter =
			new IfaceJSONIter() {
				public int perform(final JSONObject user, final Object[] pars, final int[] count) {
					// A user without "cod" defaults to "0", which then matches only a link whose
					// code is "0".
					String[] defaults = {
						"status", "",
						"cod", "0",
						"cod_error", "0" };
					Util.fillObject(user, defaults);
					final String codigo_ifponto = user.get("cod").toString();
					final String[] values = {codigo_ifponto};
					JSONArray jdesc = sess.execute("Select_descricao_pendente", values, null, null);
					String desc = "";
					if (jdesc.size() > 0)
						desc = ((JSONObject) jdesc.get(0)).get("descricao").toString();
					if (!desc.isEmpty())
						desc = desc + " | ";
					String situacao = "3";
					String sincronizado = "0";
					String descricao = desc + user.get("status").toString();
					String cod_error = user.get("cod_error").toString();
					if (!cod_error.equals("0"))
						situacao = "4";
					final String[] values2 = {situacao, sincronizado, descricao, codigo_ifponto};
					sess.execute("Update_pendentes", values2, null, null);
					return 0;
				}
			};
		Util.jsonIter(result, iter, null, null);
		return 0;
	}


	/**
	 * Retorna os usuarios informados para a situacao pendente (1).
	 * @return Quantidade de usuarios processados.
	 */
	public int rollbackPendingUsers(JSONArray list) {
		// Puts each listed link back in situacao 1 with an empty description, and counts every
		// item whatever the update returns.
		final IfaceJSONIter iter =
			new IfaceJSONIter() {
				public int perform(final JSONObject user, final Object[] pars, final int[] count) {
					final String codigo_ifponto = user.get("cod").toString();
					count[0]++;
					String situacao = "1";
					String sincronizado = "0";
					String erro = "";
					final String[] values = {situacao, sincronizado, erro, codigo_ifponto};
					sess.execute("Update_pendentes", values, null, null);
					return 0;
				}
			};
		int[] count = new int[] {0};
		Util.jsonIter(list, iter, null, count);
		return count[0];
	}

	/**
	 * Atualizar biometrias de pessoa.
	 * @param user JSONObject com dados da pessoa e o JSONArray templates.
	 * @param sync Se as biometrias devem ser gravadas como sincronizadas.
	 * @return Quantidade de biometrias processadas.
	 */
	public int updateBio(final JSONObject user, final boolean sync) {
		// Replaces a person's templates. The callback reads the person code from pars[1] and the
		// sincronizado flag from pars[2]; pars[0] is passed as null.
		final IfaceJSONIter iter =
			new IfaceJSONIter() {
				public int perform(final JSONObject temp, final Object[] pars, final int[] count) {
					final String codigo_pessoa = (String) pars[1];
					final String sincronizado = (String) pars[2];
					count[0]++;
					final String[] defaults = {
						"vendor", "unknown",
						"encode", "b64",
						"sincronizado", sincronizado };
					Util.fillObject(temp, defaults);
					// The trailing null slot lines up with the person code that Insert_bio takes
					// last, which is supplied through the values array.
					final String[] keys = {
						"sincronizado",
						"template",
						"vendor",
						"encode",
						null };
					final String[] values = {codigo_pessoa};
					final String[] out = Util.fillStringArray(temp, keys, values);
					// A null array from Util.fillStringArray skips the insert, but the template
					// has already been counted.
					if (out != null)
						sess.execute("Insert_bio", out, null,null);
					return 0;
				}
			};
			String operacao = user.get("tipo").toString();
			String codigo_ifponto = user.get("codigo").toString();
			JSONArray temps = (JSONArray) user.get("templates");
			// Stored templates are removed only when new ones arrive or the operation is
			// "excluir"; an empty or missing templates array with any other operation keeps them.
			// Both "excluir" and a missing array return 0.
			if ((temps != null && temps.size() > 0) || operacao.equals("excluir"))
				sess.execute("Delete_bio", new String[]{codigo_ifponto}, null, null);
			if (temps == null || operacao.equals("excluir"))
				return 0;
			int[] count = new int[] {0};
			String sincronizado = "0";
			// With sync true, templates are stored as already uploaded, so getNotSyncBios will not
			// return them.
			if (sync)
				sincronizado = "1";
			Util.jsonIter(temps, iter, new Object[] {null, codigo_ifponto, sincronizado}, count);
			return count[0];
	}
	
	/**
	 * Grava uma biometria (nao sincronizada) da pessoa, lida no desktop.
	 * @param pessoa_id id_ifponto da pessoa (linha de getUserByName).
	 * @return 1 se gravada, 0 se nada foi feito.
	 */
	public int updateBio(String pessoa_id, String vendor, String encode, String template) {
		// Stores the template with sincronizado 0, so getNotSyncBios picks it up; the placeholders
		// are vendor, encode, template and then id_ifponto.
		return isOk(sess.execute("Insert_bio_desktop", new String[] {vendor, encode, template, pessoa_id}, null, null));
	}

	/**
	 * Recupera as biometrias (vendor, encode, template) da pessoa.
	 * @param pessoa_id id_ifponto da pessoa.
	 */
	public JSONArray selectBio(String pessoa_id) {
		return sess.execute("Select_bio_desktop", new String[] {pessoa_id}, null, null);
	}

	/**
	 * Remove as biometrias da pessoa.
	 * @param pessoa_id id_ifponto da pessoa.
	 * @return 1 se removidas, 0 se nada foi feito.
	 */
	public int deleteBioDesktop(String pessoa_id) {
		return isOk(sess.execute("Delete_bio_desktop", new String[] {pessoa_id}, null, null));
	}

	/**
	 * Returns 1 only when the first row's error is "0"; a missing error key becomes "null" through
	 * String.valueOf and yields 0.
	 */
	private static int isOk(JSONArray ret) {
		if (ret == null || ret.size() < 1 || !"0".equals(String.valueOf(((JSONObject) ret.get(0)).get("error"))))
			return 0;
		return 1;
	}

	/**
	 * Atualiza cartoes de pessoa.
	 * @param user JSONObject com dados da pessoa e o JSONArray nro_cartao.
	 * @return Quantidade de cartoes processados.
	 */
	public int updateCartoes(final JSONObject user) {
		// Syncs a person's cards. Returned cards are deleted by number and the others are updated
		// or inserted; "excluir" or a missing card array deletes all of the person's cards.
		final IfaceJSONIter iter =
			new IfaceJSONIter() {
				public int perform(final JSONObject card, final Object[] pars, final int[] count) {
					final String codigo_pessoa = (String) pars[1];
					// A card flagged with devolucao "t" is deleted by number and is not counted.
					if (card.containsKey("devolucao") && card.get("devolucao").equals("t") && card.containsKey("nro")) {
						sess.execute("Delete_cartao", new String[] {card.get("nro").toString()}, null,null);
						return 0;
					}
					count[0]++;
					final String[] defaults = {
						"tipo", "Funcionário",
						"tecnologia", "Proximidade",
						"hrinicio", "",
						"hrfim", "",
						"liberador", "0",
						"ativo", "1" };
					Util.fillObject(card, defaults);
					final String[] uKeys = new String[] {
						"tipo",
						"tecnologia",
						"hrinicio",
						"hrfim",
						"liberador",
						"ativo",
						"nro" };
					// The insert order puts the number first and ends with a null slot for the
					// person code from values, matching Insert_cartao; uKeys ends with nro to
					// match the WHERE clause of Update_cartao.
					final String[] iKeys = new String[] {
						"nro",
						"tipo",
						"tecnologia",
						"hrinicio",
						"hrfim",
						"liberador",
						"ativo",
						null};
					final String[] values = {codigo_pessoa};
					final String[] uFields = Util.fillStringArray(card, uKeys, null);
					final String[] iFields = Util.fillStringArray(card, iKeys, values);
					// Hands the session both the update and the insert, the same pairing used for
					// people, devices and links; the write is skipped when either field array is
					// null.
					if (uFields != null && iFields != null)
						sess.execute("Update_cartao", uFields, "Insert_cartao", iFields);
					return 0;
				}
			};
			String operacao = user.get("tipo").toString();
			JSONArray cards = (JSONArray) user.get("nro_cartao");
			String codigo_ifponto = user.get("codigo").toString();
			if (operacao.equals("excluir") || cards == null) {
				sess.execute("Delete_cartoes", new String[]{codigo_ifponto}, null, null);
				return 0;
			}
			int[] count = new int[] {0};
			Util.jsonIter(cards, iter, new Object[] {null, codigo_ifponto}, count);
			return count[0];
	}
	
	/**
	 * Atualizar lista de pessoas de um dispositivo.
	 * @param dev JSONObject com o dispositivo contendo a lista de pessoas.
	 * @return Quantidade de pessoas alterada (incluir, atualizar, excluir)
	 */
	public int updateUserList(final JSONObject dev) {
		// Processes the device's "pessoas" list, with pars[1] carrying the device code into the
		// callback; every user visited is counted, including those skipped.
		JSONArray users = (JSONArray) dev.get("pessoas");
		if (users == null)
			return 0;
		IfaceJSONIter iter =
			new IfaceJSONIter() {
				@SuppressWarnings("unchecked")
				public int perform(final JSONObject user, final Object[] pars, final int[] count) {
					final String codigo_equipamento = (String) pars[1];
					count[0]++;
					String[] defaults = {
						"verificar_biometria", "1" };
					Util.fillObject(user, defaults);
					// The key name returned by Device.getID is read as the id_ifponto value; when
					// the user has no "pis", that same key also fills the pis column.
					final String id_ifponto_key = Device.getID(user);
					String pis_key = "pis";
					if (!user.containsKey("pis"))
						pis_key = id_ifponto_key;
					final String[] uKeys = new String[] {
						"nome",
						pis_key,
						id_ifponto_key,
						"verificar_biometria",
						"codigo" };
					String[] uFields = Util.fillStringArray(user, uKeys, null);
					final String[] iKeys = new String[] {
						"codigo",
						"nome",
						pis_key,
						id_ifponto_key,
						"verificar_biometria" };
					String[] iFields = Util.fillStringArray(user, iKeys, null);
					if (uFields == null || iFields == null)
						return 0;
					// uFields[1] and iFields[2] are both the PIS slot; leading zeros are stripped
					// so that offs can match the PIS, as updateOffs does.
					while (uFields[1].length() >= 1 && uFields[1].charAt(0) == '0')
						uFields[1] = uFields[1].substring(1);
					while (iFields[2].length() >= 1 && iFields[2].charAt(0) == '0')
						iFields[2] = iFields[2].substring(1);
					sess.execute("Update_pessoa", uFields, "Insert_pessoa", iFields);
					
					// Link defaults: a user without "tipo" is treated as "incluir".
					defaults = new String[] {
						"cod", "0",
						"codigo", "0",
						"tipo", "incluir" };
					Util.fillObject(user, defaults);
					String operacao = user.get("tipo").toString();
					uFields = new String[] {user.get("cod").toString(), operacao, codigo_equipamento, user.get("codigo").toString()};
				   iFields = new String[] {user.get("cod").toString(), operacao, codigo_equipamento, user.get("codigo").toString()};
				   JSONArray ret = sess.execute("Update_pessoa_equipamento", uFields, "Insert_pessoa_equipamento", iFields);
				   // Cards and templates are updated only when the link write reports error "0",
				   // and the templates written here are stored as already synchronized.
				   if (ret == null || !((JSONObject) ret.get(0)).containsKey("error") || !((JSONObject) ret.get(0)).get("error").toString().equals("0"))
						return 0;
					updateCartoes(user);
					updateBio(user, true);
					return 0;
			}
		};
		int[] count = new int[] {0};
		String codigo_ifponto = dev.get("codigo").toString();
		Util.jsonIter(users, iter, new Object[] {null, codigo_ifponto}, count);
		return count[0];
	}

	/**
	 * Atualizar lista de pessoas de um dispositivo.
	 * @param jpessoas JSONArray com a lista de pessoas.
	 * @param codigo_ifponto_device Codigo Ifponto do equipamento pendente (codigo).
	 * @return Quantidade de pessoas alterada (incluir, atualizar, excluir)
	 */
	@SuppressWarnings("unchecked")
	public int updateUserList(JSONArray jpessoas, int codigo_ifponto_device) {
		// Wraps the list and the device code in the object shape that the other overload reads.
		JSONObject dev = new JSONObject();
		dev.put("pessoas", jpessoas);
		dev.put("codigo", codigo_ifponto_device);
		return updateUserList(dev);
	}
	
	/**
	 * Atualizar lista de dispositivos.
	 * @return Quantidade de dispositivos alterada (incluir, atualizar, excluir)
	 */
	public int updateDevices(JSONArray devs) {
		// Writes each device through an update paired with an insert, then handles its optional
		// NSR override and its nested people.
		IfaceJSONIter iter =
			new IfaceJSONIter() {
				public int perform(final JSONObject dev, final Object[] pars, final int[] count) {
					final String[] defaults = {
						"user", "",
						"pass", "",
						"json_config", "",
						"diferenca_horario", "0" };
					Util.fillObject(dev, defaults);
					// uKeys follows Update_equipamento: json_config goes to config,
					// diferenca_horario to timediff, and codigo comes last. The insert has no
					// timediff, so a new row takes the column default.
					final String[] uKeys =  new String[] {
						"modelo",
						"nome",
						"ip",
						"porta",
						"user",
						"pass",
						"json_config",
						"diferenca_horario",
						"codigo" };
					String[] uFields = Util.fillStringArray(dev, uKeys, null);
					final String[] iKeys = new String[] {
						"codigo",
						"nro",
						"modelo",
						"nome",
						"ip",
						"porta",
						"user",
						"pass",
						"json_config" };
					String[] iFields = Util.fillStringArray(dev, iKeys, null);
					if (iFields == null || uFields == null){
						return 0;
					}
					final JSONArray ret = sess.execute("Update_equipamento", uFields, "Insert_equipamento", iFields);
					if (ret == null || ret.size() < 1 || !((JSONObject) ret.get(0)).containsKey("error") || !((JSONObject) ret.get(0)).get("error").toString().equals("0")){
						return 0;
					}
					// nsr_modificar is stored as siin_nsr, which the next updateOffs for this
					// device returns and then resets; iFields[0] is the device code.
					if (dev.containsKey("nsr_modificar") && dev.get("nsr_modificar") != null) {
						String[] values = {dev.get("nsr_modificar").toString(), iFields[0]};
						System.err.println("SIIN_NSR CHANGED TO modified");
						sess.execute("Update_equipamento_siin_nsr", values, null, null);
					}
					// Only devices whose write reported error "0" are counted, and their "pessoas"
					// lists, if present, go to updateUserList.
					count[0]++;
					if (dev.containsKey("pessoas"))
						updateUserList(dev);
					return 0;
			}
		};
		int[] count = new int[] {0};
		Util.jsonIter(devs, iter, new Object[] {}, count);
		return count[0];
	}

	/**
	 * Inativa todos os equipamentos configurados.
	 * @return Status da operacao.
	 */
	public boolean disableDevices() {
		// Returns true only when the session reports error "0".
		final JSONArray ret = sess.execute("Update_inativa_equipamentos", null, null,null);
		if (ret == null || ret.size() < 1 || !((JSONObject) ret.get(0)).containsKey("error") || !((JSONObject) ret.get(0)).get("error").toString().equals("0"))
			return false;
		return true;
	}

	/**
	 * Makes a shallow copy that shares the connection and the static config but starts without a
	 * session, so the copy needs open before any query; returns null if cloning is refused.
	 */
	@Override
	public IfpontoDB clone() {
		try {
			IfpontoDB db = (IfpontoDB) super.clone();
			db.sess = null;
			return db;
		} catch (CloneNotSupportedException cnse) {
			cnse.printStackTrace();
		}
		return null;
	}

	/**
	 * Command-line harness whose arguments are the database path or "-", a method name, and then
	 * pairs of type and value.
	 */
	public static final void main(String[] args) throws IOException {
		final Method[] meths = IfpontoDB.class.getMethods();
		// With fewer than two arguments, prints a usage text that lists each public method whose
		// name starts with get, insert, disable, update or roll, with its generic parameter types,
		// and exits with status 1.
		if (args.length < 2) {
			System.err.println("pritaDex - DB Test");
			System.err.println("\nUso:");
			System.err.println("\tshell$ java com.pritadex.ifponto.IfpontoDB <SQLITE> <METHOD> <TYPE> <VALUE> ... <TYPE N> <VALUE N>");
			System.err.println("\nOnde <CMD>:");
			String nm;
			for (Method m: meths) {
				nm = m.getName();
				if (nm.startsWith("get") || nm.startsWith("insert") || nm.startsWith("disable") || nm.startsWith("update") || nm.startsWith("roll")) {
					System.err.print("\t"+nm+"(");
					Type[] tps = m.getGenericParameterTypes();
					for (int k = 0; k < tps.length; k++) {
						if (k > 0)
							System.err.print(", ");
						System.err.print(tps[k].toString());
					}
					System.err.println(")");
				}
			}
			System.err.println("\nExemplos:");
			System.err.println("\tshell$ java com.pritadex.ifponto.Ifponto - getDevices");
			System.err.println("\tshell$ java com.pritadex.ifponto.Ifponto - updateDevices JSONArray list.json");
			System.err.println("\tshell$ java com.pritadex.ifponto.Ifponto - getDeviceByNro int 10");
			System.err.println();
			System.exit(1);
		}
		// Prints every message to standard output as class|code|message; the three-argument form
		// uses code 0.
		Observer obs = new Observer() {
			@Override
			public void onMessage(Producer prod, int level, String msg, int code) {
				System.out.println(prod.getClass()+"|"+code+"|"+msg);
			}
			@Override
			public void onMessage(Producer prod, int verbosityLevel, String msg) {
				onMessage(prod, verbosityLevel, msg, 0);
			}
		};
		// "-" keeps this relative default path.
		String dbfile = "./conf/ifponto.db";
		if (!args[0].equals("-"))
			dbfile = args[0];
		String cmd = args[1];
		// Any argument that starts with "JSON" makes the next argument a file name, and the file's
		// contents replace it, so JSON values are read from files.
		for (int k = 2; k+1 < args.length; k++) {
			if (args[k].startsWith("JSON"))
				args[k+1] = new String(Files.readAllBytes(Paths.get(args[k+1])));
		}
		IfpontoDB idb = new IfpontoDB(null, null);
		// Passes "DB" and the path as params, which init parses after the ini file.
		idb.init(new String[]{"DB", dbfile}, null);
		if (!idb.open(obs)) {
			System.err.println("Falha ao tentar inicializar banco de dados: " + dbfile);
			return;
		}
		String ret = null;
		// The first slot is overwritten before the array goes to callStringMethod, replacing the
		// database path.
		args[0] = "method";
		try { ret = idb.callStringMethod(args); }
		catch (NoSuchMethodException nsme) {
			System.err.println(nsme.getMessage());
		}
		idb.close();
		// A null result is reported the same way for void methods and for failures.
		if (ret == null)
			System.err.println("Retorna void ou Falha ao tentar executar: " + cmd);
		else System.out.println(ret);
	}
}
