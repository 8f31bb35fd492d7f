// Stand-in for the Henry Hexa SDK's com.henry.hexa.Auth (the clock maker's library, not in any
// registry): the login keys. Written from Hexa2's calls, with JDK crypto.
package com.henry.hexa;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

public class Auth {
    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RND = new SecureRandom();

    /** A fresh AES-128 key: 16 letters and digits, whose bytes are the key. */
    public static String generateAESKey() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 16; i++)
            sb.append(CHARS.charAt(RND.nextInt(CHARS.length())));
        return sb.toString();
    }

    /**
     * Encrypts text (PKCS#1 v1.5) with the public key the clock sent in its RA reply: modulus and
     * exponent as base64 of their big-endian bytes. Returns the cipher text in base64, "" when the
     * key cannot be used.
     */
    public static String encodeRSA(String modulus, String exponent, String text) {
        try {
            Base64.Decoder d = Base64.getDecoder();
            RSAPublicKeySpec spec = new RSAPublicKeySpec(new BigInteger(1, d.decode(modulus.trim())),
                new BigInteger(1, d.decode(exponent.trim())));
            Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            c.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(spec));
            return Base64.getEncoder().encodeToString(c.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return "";
        }
    }
}
