// Stand-in for the Henry Hexa SDK's com.henry.hexa.MessagePack: one message read from a clock,
// "index+command+error+data". Written from Hexa2's calls.
package com.henry.hexa;

import java.util.Arrays;

public class MessagePack {
    private final String erro;
    private final byte[] data;

    /** Splits a plain message at its first three '+'. */
    public MessagePack(byte[] msg) {
        int[] p = {-1, -1, -1};
        for (int i = 0, k = 0; i < msg.length && k < 3; i++)
            if (msg[i] == '+')
                p[k++] = i;
        if (p[1] < 0) {
            erro = null;
            data = new byte[0];
            return;
        }
        int end = p[2] < 0 ? msg.length : p[2];
        erro = new String(msg, p[1] + 1, end - p[1] - 1);
        data = p[2] < 0 ? new byte[0] : Arrays.copyOfRange(msg, p[2] + 1, msg.length);
    }

    /** The error code field, or null when the message has none (not complete). */
    public String getErro() {
        return erro;
    }

    public String getData() {
        return new String(data);
    }

    public byte[] getRawData() {
        return data;
    }
}
