package com.pritadex.utils;

import com.pritadex.ifponto.Version;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.LinkedList;
import java.util.List;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;

/**
 * HTTP basic server.
 * <p>
 * Listens on an SSL server socket and answers every request with a fixed HTML page.
 * HTTP clients can be registered through <code>addListener</code>.
 */
public class HTTP extends Thread implements HandshakeCompletedListener {
	public static final String HTTP_HEADER = "HTTP/1.1 200 OK\r\nServer: Quartzline/"+Version.getText()+"\r\nContent-Type: text/plain;charset=UTF-8\r\n";
	private static HTTP singleton = null;
	// Port number in which the HTTP server listens
	private static int port = 8088;
	// Register of clients
	private HTTPListener[] clients = null;
	
	/**
	 * @param listenPort the port in which the server listens
	 * @return the HTTP server
	 */
	public static HTTP getInstance(int listenPort) {
		// Only the first call creates the server, so the port passed on any later call is ignored.
		if (singleton == null)
			singleton = new HTTP(listenPort);
		
		return singleton;
	}
	
	/**
	 * Private constructor. Only sets the listening port.
	 */
	private HTTP(int listenPort) {
		// The port is static and is set here, so it keeps the value from the one instance ever
		// built.
		port = listenPort;
	}
	
	/**
	 * Adds a new HTTP client to the registry
	 * @param listener the client that will be informed of messages
	 * @return the number of clients in the registry
	 */
	public int addListener(HTTPListener listener) {
		// The first listener gets a one-slot array, so the registry is never allocated while
		// empty.
		if (clients == null) {
			clients = new HTTPListener[1];
			clients[0] = listener;
			return 1;
		}
		
		// The array grows by exactly one slot per call: the old entries are copied and the new
		// listener goes last. Registering the same listener twice stores it twice.
		int len = clients.length;
		HTTPListener[] tmp = new HTTPListener[len+1];
		
		for (int i=0; i<len; i++)
			tmp[i] = clients[i];
		
		tmp[len] = listener;
		clients = tmp;
		
		return clients.length;
	}

	/* (non-Javadoc)
	 * @see javax.net.ssl.HandshakeCompletedListener#handshakeCompleted(javax.net.ssl.HandshakeCompletedEvent)
	 */
	@Override
	public void handshakeCompleted(HandshakeCompletedEvent event) {
		System.out.println("Handshake succesful!");
		System.out.println("Using cipher suite: " + event.getCipherSuite());
	}
	
	/**
	 * Splits all parameters from a string
	 * @param query the string with the parameters
	 * @param pairSeparator the separator between each pair "parameter=value"
	 * @param valueSeparator the separator between parameter and value inside a pair
	 * @return the parameters
	 * @throws UnsupportedEncodingException 
	 */
	public static String[] splitParameters(String query, String pairSeparator, String valueSeparator) throws UnsupportedEncodingException {
        List<String> list = new LinkedList<String>();
        // String.split treats both separators as regular expressions. Trailing empty pieces are
        // dropped, so "a=1&" yields one pair.
        String[] tk = query.split(pairSeparator);
        
        // Places the pairs (key,value) in the array
        for (String pair : tk) {
        	// In "a=1=2" only "1" is kept as the value, and anything after a second separator is
        	// lost.
        	String[] kv = pair.split(valueSeparator);
        	
            list.add(kv[0]);
            
        	// A key without a value gets "", so the result always alternates key and value. For
        	// example, "a=1&b" gives ["a","1","b",""].
        	if (kv.length > 1)
            	list.add(kv[1]);
        	else
            	list.add("");
        }
        
        // Gets all parameters (keys and values) in a string array
        String[] pars = new String[list.size()];
       
        // Performs all decoding on parameters and values
        for (int i=0; i<pars.length; i++)
        	pars[i] = URLDecoder.decode(list.get(i), "UTF-8");
       
        return pars;
	}
	
	/**
	 * Accepts SSL connections and answers each one with a fixed HTML page
	 */
	@Override
	public void run() {
		// Path to the key store with the SSL certificates
        String ksName = "quartzline.jks";
        // Password for the key store
        char ksPass[] = "KEYSTORE_PASSWORD".toCharArray();
        // Password for the certificate
        char ctPass[] = "CERTIFICATE_PASSWORD".toCharArray();
        SSLServerSocket sss = null;
        
        try {
            KeyStore ks = KeyStore.getInstance("JKS");
            // The key store path is relative, so it is resolved against the process working
            // directory.
            ks.load(new FileInputStream(ksName), ksPass);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
            kmf.init(ks, ctPass);
            SSLContext sc = SSLContext.getInstance("TLS");
            // Passing null for the trust managers and the random source makes the context use the
            // platform defaults.
            sc.init(kmf.getKeyManagers(), null, null);
            SSLServerSocketFactory ssf = sc.getServerSocketFactory();
            sss = (SSLServerSocket)ssf.createServerSocket(port);
            sss.setNeedClientAuth(false);
            sss.setWantClientAuth(false);
        } catch (CertificateException ce) {
            System.err.println("CertificateException: " + ce.getMessage());
            return;
        } catch (UnrecoverableKeyException uke) {
            System.err.println("UnrecoverableKeyException: " + uke.getMessage());
            return;
        } catch (NoSuchAlgorithmException ae) {
            System.err.println("NoSuchAlgorithmException: " + ae.getMessage());
            return;
        } catch (KeyManagementException kme) {
            System.err.println("KeyManagementException: " + kme.getMessage());
            return;
        } catch (KeyStoreException kse) {
            System.err.println("KeyStoreException: " + kse.getMessage());
            return;
        } catch (UnsupportedEncodingException uee) {
            System.err.println("UnsupportedEncondingException: " + uee.getMessage());
            return;
        } catch (IOException ioe) {
            System.err.println("IOException: " + ioe.getMessage());
            return;
        }
        
		// The server never stops. An IOException on one client is printed, and the loop then
		// returns to accept the next connection.
		while(true) {
	        BufferedWriter w;
	        BufferedReader r;
	        
			// The socket is closed on every path, also when the handshake or a read fails.
			try (SSLSocket cli = (SSLSocket)sss.accept()) {
				// A client that stalls in the handshake or before its request line is dropped
				// after 5 seconds, so that it does not hold up the next ones.
				cli.setSoTimeout(5000);
				cli.addHandshakeCompletedListener(this);
	            cli.setNeedClientAuth(false);
	            cli.setWantClientAuth(false);
	            System.err.println("A");
	            cli.setUseClientMode(false);
	            System.err.println("B");
	            // Starting the handshake explicitly makes a TLS failure surface here, inside the
	            // try block, before any data is read.
	            cli.startHandshake();
	            System.err.println("C");
	            System.err.println("D");
				w =  new BufferedWriter(new OutputStreamWriter(cli.getOutputStream()));
				r =  new BufferedReader(new InputStreamReader(cli.getInputStream()));
				// The request line is read but not used
				r.readLine();
	            // The response is written by hand as HTTP/1.0 and does not include HTTP_HEADER.
	            w.write("HTTP/1.0 200 OK");
				w.newLine();
				w.write("Content-Type: text/html");
				w.newLine();
				w.newLine();
				w.write("<html><body>Hello world!</body></html>");
				w.newLine();
				// The response is flushed before close so the buffered page reaches the client.
				w.flush();
				w.close();
				r.close();
	            cli.close();
	        } catch (IOException ioe) {
	            System.err.println("IOException: " + ioe.getMessage());
	        }
		} // while
	}
	
	/**
     * Starts the HTTP server on port 8088.
     * 
     * @param args the command line arguments
     */
    public static final void main(String[] args) {
    	HTTP http = HTTP.getInstance(8088);
    	http.start();
    }
    
}
