// Stand-in for the Henry Hexa SDK's com.henry.hexa.MessageManager: builds and reads the frames of a
// Hexa clock. Written from Hexa2's calls. A frame is start byte 0x02, the payload length (2 bytes,
// little-endian), the payload, a checksum (XOR of the length and payload bytes) and end byte 0x03.
// The payload is the message "index+command+error+data" (a request's error is "00"), encrypted
// with AES-128/CBC under the login key (random IV before the cipher text) unless the key is "".
package com.henry.hexa;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class MessageManager {
    private static final SecureRandom RND = new SecureRandom();

    /** The frame of request cmd with data; plain[0] gets the plain message. */
    public static byte[] loadHeader(int index, byte[] cmd, byte[] data, String code, byte[][] plain) {
        byte[] head = (String.format("%02d+", index % 100) + new String(cmd, StandardCharsets.ISO_8859_1)
            + "+00+").getBytes(StandardCharsets.ISO_8859_1);
        byte[] msg = Arrays.copyOf(head, head.length + data.length);
        System.arraycopy(data, 0, msg, head.length, data.length);
        plain[0] = msg;
        byte[] payload = msg;
        try {
            if (!code.isEmpty()) {
                byte[] iv = new byte[16];
                RND.nextBytes(iv);
                byte[] enc = aes(Cipher.ENCRYPT_MODE, code, iv).doFinal(msg);
                payload = Arrays.copyOf(iv, 16 + enc.length);
                System.arraycopy(enc, 0, payload, 16, enc.length);
            }
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("AES key: " + e.getMessage());
        }
        byte[] frame = new byte[payload.length + 5];
        frame[0] = 0x02;
        frame[1] = (byte) payload.length;
        frame[2] = (byte) (payload.length >> 8);
        System.arraycopy(payload, 0, frame, 3, payload.length);
        byte sum = 0;
        for (int i = 1; i < frame.length - 2; i++)
            sum ^= frame[i];
        frame[frame.length - 2] = sum;
        frame[frame.length - 1] = 0x03;
        return frame;
    }

    /**
     * The message of a frame (its start byte, length and payload; bytes after them are ignored);
     * plain[0] gets the plain message. Null when the payload cannot be decrypted with code.
     */
    public static MessagePack loadObject(byte[] frame, String code, byte[][] plain) {
        int len = (frame[1] & 0xFF) + (frame[2] & 0xFF) * 256;
        byte[] msg = Arrays.copyOfRange(frame, 3, 3 + len);
        if (!code.isEmpty()) {
            try {
                msg = aes(Cipher.DECRYPT_MODE, code, Arrays.copyOf(msg, 16)).doFinal(msg, 16, len - 16);
            } catch (GeneralSecurityException | IllegalArgumentException e) {
                return null;
            }
        }
        plain[0] = msg;
        return new MessagePack(msg);
    }

    private static Cipher aes(int mode, String code, byte[] iv) throws GeneralSecurityException {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(mode, new SecretKeySpec(code.getBytes(StandardCharsets.ISO_8859_1), "AES"), new IvParameterSpec(iv));
        return c;
    }
}
