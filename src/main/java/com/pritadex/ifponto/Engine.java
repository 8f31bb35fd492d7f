/*
 * Runs the devices of a database from one shared engine. initDevices turns device rows into Device
 * objects in the static devices array. startDevice and startAllDevices launch each device's loop
 * and keep its thread at the same index in threads, registering the engine itself as a listener of
 * every loop. The listener callbacks write collected events, biometrics and pending-user results
 * back through IfpontoDB, and record a status JSON both in a file and in the database. Because
 * devices and threads are static, lookups by codigo and the callbacks all work on the set that the
 * last initDevices built.
 */
package com.pritadex.ifponto;

import com.pritadex.utils.ConcurrentListener;
import com.pritadex.utils.IfaceJSONIter;
import com.pritadex.utils.Observer;
import com.pritadex.utils.Producer;
import com.pritadex.utils.Util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class Engine extends Producer implements DeviceListener, VirtualEngine {

    private static Engine engine = null;

    protected static Device[] devices = null;
    protected static Thread[] threads = null;
    
    protected final Observer observer;

    protected IfpontoDB idb = null;

    /**
     * Later calls return the first instance and ignore their arguments.
     */
    final static public Engine getInstance(final String[] args, final IfpontoDB db, final Observer obs) {
        if (engine!=null)
            return engine;
        engine = new Engine(args, db, obs);
        return engine;
    }

    private Engine(final String[] args, final IfpontoDB db, final Observer obs) {
        super(obs);
        observer = obs;        
        idb = db;
    }

    /**
     * Starts every active device of the database: args are KEY VALUE pairs as IfpontoDB.init takes
     * them (e.g. DB conf/ifponto.db LOOP 50). The device loops run until the program is stopped.
     */
    public static void main(final String[] args) {
        // Prints each message as simple class name, level and text separated by '|', with an empty
        // name when no producer is given.
        final Observer obs = new Observer() {
            @Override
            public void onMessage(final Producer p, final int level, final String msg) {
                onMessage(p, level, msg, 0);
            }
            @Override
            public void onMessage(final Producer p, final int level, final String msg, final int code) {
                println((p==null ? "" : p.getClass().getSimpleName())+"|"+level+"|"+msg);
            }
        };
        final IfpontoDB db = new IfpontoDB(args, obs);
        db.init(args, obs);
        if (!db.open(obs))
            System.exit(1);
        final Engine e = getInstance(args, db, obs);
        e.initDevices(e.getDBDevices());
        e.startAllDevices(obs, null);
    }

    /**
     * Searches linearly, comparing codigo as a string. Null slots, which initDevices leaves for
     * skipped rows, are passed over. -1 means the code was not found or no devices are loaded.
     */
    protected int getDeviceIndex(final String codigo) {
        if (devices==null)
            return -1;
        for (int i=0;i<devices.length;i++) {
            final Device dev = devices[i];
            if (dev==null)
                continue;
            if (dev.codigo.equals(codigo))
                return i;
        }
        return -1;
    }
    protected Device getDevice(final int codigo) {
        final int i = getDeviceIndex(codigo+"");
        if (i<0)
            return null;
        return devices[i];
    }
    @Override
    public<T> Thread call(final T context,final ConcurrentListener<T> cl, final String[] args) {
        return concurrentCall(context, cl, args);
    }

    @Override
    public int initDevices(final JSONArray devs) {
        final IfaceJSONIter iter = new IfaceJSONIter() {
            @Override
            public int perform(final JSONObject jdev, final Object[] pars, final int[] c) {
                String nro = "";
                String centralizador = "0";
                final String centralizadores = (String)pars[0];
                // Rows with ativo "0" are skipped without taking a slot. Accepted devices
                // therefore fill devices from index 0, and unused slots at the end stay null.
                if (jdev.containsKey("ativo") && jdev.get("ativo").toString().equals("0"))
                    return 0;
                if (jdev.containsKey("nro"))
                    nro = jdev.get("nro").toString();
                // CENTRALIZADORES is a comma list of device numbers, each compared after trimming.
                // With "3, 7", a device whose nro is "7" is flagged "1" and any other device "0".
                if (centralizadores.length()>0) {
                    for (String n : centralizadores.split(",")) {
                        if (nro.equals(n.trim())) {
                            centralizador = "1";
                            break;
                        }
                    }
                }
                // Global config entries overwrite row fields with the same name. centralizador is
                // put afterwards, so the computed flag wins.
                jdev.putAll(IfpontoDB.config);
                jdev.put("centralizador", centralizador);
                final Device dev = Device.getNewDevice(jdev);
                if (dev==null) {
                    sendMessage(3, "Falha configuração: "+jdev.toString());
                    return 0;
                }
                // A stored nsr is parsed as the resume point, and a non-numeric one throws
                // NumberFormatException. A row without one starts at 1.
                if (jdev.containsKey("nsr") && jdev.get("nsr")!=null) {
                  	dev.currentNSR = Integer.parseInt(jdev.get("nsr").toString());
                } else {
                	dev.currentNSR = 1;
                }
                devices[c[0]]=dev;
                c[0]++;
                return 0;
            }
        };

        if (devs==null)
            return 0;
        // Reloading is refused with -1 while any current device is alive, so running loops keep
        // their slots. Otherwise the arrays are sized for every row, active or not.
        if (devices!=null) {
            for (final Device d : devices)
                if (d!=null && d.isAlive())
                    return -1;
        }
        final int n = devs.size();
        devices = new Device[n];
        threads = new Thread[n];

        final String centralizadores = IfpontoDB.config.get("CENTRALIZADORES");
        final int[] count = new int[]{0};
        Util.jsonIter(devs, iter, new Object[]{centralizadores}, count);

        return count[0];
    }
    @Override
    public int startAllDevices(final Observer obs, final DeviceListener dl) {
        int c = 0;
        if (devices==null)
            return 0;
        for (Device dev : devices) {
            if (dev==null || dev.isAlive())
                continue;
            // Devices already alive are left alone and not counted. Each started device resumes
            // from its currentNSR.
            startDevice(dev.getCodigo(), obs, dl, dev.currentNSR);
            c++;
        }
        return c;
    }
    @Override
    public void stopAllDevices() {
        if (devices==null)
            return;
        for (Device dev : devices) {
            if (dev!=null)
                stopDevice(dev.getCodigo());
        }
    }
    @Override
    public boolean startDevice(final int codigo, final Observer obs, final DeviceListener dl, final int nsr) {
        final int i = getDeviceIndex(codigo+"");
        if (i<0)
            return false;
        final Device dev = devices[i];
        if (dev==null)
            return false;
        final Observer[] obss = new Observer[]{obs};
        // The engine itself is always passed as a listener, next to dl, which may be null.
        final DeviceListener[] listeners = new DeviceListener[]{this, dl};
        threads[i] = dev.startLoop(this,obss, listeners, nsr);
        return true;
    }
    @Override
    public boolean stopDevice(final int codigo) {
        final Device dev = getDevice(codigo);
        if (dev==null)
            return false;
        dev.stopLoop();
        return true;
    }
    @Override
    public JSONArray getDeviceUsers(final String codigo) {
        final int i = getDeviceIndex(codigo);
        if (i<0) {
            sendMessage(2, "Codigo não cadastrado: "+codigo);
            return null;
        }
        final Device dev = devices[i];
        // Reading users is refused while the device is alive. Otherwise the calling thread is
        // recorded in dev.thread and threads[i] for the length of the call. Both are cleared in
        // finally, even if getUsers throws.
        if (dev.isAlive()) {
            dev.sendMessage(3, "Dispositivo em processamento.");
            return null;
        }
        Engine.threads[i] = dev.thread = Thread.currentThread();
        try {
            return dev.getUsers();
        } finally {
            dev.thread = null;
            Engine.threads[i] = null;
        }
    }
    @Override
    public JSONArray getDBUsers(String nro) {
        return idb.getDeviceUsers(nro);
    }
    @Override
    public JSONArray getDBEvents(String nro, int limit) {
    	return idb.getLastEvents(nro,limit);
    }
    @Override
    public JSONArray getDBDevices() {
    	return idb.getDevices();
    }
    @Override
    public JSONArray getDBPendingUsers(String codigo, int limit) {
    	return idb.getPendingUsers(codigo, limit);
    }
    @Override
    public int getDBNsr(final String nro) {
        // nro must be numeric, or Integer.parseInt throws. When no row with a codigo is found, 1
        // is returned as the starting NSR.
        final JSONArray dev = idb.getDeviceByNro(Integer.parseInt(nro));
        if (dev==null || dev.size()<1 || !((JSONObject)dev.get(0)).containsKey("codigo")) {
            sendMessage(3, "Device não encontrado no banco de dados.");
            return 1;
        }
        final String codigo = ((JSONObject)dev.get(0)).get("codigo").toString();
        return idb.getNsr(codigo);

    }
    @Override
    public void setDBNsr(final String nro, final int nsr) {
        final JSONArray dev = idb.getDeviceByNro(Integer.parseInt(nro));
        if (dev==null || dev.size()<1 || !((JSONObject)dev.get(0)).containsKey("codigo")) {
            sendMessage(3, "Device não encontrado no banco de dados.");
            return;
        }
        final String codigo = ((JSONObject)dev.get(0)).get("codigo").toString();
        // The NSR is stored as a string under the row's codigo. An unknown nro only produces a
        // message.
        idb.updateNsr(codigo, Integer.toString(nsr));
        return;
    }
    @Override
    public long getDBLastTimeStamp(final String nro) {
    	JSONArray dev = idb.getDeviceByNro(Integer.parseInt(nro));
        final String codigo;
        JSONArray lastEvent = null;
        Date date = null;
    	if(dev==null || dev.size()<1 || !((JSONObject)dev.get(0)).containsKey("codigo")){
    		sendMessage(3, "Device não encontrado no banco de dados.");
    		return 0;
    	}
    	codigo = ((JSONObject)dev.get(0)).get("codigo").toString();
    	lastEvent = idb.getLastEventByNro(nro);
    	if(lastEvent!=null && lastEvent.size()>=1){
    		try {
    			// Returns the last event's datahora, read as yyyy-MM-dd HH:mm:ss in the default
    			// time zone, as epoch milliseconds. 0 means no device, no event or a parse
    			// failure.
    			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		        String datahora = ((JSONObject)lastEvent.get(0)).get("datahora").toString();
    			date = formatter.parse(datahora);
		    } catch (Exception e) {
		        return 0;
		    }
    		return date.getTime();
    	}    	
    	return 0;
    }
    protected JSONObject makeStatus(final Device dev, final String msg, boolean reached){
        // Writes the status to status_<nro>.json under the device's log path. It holds unixtime in
        // seconds, msg copied into notificacoes, ultimo_nsr from currentNSR, and ultimo_contato
        // only when reached is true. A failed write is only reported, and the object is still
        // returned for the database.
        final String filename = dev.path_log+File.separator+"status_"+dev.nro+".json";
        final JSONObject jstatus = new JSONObject();
        final long unixtime = new java.util.Date().getTime()/1000;
        jstatus.put("unixtime",   unixtime);
        jstatus.put("msg",        msg);
        jstatus.put("notificacoes", jstatus.get("msg"));
        jstatus.put("ultimo_nsr", dev.currentNSR);
        if(reached)
        	jstatus.put("ultimo_contato", unixtime);
        try (final FileWriter file = new FileWriter(filename)) {
            file.write(jstatus.toJSONString());
        } catch (IOException ioe) {
            sendMessage(3, "Erro ao tentar salvar arquivo: "+filename);
        }
        return jstatus;
    }
    /**
     * The start, stop, clock and per-user callbacks do nothing here.
     */
    @Override
    public void onStart(JSONObject dev) {
	}
    @Override
	public void onStop(JSONObject dev) {
	}
    @Override
    public void onGetTime(JSONObject dev, Date date) {
	}
    @Override
	public void onSetTime(JSONObject dev, int timediff) {
	}
	@Override
    public void onSendUser(final JSONObject dev, final JSONObject user, final JSONObject res, final int pos, final int total) {

	}
	@Override
    public void onGetBio(final JSONObject dev,JSONObject userBios, int pos, int total) {
		String codigo = dev.get("codigo").toString();
        final Device device = Engine.this.getDevice(Integer.parseInt(codigo));
        if (Engine.devices==null){
        	return;
        }


		// Stores the batch of biometrics and marks the device as reached, with a status saying
		// biometrics are being collected.
		idb.updateBio(userBios, false);    
		String msg = "Coletando biometrias...";    
        JSONObject jstatus = makeStatus(device, msg, true);		
    	idb.updateStatus(dev.get("codigo").toString(), jstatus);    	
	}

	@Override
	public void onEvents(final JSONObject dev, final JSONArray offs) {
		// Reopens the database with the shared Android context and drops the batch if that fails.
		if (!idb.open(Producer.androidContext, observer)){
			return;
		}
		
		String codigo = dev.get("codigo").toString();
        // updateOffs stores the records and returns an NSR. Only a positive value that differs
        // from the device's currentNSR triggers the repositioning below.
        int nsr = idb.updateOffs(codigo, offs);
        final Device device = Engine.this.getDevice(Integer.parseInt(codigo));
        
        //Caso o NSR chegue divergente, posiciona corretamente
        if(nsr>0 && nsr!=device.currentNSR){
        	device.currentNSR = nsr;
        	JSONArray resEvent = idb.getEventByNsr(device.nro, Integer.toString(nsr));
        	//Caso o NSR ja exista na base, reverte a sincronizacao a partir dele
        	if(resEvent!=null && resEvent.size()>0){
        		idb.rollbackSyncEventsFromNsr(device.nro, Integer.toString(nsr));
        	}
        }
        
		// The status is refreshed only when more than one record arrived, so a batch of one record
		// or none leaves the previous status in place.
		if(offs != null && offs.size()>1){
			String msg = "Coletando registros...";
        	JSONObject jstatus = makeStatus(device, msg, true);
        	idb.updateStatus(dev.get("codigo").toString(), jstatus);
		}
		
	}


    @Override
    public void onFinalize(JSONObject dev, boolean online, JSONArray users, JSONArray res) {
    	if (!idb.open(Producer.androidContext, observer)){
			return;
		}
    	final String codigo = dev.get("codigo").toString();
        final Device device = Engine.this.getDevice(Integer.parseInt(codigo));
        if (Engine.devices==null)
            return;
        String msg = "";
        boolean reached = false;
        // Online, the results are saved against the pending users. Offline, a msg already set in
        // dev marks the device as reached and becomes the status text. Without one, the generic
        // failure text is used and reached stays false. In both offline cases the batch's users
        // are rolled back to pending.
        if(online){
        	reached = true;
        	msg = "ONLINE";
        	idb.updatePendingUsers(dev.get("codigo").toString(), res);
        }else{
        	if(!dev.containsKey("msg")){
        		dev.put("msg", "Falha comunicacao...");
        	}else{
        		reached = true;
        	}
        	msg = dev.get("msg").toString();
        	idb.rollbackPendingUsers(users);        	
        }
        // In both cases, users still marked as processing for this codigo are also rolled back to
        // pending.
        JSONArray interruptedUsers = idb.getProcessingUsers(codigo);
        if(interruptedUsers != null && interruptedUsers.size()>0){
        	idb.rollbackPendingUsers(interruptedUsers);
        }
        
        JSONObject jstatus = makeStatus(device, msg, reached);
        
		idb.updateStatus(dev.get("codigo").toString(), jstatus);
    }
}
