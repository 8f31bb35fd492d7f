package com.pritadex.ifponto;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

/**
 * One TCP session to a Henry clock: raw bytes in and out, and the message index that numbers the
 * session's requests (1 to 99, then 1 again). None of its members throws: failures give false,
 * 0 or null.
 */
public class HenryContext
{
    protected Socket socket = null;
    /**
     * Starts at 0 before the first request, and next() then keeps it within 1 to 99.
     */
    protected int index = 0;

    /** Connects within timeoutMs milliseconds (also the read timeout); false on failure. */
    public boolean connect(String host, int port, int timeoutMs)
    {
        try
        {
            socket = new Socket();
            // A timeoutMs of 0 means no timeout for Socket.
            socket.connect(new InetSocketAddress(host, port), timeoutMs);
            socket.setSoTimeout(timeoutMs);
            return true;
        }
        catch (IOException | IllegalArgumentException e)
        {
            // Closes a half-opened socket and leaves socket null, so later calls fail without
            // blocking.
            disconnect();
            return false;
        }
    }

    /** Bytes that can be read without blocking; 0 when closed. */
    public int availableData()
    {
        try
        { return socket == null ? 0 : socket.getInputStream().available(); }
        catch (IOException e)
        { return 0; }
    }

    /** Reads up to n bytes; null when nothing could be read (closed, timeout, n < 1). */
    public byte[] receiveData(int n)
    {
        if (socket == null || n < 1)
        { return null; }
        try
        {
            byte []buf = new byte[n];
            int r = socket.getInputStream().read(buf, 0, n);
            // read returns -1 at end of stream, which also maps to null.
            return r < 1 ? null : Arrays.copyOf(buf, r);
        }
        catch (IOException e)
        { return null; }
    }

    public boolean sendData(byte []data)
    {
        if (socket == null)
        { return false; }
        try
        {
            socket.getOutputStream().write(data);
            socket.getOutputStream().flush();
            return true;
        }
        catch (IOException e)
        { return false; }
    }

    /** Index of the next request. */
    public int next()
    { return index = index >= 99 ? 1 : index + 1; }

    /** Numbers the following requests from 1 again. */
    public void reset()
    { index = 0; }

    public void disconnect()
    {
        try
        {
            if (socket != null)
            { socket.close(); }
        }
        catch (IOException e)
        { }
        // Always cleared, even if close failed, so a later connect starts from a new socket.
        socket = null;
    }
}
