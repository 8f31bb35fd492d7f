/*
 * Runs a background loop that synchronizes a local IfpontoDB with a remote HTTPS service and
 * reports each step to registered listeners. Each pass builds a JSON payload of active device
 * status with unsynchronized events, results and templates, processes it with a key derived from
 * configuration, posts it, and decodes the reply. When the reply's erro is 0, the sent records are
 * marked synchronized, and processResponse then stores a newly issued key or updates the device
 * table. Steps publish progress through the shared fields progressPos, progressTotal and notify,
 * which each step sets before calling notifyProgress.
 */
package com.pritadex.ifponto;

import com.pritadex.utils.ConcurrentListener;
import com.pritadex.utils.Getopts;
import com.pritadex.utils.IfaceJSONIter;
import com.pritadex.utils.Observer;
import com.pritadex.utils.Producer;
import com.pritadex.utils.Util;

import java.io.IOException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class SIIN extends Producer implements Runnable
{
	public static final String OS = System.getProperty("os.name").toLowerCase();

// ----------------------------------------------------------------------
// Singleton

	private static SIINListener[] listeners = null;
	/**
	 * Single instance returned by getInstance; the loop flag below is volatile so stopSIINLoop,
	 * called from another thread, is seen by run.
	 */
	private static SIIN siin = null;
	private static Thread thread = null;
	protected static Observer observer = null;
	protected static boolean enabled = false;
	protected static volatile boolean alive = false;
	protected IfpontoDB idb = null;
	/**
	 * Progress is reported as position out of total: 8 during a sync pass and 60 during the idle
	 * countdown.
	 */
	public int progressPos = 0;
	public int progressTotal = 8;
	public String notify = "";
	protected long idleTick = 1000; // ms per idle step; 60 steps between two loops


	/**
	 * Later calls return the first instance and ignore their arguments; the thread created here is
	 * never started, because startSIINLoop builds and starts its own thread.
	 */
	public static SIIN getInstance(String[] args, IfpontoDB db, SIINListener sl)
	{
		if (SIIN.siin != null)
			return SIIN.siin;
		siin = new SIIN(args, db, sl);
		thread = new Thread(siin, "SIIN");
		return siin;
	}

	private SIIN(String[] args, IfpontoDB db, SIINListener sl)
	{
		super(sl);
		if (Util.getValueFromArgs(args, "VERBOSITY") != null) // Level of the messages sent to the listeners.
			verbosity = Util.getIntFromArgs(args, "VERBOSITY");
		idb = db;
		observer = sl;
		addListener(sl);
	}

	protected void setEnable(boolean e)
	{
		SIIN.enabled = e;
	}

	/**
	 * Grows the array by copying into one a slot longer, so with two listeners the call returns 3;
	 * a null listener is ignored and returns 0, and duplicates are kept.
	 */
	protected int addListener(SIINListener sl)
	{
		if (sl == null)
			return 0;
		if (SIIN.listeners == null)
		{
			SIIN.listeners = new SIINListener[]{sl};
			return 1;
		}
		int len = SIIN.listeners.length;
		SIINListener[] list = new SIINListener[len+1];
		for (int i = 0; i < len; i++)
			list[i] = SIIN.listeners[i];
		list[len] = sl;
		SIIN.listeners = list;
		return len+1;
	}

	protected void notifyLoop(boolean alive)
	{
		if (listeners == null)
			return ;

		for (SIINListener sl: listeners)
		{
			if (alive)
				sl.onStart();
			else
			{
				sl.onStop();
				progressPos = 0;
				notify = "Modulo parado";
				notifyProgress();
			}
		}
	}

	protected void notifyProgress()
	{
		if (listeners == null)
			return ;

		for (SIINListener sl: listeners)
			sl.onProgress(progressTotal, progressPos, notify);
	}

	/**
	 * A null message means success, which sets position 8 of 8 for a full bar; any text reports a
	 * failure and resets the position to 0.
	 */
	protected void notifyFinalize(String msg)
	{
		if (listeners == null)
			return ;

		for (SIINListener sl: listeners)
		{
			if (msg == null)
			{
				sl.onSynchronized();
				progressPos = 8;
				notify = "Sincronizado";
			}
			else
			{
				sl.onFail(msg);
				progressPos = 0;
				notify = "Falha na sincronização";
			}
		}
		notifyProgress();
	}

	/**
	 * A null key disables the module and any other key enables it, before listeners are told.
	 */
	protected void notifyEnable(String key)
	{
		if (key == null)
			setEnable(false);
		else
			setEnable(true);

		if (listeners == null)
			return ;

		for (SIINListener sl: listeners)
			sl.onEnable(key);
	}

	/**
	 * When listeners exist, waits 60 steps of idleTick each, publishing the count as progress;
	 * clearing alive ends the wait within one step, and an interrupt only cuts the current step
	 * short.
	 */
	protected void notifyIdle()
	{
		if (listeners == null)
			return ;

		for (SIINListener sl: listeners)
			sl.onIdle();

		for (int i = 0; i < 60 && alive; i++)
		{
			progressTotal = 60;
			progressPos = i;
			notify = null;	// Aviso para notifyProgress não mudar a notificação anterior.
			notifyProgress();
			try {
				Thread.sleep(idleTick);
			} catch (InterruptedException e) {}
		}
	}

//--------------------------------------------------------------------------------------------------------------
	protected void makeStatus(JSONObject jstatus, String msg)
	{
		// Seconds since the epoch; the same text is stored under both msg and notificacoes.
		long unixtime = new Date().getTime() / 1000L;
		jstatus.put("unixtime", unixtime);
		jstatus.put("msg", msg);
		jstatus.put("notificacoes", jstatus.get("msg"));
	}

	protected JSONArray getStatusDevices(IfpontoDB db, final JSONObject jdata)
	{
		final IfaceJSONIter iter = new IfaceJSONIter()
		{
			@Override
			public int perform(JSONObject jdev, Object[] pars, int [] c)
			{
				// Devices whose ativo field is "0" add nothing to the result.
				if (jdev.get("ativo").toString().equals("0"))
					return 0;

				IfpontoDB db = (IfpontoDB)pars[0];
				JSONArray res = (JSONArray)pars[1];

				String nro = jdev.get("nro").toString();

				JSONObject jstatus = new JSONObject();
				JSONArray jeventos = null;
				try
				{
					jstatus = (JSONObject)jdev.get("status");
				}
				catch (ClassCastException cce)
				{
					// Reached when the stored status is not a JSON object; a fresh status with
					// this text replaces it.
					String msg = "OFFLINE.";
					sendMessage(3, msg);

					jstatus = new JSONObject();
					makeStatus(jstatus, msg);
				}

				jstatus.put("codigo", jdev.get("codigo").toString());
				jstatus.put("nro", nro);

				int limit = Integer.parseInt(IfpontoDB.config.get("QTD_OFF_FILES").toString());

				// Models without AFD take their events from the event table.
				String modelo = jdev.get("modelo").toString();
				// If the model is in the list, events come from the event table; otherwise
				// jeventos stays null and the AFD query below is used.
				for (String m: Device.models_without_afd)
					if (modelo.equals(m))
						jeventos = db.getNotSyncEvents(Integer.parseInt(nro), limit);

				if (jeventos == null)
					jeventos = db.getNotSyncEventsAfd(Integer.parseInt(nro), limit);

				JSONArray jpessoas  = db.getNotSyncResults(Integer.parseInt(nro), limit);

				if (jeventos != null)
					jstatus.put("eventos", jeventos);
				if (jpessoas != null)
					jstatus.put("pessoas", jpessoas);

				res.add(jstatus);
				return 0;
			}
		};

		JSONArray res = new JSONArray();
		JSONArray devs = db.getDevices();

		if (devs == null)
			return new JSONArray();

		Util.jsonIter(devs, iter, new Object[]{db, res}, null);

		if ((res == null) || (res.size() < 1))
			return res;

		// Templates are not per device, so they are attached only to the first status entry; no
		// active devices means no templates are sent.
		JSONObject dev0 = (JSONObject)res.get(0);

		int limit = Integer.parseInt(IfpontoDB.config.get("QTD_OFF_FILES").toString());
		JSONArray jtemps = db.getNotSyncBios(limit);
		if ((jtemps != null) && (jtemps.size() > 0)) // Templates are sent with the first device.
			dev0.put("templates", jtemps);

		return res;
	}

	protected JSONObject processSIIN(IfpontoDB db)
	{
		final IfaceJSONIter iter = new IfaceJSONIter()
		{
			public int perform(JSONObject dev, Object[] pars, int [] c)
			{
				progressPos = 3;
				notify = "Atualiza eventos sincronizados";
				notifyProgress();
				if (dev.containsKey("eventos"))
					db.updateSyncEvents((JSONArray)dev.get("eventos"));

				progressPos = 4;
				notify = "Atualiza pessoas sincronizadas";
				notifyProgress();
				if (dev.containsKey("pessoas"))
					db.updateSyncResults((JSONArray)dev.get("pessoas"));

				progressPos = 5;
				notify = "Atualiza templates sincronizados";
				notifyProgress();
				if (dev.containsKey("templates"))
					db.updateSyncBios((JSONArray)dev.get("templates"));

				return 0;
			}
		};

		// Seconds since the epoch, used both in the posted form and to wrap the key.
		long now = new Date().getTime() / 1000L;
		JSONObject jdata = new JSONObject();
		JSONObject jinfo = Util.getInfo(androidContext);
		JSONArray devs = new JSONArray();

		String webhost = IfpontoDB.config.get("WEBHOST");
		String webport = IfpontoDB.config.get("WEBPORT");
		String clientid = IfpontoDB.config.get("CLIENTID");
		String siinpath = IfpontoDB.config.get("SIIN_PATH");
		String id = IfpontoDB.config.get("ID");
		String chave = IfpontoDB.config.get("CHAVE");
		String readers = IfpontoDB.config.get("READERS");
		String key = "";

		jdata.put("modulo", "SIIN");
		jdata.put("versao", Version.getFormatedText());
		jdata.put("info", jinfo);

		jinfo.put("READERS", readers);
		jinfo.put("CHAVE", chave);
		jinfo.put("CLIENTID", clientid);
		jinfo.put("ID", id);

		if ((chave == null) || (chave.equals(""))) // Request for KEY.
		{
			// Without a stored key, the key is the CLIENTID text after its first slash, e.g.
			// "abc/xyz" gives "xyz"; devs stays empty, so the sync marking at the end does
			// nothing.
			int i = clientid.indexOf("/");
			key = clientid.substring(i + 1);
		}
		else
		{
			devs = getStatusDevices(db, jdata);
			jdata.put("equipamentos", devs);

			// The key is wrapped with two bytes taken from the current time.
			key = String.format("%02X%s%02X", ((now >> 16) & 0xFF), chave, ((now >> 8) & 0xFF));
		}

		byte[] dados = Util.processRC4(1, key, jdata.toString().getBytes());
		// A null result is reported as a likely invalid key and returns null, which run treats as
		// a communication failure.
		if (dados == null)
		{
			sendMessage(2, "Possível chave inválida - verificar CLIENTID");
			return null;
		}

		String[] post = new String[] {"unixtime", ""+now, "dados", Util.byte2base64(dados)};
		String query = clientid + "/db/" + siinpath;

		if (! readers.equals("")) // Restrict the request to the configured readers.
			query += "?nros=%5B" + readers + "%5D";

		URL url = Util.getURL("https", webhost, webport, query);
		sendMessage(5, "JSON Request: "+jdata.toString());
		sendMessage(5, "HOST: " + url.toString());

		String resp = null;
		JSONObject jresp = null;

		progressPos = 2;
		notify = "Envia requisição ao sistema";
		notifyProgress();
		String b64 = Util.sendFORM(this, url, post);
		if (b64 == null)
		{
			sendMessage(1, "Erro ao tentar acessar servidor.", IFPONTO_config.ERRO_COMUNICACAO);
			return null;
		}

		// A reply starting with '{' is used as plain JSON; anything else is base64-decoded and
		// processed with the same key.
		if (b64.charAt(0) == '{') // Checking if server is not doing the ciph.
		{
			resp = b64;
		}
		else
		{
			byte[] cipher = Util.base642byte(b64);
			resp = new String(Util.processRC4(2, key, cipher));
		}

		try
		{
			JSONParser parser = new JSONParser();
			jresp = (JSONObject)parser.parse(resp);
		}
		catch(ParseException pe)
		{
			// On a parse failure jresp stays null and null is returned.
			sendMessage(2, "Servidor não está respondendo adequadamente - Verifique o nome do sistema CLIENTID.");
			sendMessage(2, "Falha ao tentar abrir JSON:");
			sendMessage(2, resp);
		}

		// Sent data is marked as synchronized only when the server accepted it.
		if (jresp != null && String.valueOf(jresp.get("erro")).equals("0"))
			Util.jsonIter(devs, iter, null, null);

		return jresp;
	}

	protected boolean processResponse(IfpontoDB db, JSONObject jdata)
	{
		if (! jdata.containsKey("erro"))
		{
			notifyFinalize("Serviço Indisponível. (1)");
			return false;
		}

		try
		{
			int err = Integer.parseInt(jdata.get("erro").toString());

			// erro 0 enables with the stored key and erro 1 disables; other nonzero codes leave
			// the enabled flag unchanged.
			if (err == 0)
				notifyEnable(IfpontoDB.config.get("CHAVE").toString());
			else
				if (err == 1)
					notifyEnable(null);

			if (err != 0)
			{
				if (jdata.containsKey("msg"))
				{
					notifyFinalize(jdata.get("msg").toString());
					// Clearing CHAVE makes the next pass send the key request instead of device
					// data.
					IfpontoDB.config.put("CHAVE", ""); // Recria chave.
					Getopts.saveIniFile(IfpontoDB.config, IfpontoDB.INIFILE);
					return false;
				}
				notifyFinalize("Serviço indisponível. (2)");
				return false;
			}

			// A key request reply carries the new key in id; it is saved to the ini file before
			// listeners are enabled with it.
			if (jdata.containsKey("id")) // Response from KEY request.
			{
				String key = jdata.get("id").toString();
				IfpontoDB.config.put("CHAVE", key);
				Getopts.saveIniFile(IfpontoDB.config, IfpontoDB.INIFILE);
				notifyEnable(key);
				return true;
			}

			if (! jdata.containsKey("equipamentos"))
				return true;

			progressPos = 7;
			notify = "Atualizando banco de dados";
			notifyProgress();
			db.updateDevices((JSONArray)jdata.get("equipamentos"));
		}
		catch (IOException ioe)
		{
			// A save failure is only logged and falls through to return true.
			sendMessage(2, "Falha ao tentar salvar: " + IfpontoDB.INIFILE);
		}
		catch (NumberFormatException nfe)
		{
			sendMessage(2, "Erro interno.");
			return false;
		}
		return true;
	}

	@Override
	public void run()
	{
		alive = true;
		notifyLoop(alive);
			
		// The instance registers itself as an observer when fewer than two observers are
		// registered.
		if (observers.length < 2)
			addObserver(this);

		while (alive)
		{
			progressTotal = 8;
			progressPos = 1;
			notify = "Inicia loop";
			notifyProgress();

			JSONObject jdata = processSIIN(idb);
			if (jdata != null)
			{
				sendMessage(5, "Resp: " + jdata.toString());
				sendMessage(5, "Marca todos os equipamentos como inativos.");
				// Every device is marked inactive whenever a reply was parsed, before
				// processResponse examines erro.
				idb.disableDevices();
				
				progressPos = 6;
				notify = "Processando resposta do sistema";
				notifyProgress();

				// When processResponse returns false, listeners get this generic failure after any
				// specific message it already sent.
				if (processResponse(idb, jdata))
					notifyFinalize(null); // Request sucess!
				else
					notifyFinalize("Falha sincronização.");
			}
			else
				notifyFinalize("Falha comunicação com o sistema.");

			// Each pass ends with the idle wait, so passes are spaced by about 60 times idleTick
			// when listeners exist.
			notifyIdle();
			progressPos = 0;
			notify = "Fim do loop";
			notifyProgress();
		}
		// alive is false here, so listeners receive onStop and a reset progress.
		notifyLoop(alive);
	}

// ----------------------------------------------------------------------

	public <T> Thread call(T ctx, ConcurrentListener<T> cl, String[] args)
	{
		return concurrentCall(ctx, cl, args);
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	/**
	 * Does nothing while the loop thread is running; otherwise a new thread is started, so the
	 * loop can restart after a stop.
	 */
	public void startSIINLoop()
	{
		if ((thread != null) && thread.isAlive())
			return ;
		thread = new Thread(this, "SIIN");
		thread.start();
	}

	public void stopSIINLoop()
	{
		// The loop finishes its current pass or idle step before exiting.
		alive = false;
	}

	/**
	 * Copies only those of the four configuration keys that are present, placing them at the top
	 * level of the object.
	 */
	public static final JSONObject getInfo(String modulo, HashMap<String, String> conf, Object androidContext)
	{
		JSONObject jdata = new JSONObject();
		JSONObject jinfo = Util.getInfo(androidContext);
		String[] keys = {"READERS", "CHAVE", "CLIENTID", "ID"};

		for (String key: keys)
			if (conf.containsKey(key))
				jdata.put(key, conf.get(key));

		jdata.put("modulo", modulo);
		jdata.put("versao", Version.getFormatedText());
		jdata.put("info", jinfo);
		return jdata;
	}

}
