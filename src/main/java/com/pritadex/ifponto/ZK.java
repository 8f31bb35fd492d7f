/*
 * Runs a small HTTP server that terminals connect to, and turns device operations into text
 * commands queued per device. Each connection is read on its own thread by httpClient, parsed by
 * handler, matched to a registered ZK instance by serial number or IP, and answered by respond,
 * which hands out queued commands and stores uploaded rows in that instance's queues. The public
 * device methods register the instance in the static listeners array, queue commands with addCmd,
 * then block in waitData until every command is confirmed and every data packet has arrived, or
 * the timeout passes. The server thread, port and listener array are static and shared by all
 * instances, while the queues, session and progress fields belong to each instance and are touched
 * by both the HTTP threads and the caller.
 */
package com.pritadex.ifponto;

import com.pritadex.utils.IfaceJSONIter;
import com.pritadex.utils.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class ZK extends DeviceExtended<Object> {

  /**
   * Status line and fixed headers only, with no blank line; respond appends Date, Content-Length,
   * the blank line and the body.
   */
  public static final String HTTP_HEADER = "HTTP/1.1 200 OK\r\n" +
          "Server: pritaDex/"+Version.getText()+"\r\n" +
          "Content-Type: text/plain;charset=UTF-8\r\n";

  /**
   * A complete reply: the declared length 11 is exactly the length of the body "registry=NO".
   */
  public static final String HTTP_HEADER_ERROR = "HTTP/1.1 406 NOT Registred\r\n" +
          "Server: pritaDex/"+Version.getText()+"\r\n" +
          "Content-Type: text/plain;charset=UTF-8\r\n" +
          "Content-Length: 11\r\n\r\n" +
          "registry=NO";

  public static final int SERVER_PORT = 8088;
  /**
   * Counted in one-second sleeps by waitData, so 600 gives a wait of at most about ten minutes.
   */
  public static final int TIMEOUT = 600;

  /**
   * Static, so the first config that starts the server fixes the port for every device.
   */
  protected static int server_port = SERVER_PORT;
  protected static Thread main_th = null;
  protected static ZK[] listeners = null;
  protected static String ForeignOrigin = "98";

  /**
   * Millisecond time of the last querydata or devicecmd request; waitData keeps waiting while this
   * is not later than its own start time.
   */
  protected long last = 0;
  /**
   * Packet total and current index sent by the device while it pages querydata uploads; waitData
   * waits while packidx is below packcnt.
   */
  protected int packcnt = 0;
  protected int packidx = 0;
  protected String SN = "";
  /**
   * Zero means not yet registered; set from the registry request or from a cookie token, and
   * getTime, setTime and getEvents treat zero as "no device".
   */
  protected int session = 0;
  /**
   * Starting value is the current milliseconds modulo 1000, so ids begin somewhere in 0 to 999 and
   * rise by one per command.
   */
  protected int cmdid = (int)((new Date()).getTime()%1000L);
  protected Queue<String> cmdQueue = null;
  /**
   * Ids of queued commands that the device has not yet confirmed through the devicecmd path.
   */
  protected List<Integer> confirmList = null;
  protected Queue<String[]> eventsQueue = null;
  protected Queue<String[]> usersQueue = null;
  protected Queue<String[]> bioQueue = null;
  /**
   * Alternating key/value pairs parsed from a comma-separated device report, copied out by
   * getInfo.
   */
  protected String[] info = null;

  /**
   * An unparsable string returns 0, which decodes back to the first second of 2000-01-01.
   */
  public static int encodeZKTime(String in)
  {
    SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    try {
      Date dt = f.parse(in);
      return encodeZKTime(dt);
    } catch (ParseException pe) { }

    return 0;
  }

  public static int encodeZKTime(Date in)
  {
    Calendar cal = Calendar.getInstance();
    cal.setTime(in);
    return encodeZKTime(cal);
  }

  /**
   * Counts every month as 31 days and every year as 12 such months, in seconds from 2000. Example:
   * 2021-03-05 10:20:30 gives ((21*372)+(2*31)+4)*86400 + 620*60 + 30 = 7878*86400 + 37230 =
   * 680696430. The result stays positive in an int only for years 2000 through 2066.
   */
  public static int encodeZKTime(Calendar in)
  {
    int year = in.get(Calendar.YEAR);
    int mon = in.get(Calendar.MONTH)+1;
    int day = in.get(Calendar.DATE);
    int hour = in.get(Calendar.HOUR_OF_DAY);
    int min = in.get(Calendar.MINUTE);
    int sec = in.get(Calendar.SECOND);
    return (((year-2000)*12*31) + ((mon-1)*31) + (day-1))*86400 + (hour*60+min)*60 + sec;
  }

  /**
   * Undoes encodeZKTime by successive division; the month stays zero-based because Calendar.set
   * expects months from 0 to 11, while the day gets +1. Example: 680696430 gives sec 30, min 20,
   * hour 10, day 5, month 2 (March), year 2021.
   */
  public static Date decodeZKTime(int zktime)
  {
    int sec = zktime % 60; zktime = zktime / 60;
    int min = zktime % 60; zktime = (zktime / 60);
    int hour = zktime % 24; zktime = zktime / 24;
    int day = (zktime % 31) + 1; zktime = zktime / 31;
    int mon = zktime % 12; zktime = zktime / 12;
    int year = zktime + 2000;
    Calendar dt = Calendar.getInstance();
    dt.set(year, mon, day, hour, min, sec);
    return dt.getTime();
  }

  /**
   * A serial number match anywhere in the list wins over an IP match, so a device is found by IP
   * only when no instance has its SN.
   */
  protected static synchronized ZK getDevice(String ip, String sn) {
    for (ZK dev : listeners) {
      if (dev.SN.equals(sn)) return dev;
    }
    for (ZK dev : listeners) {
      if (dev.ip.equals(ip)) return dev;
    }
    return null;
  }

  /**
   * Pairs of device field name and local field name; any other table gets a one-element array, so
   * fromTo leaves its rows unchanged.
   */
  protected static String[] getFromTo(String tablename)
  {
    String[] r = { "" };
    if (tablename.equals("user")) r = new String[] { "name","nome","pin","codigo",
                                                     "cardno","cracha" };
    return r;
  }

  /**
   * Renames keys in place at the even positions of each key/value row, for example "pin" becomes
   * "codigo" and "cardno" becomes "cracha"; values are never touched.
   */
  protected static void fromTo(String[][] table, String tablename)
  {
    String[] FromTo = getFromTo(tablename);

    for (String[] line : table) {
      for (int k=0; k+1<line.length; k+=2) {
        for (int j=0; j+1<FromTo.length; j+=2) {
          if (line[k].equals(FromTo[j])) {
            line[k] = FromTo[j+1];
            break;
          }
        }
      }
    }
  }

  /**
   * Each CRLF-separated line is cut after its first space before being split, so "USER
   * pin=1\tname=A" becomes ["pin","1","name","A"].
   */
  protected static String[][] splitTable(String query, String s1, String s2) throws UnsupportedEncodingException
  {
    String[] lns = query.split("\r\n");
    String[][] table = new String[lns.length][];

    int k=0;
    for (String line : lns) table[k++] = splitParameters(line, " ", s1, s2);

    return table;
  }

  protected static String[] splitParameters(String query, String s1, String s2) throws UnsupportedEncodingException
  {
    return splitParameters(query, null, s1, s2);
  }

  /**
   * s1 and s2 are regular expressions for String.split. Without init, or when init is not found, p
   * stays -1 and the whole string is used. Each token is split only at its first s2, and a token
   * with no s2 gets an empty value, so the result always has even length: "a=1&b" with "&" and "="
   * gives ["a","1","b",""].
   */
  protected static String[] splitParameters(String query, String init, String s1, String s2) throws UnsupportedEncodingException
  {
    List<String> list = new LinkedList<String>();
    String[] tk;
    String[] kv;
    String[] pars;
    int p = -1;

    if (init != null) p = query.indexOf(init);
    tk = query.substring(p+1).split(s1);
    for (String e : tk) {
      kv = e.split(s2, 2);
      list.add(kv[0]);
      if (kv.length > 1) list.add(kv[1]);
      else list.add("");
    }

    pars = new String[list.size()];
    for (int i=0; i<pars.length; i++) pars[i] = list.get(i);
    return pars;
  }

  protected static String[] getCookies(String[] headers) throws UnsupportedEncodingException
  {
    for (String e : headers) {
      // 8 is the length of "Cookie: "; the cookies are split on commas rather than semicolons.
      if (e.startsWith("Cookie: ")) return splitParameters(e.substring(8), ",", "=");
    }
    return null;
  }

  /**
   * Picks the reply body by path, updates the device's state, then chooses between the OK and the
   * 406 reply. With dev null the checks short-circuit before path is used, which is why handler
   * can pass nulls for every argument.
   */
  private static void respond(PrintWriter out, String[] headers, ZK dev, String type, String path, String[] GET, String data) throws IOException {
    SimpleDateFormat fmt = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH);
    String[] cookies = getCookies(headers);
    Date now = new Date();
    String resp = HTTP_HEADER;
    String token;
    String content = "OK";
    int sess = -1;
    
    token = Util.getValueFromArgs(cookies, "token");
    // A cookie token longer than five characters sets the session straight away, so a later
    // registry request takes the already-registered branch.
    if (dev != null && token != null && token.length()>5) {
      sess = System.identityHashCode(token);
      dev.session = sess;
    }

    // Data posted to cdata and unknown paths are not stored; they get the plain OK body when a
    // session exists.
    if (dev == null || path.equals("/iclock/cdata")) {

    } else if (path.equals("/iclock/querydata")) {
      // A report with FirmVer answers the GET OPTIONS command and replaces the info used by
      // getInfo.
      if (data.contains("FirmVer"))
        dev.info = splitParameters(data, ",", "=");
      String[][] table = splitTable(data, "\t", "=");
      String tablename = Util.getValueFromArgs(GET, "tablename");
      fromTo(table, tablename);
      if (data.length()>=4) {
        if (tablename.equals("user")) {
          for (String[] e : table) dev.usersQueue.add(e);
        } else if (tablename.equals("transaction") || tablename.equals("biodata")) {
          for (String[] e : table) {
            if (tablename.equals("transaction")) {
              // Stops adding once the queue holds more than 100 events, so at most 101 are kept
              // and the rest of this upload is dropped.
              if (dev.eventsQueue.size()>100) break;
              dev.eventsQueue.add(e);
            } else {
              if (e!=null) dev.bioQueue.add(e); 
            }
          }
        }
      }
      // Updated on every querydata request, even when the body was too short to queue rows, so
      // waitData can tell when paging is finished.
      dev.packcnt = Util.getIntFromArgs(GET, "packcnt");
      dev.packidx = Util.getIntFromArgs(GET, "packidx");
      dev.last = (new Date()).getTime();
    } else if (path.equals("/iclock/registry")) {
      if (dev.session == 0) {
        dev.info = splitParameters(data, ",", "=");
        // The first registration derives the session from the instance's identity hash and sends
        // it back as RegistryCode.
        dev.session = sess = System.identityHashCode(dev);
        content = "RegistryCode="+sess;
      } else {
        sess = dev.session;
        content = "registry=OK\r\n";
      }
    } else if (path.equals("/iclock/getrequest")) {
      // One queued command per poll, in the order addCmd queued them; with none queued the body is
      // "OK".
      if (!dev.cmdQueue.isEmpty()) content = dev.cmdQueue.remove();
    } else if (path.equals("/iclock/push")) {
      sess = dev.session;
      content = "registry=OK\r\n";
      content += "ServerVersion="+Version.getText()+"\r\n";
      content += "ServerName=pritaDex\r\n";
      content += "Realtime=0\r\n";
      content += "SessionID="+sess+"\r\n";
      content += "PushProtoVer=3.1.2\r\n";
      content += "PushOptionsFlags=0\r\n";
    } else if (path.equals("/iclock/ping")) {

    } else if (path.equals("/iclock/devicecmd")) {
      Integer e = null;
      String[] fields = splitParameters(data, "&", "=");
      int id = Util.getIntFromArgs(fields, "ID");
      for (Integer i : dev.confirmList) {
        if (i.intValue() == id) { e = i; break; }
      }
      // Removes by Integer object, not by int index, which is why the matching element is kept in
      // e; its removal is what lets waitData and closeContext stop waiting.
      if (e != null) dev.confirmList.remove(e);
      dev.last = (new Date()).getTime();
    }

    // A stored positive session overrides sess, so ping and getrequest from a registered device
    // succeed without a token; otherwise sess stays -1 and the 406 reply is sent.
    if (dev != null && dev.session > 0) sess = dev.session;
    if (dev == null || sess < 0) {
      resp = HTTP_HEADER_ERROR;
    } else {
      resp = HTTP_HEADER;
      resp += "Date: "+fmt.format(now)+"\r\n";
      resp += "Content-Length: "+content.length()+"\r\n\r\n";
      resp += content;
    }

    out.println(resp);
  }

  /**
   * Only requests whose target has a "?" query reach a device; anything else gets the 406 reply.
   */
  protected static void handler(String ip, PrintWriter out, String[] headers) throws IOException, UnsupportedEncodingException
  {
    String[] tk = headers[0].split(" ");
    String type, path, query, data, sn;
    String[] GET;
    ZK dev = null;

    if (tk.length<3) { ZK.respond(out, headers, null, null, null, null, null); return; }
    type = tk[0];
    tk = tk[1].split("\\?");
    if (tk.length<2) { ZK.respond(out, headers, null, null, null, null, null); return; }
    path = tk[0];
    query = tk[1];
    GET = splitParameters(query, "&", "=");
    sn = Util.getValueFromArgs(GET, "SN");
    if (sn != null) dev = ZK.getDevice(ip, sn);
    data = "";
    // httpClient appends the body as the last entry, so for a POST without a body the last entry
    // is a header line and data stays empty, unless that last header is not Content-Length.
    if (type.equals("POST") && !headers[headers.length-1].startsWith("Content-Length"))
      data = headers[headers.length-1];

    ZK.respond(out, headers, dev, type, path, GET, data);
  }

  protected static void httpClient(final Socket cli)
  {
    Runnable peer = new Runnable() {
      @Override
      public void run() {
        try {
          InputStream is = cli.getInputStream();
          String line;
          List<String> headers = new LinkedList<String>();
          int len = 0;
          int n;

          // Lê cabeçalho
          while (true) {
            // A line shorter than three characters, normally the empty line after the headers,
            // ends the header block.
            line = Util.readLine(is);
            if ((line == null) || (line.length()<3)) break;
            headers.add(line);
            String[] tk = line.split(": ");
            if (tk[0].equals("Content-Length"))
              len = Integer.parseInt(tk[1]);
          }

          // Lê conteúdo
          if (len > 0) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[ 4096 ];
            int pos = 0;

            // Reads exactly len bytes in chunks of up to 4096, stopping early if the stream ends;
            // the bytes are decoded with the platform default charset.
            while (pos<len) {
              n = is.read(buf, 0, Math.min(buf.length, len-pos));
              if (n < 0) break;
              body.write(buf, 0, n);
              pos += n;
            }
            headers.add(new String(body.toByteArray()));
          }

          PrintWriter out = new PrintWriter(cli.getOutputStream(), true);
          String[] arr = new String[ headers.size() ];
          for (int i=0; i<arr.length; i++) arr[i] = headers.get(i);          
          // Drops the first character of InetAddress.toString, the slash placed before an
          // unresolved address, to get the bare IP used by getDevice.
          if (arr.length>0) ZK.handler(cli.getInetAddress().toString().substring(1), out, arr);

          is.close();
          out.close();
          cli.close();
        } catch (InterruptedException ie) {
        } catch (UnsupportedEncodingException uee) {
        } catch (IOException e) { }
        finally { try { cli.close(); } catch (IOException e) { } }
      }
    };
    Thread th = new Thread(peer);
    th.start();
  }

  protected static Runnable loop = new Runnable() {
    @Override
    public void run() {
      ServerSocket ss = null;
      try {
        ss = new ServerSocket(server_port);
        while (true) {
          // Each accepted socket is served on its own thread so a slow terminal does not block the
          // accept loop.
          Socket cli = ss.accept();
          ZK.httpClient(cli);
        }
      } catch (IOException e) {
        // Clearing main_th after a failure, such as the port being in use, lets a later initServer
        // call try again.
        main_th = null;
      }
    }
  };

  /**
   * Starts at most one server thread while main_th is set; a non-numeric ZK_PORT aborts without
   * starting it.
   */
  private static synchronized void initServer(JSONObject config) {
    if (main_th != null) return;

    // Pega porta
    try {
      if (config.containsKey("ZK_PORT"))
        server_port = Integer.parseInt(config.get("ZK_PORT").toString());
    } catch (NumberFormatException nfe) { return; }
    System.out.println("Inicia ZK Server em: "+server_port);

    main_th = new Thread(loop);
    main_th.start();
  }

  /**
   * An instance with the same nro replaces the old entry; otherwise a copy one element longer is
   * built and swapped in, so getDevice, which uses the same class lock, never sees a half-filled
   * array.
   */
  private static synchronized int addListener(ZK zk)
  {
    if (listeners == null) {
      listeners = new ZK[] { zk };
      return 1;
    }
    for (int i=0; i<listeners.length; i++) {
      if (listeners[i].nro.equals(zk.nro)) { listeners[i] = zk; return listeners.length; }
    }
    int len = listeners.length;
    ZK[] tmp = new ZK[len+1];
    System.arraycopy(listeners, 0, tmp, 0, len);
    tmp[len] = zk;
    listeners = tmp;
    return listeners.length;
  }

  public ZK(JSONObject c) {
    super(c);
    // With no SN the field stays empty and only a message is sent, so the device can then be
    // matched only by IP.
    if (c.containsKey("SN")) SN = c.get("SN").toString();
    else sendMessage(1, "\"SN\" (Serial Number) não definido.");
    // Filled and emptied both by the device's HTTP requests and by the polling thread
    cmdQueue = new ConcurrentLinkedQueue<String>();
    confirmList = new CopyOnWriteArrayList<Integer>();
    eventsQueue = new ConcurrentLinkedQueue<String[]>();
    usersQueue = new ConcurrentLinkedQueue<String[]>();
    bioQueue = new ConcurrentLinkedQueue<String[]>();
  }

  /**
   * Returns the number of seconds waited. It keeps sleeping until a querydata or devicecmd request
   * has arrived since the call, no packets are pending and all commands are confirmed; for one
   * queued command this normally ends once the device fetches it through getrequest and confirms
   * it through devicecmd.
   */
  protected int waitData() {
    ZK.initServer(config);
    long now = (new Date()).getTime();
    int i = 0;
    try {
      while ((i < TIMEOUT) && 
             ((last <= now) || (packidx < packcnt) || !confirmList.isEmpty()) ) {
        Thread.sleep(1000);
        i++;
      }
      if (i >= TIMEOUT) System.err.println("TIMEOUT!");
    } catch (InterruptedException e) { }
    return i;
  }

  /**
   * ACCOUNT and GET commands go as they are, and all others get a "DATA " prefix; id 412 with
   * "DELETE user Pin=7" gives "C:412:DATA DELETE user Pin=7". The id stays in confirmList until
   * the device confirms it.
   */
  protected int addCmd(String query) {
    int id = cmdid++;
    String cmd;

    if (query.startsWith("ACCOUNT") || query.startsWith("GET"))
      cmd = "C:"+id+":"+query;
    else
      cmd = "C:"+id+":DATA "+query;
    cmdQueue.add(cmd);
    confirmList.add(id);
    return id;
  }

  @Override
  public Date getTime() {
    ZK.addListener(this);
    addCmd("GET OPTIONS ~SerialNumber,FirmVer,~DeviceName,LockCount,"+
           "ReaderCount,AuxInCount,AuxOutCount,MachineType,~IsOnlyRFMachine,"+
           "~MaxUserCount,~MaxAttLogCount,~MaxFingerCount,~MaxUserFingerCount,"+
           "MThreshold,NetMask,GATEIPAddress,~ZKFPVersion,SimpleEventType,"+
           "VerifyStyles,EventTypes,ComPwd");
    waitData();
    if (session == 0) return null;
    // Returns the server's current time, not one read from the device, once the device has a
    // session.
    return new Date();
  }

  @Override
  public boolean setTime(int diff) {
    if (session == 0) return false;
    return true;
  }

  @Override
  public void getInfo(JSONObject c) {
    ZK.addListener(this);
    addCmd("GET OPTIONS ~SerialNumber,FirmVer,~DeviceName,LockCount,"+
           "ReaderCount,AuxInCount,AuxOutCount,MachineType,~IsOnlyRFMachine,"+
           "~MaxUserCount,~MaxAttLogCount,~MaxFingerCount,~MaxUserFingerCount,"+
           "MThreshold,NetMask,GATEIPAddress,~ZKFPVersion,SimpleEventType,"+
           "VerifyStyles,EventTypes,ComPwd");
    waitData();
    if (session == 0 || info == null) return;
    // Copies the pairs from the device's last FirmVer report; with info null nothing is added.
    for (int k=0; k+1<info.length; k+=2)
      c.put(info[k], info[k+1]);
  }

  @Override
  public JSONArray getUsers() {
    ZK.addListener(this);
    addCmd("QUERY tablename=user,fielddesc=*,filter=*");
    waitData();
    JSONArray arr = new JSONArray();
    String[] line;
    JSONObject e;
    // Keys arrive already renamed by fromTo, so the objects use "nome", "codigo" and "cracha"
    // where the device sent name, pin and cardno.
    while (!usersQueue.isEmpty()) {
      line = usersQueue.remove();
      e = new JSONObject();
      arr.add(e);
      for (int k=0; k+1<line.length; k+=2)
        e.put(line[k], line[k+1]);
    }
    return arr;
  }

  @Override
  public int getEvents(JSONArray offs) {
    int nsr = 0;
    // Device key to local key pairs; a null target drops the field, and keys not listed are kept
    // under their device name.
    String[] fromTo = new String[] { "pin", "codigo", "index", "nsr",
                                     "cardno", null,
                                     "maskflag", null,
                                     "inoutstate", null,
                                     "verified", null,
                                     "temperature", null,
                                     "eventtype", null,
                                     "doorid", null };
    JSONObject reg;
    int ts, type;
    String[] e;
    SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    Date dt;
    String key, val;

    ZK.addListener(this);
    // Asks the device for transactions starting from the index after the last one known.
    addCmd("ACCOUNT transaction MaxIndex="+(getNsr()-1));
    waitData();
    if (session <= 0) return -1;
    while (!eventsQueue.isEmpty()) {
      reg = new JSONObject();
      e = eventsQueue.remove();
      for (int k=0; k+1<e.length; k+=2) {
        key = e[k]; val = e[k+1];
        if (e[k].equals("eventtype")) {
          key = "auth";
          type = Integer.parseInt(val);
          // Event types 0 to 19 and 200 to 253 are marked "L" and all others "B"; for example 5
          // gives "L" and 27 gives "B".
          if ((type >= 0 && type <= 19) || (type >= 200 && type <= 253))
            val = "L";
          else
            val = "B";
        } else if (e[k].equals("time_second")) {
          ts = Integer.parseInt(e[k+1]);
          dt = decodeZKTime(ts);
          key = "datahora";
          val = fmt.format(dt);
        } else if (!e[k].equals("index")) {
          for (int j=0; j+1<fromTo.length; j+=2) {
            if (key.equals(fromTo[j])) {
              // Descarta campo
              if (fromTo[j+1] == null) { key = null; break; }
              key = fromTo[j+1];
              break;
            }
          }
        } else {
          key = "nsr";
          // The index of each event overwrites nsr, so the returned value is the index of the last
          // event processed, or 0 when none arrived.
          nsr = Integer.parseInt(val);
        }
        // Pin = 0 é ignorado
        if (key != null && key.equals("codigo") && val.equals("0")) { reg.clear(); break; }
        if (key != null) reg.put(key, val);
      }
      if (!reg.isEmpty()) offs.add(reg);
    }
    return nsr;
  }

  /**
   * Does not send a query or wait; it matches biodata rows already delivered to bioQueue, such as
   * those requested by getUserBio and awaited in closeContext.
   */
  @Override
  public int getBio(JSONArray jusers) {
    super.getBio(jusers);
    IfaceJSONIter iter = new IfaceJSONIter() {
      @Override
      public int perform(JSONObject juser, Object[] pars, int [] c) {
        // Each user collects every queued template whose pin equals its codigo and whose tmp has
        // at least two characters, added to its existing templates array or to a new one.
        if (!juser.containsKey("codigo")) return 0;
        String[][] tmps = (String[][])pars[0];
        String codigo = juser.get("codigo").toString();
        String tmp, pin;
        JSONArray templates = null;

        if (juser.containsKey("templates")) {
          templates = (JSONArray)juser.get("templates");
        } else {
          templates = new JSONArray();
          juser.put("templates", templates);
        }

        for (String[] ee : tmps) {
          pin = Util.getValueFromArgs(ee, "pin");          
          if (!pin.equals(codigo)) continue;
          tmp = Util.getValueFromArgs(ee, "tmp");
          if (tmp.length() < 2) continue;          

          JSONObject obj = new JSONObject();
          templates.add(obj);
          obj.put("vendor", "zk_unified");
          obj.put("encode", "b64");
          obj.put("template", tmp);
        }
        return 0;
      }
    };
    int i=0;
    int qty = bioQueue.size();
    // The queue is drained into a fixed array sized before draining, so all templates can be
    // matched against each user.
    String[][] temps = new String[ qty ][];
    while (!bioQueue.isEmpty()) temps[i++] = bioQueue.remove();
    Util.jsonIter(jusers, iter, new Object[] { temps }, null);
    return 0;
  }

  @Override
  public Object openContext() {
    ZK.addListener(this);
    ZK.initServer(config);
    // The server thread serves as the context object; the other methods ignore ctx.
    return main_th;
  }

  @Override
  public void closeContext(Object ctx) {
    // Waits only when commands queued since opening are still unconfirmed.
    if (!confirmList.isEmpty()) waitData();
  }

  @Override
  public int updateUser(Object ctx, JSONObject user) {
    String c, cracha = "", pin, val;
    // Each row is device field, local key and default; a local value overrides the default, and a
    // null default makes the field required, so Pin and Name must be supplied.
    String[][] reg = new String[][] { /*  ZK,         Alia,   Def  */
                                      { "Pin",        "codigo", null },
                                      { "Password",   "senha",  "" },
                                      { "Group",      null,     "1" },
                                      { "StartTime",  null,     "0" },
                                      { "EndTime",    null,     "0" },
                                      { "Name",       "nome",   null },
                                      { "Privilege",  null,     "0" } };
    int i, len;

    if (user.containsKey("cracha")) {
      cracha = user.get("cracha").toString();
      len = cracha.length();
      // Pega apenas os ultimos 5 digitos
      if (len > 5) cracha = cracha.substring(len-5);
    }
    c = "UPDATE user CardNo="+cracha;
    for (i=0; i<reg.length; i++) {
      val = reg[i][2];
      if (reg[i][1] != null && user.containsKey(reg[i][1]))
        val = user.get(reg[i][1]).toString();
      // Returns before any command is queued, so a missing required field leaves the device
      // untouched.
      if (val == null) return IFPONTO_config.FALTA_PARAMETRO;
      // Fields are tab-separated: {codigo:7, nome:"Ana"} gives "UPDATE user
      // CardNo=\tPin=7\tPassword=\tGroup=1\tStartTime=0\tEndTime=0\tName=Ana\tPrivilege=0".
      c += "\t"+reg[i][0]+"="+val;
    }
    addCmd(c);
    if (!user.containsKey("codigo")) return 0;
    pin = user.get("codigo").toString();
    // Gives the user the fixed time zone, door and device id 1.
    addCmd("UPDATE userauthorize Pin="+pin+"\t"+
           "AuthorizeTimezoneId=1"+"\t"+
           "AuthorizeDoorId=1"+"\t"+
           "DevID=1");
    return 0;
  }

  @Override
  public int deleteUser(Object ctx, JSONObject user) {
    if (!user.containsKey("codigo")) return IFPONTO_config.FALTA_PARAMETRO;
    String codigo = user.get("codigo").toString();
    addCmd("DELETE user Pin="+codigo);
    return 0;
  }

  @Override
  public int sendUserBio(final Object ctx, JSONObject juser) {
    IfaceJSONIter iter = new IfaceJSONIter() {
      @Override
      public int perform(JSONObject jtemp, Object[] pars, int [] c) {
        String cmd, template, vendor;
        String[] keys;
        String pin = (String)pars[0];

        keys = new String[] { "vendor", "template" };
        for (String k : keys) {
          if (!jtemp.containsKey(k)) return 0;
        }

        vendor = jtemp.get("vendor").toString();
        template = jtemp.get("template").toString();
        if (template.equals("")) return 0;

        if (vendor.equals("zk_unified")) {
          cmd = "UPDATE biodata Pin="+pin;
          cmd += "\tNo=0";
          cmd += "\tIndex=0";
          cmd += "\tValid=1";
          cmd += "\tDuress=0";
          cmd += "\tType=9";
          cmd += "\tMajorVer=58";
          cmd += "\tMinorVer=12";
          cmd += "\tFormat=0";
          cmd += "\tTmp="+template;
        } else if (vendor.equals("jpg")) {            
          template = Device.resizePhotoTemplate(template);
          cmd = "UPDATE biophoto PIN="+pin;
          cmd += "\tType=9";
          // Size is the character length of the resized, encoded template sent in Content.
          cmd += "\tSize="+template.length();
          cmd += "\tContent="+template;
          cmd += "\tFormat=0";
        } else {
          return 0;
        }

        addCmd(cmd);
        c[0]++;
        return 0;
      }
    };
    if (!juser.containsKey("codigo")) return IFPONTO_config.FALTA_PARAMETRO;
    if (!juser.containsKey("templates") ||
        !(juser.get("templates") instanceof JSONArray))
      return IFPONTO_config.BIO_NAO_ENCONTRADA;

    String codigo = juser.get("codigo").toString();
    int[] count = new int[1];
    // count is the c array the callback increments, so zero afterwards means no command was queued
    // for this user.
    Util.jsonIter((JSONArray)juser.get("templates"), iter, new Object[] {codigo}, count);
    if (count[0] <= 0) return IFPONTO_config.BIO_NAO_ENCONTRADA;
    return 0;
  }

  @Override
  public int deleteUserBio(Object ctx, JSONObject user) {
    if (!user.containsKey("codigo")) return IFPONTO_config.FALTA_PARAMETRO;
    String codigo = user.get("codigo").toString();
    addCmd("DELETE biodata Pin="+codigo);
    return 0;
  }

  @Override
  public int getUserBio(Object ctx, JSONObject user) {
    if (!user.containsKey("codigo")) return IFPONTO_config.FALTA_PARAMETRO;
    String codigo = user.get("codigo").toString();
    // Only queues the query; the rows arrive later through querydata into bioQueue and are read by
    // getBio.
    addCmd("QUERY tablename=biodata,fielddesc=*,filter=Pin="+codigo);
    return 0;
  }
}
