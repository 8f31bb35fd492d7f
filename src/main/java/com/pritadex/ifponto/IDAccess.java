/*
 * Manages users, cards, biometric templates, face images and access logs on an access-control
 * device. It builds JSON request bodies for the device's fcgi endpoints and passes them to the
 * inherited exec, which returns a JSONArray or null on failure. A user sync runs updateUser, which
 * looks the code up in a user list cached in ctx. It then either creates the user with cards and
 * an access rule, or renames the user and replaces its cards; sendUserBio then clears and re-sends
 * templates. getInfo records the gap between the local and device clocks in timediff, which
 * getEvents applies when turning access logs into event records.
 */
package com.pritadex.ifponto;

import com.pritadex.utils.IfaceJSONIter;
import com.pritadex.utils.Util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class IDAccess extends ControlID {

	protected final String LOAD_OBJECTS    = "load_objects.fcgi";
	protected final String CREATE_OBJECTS  = "create_objects.fcgi";
	protected final String MODIFY_OBJECTS  = "modify_objects.fcgi";
	protected final String DESTROY_OBJECTS = "destroy_objects.fcgi";
	protected final String USER_SET_IMAGE_LIST = "user_set_image_list.fcgi";

	/**
	 * Indexed directly by the device's numeric event code in getEvents. Codes at or past its
	 * length are skipped, and so is code 3.
	 */
	protected static final String EVENT[] = {
		"---",
		"Equipamento inválido",
		"Parâmetros de regra de identificação inválidos",
		"Não identificado",
		"Identificação pendente" ,
		"Timeout na identificação",
		"Acesso negado",
		"Acesso autorizado",
		"Acesso pendente",
		"Usuário não é administrador",
		"Acesso não identificado",
		"Acesso através de botoeira",
		"Acesso através da interface WEB",
		"Desistência de entrada"
	};

	/**
	 * Lifetime in seconds of the user list cached in ctx by getUsers(Object[]): 10 * 60 = 600.
	 */
	protected long ten_minutes = 10 * 60;
	/**
	 * Local epoch seconds minus device epoch seconds, set by getInfo. Zero is read as not yet
	 * measured, so getEvents calls getInfo first.
	 */
	protected long timediff = 0;

	public IDAccess (JSONObject config) {
		super (config);
	}

	/**
	 * Sends {"object": obj, "where": {obj: {key: id}}} to the destroy endpoint. For example,
	 * deleteObjects("cards", "user_id", 7) asks the device to destroy the card rows whose user_id
	 * is 7. Only a null exec result counts as failure.
	 */
	protected int deleteObjects (String obj, String key, long id) {

		JSONObject main = new JSONObject();
		JSONObject where = new JSONObject();
		JSONObject objs = new JSONObject();

		main.put ("object", obj);
		main.put ("where", where);
		where.put (obj, objs);
		objs.put (key, id);

		JSONArray exec_res = exec (DESTROY_OBJECTS, main.toString ());
		if (exec_res == null) return ERRO_DELETE;

		return OK;
	}

	/**
	 * Sorts juser's templates into two batches: idclass or idbio fingerprint templates for the
	 * templates object, and jpg images for the user image list. q[0] counts the entries queued
	 * across both batches, and it also serves as the index inside each template id.
	 */
	protected int insertTemplates (JSONObject juser, int id) {

		if (!juser.containsKey("templates") || !(juser.get("templates") instanceof JSONArray)) {
			return BIO_NAO_ENCONTRADA;
		}

		IfaceJSONIter iter = new IfaceJSONIter () {
			@Override
			public int perform (JSONObject jtemp, Object pars[], int [] q) {

				int user_id      = (Integer) pars[0];
				JSONArray values = (JSONArray) pars[1];
				JSONArray valuesFace = (JSONArray) pars[2];
				
				// A template missing either key, or with an empty template string, is skipped and
				// not counted.
				for (String k : new String[]{"vendor", "template"}) {
					if (!jtemp.containsKey (k)) return 0;
				}

				String vendor = jtemp.get("vendor").toString ();
				String template = jtemp.get("template").toString ();
				
				if (template.equals ("")) return 0;
				
				JSONObject reg = new JSONObject();
				reg.put ("user_id", user_id);
				// For user 12, the first fingerprint gets id (12+100000)*100+0 = 10001200 and the
				// next gets 10001201, since q[0] also counts jpg entries queued before it.
				if (vendor.equals("idclass") || vendor.equals("idbio")) {
					// template id built from the user id and the template index
					reg.put ("id", (id+100000)*100+q[0]);
					reg.put ("finger_type", 0);
					reg.put ("template", jtemp.get("template"));
					values.add (reg);
					++q [0];
				}
				if (vendor.equals("jpg")) {
					// A photo that resizePhotoTemplate turns into null is dropped uncounted. The
					// timestamp is in epoch seconds.
					template = Device.resizePhotoTemplate (template);
					if (template == null) return 0;
					reg.put ("timestamp", System.currentTimeMillis ()/1000);
					reg.put ("image", template);
					valuesFace.add (reg);
					++q [0];
				}
				return 0;
			}
		};


		boolean ok = false;
		JSONObject mainBio = new JSONObject();
		JSONObject mainFace = new JSONObject();
		JSONArray valuesBio = new JSONArray();
		JSONArray valuesFace = new JSONArray();
		mainBio.put ("object", "templates");
		mainBio.put ("values", valuesBio);
		// The face request has no object key; it carries match true and the user_images list for
		// the image endpoint.
		mainFace.put ("match", true);
		mainFace.put ("user_images", valuesFace);

		int q[] = {0};
		Object pars[] = {id, valuesBio, valuesFace};
		Util.jsonIter ((JSONArray) juser.get("templates"), iter, pars, q);
		// The counter q is advanced only for idclass/idbio and jpg templates that were actually
		// queued. If none qualified, nothing is sent and BIO_NAO_ENCONTRADA is returned.
		if (q[0] <= 0) return BIO_NAO_ENCONTRADA;

		// When the template create fails and face images are queued, the method goes on to the
		// face upload. With no face images queued, it fails at once.
		if (valuesBio.size() > 0) {
			JSONArray res = exec (CREATE_OBJECTS, mainBio.toString ());
			if (res == null && valuesFace.size() < 1) return ERRO_INSERT_BIO;
			if (res != null) ok = true;
		}
		
		// Face images are sent only to the idface model. On any other model they are dropped, so a
		// user with only jpg templates ends with ERRO_INSERT_BIO.
		if (valuesFace.size() > 0 && modelo.equalsIgnoreCase("idface")) {
			JSONArray res = exec (USER_SET_IMAGE_LIST, mainFace.toString ());
			if (res == null) return IFPONTO_config.ERRO_INSERT_FACE;
			JSONObject ret = (JSONObject) res.get(0);
			if (ret.containsKey("results")) {
			    JSONArray results = (JSONArray) ret.get("results");
			    JSONObject result = (JSONObject) results.get(0);
			    // ERRO_INSERT_FACE is returned only on an explicit success=false in the first result.
			    // A response without results counts as success.
			    if (result.containsKey("success") && !((Boolean) result.get("success"))) {
			        return IFPONTO_config.ERRO_INSERT_FACE;
			    }
			}
			ok = true;
		}
		// ok is set only by an accepted template create or face upload. A failed template create
		// is therefore masked when the face upload succeeds.
		if (ok) return OK;
		return ERRO_INSERT_BIO;
	}

	/**
	 * Converts each nro entry with convertRFID_nominal2code and uses the result as both the card
	 * id and its value. Entries whose conversion throws NumberFormatException are skipped. An
	 * empty card list sends nothing and returns OK.
	 */
	protected int insertCards (JSONObject juser, int id) {

		IfaceJSONIter card_iter = new IfaceJSONIter () {
			@Override
			public int perform (JSONObject jcard, Object pars[], int [] q) {

				int user_id = (Integer) pars[0];
				JSONArray values = (JSONArray) pars[1];
				
				JSONObject reg = new JSONObject();
				try {
					String val = jcard.get("nro").toString ();
					long value = ControlID.convertRFID_nominal2code (val);
					reg.put ("user_id", user_id);
					reg.put ("id", value);
					reg.put ("value", value);
					values.add (reg);
				}
				catch (NumberFormatException e) {}

				return 0;
			}
		};
	
		JSONObject main = new JSONObject();
		JSONArray values = new JSONArray();
		main.put ("object", "cards");
		main.put ("values", values);

		Object pars[] = {id, values};
		Util.jsonIter ((JSONArray) juser.get("nro_cartao"), card_iter, pars, null);
		if (values.size () < 1) return OK; 
	
		JSONArray res = exec (CREATE_OBJECTS, main.toString ());
		if (res == null) return IFPONTO_config.ERRO_INSERT_CRACHA;
		return OK;
	}

	/**
	 * Links the user to access rule id 1 through the user_access_rules object.
	 */
	protected int bindTimeSpan (int id) {

		JSONObject main = new JSONObject();
		main.put ("object", "user_access_rules");
		JSONArray values = new JSONArray();
		main.put ("values", values);

		JSONObject reg = new JSONObject();
		reg.put ("user_id", id);
		reg.put ("access_rule_id", 1);
		values.add (reg);
		
		JSONArray res = exec (CREATE_OBJECTS, main.toString ());
		if (res == null) return IFPONTO_config.ERRO_INSERT_REGRAS_ACESSO;

		return OK;
	}

	/**
	 * Creates the user with the code as both its id and its registration text, an empty password
	 * and salt, and nome as the name. Cards and the access rule are added only after the user row
	 * is accepted.
	 */
	protected int insert (JSONObject juser, int id) {

		JSONObject main = new JSONObject();
		main.put ("object", "users");
		JSONArray values = new JSONArray();
		main.put ("values", values);

		JSONObject reg = new JSONObject();
		reg.put ("id", id);
		reg.put ("registration", ""+id);
		reg.put ("password", "");
		reg.put ("salt", "");
		reg.put ("name", juser.get("nome"));
		values.add (reg);
		JSONArray res = exec (CREATE_OBJECTS, main.toString ());
		if (res == null) return IFPONTO_config.ERRO_INSERT_USER;

		int r = insertCards (juser, id);
		// The result of the rule binding is ignored. Only a card failure (ERRO_INSERT_CRACHA) is
		// reported after the user is created.
		bindTimeSpan (id);
		return r;
	}

	/**
	 * Renames the matching user and rewrites its registration, then replaces its cards by deleting
	 * all of them and inserting those in juser. The delete result is not checked, so insertion
	 * runs even if the delete fails.
	 */
	protected int update (JSONObject juser, int id) {

		JSONObject main = new JSONObject();
		JSONObject values = new JSONObject();
		JSONObject where = new JSONObject();
		JSONObject users = new JSONObject();

		main.put ("object", "users");
		main.put ("values", values);
		main.put ("where", where);
		where.put ("users", users);
		values.put ("name", juser.get("nome"));
		values.put ("registration", ""+id);
		users.put ("id", id);

		if (exec (MODIFY_OBJECTS, main.toString ()) == null) return IFPONTO_config.ERRO_INSERT_NOME;
		deleteObjects ("cards", "user_id", id);
		return insertCards (juser, id);
	}

	/**
	 * ctx[1] must already hold a Long, the epoch second of the last fetch, and ctx[2] holds the
	 * cached list. The list is refetched when it is absent or older than ten_minutes: last=1000
	 * and now=1700 gives 700 > 600, so it reloads. A failed reload stores null, so the next call
	 * tries again.
	 */
	public JSONArray getUsers (Object ctx[]) {
		long now = new Date().getTime () / 1000;
		long last = (Long) ctx[1];
		JSONArray users = (JSONArray) ctx[2];

		if ( (users == null) || (now-last > ten_minutes) ) {
			users = getUsers ();
			ctx[1] = now;
		}
		ctx[2] = users;
		return users;
	}

	@Override
	public int updateUser (Object ctx[], JSONObject juser){

		IfaceJSONIter iter = new IfaceJSONIter () {
			@Override
			public int perform (JSONObject reg, Object pars[], int [] q) {

				int codigo = (Integer) pars[0];
				boolean exist[] = (boolean[]) pars[1];

				// Flags exist[0] when a device user's id equals the code. Entries with no id or a
				// non-numeric id are passed over.
				if (!reg.containsKey ("id")) return 0;
				try {
					int id = Integer.parseInt (reg.get ("id").toString ());
					if (id != codigo) return 0;
				}
				catch (NumberFormatException e) {return 0;}
				exist [0] = true;
				return 1;
			}
		};

		// nome, codigo and nro_cartao are all required, even for a user with no cards.
		for (String key : new String[]{"nome", "codigo", "nro_cartao"}) {
			if (!juser.containsKey (key)) return FALTA_PARAMETRO;
		}
		
		JSONArray cid_users = getUsers (ctx); 
		if (cid_users == null) return ERRO_GET_USERS;

		int r = 0;
		// codigo must parse as an int; a non-numeric value throws instead of returning an error
		// code.
		int codigo = Integer.parseInt (juser.get ("codigo").toString ());
		boolean exist[] = {false};
		Util.jsonIter (cid_users, iter, new Object[]{codigo, exist}, null);
		if (exist [0]) r = update (juser, codigo);
		else r = insert (juser, codigo);

		return r;
	}

	@Override
	public int deleteUser (Object ctx[], JSONObject juser) {
		
		// Cards are deleted before the user row. The card result is overwritten, so only the user
		// delete decides the return value.
		long id = Long.parseLong (juser.get ("codigo").toString ());
		int r = deleteObjects ("cards", "user_id", id);
		r = deleteObjects ("users", "id", id);
		return r;
	}

	@Override
	public int sendUserBio (Object ctx[], JSONObject juser) {
		// A request with tipo excluir is refused with BIO_NAO_ENCONTRADA before anything is sent.
		// Otherwise the user and cards are synced, then stored templates are deleted and the new
		// ones inserted. The delete result is overwritten, so only the insert outcome is returned.
		if (juser.containsKey ("tipo") && (juser.get("tipo").equals ("excluir"))) return BIO_NAO_ENCONTRADA; 
		int r = updateUser (ctx, juser);
		if (r != OK) return r;
		int id = Integer.parseInt (juser.get ("codigo").toString ());
		r = deleteUserBio (ctx, juser);
		r = insertTemplates (juser, id);
		return r;
	}

	@Override
	public int deleteUserBio (Object ctx[], JSONObject juser) {

		// Removes only rows of the templates object; face images sent through the image list are
		// not touched here.
		long id = Long.parseLong (juser.get ("codigo").toString ());
		return deleteObjects ("templates", "user_id", id);
	}

	@Override
	public int getUserBio (Object ctx[], JSONObject juser) {

		// Copies each stored template into juser's templates list, tagged as vendor idclass with
		// b64 encoding whatever it was stored as.
		IfaceJSONIter iter = new IfaceJSONIter () {
			@Override
			public int perform (JSONObject jtemp, Object pars[], int [] q) {

				JSONArray jtemps = (JSONArray) pars[0];

				JSONObject reg = new JSONObject();
				String temp = jtemp.get("template").toString ();
				reg.put ("vendor", "idclass");
				reg.put ("encode", "b64");
				reg.put ("template", temp);
				jtemps.add (reg);

				return 0;
			}
		};

		int id = Integer.parseInt (juser.get ("codigo").toString ());

		JSONObject req = new JSONObject();
		JSONObject where = new JSONObject();
		JSONObject where_temp = new JSONObject();
		req.put ("object", "templates");
		req.put ("where", where);
		where.put ("templates", where_temp);
		where_temp.put ("user_id", id);
		JSONArray res = exec (LOAD_OBJECTS, req.toString ());
		if (res == null) return IFPONTO_config.ERRO_GET_BIO;
		// An empty reply, or one without templates, returns OK and leaves juser as it was.
		if (res.size() < 1) return OK;
		JSONObject e = (JSONObject) res.get (0);
		if (!e.containsKey("templates")) return OK;
		JSONArray temps = (JSONArray) e.get("templates");
		JSONArray juser_temps = new JSONArray();
		juser.put ("templates", juser_temps);
		Util.jsonIter (temps, iter, new Object[]{juser_temps}, null);
		return OK;
	}

	@Override
	public void getInfo (JSONObject jinfo) {

		JSONArray res = exec ("system_information.fcgi", null);
		if ( (res == null) || (res.size() < 1) ) {
			sendMessage (2, "Falha ao tentar recuperar info.");
			return;
		}
		
		JSONObject data = (JSONObject) res.get (0);
		String keys[] = {"serial", "version", "time", "network"};
		long reftime = 0;

		for (String key : keys) {
			if (data.containsKey(key)) {
				if (key.equals ("time")) reftime = (Long) data.get(key);
				jinfo.put (key, data.get(key));
			}
		}

		if (reftime > 0) {
			timediff = new Date().getTime () / 1000 - reftime;
		}
	}
	
	@Override
	public Date getTime() {
		JSONObject jinfo = new JSONObject ();
		getInfo (jinfo);
		if (!jinfo.containsKey("time")) return null;
		Calendar calendar = Calendar.getInstance();
		long millis=(Long) jinfo.get("time") * 1000;
		return new Date(millis-(calendar.get(Calendar.ZONE_OFFSET) +calendar.get(Calendar.DST_OFFSET)));
	}

	@Override
	public boolean setTime(int diff) {
		return setTime ("set_system_time.fcgi", diff);
	}

	@Override
	public int getEvents (JSONArray offs) {

		IfaceJSONIter iter = new IfaceJSONIter () {
			@Override
			public int perform (JSONObject log, Object pars[], int [] nsr) {

				SimpleDateFormat fmt = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss"); 
				JSONArray logs = (JSONArray) pars[0];

				JSONObject off = new JSONObject();
				String keys[] = {
					"id",        "nsr",
				    "user_id",   "codigo",
					"card_value","cracha",
					"event",     null,
					"time",      null
				};
	
				for (int i = 0; i+1 < keys.length; i+=2) {
					if (!log.containsKey(keys[i])) return 0;
				}

				for (int i = 0; i+1 < keys.length; i+=2) {
					if (keys[i+1] == null) continue;
					String val = log.get(keys[i]).toString ();
					// Fields whose text is empty or "0" are left out of the record. card_value is
					// turned back into nominal form with convertRFID_code2nominal.
					if ( (val == null) || val.equals("") || val.equals("0") ) continue;
					if (keys[i+1].equals ("cracha"))
				        off.put (keys[i+1], ControlID.convertRFID_code2nominal ((Long) log.get(keys[i])));
					else off.put (keys[i+1], val);
				}

				// nsr[0] is set before the event filter, so logs skipped for code 3 or an unknown
				// code still move the resume point forward.
				nsr[0] = Integer.parseInt ( off.get ("nsr").toString () );

				long event = (Long) log.get("event");
				if ((event >= EVENT.length) || (event == 3)) return 0;
			
				off.put ("sentido", "I");
				off.put ("event", EVENT [(int) event]);

				// Device seconds plus timediff give local seconds, formatted in the default time
				// zone. A log time of 1000000 with timediff 100 becomes 1000100 seconds, or
				// 1000100000 ms.
				long t = ((Long) log.get("time") + timediff) * 1000;
				Date dt = new Date(); dt.setTime(t);
				off.put ("datahora", fmt.format(dt));
				logs.add (off);
				return 0;
			}
		};

		if (timediff == 0) getInfo (new JSONObject());

		JSONObject req = new JSONObject();
		req.put ("object", "access_logs");
		JSONObject where = new JSONObject();
		JSONObject id = new JSONObject();
		// Logs are read in windows of at most 51 ids starting at the current NSR. The caller
		// resumes from the returned value, which is one past the last nsr seen, or the current
		// NSR when no log was seen.
		id.put (">=", getNsr ());
		id.put ("<=", getNsr ()+50);
		where.put ("id", id);
		JSONObject access_logs = new JSONObject();
		access_logs.put ("access_logs", where);
		req.put ("where", access_logs);
		JSONArray res = exec (LOAD_OBJECTS, req.toString ());

		if ( (res == null) || (res.size() < 1) ) {
			sendMessage (2, "(1) Falha ao tentar recuperar eventos.");
			return -1;
		}

		JSONObject data = (JSONObject) res.get (0);
		if (!data.containsKey ("access_logs")) {
			sendMessage (2, "(2) Falha ao tentar recuperar eventos.");
			return -2;
		}

		int nsr[] = {0};
		// The raw log array is passed to sendMessage at level 5 before it is parsed.
		sendMessage (5, data.get ("access_logs").toString ());
		Util.jsonIter ((JSONArray) data.get("access_logs"), iter, new Object[]{offs}, nsr);
		return nsr [0] == 0 ? getNsr () : nsr [0] + 1;
	}

	@Override
	public JSONArray getUsers () {

		JSONObject req = new JSONObject();
		req.put ("object", "users");
		JSONArray res = exec (LOAD_OBJECTS, req.toString ());

		if ( (res == null) || (res.size() < 1) ) {
			sendMessage (2, "Falha ao tentar recuperar users.");
			return null;
		}

		JSONObject data = (JSONObject) res.get (0);
		return (JSONArray) data.get ("users");
	}
}
