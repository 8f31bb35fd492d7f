/*
 * Static helpers used across the program: they collect host or device identity into JSON, read and
 * edit flat key/value argument arrays, send HTTP GET/POST requests with an optional Digest retry,
 * convert hex and Base64, run RC4/AES ciphers, encode and resize images, and read files and
 * streams. The argument helpers treat a String[] as alternating key, value pairs, and sendDigest
 * keeps the parsed challenge fields in that same layout so getValueFromArgs can look them up.
 * sendPOST is the centre of the network path: sendFORM encodes a form body and passes it in, and
 * when a WWW-Authenticate header was seen and credentials were given, sendPOST hands off to
 * sendDigest, which builds an Authorization header and calls sendPOST once more. Most failures are
 * reported through a Producer or stderr and come back as null or zero instead of being thrown.
 */
package com.pritadex.utils;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.text.format.Formatter;

import com.pritadex.ifponto.Device;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.TimeZone;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.codec.binary.Base64;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class Util {

	/**
	 * Passed as the algorithm argument of processEncrypt; TYPE_AES is also what selects the IV
	 * branch there.
	 */
	public final static String TYPE_RC4 = "RC4";
	public final static String TYPE_AES = "AES";

	/**
	 * The JVM system properties set defaults first, then one of two platform branches adds or
	 * overwrites keys; "ifaces" is put in early and filled later, because the JSONArray is
	 * mutable.
	 */
	public static JSONObject getInfo(Object androidContext){
		JSONObject jinfo = new JSONObject();
		JSONArray jifaces = new JSONArray();
		jinfo.put("unixtime",(new Date().getTime()/1000));
		jinfo.put("model",System.getProperty("os.arch"));
		jinfo.put("vendor",System.getProperty("java.vm.name"));
		jinfo.put("so",System.getProperty("os.name")+" "+System.getProperty("os.version"));
		jinfo.put("ifaces",jifaces);
		try {
			// Loading this class chooses the branch: if it loads, androidContext is cast to
			// Context, so it must be one; if it is absent, ClassNotFoundException leads to the
			// desktop path.
			Class.forName("android.os.Build");
			Context ctx = (Context)androidContext;
			String android_id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
			jinfo.put("hostname",Build.MODEL);
			jinfo.put("platform","Android");
			jinfo.put("version",System.getProperty("os.version"));
			// Replaces the default "so" value with the name alone, since the version now goes
			// under "version".
			jinfo.put("so",System.getProperty("os.name"));
			jinfo.put("id",android_id);
			// The Android ID fills both "id" and "macaddress", so readers of either key get the
			// same value.
			jinfo.put("macaddress",android_id);
			jinfo.put("model",Build.HARDWARE);
			jinfo.put("device",Build.DEVICE);
			jinfo.put("product",Build.PRODUCT);
			jinfo.put("manufacturer",Build.MANUFACTURER);
			//wifi IP
			WifiManager wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
			// formatIpAddress turns WifiManager's int address into dotted text; the Android branch
			// adds only this one interface entry.
			String ipAddress = Formatter.formatIpAddress(wifiManager.getConnectionInfo().getIpAddress());
			JSONObject iface = new JSONObject();
			iface.put("ip",ipAddress);
			jifaces.add(iface);
			return jinfo;
		} catch(ClassNotFoundException e) {//desktop
			try {
				jinfo.put("hostname",InetAddress.getLocalHost().getHostName());
				Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();
				// Each interface's object is added to the array before it is filled; later puts
				// still appear because the array holds a reference to it.
				for (NetworkInterface netint : Collections.list(nets)) {
					String smac = "";
					byte[] mac = netint.getHardwareAddress();	
					JSONObject iface = new JSONObject();
					jifaces.add(iface);	
					// Every interface with a hardware address overwrites the top-level
					// "macaddress" and "id", so the last one in enumeration order wins. The top
					// level gets the compact form, e.g. bytes 00 1A 2B give "001A2B"; the loop
					// below rebuilds smac as "00:1A:2B" for the interface entry. An interface with
					// no address keeps "".
					if (mac != null) {
						for (int i = 0; i < mac.length; i++) {
							smac += String.format("%02X", mac[i]);
						}
						jinfo.put("macaddress",smac);
						jinfo.put("id",smac);
						for (int i = 0; i < mac.length; i++) {
							if (i == 0) {								
								smac = String.format("%02X", mac[i]);
							} else {
								smac += String.format(":%02X", mac[i]);
							}	
						}
					}
					iface.put("macaddress",smac);
					iface.put("display",netint.getDisplayName());
					iface.put("name",netint.getName());
					Enumeration<InetAddress> inetAddresses = netint.getInetAddresses();
					for (InetAddress inetAddress : Collections.list(inetAddresses)) {
						//save the last IPv4 address
						if(inetAddress.toString().indexOf(":") > 0){
							continue;
						}
						iface.put("ip",inetAddress.toString().substring(1));						
					}
				}
				return jinfo;
			} catch (UnknownHostException e1) {
				e1.printStackTrace();
			} catch (SocketException e1) {
				e1.printStackTrace();
			}
		}
		// Reached only when the desktop host name lookup or interface enumeration throws; the
		// partly built object is thrown away.
		return null;
	}

	/**
	 * A trailing key with no value is ignored because the loop needs i+1 inside the array, e.g.
	 * {"a","1","b"} puts only a=1.
	 */
	public static void fillObject(JSONObject obj,String[] key_val){
		if (obj == null || key_val == null){
			return;
		}
		for (int i=0; (i+1) < key_val.length; i+=2){
			//only if key does not exist (avoid overwrite)
			if (! obj.containsKey(key_val[i])){
				obj.put(key_val[i],key_val[i+1]);
			}
		}
	}

	/**
	 * The output has one slot per key. A null key takes the next entry from values, in order; a
	 * non-null key reads obj. Example: keys {"name", null, null} with values {"x"} give {text of
	 * obj's name, "x", ""}. Missing or null JSON values become "", and obj must be non-null
	 * whenever any key is non-null.
	 */
	public static String[] fillStringArray(JSONObject obj, String[] keys, String[] values) {
		if (keys == null) {
			return null;
		}
		int j = 0; //values index
		int v_len = 0;
		if (values != null) {
			v_len = values.length;
		}
		String out[] = new String[keys.length];
		String val = "";
		for (int i=0;i<keys.length && i < out.length;i++) {
			if (keys[i] == null) {
				// get from values
				if (j < v_len) {
					out[i] = values[j++];
				} else {
					out[i] = "";
				}
			} else {
				// get from json
				val = "";
				if (obj.containsKey(keys[i])) {
					if (obj.get(keys[i]) == null) {
						val = "";
					} else {
						val = obj.get(keys[i]).toString();
						if (val == null) {
							val = "";
						}
					}
				}
				out[i] = val;
			}
		}
		return out;
	}

	/**
	 * Returns null both when the key is absent and when the value is not valid even-length hex,
	 * because hex2byte returns null.
	 */
	public static byte[] getBytesFromArgs(String[] args, String key) {
		String val = getValueFromArgs(args, key);
		if (val == null) {
			return null;
		}
		return Util.hex2byte(val);
	}

	/**
	 * An absent key and an unparsable value both give 0, so callers cannot tell them apart from an
	 * explicit zero.
	 */
	public static double getDoubleFromArgs(String[] args, String key) {
		String val = getValueFromArgs(args, key);
		if (val == null) {
			return 0;
		}
		try {
			return Double.parseDouble(val);
		} catch (NumberFormatException nfe) {
			return 0;
		}
	}

	/**
	 * Same fallback as getDoubleFromArgs: 0 when the key is absent or the value is not a long.
	 */
	public static long getLongFromArgs(String[] args, String key) {
		String val = getValueFromArgs(args, key);
		if (val == null) {
			return 0;
		}
		try {
			return Long.parseLong(val);
		} catch (NumberFormatException nfe) {
			return 0;
		}
	}

	/**
	 * Same fallback: 0 when the key is absent or the value is not an int, e.g. "12a" or
	 * "3000000000".
	 */
	public static int getIntFromArgs(String[] args, String key) {
		String val = getValueFromArgs(args, key);
		if (val == null) {
			return 0;
		}
		try {
			return Integer.parseInt(val);
		} catch (NumberFormatException nfe) {
			return 0;
		}
	}

	/**
	 * Gives whatever json-simple parses (JSONObject, JSONArray, String, Number, Boolean), so
	 * callers must cast; an absent key, bad JSON and the literal null all give null.
	 */
	public static Object getJSONFromArgs(String[] args, String key) {
		JSONParser parser = new JSONParser();
		String val = getValueFromArgs(args, key);
		if (val == null) {
			return null;
		}
		try {
			return parser.parse(val);
		} catch (ParseException pe) {
			return null;
		}
	}

	/**
	 * Only even positions are treated as keys and the first match wins, e.g.
	 * {"port","80","port","90"} gives "80"; a key in the last slot with no value never matches.
	 */
	public static String getValueFromArgs(String[] args, String key) {
		if (args == null || key == null){
			return null;
		}
		for (int i=0; (i+1) < args.length; i+=2){
			if (args[i] != null && args[i].equals(key)){
				return args[i+1];
			}
		}
		return null;
	}

	/**
	 * When the key is absent, this returns a new array with the pair put first; otherwise it
	 * changes args in place, updates every matching pair and returns args itself. Callers should
	 * use the return value. Entries at even positions must be non-null for the in-place branch.
	 */
	public static String[] setValueInArgs(String[] args, String key, String value) {
		if (args == null || key == null){
			return null;
		}
		String[] out = args;
		if (! Util.checkKeysInArgs(args, new String[]{key})) {
			int i=0;
			out = new String[args.length+2];
			out[i++] = key; // first position
			out[i++] = value;
			for (String e:args) {
				out[i++] = e;
			}
		} else {
			for (int j=0; (j+1) < out.length; j+=2) {
				if (out[j].equals(key)) {
					out[j+1] = value;
				}
			}
		}
		return out;

	}

	/**
	 * Keys are checked at every even index, including the last slot of an odd-length array, and
	 * those entries must be non-null. An empty keys array gives true.
	 */
	public static boolean checkKeysInArgs(String[] args, String[] keys) {
		if (args == null || keys == null) {
			return false;
		}
		for (String k:keys) {
			boolean found = false;
			for (int i=0; i < args.length; i+=2) {
				if (args[i].equals(k)) {
					found = true;
					break;
				}
			}
			if (!found) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The "library" value goes to System.loadLibrary, which maps the bare name to the platform
	 * file name; a load failure propagates as UnsatisfiedLinkError. Only a null config or a
	 * missing key gives false.
	 */
	public static boolean loadLibrary(JSONObject jconf) throws UnsatisfiedLinkError {
		String lib = "";
		if (jconf != null && jconf.containsKey("library")){
			lib = jconf.get("library").toString();
			System.loadLibrary(lib);
			return true;
		} else {
			Verbosity.println("library indefinida.");
		}
		return false;
	}

	/**
	 * Gives null when the file is missing or cannot be read, after printing the reason to stderr.
	 */
	public static String getContent(String file) {
		InputStream is;
		String data = null;
		try {
			is = new FileInputStream(file);
			data = getContent(is);
			is.close();
		} catch (FileNotFoundException fnfe) {
			System.err.println("Arquivo nao encontrado: '" + file + "'");
		} catch (IOException ioe) {
			System.err.println("Falha ao tentar ler: " + file);
		}
		return data;
	}

	/**
	 * Decodes with the platform default charset. Every line, the last included, comes back ending
	 * in "\n", so CRLF becomes LF. An empty stream gives "" and a read failure gives null. Closing
	 * the reader also closes the stream.
	 */
	public static String getContent(InputStream is) {
		StringBuilder sb = new StringBuilder();
		BufferedReader buf;
		String line;
		String content = null;
		try {
			buf = new BufferedReader(new InputStreamReader(is));
			line = buf.readLine();
			while (line != null) {
				sb.append(line).append("\n");
				line = buf.readLine();
			}
			buf.close();
			content = sb.toString();
		} catch (IOException ioe) {
			System.err.println("Falha ao tentar ler stream.");
		}
		return content;
	}

	/**
	 * linefeed is appended after each line; null joins the lines with nothing. For HTTP error
	 * statuses, HttpURLConnection.getInputStream throws IOException, which reaches the caller.
	 */
	public static String getResponse(HttpURLConnection con,String linefeed) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
		String inputLine;
		StringBuffer response = new StringBuffer();

		while ((inputLine = in.readLine()) != null) {
			response.append(inputLine);
			if (linefeed != null) {
				response.append(linefeed);
			}
		}
		in.close();
		return response.toString();
	}

	/**
	 * Builds a UTF-8 URL-encoded body, e.g. {"a","x y","b","1"} gives "a=x+y&b=1"; an odd trailing
	 * key is dropped. Null args send a null body, which sendPOST turns into a GET.
	 */
	public static String sendFORM(Producer prod, URL url, String args[]){
		if (args == null) {
			return sendPOST(prod, url, null, "application/x-www-form-urlencoded");
		}
		String post = "";
		try {
			for(int i=0;i+1<args.length;i+=2) {
				if (i > 0) {
					post += "&";
				}
				post += URLEncoder.encode(args[i], StandardCharsets.UTF_8.toString());
				post += "="+URLEncoder.encode(args[i+1], StandardCharsets.UTF_8.toString());
			}
		} catch (UnsupportedEncodingException uee) {
			prod.sendMessage(2, uee.getMessage());
			return null;
		}
		return sendPOST(prod, url, post.getBytes(), "application/x-www-form-urlencoded");
	}

	/**
	 * No extra headers and no credentials, so there is no Digest retry.
	 */
	public static String sendPOST(Producer prod, URL url, byte[] data, String contentType) {
		return sendPOST(prod, url, data, contentType, null);
	}

	/**
	 * No credentials, so at most one request is made; sendDigest uses this overload for its
	 * resend.
	 */
	public static String sendPOST(Producer prod, URL url, byte[] data, String contentType, String[] headers) {
		return sendPOST(prod, url, data, contentType, headers, null, null);
	}

	/**
	 * prod must be non-null, since every report goes through it. The response body is returned
	 * only for status 200; a WWW-Authenticate challenge plus user and pass lead to one
	 * authenticated resend.
	 */
	public static String sendPOST(Producer prod, URL url, byte[] data, String contentType, String[] headers, String user, String pass){
		try {
			// For any producer that is not a Device, this resets the JVM-wide default HTTPS socket
			// factory, which affects every later HttpsURLConnection; a failure here ends the call
			// with null.
			if(!(prod instanceof Device)){
				setDefaultTLS();
			}
		} catch (Exception e){
			prod.sendMessage(1,e.getMessage());
			return null;
		}
		HttpURLConnection con = null;
		String resp = null; // response
		String auth = null; // authenticate header
		try {
			con = (HttpURLConnection) url.openConnection();
			// Waits 5 s to connect and 60 s for each read.
			con.setConnectTimeout(5000);
			con.setReadTimeout(60000);
			con.setRequestProperty("User-Agent", "pritaDex SIIN"); 
			con.setRequestProperty("Content-Type", contentType);
			if (headers != null) {
				for(int i=0;i+1<headers.length;i+=2){
					con.setRequestProperty(headers[i],headers[i+1]);
				}
			}
			// A null body means GET; otherwise the body is written before any header or status is
			// read.
			if (data == null) {
				con.setRequestMethod("GET");
			} else {
				con.setRequestMethod("POST");
				con.setRequestProperty("Content-Length", ""+data.length);
				con.setDoOutput(true);
				DataOutputStream wr = new DataOutputStream(con.getOutputStream());

				wr.write(data);
				wr.flush();
				wr.close();
			}
			//list all headers
			for(int i=1; con.getHeaderField(i) != null; i++){
				String key = con.getHeaderFieldKey(i);
				String val = con.getHeaderField(i);
				if (key.equalsIgnoreCase("WWW-Authenticate")) {
					auth = val;
				}
				prod.sendMessage(5,key+": "+val);
			}
			//call GET or POST
			int retcode = con.getResponseCode();
			resp = getResponse(con,"\n");
			if (retcode != HttpURLConnection.HTTP_OK) {
				prod.sendMessage(2, "Falha ao tentar acessar: " + url + " (" + retcode + ")");
				resp = null;
			}
		} catch (IOException ioe) {
			prod.sendMessage(2, ioe.getMessage());
		} finally {
			con.disconnect();
		}
		//resend with authentication
		if (user != null && pass != null && auth != null ) {
			resp = sendDigest(prod, url, data, contentType, auth, user, pass);
		}
		return resp;
	}

	/**
	 * Works out an MD5 Digest response from the challenge text in auth and resends the request
	 * with an Authorization header.
	 */
	private static String sendDigest(Producer prod, URL url, byte[] data, String contentType, String auth, String user, String pass) {
		// Uses the key/value array layout so getValueFromArgs can read each field; a value stays
		// null until it is found.
		String fields[] = {"realm", null, "qop", null, "nonce", null, "opaque", null};
		String headers[] = {"Authorization", null};
		for (int i=0; i+1 < fields.length; i+=2) {
			// a field the challenge leaves out (opaque, qop) stays null
			int begin = auth.indexOf(fields[i]+"=");
			if (begin < 0) continue;
			// Moves past the name, the '=' and the opening quote, then reads up to the next quote.
			// Example: in realm="cam", nonce="n1", realm starts 7 characters after its match and
			// gives "cam".
			begin += fields[i].length()+2;
			int end = auth.indexOf("\"", begin);
			fields[i+1] = auth.substring(begin, end);
		}
		StringBuffer tmp = new StringBuffer();
		tmp.append(user);
		tmp.append(':');
		tmp.append(Util.getValueFromArgs(fields, "realm"));
		tmp.append(':');
		tmp.append(pass);
		try {
			String method = "GET";
			if (data != null) {
				method = "POST";
			}
			String opaque = Util.getValueFromArgs(fields, "opaque");
			String qop = Util.getValueFromArgs(fields, "qop");
			String realm = Util.getValueFromArgs(fields, "realm");
			String nonce = Util.getValueFromArgs(fields, "nonce");
			String uri = url.getFile();
			int nc = 1;

			// Lowercase hex MD5: HA1 = MD5(user:realm:pass). digest() resets md, so the same
			// instance is reused for HA2 and for the response.
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(tmp.toString().getBytes(), 0, tmp.length());
			String HA1 = Util.byte2hex(md.digest(), false);

			// uri is url.getFile(), which is the path plus any query string, and it is sent as the
			// uri field as well.
			String tmp2 = method + ":" + uri;
			md.update(tmp2.getBytes(), 0, tmp2.length());
			String HA2 = Util.byte2hex(md.digest(), false);

			// 16 random bytes give a 24-character Base64 cnonce.
			SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
			byte[] cnonceBytes = new byte[16];
			random.nextBytes(cnonceBytes);
			String cnonce = Util.byte2base64(cnonceBytes);

			tmp = new StringBuffer();
			tmp.append(HA1);
			tmp.append(':');
			tmp.append(nonce);
			tmp.append(':');
			if (qop != null) { // without qop the response is MD5(HA1:nonce:HA2) (RFC 2617, 3.2.2.1)
				tmp.append(nc);
				tmp.append(':');
				tmp.append(cnonce);
				tmp.append(':');
				tmp.append(qop);
				tmp.append(':');
			}
			tmp.append(HA2);
			md.update(tmp.toString().getBytes(), 0, tmp.length());
			String resp = Util.byte2hex(md.digest(), false);

			// qop, nc and cnonce appear only when the challenge had qop, and opaque only when it
			// had one, matching the fields used in the response hash.
			String authorization =
			"Digest " +
			"username=" + "\"" + user + "\", " +
			"realm=" + "\"" + realm + "\", " +
			"nonce=" + "\"" + nonce + "\", " +
			"uri=" + "\"" + uri + "\", " +
			(qop == null ? "" :
			"qop=" + qop + ", " +
			"nc=" + nc + ", " +
			"cnonce=" + "\"" + cnonce + "\", ") +
			(opaque == null ? "" :
			"opaque=" + "\"" + opaque + "\", ") +
			"response=" + "\"" + resp + "\"";

			// headers = Authorization ...
			Util.setValueInArgs(headers, "Authorization", authorization);
		} catch (NoSuchAlgorithmException e) {
			prod.sendMessage(2, e.getMessage());
			return null;
		}

		// headers now holds the Authorization value, because setValueInArgs found the key and
		// changed the array in place.
		return sendPOST(prod, url, data, contentType, headers);
	}

	//protocol: http|https|ws
	public static URL getURL(String protocol, String address, String port, String resource) {
		String url = String.format("%s://%s:%s/%s",protocol,address,port,resource);
		try {
			return new URL(url);
		} catch (Exception e) {
			return null;
		}
	}

	public static void setDefaultTLS() throws Exception {
		// init(null, null, null) uses the installed default key managers, trust managers and
		// random source; the factory is stored statically, so it is process-wide.
		SSLContext _ssl = SSLContext.getInstance( "TLS" );
		_ssl.init( null, null, null );
		HttpsURLConnection.setDefaultSSLSocketFactory(_ssl.getSocketFactory());
	}

		public static byte[] getFromFile(String name){
				try {
						// Any failure, including a missing file, gives null.
						return Files.readAllBytes(Paths.get(name));
				} catch(Exception e) {
						return null;
				}
		}

		public static String unixTimestamp2Timestamp(Long unix_timestamp){
			// The input is in seconds and is scaled to milliseconds, then formatted in UTC as
			// yyyy-MM-dd HH:mm:ss, e.g. 0 gives "1970-01-01 00:00:00". A null argument throws when
			// it is unboxed.
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
			calendar.setTimeInMillis(unix_timestamp*1000);
			return String.format("%1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS", calendar);
	}

	public static String join(String delimiter,String[] s){
		// A delimiter is appended after each element and the last one is cut off, e.g. join(",",
		// {"a","b"}) builds "a,b," and returns "a,b"; an empty array gives "". Null elements
		// appear as "null".
		String r = "";
		for(String each:s){
			r+=each+delimiter;
		}
		return r.substring(0,Math.max(0,r.length()-delimiter.length()));
	}

	//return null on error (hex string is odd or have non-hexadecimal characters)
	public static byte[] hex2byte(String hex) {
		// An empty string gives an empty array; odd length gives null.
		if (hex == null || (hex.length() % 2) != 0) {
			return null;
		}
		byte[] bin = new byte[hex.length() / 2];
		for (int i=0; i < bin.length; i++) {
			// Both characters of a pair are checked against the gaps around '0'-'9', 'A'-'F' and
			// 'a'-'f', so both cases are accepted.
			for (char c : new char[]{ hex.charAt(2 * i), hex.charAt(2 * i + 1) }) {
				if (c < '0')
					return null;
				if (c > '9' && c < 'A')
					return null;
				if (c > 'F' && c < 'a')
					return null;
				if (c > 'f')
					return null;
			}
			String pair = hex.substring(2 * i, 2 * i + 2);
			// Integer.valueOf gives 0..255 and the cast wraps values above 127, e.g. "FF" becomes
			// -1.
			bin[i] = (byte) Integer.valueOf(pair, 16).intValue();
		}
		return bin;
	}

	public static String byte2hex(byte[] b) {
		// Uppercase by default.
		return byte2hex(b, true);
	}

	/**
	 * With a byte argument, %02x prints the unsigned value, e.g. -1 gives "ff" and 10 gives "0a";
	 * each byte always takes two characters.
	 */
	public static String byte2hex(byte[] b, boolean uppercase) {
		StringBuffer sb = new StringBuffer();
		String fmt = "%02x";
		if (uppercase) {
			fmt = "%02X";
		}
		for(byte h : b) {
			sb.append(String.format(fmt, h));
		}
		return sb.toString();
	}

	public static byte[] base642byte(String b64){
		// b64 must be non-null, since getBytes is called on it directly.
		byte[] data = Base64.decodeBase64(b64.getBytes());
		if (data == null){
			return null;
		}
		return data;
	}

	public static String byte2base64(byte[] data){
		// Single-line Base64 with no chunking, turned into a String with the platform charset.
		return new String(Base64.encodeBase64(data));
	}

	/**
	 * Calls callback on each element in order and stops at the first non-zero return. It returns
	 * how many elements returned 0 before that, e.g. returns 0,0,1 give 2. Every element must be a
	 * JSONObject. context and count are passed through unchanged so the callback can keep state in
	 * them.
	 */
	public static int jsonIter(JSONArray array, IfaceJSONIter callback,
	Object[] context, int[] count) {
		if (array == null) {
			return 0;
		}
		Iterator iter = array.iterator();
		JSONObject elem;
		int n = 0, r;
		while(iter.hasNext()) {
			elem = (JSONObject) iter.next();
			r = callback.perform(elem, context, count);
			if (r != 0) {
				break;
			}
			n += 1;
		}
		return n;
	}

	public static boolean saveJSONArray(Verbosity verb, JSONArray json, String filename){
		try {
			// Replaces any existing file with the compact JSON text; on IOException it logs two
			// error lines and gives false.
			FileWriter fw = new FileWriter(filename);
			String aux = json.toString();
			fw.write(aux,0,aux.length());
			fw.close();
			return true;
		} catch (IOException ioe) {
			verb.verboseERROR("Falha ao tentar salvar: '" + filename + "'.");
			verb.verboseERROR(ioe.getMessage());
		}
		return false;
	}

	/** Appends the text to the file, making its folder. */
	public static void createLogFile(String filename, String text) throws IOException {
		java.io.File f = new java.io.File(filename);
		// getParentFile is null for a bare name, which is then written to the working directory;
		// the mkdirs result is ignored, so a failure shows up in FileWriter.
		if (f.getParentFile() != null)
			f.getParentFile().mkdirs();
		// true opens the file for appending instead of replacing it.
		FileWriter fw = new FileWriter(f, true);
		fw.write(text);
		fw.close();
	}

	/**
	 * Gives null on any failure, including a top-level JSON object instead of an array, which
	 * fails the cast; each case is reported at level 2.
	 */
	public static JSONArray loadJSONArrayFile(Producer prod, String filename){
		FileReader fr;
		JSONParser parser = new JSONParser();
		JSONArray json = null;
		try {
			fr = new FileReader(filename);
			json = (JSONArray) parser.parse(fr);
			fr.close();
		} catch (FileNotFoundException fnfe) {
			prod.sendMessage(2, "Erro ao tentar abrir: '" + filename + "'");
		} catch (IOException ioe) {
			prod.sendMessage(2, "Erro ao tentar abrir: '" + filename + "'\n" + ioe.getMessage());
		} catch (ParseException pe) {
			prod.sendMessage(2, "Erro ao tentar ler JSON: " + pe.getMessage());
		} catch (ClassCastException cce) {
			prod.sendMessage(2, "Erro ao tentar ler JSON: " + filename + "'");
			prod.sendMessage(2, cce.getMessage());
		}
		return json;
	}

	public static byte[] bufferedImage2byte(BufferedImage source, String formatName){
		byte[] imgOut = null;
		try{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// ImageIO.write returns false when no writer handles formatName, and then the result
			// is an empty array, not null.
			ImageIO.write(source, formatName, baos);
			imgOut = baos.toByteArray();
		}catch(IOException ioe){
			System.err.println("Error bufferedImage2byte");
			System.err.println(ioe.getMessage());
		}
		return imgOut;
	}

	public static BufferedImage byte2bufferedImage(byte[] source){
		BufferedImage imgOut = null;
		try{
			InputStream is = new ByteArrayInputStream(source);
			// ImageIO.read returns null when no reader recognises the data, so null means either
			// an unknown format or an IOException.
			imgOut= ImageIO.read(is);
		}catch(IOException ioe){
			System.err.println("Error byte2bufferedImage");
			System.err.println(ioe.getMessage());
		}
		return imgOut;
	}

	public static BufferedImage resizeImage(BufferedImage srcImg, String formatName, double resizePercentage){
		BufferedImage outputImg = null;
		// A percentage, e.g. 50 on 640x480 gives 320x240; fractions are truncated, and a size that
		// reaches 0 makes the BufferedImage constructor throw.
		int newHeight = (int) (srcImg.getHeight() * resizePercentage / 100);
		int newWidth = (int) (srcImg.getWidth() * resizePercentage / 100);
		RenderingHints hints = new RenderingHints(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		hints.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		hints.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// Only the exact string "png" keeps an alpha channel; any other format gets opaque RGB.
		int type = formatName.equals("png") ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB;
		outputImg = new BufferedImage(newWidth, newHeight, type);
		Graphics2D graphics2D = outputImg.createGraphics();
		graphics2D.setRenderingHints(hints);
		graphics2D.drawImage(srcImg, 0, 0, newWidth, newHeight, null);
		graphics2D.dispose();
		return outputImg;
	}

	public static byte[] concatArrays(byte[]... chunks) {
		byte[] res;
		int off = 0;
		int len = 0;
		// A null or empty argument list gives null.
		if (chunks == null || chunks.length < 1) {
			return null;
		}
		if (chunks.length < 2) {
			// A single chunk is returned as the same array, not a copy.
			return chunks[0];
		}
		// Null chunks are skipped in both passes, e.g. ({1,2}, null, {3}) gives {1,2,3}.
		for(int i=0; i<chunks.length;i++) {
			if (chunks[i] != null) {
				len += chunks[i].length;
			}
		}
		res = new byte[len];
		for(int i=0; i<chunks.length;i++) {
			if (chunks[i] != null) {
				for(int k=0; k<chunks[i].length;k++) {
					res[off++] = chunks[i][k];
				}
			}
		}
		return res;
	}

	public static byte[] processRC4(int mode, String key, byte[] data) {
		if (key == null) {
			return null;
		}
		// Pads on the left to at least 8 characters, e.g. "abc" becomes "00000abc"; the key bytes
		// then use the platform charset.
		while (key.length() < 8) {
			key = "0"+key;
		}
		return Util.processRC4(mode,key.getBytes(), data);
	}

	public static byte[] processRC4(int mode, byte[] key, byte[] data) {
		return processEncrypt(mode, key, data, Util.TYPE_RC4, "RC4"); // RC4
	}

	public static byte[] processAES(int mode, String key, byte[] data) throws Exception {
		if (key == null) {
			return null;
		}
		// Pads on the left to 32 characters, which gives a 32-byte key for single-byte characters;
		// a longer key is left as it is, and any length AES rejects ends as null from
		// processEncrypt.
		while (key.length() < 32) {
			key = "0"+key;
		}
		return Util.processEncrypt(mode, key.getBytes(), data, Util.TYPE_AES, "AES/CBC/PKCS5PADDING");
	}

	/**
	 * mode is a Cipher mode such as ENCRYPT_MODE or DECRYPT_MODE; the crypto exceptions caught
	 * below give null after two stderr lines.
	 */
	public static byte[] processEncrypt(int mode, byte[] key, byte[] data, String algorithm, String transformation) {
			byte[] out = null;
		    try {
				Key secretKey = new SecretKeySpec(key, algorithm);
				Cipher cipher = Cipher.getInstance(transformation);
					if (algorithm.equals(Util.TYPE_AES)) {
					// AES uses a fixed 16-byte zero-filled IV, so encryption and decryption line
					// up without the IV being sent.
					cipher.init(mode, secretKey, new IvParameterSpec(new byte[16]));
				} else {
					cipher.init(mode, secretKey);
				}
				out = cipher.doFinal(data);
			} catch (NoSuchPaddingException | NoSuchAlgorithmException | InvalidKeyException | BadPaddingException
							| IllegalBlockSizeException | InvalidAlgorithmParameterException ex) {
						System.err.println(ex.getMessage());
						System.err.println("Falha ao tentar encriptar dados.");
		    }
		    return out;
	}

	// true if byte < 32
	public static boolean isBinary(byte[] bytes){
		// Null counts as binary and an empty array does not.
		if (bytes == null) {
			return true;
		}
		for (byte b : bytes) {
			// Only values 0 to 31 count, such as tab or newline; Java bytes above 127 are
			// negative, so they never match.
			if (b<32 && b>=0) {
				return true;
			}
		}
		return false;
	}

	public static String readLine(InputStream is)
	throws IOException, InterruptedException {
		// Passes 30 ms; with the 100 ms sleep below, this allows at most one wait round.
		return Util.readLine(is,30);
	}

	public static String readLine(InputStream is, int timeout_in_millis)
	throws IOException, InterruptedException {
		// Reads bytes one at a time up to '\n', which is not kept, and skips '\r'. Gives null when
		// nothing was collected, including for an empty line; bytes are decoded with the platform
		// charset.
		int off = 0;
		int size = 16;
		byte buf[] = new byte[size];
		int n = 0;
		// The timeout runs from this start, not from the last byte, so once it has passed, reading
		// goes on only while bytes are already available.
		long start = (new Date()).getTime();
		long now = 0;
		while(true) {
			while ((n = is.available()) < 1) {
				now = (new Date()).getTime();
				if (now - start > timeout_in_millis) {
					break;
				}
				Thread.sleep(100);
			}
			// n is below 1 here only when the wait loop ended on timeout.
			if (n < 1) {
				break;
			}
			// The buffer doubles before it can fill up, e.g. at off 9 size 16 grows to 32, keeping
			// room for the next byte.
			if (off > size/2) {
				size *= 2;
				byte[] tmp = new byte[size];
				System.arraycopy(buf,0,tmp,0, off);
				buf = tmp;
			}
			n = is.read(buf, off, 1);
			if (n < 1 || buf[off] == '\n') {
				break;
			} else if (buf[off] != '\r') {
				 // ignore \r (windows CRLF)
				off += 1;
			}
		}
		if (off <= 0) {
			return null;
		}
		return new String(buf, 0, off);
	}

	public static void main(String[] args) throws MalformedURLException {
		// The anonymous Producer with verbosity 5 makes the level-5 header messages visible; a
		// null body makes this a GET, with credentials for the Digest retry.
		Producer prod = new Producer(null, new String[]{"verbosity","5"}){};
		URL url = new URL("http://203.0.113.5/cgi-bin/global.cgi?action=getCurrentTime");
		String resp = Util.sendPOST(prod, url, null, "text/plain", null, "USER", "PASSWORD");
		System.out.println(resp);
	}
}
