/*
 * Collects settings into a HashMap from string pairs, '--' options and key=value files, writes
 * them back, and offers HTTP helpers returning a body as text or JSON. The HTTP overloads funnel
 * into one method on a URL that sends a GET, or a POST when a body is given, and reads the reply
 * through getHTTPResponse; httpJsonPost parses that text into a JSONArray.
 */
package com.pritadex.utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class Getopts {
	public static void parseStringArray(HashMap<String, String> c, String[] args) {
		// Walks key, value pairs; a null key skips its pair and an odd last entry is ignored.
		for (int i = 0; (i + 1) < args.length; i += 2) {
			if (args[i] != null)
				c.put(args[i], args[i + 1]);
		}
	}

	public static void parseCommandLine(HashMap<String, String> c, String[] args) {
		// The step is always two, so a pair whose first element lacks '--' is dropped whole: for
		// {"-v", "--port", "80"} the pair ("-v", "--port") is skipped and "80" has no partner, so
		// nothing is stored.
		for (int i = 0; (i + 1) < args.length; i += 2) {
			if (!args[i].startsWith("--"))
				continue;

			String key = args[i].substring(2);
			c.put(key, args[i + 1]);
		}
	}

	public static void parseIniFile(HashMap<String, String> c, String filename) {
		int p;
		try {
			BufferedReader br = new BufferedReader(new FileReader(filename));
			String line;
			while ((line = br.readLine()) != null) {
				p = line.indexOf("=");
				// Lines without '=' or starting with it are skipped; the key is the untrimmed text
				// before the first '=' and the value the rest.
				if (p < 1)
					continue;

				String key = line.substring(0, p);
				String val = line.substring(p + 1);
				// Only keys already in the map are overwritten, so the map must be seeded with
				// every accepted key first.
				if (!c.containsKey(key))
					continue;
				c.put(key, val);
			}
			br.close();
		} catch (FileNotFoundException fnfe) {
			System.err.println("Falha ao tentar abrir: '" + filename + "'.");
		} catch (IOException ioe) {
			System.err.println("Falha ao tentar ler: '" + filename + "'.");
		}
	}

	public static void saveIniFile(HashMap<String, String> c, String filename) throws IOException {
		SimpleDateFormat fmt = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		BufferedWriter bw = new BufferedWriter(new FileWriter(filename));

		// The header holds no '=', so parseIniFile skips it on reading back; entries follow in
		// HashMap order.
		bw.write("# Gerado em ");
		bw.write(fmt.format(new Date()));
		bw.newLine();
		bw.newLine();

		Set set = c.entrySet();
		Iterator iterator = set.iterator();
		while (iterator.hasNext()) {
			Map.Entry entry = (Map.Entry) iterator.next();
			bw.write(entry.getKey().toString() + "=" + entry.getValue().toString());
			bw.newLine();
		}
		bw.close();
	}

	/**
	 * Returns 0 for a missing key and for a null or non-integer value alike.
	 */
	public static int getIntValue(HashMap<String, String> c, String field) {
		int val = 0;
		if (!c.containsKey(field))
			return 0;

		try {
			val = Integer.parseInt(c.get(field));
		} catch (NumberFormatException nfe) {
			return 0;
		}
		return val;
	}

	@Deprecated
	public static String httpPerform(Verbosity log, String ip, String port, String path, String query, String linefeed, String contentType, byte[] data)
			throws IOException {
		try {
			Util.setDefaultTLS();
		} catch (Exception e) {
			log.verboseFATAL(e.getMessage());
			return null;
		}
		String proto = "http";
		if (port.equals("443"))
			proto = "https";
		return httpPerform(log, proto, ip, port, path, query, linefeed, contentType, data);
	}

	@Deprecated
	public static String httpPerform(Verbosity log, String proto, String ip, String port, String path, String query, String linefeed, String contentType,
			byte[] data) throws IOException {
		String url;

		url = proto + "://" + ip + ":" + port + "/" + path + "?" + query;

		URL obj = new URL(url);
		return httpPerform(log, obj, linefeed, contentType, data);
	}

	@Deprecated
	public static String httpPerform(Verbosity log, URL url, String linefeed, String contentType, byte[] data) throws IOException {
		return httpPerform(log, url, linefeed, contentType, data, 0);
	}

	@Deprecated
	public static String httpPerform(Verbosity log, URL url, String linefeed, String contentType, byte[] data, int qtyLines) throws IOException {
		try {
			Util.setDefaultTLS();
		} catch (Exception e) {
			log.verboseFATAL(e.getMessage());
			return null;
		}
		HttpURLConnection con = (HttpURLConnection) url.openConnection();

		con.setConnectTimeout(5000); // set timeout to 5 seconds
		con.setReadTimeout(60000); // one minute

		// add request header
		con.setRequestProperty("User-Agent", "Acme Agent");
		con.setRequestProperty("Content-Type", contentType);
		if (data == null) {
			con.setRequestMethod("GET");
		} else {
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Length", "" + data.length);

			// Send post request
			con.setDoOutput(true);
			DataOutputStream wr = new DataOutputStream(con.getOutputStream());
			wr.write(data);
			wr.flush();
			wr.close();
		}

		// For statuses of 400 or more getInputStream throws IOException to the caller, so this
		// check turns other non-200 replies into null after logging.
		int retcode = con.getResponseCode();
		String resp = getHTTPResponse(con, linefeed, qtyLines);
		if (retcode != 200) {
			log.verboseERROR("Falha ao tentar acessar: " + url + " (" + retcode + ")");
			resp = null;
		}

		con.disconnect();
		return resp;
	}

	@Deprecated
	public static String httpSendFile(Verbosity log, String ip, String port, String path, String query, String linefeed, byte[] data) throws IOException {
		return httpPerform(log, ip, port, path, query, linefeed, "multipart/form-data", data);
	}

	@Deprecated
	public static String httpSendFile(Verbosity log, URL url, String linefeed, byte[] data) throws IOException {
		return httpPerform(log, url, linefeed, "multipart/form-data", data);
	}

	@Deprecated
	public static String httpGetContent(Verbosity log, String ip, String port, String path, String query, String linefeed) throws IOException {
		return httpPerform(log, ip, port, path, query, linefeed, "application/x-www-form-urlencoded", null);
	}

	@Deprecated
	public static String httpGetContent(Verbosity log, URL url, String linefeed) throws IOException {
		return httpPerform(log, url, linefeed, "application/x-www-form-urlencoded", null);
	}

	@Deprecated
	public static JSONArray httpJsonPost(Verbosity log, String ip, String port, String path, String query, String jsondata) throws IOException {
		String proto = "http";
		if (port.equals("443"))
			proto = "https";

		String url = proto + "://" + ip + ":" + port + "/" + path + "?" + query;

		URL obj = new URL(url);
		return httpJsonPost(log, obj, jsondata);
	}

	@Deprecated
	public static JSONArray httpJsonPost(Verbosity log, URL url, String jsondata) throws IOException {
		JSONArray json = null;
		byte[] data = null;
		if (jsondata != null)
			data = jsondata.getBytes();

		String content = httpPerform(log, url, null, "application/json", data);
		if (content == null)
			return null;
		// Single quotes become spaces before parsing. An object is wrapped in a one-element array,
		// an array returned as is, unparseable text comes back as a one-element array holding the
		// raw string, and a NumberFormatException is logged and gives null.
		String resp = content.replaceAll("'", " ");
		JSONParser parser = new JSONParser();

		try {
			Object jsonobj = parser.parse(resp);

			if (jsonobj instanceof JSONObject) {
				json = new JSONArray();
				json.add(jsonobj);
			} else {
				json = (JSONArray) jsonobj;
			}
		} catch (NumberFormatException nfe) {
			log.verboseFATAL("Falha: '" + nfe.getMessage() + "'\nResponse: '" + resp + "'");
		} catch (ParseException pe) {
			json = new JSONArray();
			json.add(resp);
		}
		return json;
	}

	@Deprecated
	public static JSONArray httpGetJSON(Verbosity log, String ip, String port, String path, String query) throws IOException {
		return httpJsonPost(log, ip, port, path, query, null);
	}

	@Deprecated
	public static String getHTTPResponse(HttpURLConnection con, String linefeed, int qtyLines) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
		String inputLine;
		StringBuffer response = new StringBuffer();
		int count = 0;
		while ((inputLine = in.readLine()) != null) {
			response.append(inputLine);
			// A null linefeed joins the lines with no separator.
			if (linefeed != null)
				response.append(linefeed);
			count++;
			if ((qtyLines > 0) && (count >= qtyLines))
				break;
		}
		in.close();
		return response.toString();
	}
}
