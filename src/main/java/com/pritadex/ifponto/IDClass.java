/*
 * Adapts user, biometric and punch-record operations to a time-clock device reached through named
 * .fcgi endpoints, turning incoming user JSON into the device's field layout and back. Each
 * single-user operation checks its input, builds a request whose "users" entry is a one-element
 * list, sets the inherited session field to null, sends it with exec or execList, and reads only
 * the first element of the returned batch, where an "error" key means failure. Results are the
 * integer codes from IFPONTO_config. sendUserBio calls deleteUserBio before sending new templates,
 * and getEvents starts from getNsr and returns the next record number to ask for.
 */
package com.pritadex.ifponto;

import com.pritadex.utils.Getopts;
import com.pritadex.utils.IfaceJSONIter;
import com.pritadex.utils.Util;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class IDClass extends ControlID{
	
	public IDClass(JSONObject config) {
		super(config);
	}

	/**
	 * Returns 0 both when the key is absent and when its text is not a whole number, so callers
	 * treat 0 as missing; "12345678901" gives 12345678901, while "123.4" gives 0.
	 */
	protected long getPIS( JSONObject juser )
	{
		long pis=0;
		if (!juser.containsKey("pis"))
			return pis;

		try {
			pis=Long.parseLong(juser.get("pis").toString());
		} catch (java.lang.NumberFormatException nfe){}
		return pis;
	}

	/*
	* Nova lista ja parseada, ou null se algum campo estiver faltando
	*/
	protected JSONObject checkList( JSONObject juser )
	{
		JSONParser parser = new JSONParser();
		// Starting point for every device user, with code 0 and admin false; it is reparsed on
		// each call, so each result is a fresh object.
		String default_user = "{\"code\":0,\"admin\":false,\"bars\":\"\"}";
		// Cada item eh um pequeno map JSON->ou Internal
		String[][] from2string = { {"nome", "name"},
			{ "senha", "password"}
		};
		JSONObject ciduser=null;
		long pis;

		// All three keys must exist even though only pis is read here, so updateUser puts cracha
		// into juser before calling this.
		String[] mandatory = new String[] { "pis", "cracha", "nome" };
		for (String key : mandatory)
			if (!juser.containsKey(key))
				return null;

		pis = getPIS(juser);
		// A pis that is absent or non-numeric comes back as 0 and is rejected.
		if (pis==0)
			return null;

		try {
			ciduser = (JSONObject) parser.parse(default_user);
			// Only nome and senha are copied, renamed to name and password; a missing senha leaves
			// password out of the result.
			for ( String[] pair: from2string ) 
				if ( juser.containsKey( pair[ 0 ] ) )
					ciduser.put(pair[1], juser.get(pair[0]) );
			// Stored as a Long, whatever text form juser held.
			ciduser.put("pis",pis);
		} catch(ParseException pe) {
			verboseWARN( "Erro ao tentar processar user default JSON." );
			return null;
		}

		return ciduser;
	}

	/**
	 * Sends add_users first and, if that reply is null or carries an error, sends the same payload
	 * to update_users; ERRO_INSERT_PIS comes back only when both attempts fail. Each attempt is
	 * preceded by a one-second pause.
	 */
	private int insertUpdateUser( JSONObject juser, JSONObject ciduser )
	throws InterruptedException
	{
		JSONObject req = new JSONObject();
		JSONArray batch = new JSONArray();

		for ( String cmd: new String[] { "add", "update"} ) {

			Thread.sleep(1000);
			session = null;
			JSONArray list_ciduser = new JSONArray();
			list_ciduser.add(ciduser);
			req.put("users", list_ciduser);
			batch = exec( cmd+"_users.fcgi", req.toJSONString() );
			if(batch!=null){
				// Only the first batch element is inspected.
				JSONObject ret = (JSONObject) batch.get(0);
				if (!ret.containsKey("error"))
					return OK;
			}
		}
		return ERRO_INSERT_PIS;
	}

	/**
	* Insere ou atualiza o usuario no equipamento.
	* NOME, CRACHA (ou nro_cartao), PIS são obrigatorios
	* @param juser json do usuario
	* 
	*/
	@Override
	public int updateUser( Object[] ctx, JSONObject juser )
	{
		// Chooses a card number from nro_cartao: cards whose ativo is "0" are skipped, and each
		// active card visited overwrites refs[0], so when several are visited the last one wins.
		IfaceJSONIter iter = new IfaceJSONIter() {
			@Override
			public int perform( JSONObject cart, Object[] pars, int[] c ) 
			{
				// Ignora cartoes desativados
				if( cart.containsKey("ativo") && 
					cart.get("ativo").toString().equals("0") )
					return 0;

				String[] rs = (String[]) pars[0];
				rs[0]=cart.get("nro").toString();
				return 1;
			}
		};

		// A one-slot array so the anonymous iterator can write the chosen number back.
		String[] refs = {""};

		// nro_cartao takes precedence over cracha; when both exist, cracha is replaced by the
		// chosen card.
		if ( juser.containsKey("nro_cartao") ) {
			int[] count = {0};
			JSONArray nros=(JSONArray)juser.get("nro_cartao");
			Util.jsonIter( nros, iter, new Object[] {refs}, count);

		} else if ( juser.containsKey("cracha") ) {
			refs[0] = juser.get("cracha").toString();
		}

		// Empty when every card was inactive, neither key was present, or cracha itself was empty.
		if ( refs[0].isEmpty() )
			return FALTA_PARAMETRO_CRACHA;

		juser.put("cracha", refs[0] );	//Garante CRACHA na insercao

		JSONObject ciduser = checkList( juser );
		if (ciduser == null)
			return ERRO_INSERT_PIS;

		try {
			// The badge text is converted to the long that the device receives as rfid.
			long rfid= Device.convertRFID_nominal2code(
				juser.get("cracha").toString()
			);
			ciduser.put("rfid", rfid);
			return insertUpdateUser( juser, ciduser);
		} catch (InterruptedException ie) {
			verboseERROR("Sleep Fail.");
		}

		// Reached only when a pause inside insertUpdateUser is interrupted.
		return IFPONTO_config.ERRO_INTERNO;
	}

	/**
	* @param juser new json cointaining "pis" key
	* Exclui usuario no IDClass de acordo com o PIS
	*/
	@Override
	public int deleteUser( Object ctx[], JSONObject juser )
	{
		JSONObject req = new JSONObject();
		JSONArray batch = new JSONArray();
		long pis;

		pis = getPIS(juser);
		if (pis==0)
			return FALTA_PARAMETRO_PIS;

		session = null;
		ArrayList<Long> list_pis = new ArrayList<Long>();
		list_pis.add(pis);
		// remove_users takes a list of bare PIS numbers, unlike the add and update calls, which
		// take user objects.
		req.put("users", list_pis);
		batch = exec( "remove_users.fcgi", req.toJSONString() );
		// No reply is reported as a communication error, distinct from a refused delete.
		if(batch==null)
			return ERRO_COMUNICACAO;
		JSONObject ret = (JSONObject) batch.get(0);
		if (ret.containsKey("error"))
			return ERRO_DELETE;
		return OK;
	}

	/*
	* @param juser new json
	* in: templates:[{"vendor":"idclass","template":"..."}]
	* Exclui previamente todos os templates do usuario de acordo com o PIS
	*/
	@Override
	public int sendUserBio( Object ctx[], JSONObject juser )
	{
		// Collects template strings into pars[1] only from entries whose vendor is idclass or
		// idbio; entries without a template or with another vendor are skipped. It always returns
		// 0.
		IfaceJSONIter templatesIter = new IfaceJSONIter() {
			@Override
			public int perform( JSONObject jtemplate, Object pars[], int []i )
			{
				JSONArray templates=(JSONArray) pars[1];

				// Ignora um item quebrado
				if ( ! jtemplate.containsKey("template") )
					return 0;

				if ( jtemplate.containsKey("vendor") &&
					((jtemplate.get("vendor").toString()).equals("idclass")
					|| (jtemplate.get("vendor").toString()).equals("idbio"))) {

					//Adiciona diretamente o template a partir de juser
					templates.add( jtemplate.get("template").toString() );
				}
				return 0;
			}
		};

		//From red brick juser, To our own key, default if any,
		String[][] from2string = { {"nome", "name", null },
			{ null, "bars", "" }, { "senha", "password", "" }
		};
		// Each row is {input key, device key, default}: a null input key always writes the
		// default, a present input key copies its value, and an absent one falls back to the
		// default unless that default is null, which makes the field mandatory. Here name, rfid
		// and pis are mandatory, while bars, password and code get defaults.
		String[][] from2long = { { null, "code", "0" },
			{ "cracha", "rfid", null },
			{ "pis", "pis", null }
		};
		JSONObject jciduser=new JSONObject();
		long l, pis=0;

		// Checked before any field mapping, so a user without templates fails at once.
		if ( !juser.containsKey("templates") )
			return BIO_NAO_ENCONTRADA;

		for ( String e[] : from2string ) {
			if ( e[ 0 ] == null ) {	//NULL significa DEFAULT
				// Default
				jciduser.put( e[ 1 ], e[ 2 ] );
			} else if ( juser.containsKey( e[ 0 ] ) ) {
				// Regular
				jciduser.put(e[1], juser.get(e[0]).toString() );

			} else {
				// Mandatory
				if ( e[ 2 ] == null )
					return FALTA_PARAMETRO;

				jciduser.put( e[ 1 ], e[ 2 ] );
			}
		}

		// FromLong
		for ( String e[] : from2long ) {
			// The row default is parsed first; a null default makes Long.parseLong throw
			// NumberFormatException, giving 0, but that value is used only by rows that are not
			// mandatory.
			try {
				l = Long.parseLong( e[ 2 ] );
			} catch ( java.lang.NumberFormatException nfe ) {
				l = 0;
			}

			if ( e[ 0 ] == null ) {	//NULL significa DEFAULT
				// Default
				jciduser.put( e[1], l );
			} else if ( juser.containsKey( e[ 0 ] ) ) {
				// Regular
				String val=juser.get( e[ 0 ] ).toString();
				// cracha is not parsed as a number; its badge text is converted to the rfid code.
				if ( e[ 0 ].equals("cracha") ) {
					l=Device.convertRFID_nominal2code( val );
				} else {
					try {
						l = Long.parseLong( val );
					} catch (java.lang.NumberFormatException nfe ) {
						verboseERROR("Campo '"+ e[ 0 ] +"' valor invalido: "+val);
						return PARAMETRO_INVALIDO;
					}
				}
				jciduser.put( e[ 1 ], l );

				// Kept only for the failure log message.
				if ( e[ 0 ].equals("pis") ) {
					pis = l;
				}

			} else {
				// Mandatory
				if ( e[ 2 ] == null )
					return FALTA_PARAMETRO;

				jciduser.put( e[ 1 ], l );
			}
		}

		try{
			Thread.sleep(500);
		}catch(InterruptedException ie){
			return IFPONTO_config.ERRO_INTERNO;
		}

		{
			JSONObject req = new JSONObject();
			JSONArray batch = null;

			session = null;
			JSONArray templates = new JSONArray();
			jciduser.put("templates", templates);
			// Fills the templates array already attached to jciduser, so the request sees the
			// templates without another put.
			Util.jsonIter( (JSONArray)juser.get("templates"), templatesIter, 
				new Object[] {req, templates}, null );

			// No idclass or idbio template was found.
			if( templates.size() < 1 )
				return BIO_NAO_ENCONTRADA;

			try{
				Thread.sleep(500);
			}catch(InterruptedException ie){
				return IFPONTO_config.ERRO_INTERNO;
			}

			// The user's existing templates are removed first; the returned code is not checked,
			// so the update goes ahead either way.
			deleteUserBio(ctx, juser);
			
			JSONArray list_ciduser = new JSONArray();
			list_ciduser.add(jciduser);
			req.put("users", list_ciduser);
			batch = exec( "update_users.fcgi", req.toJSONString() );
			if(batch==null)
				return ERRO_COMUNICACAO;
			JSONObject ret = (JSONObject) batch.get(0);
			if (ret.containsKey("error")){
				verboseERROR("Falha ao enviar biometria - PIS: "+pis+" ("+ret.get("error")+")");
				return ERRO_INSERT_BIO;
			}
			return OK;
		}
	}

	/**
	* @param juser new json cointaining "pis" key
	* Exclui todos os templates do usuario de acordo com o PIS
	*/
	@Override
	public int deleteUserBio( Object ctx[], JSONObject juser )
	{
		JSONObject reg = new JSONObject();
		long pis;

		pis=getPIS(juser);
		if (pis==0)
			return FALTA_PARAMETRO_PIS;

		// Only pis and remove_templates are sent, as an update_users request.
		reg.put("remove_templates", true);
		reg.put("pis", pis );

		session = null;
		JSONArray list_req = new JSONArray();
		list_req.add(reg);

		JSONObject req = new JSONObject();
		req.put("users", list_req);

		// Sends update_users with remove_templates=true.
		JSONArray batch = exec("update_users.fcgi", req.toJSONString());
		if(batch==null)
			return ERRO_COMUNICACAO;
		if (((JSONObject) batch.get(0)).containsKey("error"))
			return ERRO_DELETE;
		return OK;
	}

	/**
	* @param juser new json cointaining "pis" key
	* out: templates:[{"vendor":"idclass","template":"..."}]
	* gets all user templates from idclass
	*/
	@Override
	public int getUserBio( Object ctx[], JSONObject juser )
	{
		if( ! juser.containsKey("pis") )
			return FALTA_PARAMETRO_PIS;
	
		JSONObject jload;

		try{
			// Parsed here instead of through getPIS, so non-numeric text returns PIS_INVALIDO
			// rather than a missing-parameter code.
			long pis = Long.parseLong(juser.get("pis").toString());
			Thread.sleep(500);

			JSONObject req = new JSONObject();
			ArrayList<Long> list_pis = new ArrayList<Long>();
			list_pis.add(pis);
			// Asks load_users for just this PIS, with templates included.
			req.put("users_pis", list_pis);
			req.put("templates", true);
			session = null;

			JSONArray batch = execList("load_users.fcgi", req.toJSONString() );
			if(batch==null)
				return ERRO_GET_USERS;
			JSONObject obj = (JSONObject) batch.get(0);
			if (!obj.containsKey("users"))
				return ERRO_GET_USERS;

			JSONArray aux = (JSONArray)obj.get("users");
			if (aux.size()<1)
				return ERRO_GET_USERS;
			jload = (JSONObject) aux.get(0);
		} catch( java.lang.NumberFormatException nfe ) {
			return PIS_INVALIDO;
		}catch(InterruptedException ie){
			verboseERROR(ie.getMessage());
			return IFPONTO_config.ERRO_INTERNO;
		}

		JSONArray tmps = (JSONArray) jload.get("templates");
		// A user without templates is reported as ERRO_GET_USERS.
		if(tmps.size()<1)
			return ERRO_GET_USERS;
		JSONArray ntmps = new JSONArray();

		// Each raw template is wrapped as {template, vendor "idclass"}, the shape sendUserBio
		// accepts, and the list is written back into juser.
		for (int i=0;i<tmps.size();i++){
			JSONObject tmp =  new JSONObject();
			tmp.put("template", tmps.get(i));
			tmp.put("vendor", "idclass");
			ntmps.add(tmp);
		}
		juser.put("templates", ntmps);
		
		return OK;
	}

	@Override
	public int getEvents( JSONArray offs )
	{
		JSONObject req = new JSONObject();
		req.put("initial_nsr",  getNsr());
		String query = "session="+session;
		String afd;

		try{
			login();
			// Rebuilt after login so the query carries the session value in place after logging
			// in.
			query = "session="+session;

			byte[] data = req.toJSONString().getBytes();
			URL url = getURL( ip, port, "get_afd.fcgi", query );
			afd = Getopts.httpPerform( this, url, "\n", "application/json",
					data, 50 );

		}catch(IOException ioe){
			verboseFATAL( ioe.getMessage() );
			// -1 means an I/O failure and -2 no reply; any other result is the next NSR to
			// request.
			return -1;
		}

		if( afd == null )
			return -2;

		String[] lines = afd.split("\\r?\\n");
		// Starts one below getNsr, so if no line parses, the method returns getNsr unchanged; with
		// getNsr at 100 it returns 100.
		int nsr=getNsr()-1;
		if (lines.length<1){
			verboseWARN("AFD rejeitado: '"+afd+"'");
		}
		for(int i=0;i<lines.length;i++){
			// Lines shorter than 20 characters are logged and skipped.
			if(lines[i].length()<20){
				verboseWARN("Linha invalida: '"+lines[i]+"'");
			}else{
				try{
					JSONObject reg =  new JSONObject();
					reg.put("afd", lines[i]);	//Equipamento envia NSR, TR(tipo registro) e PIS
					// Fixed-width layout: characters 0-8 hold the NSR, character 9 the record
					// type, and for type 3, characters 23-33 the 11-digit PIS; a line starting
					// with "0000001233" gives nsr 123 and type 3.
					String aux=lines[i].substring(0,9);//posicoes de 0-8: NSR
					// nsr follows the last parsed line, so the method returns one past the NSR of
					// that line.
					nsr = Integer.parseInt(aux);
					reg.put("nsr",nsr);
					String tr=lines[i].substring(9,10);
					reg.put("tipo_registro",tr);
					if (tr.equals("3"))
						reg.put("pis",lines[i].substring(23,34));
					offs.add(reg);
				}catch(java.lang.NumberFormatException nfe){
					verboseWARN("Linha invalida: '"+lines[i]+"'");
				}
			}
		}
		// next start from the next nsr initial_nsr available in the device
		return nsr + 1;
	}

	@Override
	public JSONArray getUsers( )
	{
		// Pages through load_users 100 users at a time by raising offset until a page is empty; a
		// null batch or a reply without "users" returns the users gathered so far.
		JSONObject req = new JSONObject();
		int limit = 100;

		//From device key, To our own key
		String[][] ft = { {"name", "nome"}, {"password", "senha"}
		};
		JSONArray usrs = new JSONArray(), batch;
		int offset=0;
	
		while (true){
			req.put("limit", limit);

			req.put("offset", offset);
			batch = execList("load_users.fcgi", req.toJSONString() );
			if(batch==null)
				return usrs;

			JSONObject obj = (JSONObject) batch.get(0);
			if (!obj.containsKey("users"))
				return usrs;

			JSONArray aux = (JSONArray)obj.get("users");
			if (aux.size()<1)
				break;

			for( Iterator iterator = aux.iterator(); iterator.hasNext();  ){
				JSONObject reg = (JSONObject) iterator.next();
				// Device keys name and password are renamed to nome and senha.
				for ( String[] pair: ft ){
					if (reg.containsKey(pair[0])){
						reg.put(pair[1], reg.get(pair[0]));
						reg.remove(pair[0]);
					}
				}
				// templates_count becomes bio_qty, the numeric rfid is converted back to badge
				// text as cracha, and cod and codigo are set to 0 for each user.
				reg.put("bio_qty",reg.get("templates_count"));
				reg.put("cracha", convertRFID_code2nominal((Long)reg.get("rfid")));
				reg.put("cod",0);
				reg.put("codigo",0);
				usrs.add(reg);
			}

			offset+=limit;
		}
		
		return usrs;
	}



}
