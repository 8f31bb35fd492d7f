/*
 * Starts the HTTP server on a free port with a keystore made by keytool, and talks TLS to it
 * through a trust manager that accepts any certificate, since the generated one is self-signed.
 * One test shows a plain request is dropped while a TLS GET right after still gets the hello page;
 * the other checks that an idle handshaken connection does not hold up a second client and is
 * closed.
 */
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
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.BeforeClass;
import org.junit.Test;

/** The TLS hello server, with a key store made in the working folder where HTTP reads it. */
public class HTTPTest {
	static int port;
	static SSLContext sc;

	static String request(Socket s) throws Exception {
		// Reads until the server closes, with a 15-second cap so a silent server fails the test
		// instead of hanging it.
		s.setSoTimeout(15000);
		OutputStream out = s.getOutputStream();
		out.write("GET / HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
		out.flush();
		InputStream in = s.getInputStream();
		String r = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		s.close();
		return r;
	}

	static Socket connect() throws Exception {
		// Retries a refused connection every 100 ms for up to about 10 seconds while the server
		// thread starts.
		for (int i = 0;; i++) {
			try {
				return new Socket("127.0.0.1", port);
			} catch (java.net.ConnectException ce) {
				assertTrue("server not listening", i < 100);
				Thread.sleep(100);
			}
		}
	}

	@BeforeClass
	public static void startServer() throws Exception {
		File jks = new File("quartzline.jks");
		// keytool -genkeypair refuses an alias already in the store, so a file left from an
		// earlier run is removed first.
		jks.delete();
		Process kt = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "quartzline",
			"-keyalg", "RSA", "-dname", "CN=localhost", "-storetype", "JKS", "-keystore", jks.getPath(),
			"-storepass", "KEYSTORE_PASSWORD", "-keypass", "CERTIFICATE_PASSWORD").inheritIO().start();
		assertEquals(0, kt.waitFor());
		try (ServerSocket ss = new ServerSocket(0)) {
			port = ss.getLocalPort();
		}
		HTTP http = HTTP.getInstance(port);
		http.setDaemon(true);
		http.start();
		sc = SSLContext.getInstance("TLS");
		sc.init(null, new TrustManager[] {new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] c, String a) {}
			public void checkServerTrusted(X509Certificate[] c, String a) {}
			public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
		}}, null);
		// One successful connection shows the server is listening before the keystore file is
		// removed.
		connect().close();
		jks.delete();
	}

	@Test
	public void answersTlsAfterPlainRequest() throws Exception {
		try {
			request(connect());
		} catch (java.io.IOException ioe) {
			// the server drops a request that is not TLS
		}
		String page = request(sc.getSocketFactory().createSocket("127.0.0.1", port));
		assertTrue(page, page.startsWith("HTTP/1.0 200 OK"));
		assertTrue(page, page.contains("<html><body>Hello world!</body></html>"));
	}

	/** A client that sends no request line is dropped and closed; the next one is served. */
	@Test
	public void stalledClientDoesNotBlockNext() throws Exception {
		// Layered on a plain socket from connect() to reuse its retries; autoClose true closes
		// that socket with it.
		SSLSocket stalled = (SSLSocket) sc.getSocketFactory().createSocket(connect(), "127.0.0.1", port, true);
		stalled.startHandshake();
		String page = request(sc.getSocketFactory().createSocket("127.0.0.1", port));
		assertTrue(page, page.contains("<html><body>Hello world!</body></html>"));
		stalled.setSoTimeout(15000);
		// -1 means the server closed this connection.
		assertEquals(-1, stalled.getInputStream().read());
		stalled.close();
	}
}
