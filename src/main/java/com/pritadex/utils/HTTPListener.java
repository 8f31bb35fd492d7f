package com.pritadex.utils;

import java.io.OutputStream;
import java.net.Socket;

/**
 * Specifies the interface that a client should implement if it will listen the HTTP network.
 * <p>In the "strategy" design pattern, this interface is the expression from the "Strategy"
 */
public interface HTTPListener {
	
	/**
	 * @return true if the handler should be used
	 */
	public boolean check(String cmd, String[] parameters, byte[] body);
	
	/**
	 * Processes the commands received by the HTTP server. This method must generate a full response 
	 * to be sent back to the client.
	 * <p>
	 * Only called if <code>check()</code> indicates that this handler should be used. The number of entries in <code>body</code> is defined by <code>body.length</code>.
	 * 
	 * @param socket the client socket
	 * @param parameters the parameters
	 * @param body the HTTP body 
	 * @param out the output stream for the response
	 * @return the length of the HTTP header 
	 */
	public int handler(Socket socket, String[] parameters, byte[] body, OutputStream out);
	
}
