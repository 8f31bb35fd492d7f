package com.pritadex.utils;

import static org.junit.Assert.*;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.Test;

/** The TLS hello server, with a key store made in the working folder where HTTP reads it. */
public class HTTPTest {
	static String request(Socket s) throws Exception {
		s.setSoTimeout(5000);
		OutputStream out = s.getOutputStream();
		out.write("GET / HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
		out.flush();
		InputStream in = s.getInputStream();
		String r = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		s.close();
		return r;
	}

	@Test
	public void answersTlsAfterPlainRequest() throws Exception {
		File jks = new File("quartzline.jks");
		jks.delete();
		Process kt = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "quartzline",
			"-keyalg", "RSA", "-dname", "CN=localhost", "-storetype", "JKS", "-keystore", jks.getPath(),
			"-storepass", "KEYSTORE_PASSWORD", "-keypass", "CERTIFICATE_PASSWORD").inheritIO().start();
		assertEquals(0, kt.waitFor());
		int port;
		try (ServerSocket ss = new ServerSocket(0)) {
			port = ss.getLocalPort();
		}
		HTTP http = HTTP.getInstance(port);
		http.setDaemon(true);
		http.start();
		SSLContext sc = SSLContext.getInstance("TLS");
		sc.init(null, new TrustManager[] {new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] c, String a) {}
			public void checkServerTrusted(X509Certificate[] c, String a) {}
			public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
		}}, null);
		Socket plain = null;
		for (int i = 0; plain == null; i++) {
			try {
				plain = new Socket("127.0.0.1", port);
			} catch (java.net.ConnectException ce) {
				assertTrue("server not listening", i < 100);
				Thread.sleep(100);
			}
		}
		try {
			request(plain);
		} catch (java.io.IOException ioe) {
			// the server drops a request that is not TLS
		}
		jks.delete();
		String page = request(sc.getSocketFactory().createSocket("127.0.0.1", port));
		assertTrue(page, page.startsWith("HTTP/1.0 200 OK"));
		assertTrue(page, page.contains("<html><body>Hello world!</body></html>"));
	}
}
