package com.pritadex.ifponto;

import com.pritadex.utils.Observer;
import com.pritadex.utils.Producer;
import com.pritadex.utils.Util;

import java.awt.image.BufferedImage;
import java.util.Date;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * A time clock or access device. The config given to the constructor (device row, its config
 * keys, the global settings and centralizador) is kept as the same object in config. startLoop
 * runs the polling loop on a thread of its own.
 */
public abstract class Device extends Producer {

    // Result codes of the drivers, with IFPONTO_config's values.
    public static final int OK = IFPONTO_config.OK;
    public static final int PARAMETRO_INVALIDO = IFPONTO_config.PARAMETRO_INVALIDO;
    public static final int PIS_INVALIDO = IFPONTO_config.PIS_INVALIDO;
    public static final int FALTA_PARAMETRO = IFPONTO_config.FALTA_PARAMETRO;
    public static final int FALTA_PARAMETRO_CRACHA = IFPONTO_config.FALTA_PARAMETRO_CRACHA;
    public static final int FALTA_PARAMETRO_PIS = IFPONTO_config.FALTA_PARAMETRO_PIS;
    public static final int BIO_NAO_ENCONTRADA = IFPONTO_config.BIO_NAO_ENCONTRADA;
    public static final int ERRO_COMUNICACAO = IFPONTO_config.ERRO_COMUNICACAO;
    public static final int ERRO_INSERT_PIS = IFPONTO_config.ERRO_INSERT_PIS;
    public static final int ERRO_INSERT_BIO = IFPONTO_config.ERRO_INSERT_BIO;
    public static final int ERRO_DELETE = IFPONTO_config.ERRO_DELETE;
    public static final int ERRO_GET_USERS = IFPONTO_config.ERRO_GET_USERS;

    /** modelo values whose events carry no "afd" line. */
    public static final String[] models_without_afd = {"IDAccess", "idface", "ZK", "Dahua"};
    /** Driver classes of this package that a modelo may name (case-insensitive). */
    static final String[] DRIVERS = {"IDClass", "IDAccess", "Hexa2", "HexaAdv", "ZK", "Dahua",
                                     "DummyDevice", "PrimmeSF", "RPCDevice"};
    /** Largest side, in pixels, of a photo sent to a device. */
    static final int PHOTO_MAX_SIDE = 640;

    public JSONObject config;
    public String codigo, nro, ip, port, modelo, path_log;
    /** Port of the local driver process (config "dev_port"), for RPCDevice. */
    public int dev_port;
    /** Last NSR stored; the next record to fetch is getNsr(). */
    public int currentNSR = 1;
    /** Time of the last event stored, epoch ms (0 without events). */
    public long lastTimeStamp = 0;
    public Thread thread = null;

    private VirtualEngine vengine = null;
    private DeviceListener[] devListeners = new DeviceListener[0];
    private volatile boolean stopping = false;
    private final Object pause = new Object();

    public Device(final JSONObject c) {
        // The cast selects Producer's Observer constructor, so the device starts with no observer;
        // startLoop adds them.
        super((Observer)null);
        config = c;
        codigo = getString("codigo", null);
        nro = getString("nro", null);
        modelo = getString("modelo", null);
        path_log = getString("PATH_LOG", "log");
        // VERBOSITY keeps the inherited verbosity when it is absent or not a number.
        verbosity = getInt("VERBOSITY", verbosity);
        readPorts();
    }

    /** Ports are read again at startLoop: a subclass may default "porta" after this constructor. */
    private void readPorts() {
        ip = getString("ip", null);
        port = getString("porta", null);
        dev_port = getInt("dev_port", 0);
    }
    protected String getString(final String key, final String def) {
        // Without a config, every key reads as its default.
        final Object o = config==null ? null : config.get(key);
        return o==null ? def : o.toString();
    }
    protected int getInt(final String key, final int def) {
        try {
            // A missing key becomes "", which fails to parse and yields def. Surrounding spaces
            // are allowed, so " 30 " gives 30.
            return Integer.parseInt(getString(key, "").trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public abstract void getInfo(JSONObject info);
    /** @return the device's clock, or null when it cannot be reached. */
    public abstract Date getTime();
    /** Sets the device's clock to now plus timediff hours. */
    public abstract boolean setTime(int timediff);
    public abstract JSONArray getUsers();
    /** Appends the events from getNsr() on to offs. */
    public abstract int getEvents(JSONArray offs);
    public abstract int sendUsers(JSONArray users, JSONArray results);
    public abstract int sendBio(JSONArray users, JSONArray results);
    public abstract int getBio(JSONArray users);

    /** The device's users with the biometrics read from it, or null when they cannot be read. */
    public JSONArray getBioList() {
        final JSONArray users = getUsers();
        if (users!=null)
            getBio(users);
        return users;
    }

    /** Seconds to pause at the end of an iteration (negative: no pause); LOOP by default. */
    protected int getEndIterDelay() {
        // A LOOP of 50 means 50 s between iterations; a value that is not a number also gives 50.
        return getInt("LOOP", 50);
    }

    public int getCodigo() {
        // Throws NumberFormatException when codigo is absent or not a number.
        return Integer.parseInt(codigo);
    }
    /** The next NSR to fetch. */
    public int getNsr() {
        // With currentNSR 1, the next record fetched is NSR 2.
        return currentNSR+1;
    }

    /** Raw templates of that vendor, decoded by their "encode" (hex or b64), or null when none. */
    public byte[][] getTemplates(final JSONArray templates, final String vendor) {
        if (templates==null)
            return null;
        final java.util.ArrayList<byte[]> out = new java.util.ArrayList<byte[]>();
        for (final Object o : templates) {
            final JSONObject t = (JSONObject)o;
            // vendor must not be null, and each element must be a JSONObject. Entries of another
            // vendor or without a template are skipped.
            if (!vendor.equals(String.valueOf(t.get("vendor"))) || t.get("template")==null)
                continue;
            final String tmp = t.get("template").toString();
            // Any encode other than "hex", including none, is read as base64.
            final byte[] b = "hex".equals(t.get("encode")) ? Util.hex2byte(tmp) : Util.base642byte(tmp);
            if (b!=null && b.length>0)
                out.add(b);
        }
        // An empty result is returned as null, never as an empty array.
        return out.isEmpty() ? null : out.toArray(new byte[0][]);
    }

    /** Text of one result, e.g. "inclusao: Ok" or "exclusao: Falha ao tentar excluir (700)". */
    public String makeResultMsg(final JSONObject juser, final String action, final int ret) {
        return action+": "+IFPONTO_config.getMsg(ret)+(ret==OK ? "" : " ("+ret+")");
    }

    /** Appends {cod, status, cod_error} to res and tells the listeners. */
    public void addResult(final JSONObject juser, final JSONArray res, final String msg, final int ret,
                          final int pos, final int total) {
        final JSONObject r = new JSONObject();
        // "cod" is copied only when the user has it; status and cod_error are always set.
        if (juser.get("cod")!=null)
            r.put("cod", juser.get("cod"));
        r.put("status", msg);
        r.put("cod_error", ret);
        res.add(r);
        // Listeners see the entry only after it is in res.
        for (final DeviceListener l : devListeners)
            if (l!=null)
                l.onSendUser(config, juser, r, pos, total);
    }

    /** Name of the first key of IFPONTO_config.IDs that the user has, or null. */
    public static String getID(final JSONObject user) {
        // The order of IFPONTO_config.IDs sets the priority when a user carries several of these
        // keys.
        for (final String k : IFPONTO_config.IDs)
            if (user.containsKey(k))
                return k;
        return null;
    }

    /** Driver of the device's modelo (a class of this package, or "idface" for IDAccess); null if unknown. */
    public static Device getNewDevice(final JSONObject jdev) {
        final Object m = jdev.get("modelo");
        if (m==null)
            return null;
        // The match is case-insensitive, but the class loaded is named as DRIVERS spells it.
        final String name = m.toString().equalsIgnoreCase("idface") ? "IDAccess" : m.toString();
        for (final String d : DRIVERS) {
            if (!d.equalsIgnoreCase(name))
                continue;
            try {
                // Each driver needs a public constructor taking a JSONObject. A failure to load or
                // build it yields null, including an exception thrown by that constructor.
                return (Device)Class.forName(Device.class.getPackage().getName()+"."+d)
                    .getConstructor(JSONObject.class).newInstance(jdev);
            } catch (ReflectiveOperationException e) {
                return null;
            }
        }
        return null;
    }

    /** Base64 jpg scaled down to at most PHOTO_MAX_SIDE pixels a side; null if it is no image. */
    public static String resizePhotoTemplate(final String b64jpg) {
        final byte[] data = b64jpg==null ? null : Util.base642byte(b64jpg);
        final BufferedImage img = data==null ? null : Util.byte2bufferedImage(data);
        if (img==null)
            return null;
        // For a 1280x960 photo, the side is 1280 and the factor passed is 100.0*640/1280 = 50.0.
        final int side = Math.max(img.getWidth(), img.getHeight());
        // A photo that is small enough is returned as the same string, not re-encoded.
        if (side<=PHOTO_MAX_SIDE)
            return b64jpg;
        final byte[] out = Util.bufferedImage2byte(
            Util.resizeImage(img, "jpg", 100.0*PHOTO_MAX_SIDE/side), "jpg");
        return out==null ? null : Util.byte2base64(out);
    }

    /** Card number to device code, the same encoding as ControlID's. */
    public static long convertRFID_nominal2code(final String nominal) {
        return ControlID.convertRFID_nominal2code(nominal);
    }

    /**
     * Starts the loop on a new thread, kept in thread and returned. The observers are added, the
     * listeners are called in their order (nulls skipped), and nsr becomes currentNSR.
     */
    public Thread startLoop(final VirtualEngine ve, final Observer[] obss, final DeviceListener[] listeners, final int nsr) {
        // Observers already registered are not added again, so startLoop may be called more than
        // once with the same array.
        if (obss!=null)
            for (final Observer o : obss)
                if (o!=null && !java.util.Arrays.asList(observers).contains(o))
                    addObserver(o);
        vengine = ve;
        devListeners = listeners==null ? new DeviceListener[0] : listeners;
        currentNSR = nsr;
        readPorts();
        // Cleared so that a device stopped before can be started again.
        stopping = false;
        thread = new Thread(this::loop, "device-"+codigo);
        thread.start();
        return thread;
    }

    /** Ends the loop after the current step; a pause ends at once. */
    public void stopLoop() {
        // The flag is set before the notify, so the woken loop sees it when it rechecks its
        // condition.
        stopping = true;
        synchronized (pause) {
            pause.notifyAll();
        }
    }

    public boolean isAlive() {
        // Read once, so a concurrent startLoop cannot swap the thread between the null check and
        // isAlive.
        final Thread t = thread;
        return t!=null && t.isAlive();
    }

    private void loop() {
        final JSONObject dev = config;
        // A listener throwing here is not caught: the thread ends before the loop and onStop is
        // never called.
        for (final DeviceListener l : devListeners)
            if (l!=null)
                l.onStart(dev);
        while (!stopping) {
            JSONArray users = null;
            final JSONArray res = new JSONArray();
            boolean online = false;
            try {
                // config is handed to the listeners as dev, so the "msg" left by the previous
                // iteration is dropped before the steps run.
                config.remove("msg");
                final Date date = getTime();
                // Only the clock read decides whether the device counts as online for this
                // iteration.
                online = date!=null;
                for (final DeviceListener l : devListeners)
                    if (l!=null)
                        l.onGetTime(dev, date);
                if (getString("SYNCTIME", "").equals("1")) {
                    // "timediff" takes precedence over "TIMEDIFF"; without either, the offset is 0
                    // hours.
                    final int td = getInt("timediff", getInt("TIMEDIFF", 0));
                    if (setTime(td))
                        for (final DeviceListener l : devListeners)
                            if (l!=null)
                                l.onSetTime(dev, td);
                }
                // startLoop must have been given a VirtualEngine. With a null one, each iteration
                // fails here and goes to the catch below.
                lastTimeStamp = vengine.getDBLastTimeStamp(nro);
                final JSONArray offs = new JSONArray();
                // Events are fetched even when getTime failed.
                getEvents(offs);
                for (final DeviceListener l : devListeners)
                    if (l!=null)
                        l.onEvents(dev, offs);
                if (online) {
                    // Users are only sent while the device is online; QTD_SEND_USERS defaults to
                    // 30.
                    users = vengine.getDBPendingUsers(codigo, getInt("QTD_SEND_USERS", 30));
                    if (users!=null) {
                        sendUsers(users, res);
                        sendBio(users, res);
                    }
                }
                if (online && users!=null && getString("centralizador", "0").equals("1"))
                    collectBio(dev, users);
            } catch (RuntimeException e) {
                // Any failing step marks the iteration offline and is reported, and the loop goes
                // on.
                online = false;
                sendMessage(2, "Falha no dispositivo "+codigo+": "+e);
            }
            try {
                // onFinalize runs every iteration, after a failure too. A listener that throws
                // skips the remaining onFinalize calls of this round but does not end the loop.
                for (final DeviceListener l : devListeners)
                    if (l!=null)
                        l.onFinalize(dev, online, users, res);
            } catch (RuntimeException e) {
                sendMessage(2, "Falha ao finalizar "+codigo+": "+e);
            }
            // A negative delay puts end in the past, so the wait below is skipped; LOOP 50 gives
            // 50 000 ms.
            final long end = System.currentTimeMillis()+1000L*getEndIterDelay();
            synchronized (pause) {
                // The remaining time is recomputed after each wake-up, since wait can return
                // early.
                for (long w; !stopping && (w = end-System.currentTimeMillis())>0; ) {
                    try {
                        pause.wait(w);
                    } catch (InterruptedException e) {
                        // An interrupt ends the loop just as stopLoop does.
                        stopping = true;
                    }
                }
            }
        }
        for (final DeviceListener l : devListeners)
            if (l!=null)
                l.onStop(dev);
    }

    /** Reads the users' biometrics from the device; each user that got templates goes to onGetBio. */
    private void collectBio(final JSONObject dev, final JSONArray users) {
        // The copies are shallow and carry no templates. Only templates read from the device reach
        // onGetBio, and the pending users keep their own.
        final JSONArray copies = new JSONArray();
        for (final Object u : users) {
            final JSONObject c = new JSONObject((JSONObject)u);
            c.remove("templates");
            copies.add(c);
        }
        getBio(copies);
        for (int i=0;i<copies.size();i++) {
            final Object t = ((JSONObject)copies.get(i)).get("templates");
            // Users that got no templates are skipped. The position passed is the index among all
            // copies, and the total counts them all.
            if (t instanceof JSONArray && !((JSONArray)t).isEmpty())
                for (final DeviceListener l : devListeners)
                    if (l!=null)
                        l.onGetBio(dev, (JSONObject)copies.get(i), i, copies.size());
        }
    }
}
