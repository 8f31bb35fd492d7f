// Part of the HTTPS stand-ins (SIINServer, ControlIDDevice): a self-signed key made with the JDK's
// keytool, and an HTTPS server that serves it. Not part of the product.
package com.pritadex.stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubTls {
	/** Makes a PKCS12 keystore (alias "stand-in") with keytool for the host names and IPs given (SAN); the first is the CN. */
	public static void makeKeystore(File ks, String pass, String... hosts) throws IOException, InterruptedException {
		StringBuilder san = new StringBuilder("SAN=");
		for (String h : hosts)
			san.append(san.length() > 4 ? "," : "").append(h.matches("[0-9.]+") ? "ip:" : "dns:").append(h);
		Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool",
			"-genkeypair", "-keystore", ks.getPath(), "-storetype", "PKCS12", "-storepass", pass, "-keypass", pass,
			"-alias", "stand-in", "-keyalg", "RSA", "-dname", "CN=" + hosts[0], "-ext", san.toString(), "-validity", "3650")
			.redirectErrorStream(true).start();
		byte[] out = p.getInputStream().readAllBytes();
		if (p.waitFor() != 0)
			throw new IOException("keytool: " + new String(out));
	}

	/** An HTTPS server on addr (not started) with the key of that keystore. */
	public static HttpsServer server(InetSocketAddress addr, int backlog, File ks, String pass) throws Exception {
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(KeyStore.getInstance(ks, pass.toCharArray()), pass.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer s = HttpsServer.create(addr, backlog);
		s.setHttpsConfigurator(new HttpsConfigurator(ssl));
		return s;
	}
}
