// Stand-in for a Henry Hexa clock on TCP, as Hexa2 and the com.henry.hexa SDK stand-in speak to it:
// RA hands the clock's RSA public key ("modulus]exponent", base64), EA checks "1]user]pass]aes"
// (RSA, PKCS#1) and from then on every frame of the session is AES-128/CBC under that key (random
// IV first). It keeps its own clock, users (EU), templates (ED, RD), AFD records (RQ, RR); EU and ED
// are HenryClock's.
// Start: HexaClock <port|0> <user> <pass> [pis...]   (each pis: a user with one punch)
package com.pritadex.stubs;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class HexaClock extends HenryClock {
    private static final SecureRandom RND = new SecureRandom();

    private final String user, pass;
    private final KeyPair rsa;

    public HexaClock(int port, String user, String pass, String... pis) throws IOException {
        super(port, pis);
        this.user = user;
        this.pass = pass;
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(1024);
            rsa = g.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        info.put("MODELO", "Hexa");
        info.put("TAM_BOB", "300");
        info.put("LEITOR_CARTAO", "1");
        info.put("LEITOR_BIOMETRIA", "suprema");
        info.put("VERSAO_PRODUTO", "2.0");
        info.put("VERSAO_PROTOCOLO", "2");
        info.put("NR_REP", String.format("%017d", getPort()));
    }

    public static void main(String[] args) throws IOException {
        HexaClock c = new HexaClock(Integer.parseInt(args[0]), args[1], args[2],
            Arrays.copyOfRange(args, 3, args.length));
        System.out.println("HexaClock listening on 127.0.0.1:" + c.getPort());
        c.run();
    }

    @Override
    protected synchronized String answer(String cmd, String data, int[] err, String[] key) throws ParseException {
        if (!cmd.equals("RA") && !cmd.equals("EA") && key[0] == null) {
            err[0] = BAD_PARAM; // no login yet
            return null;
        }
        String[] q = data.split("\\]");
        switch (cmd) {
        case "RA": {
            RSAPublicKey pub = (RSAPublicKey) rsa.getPublic();
            Base64.Encoder e = Base64.getEncoder();
            return e.encodeToString(pub.getModulus().toByteArray()) + "]"
                + e.encodeToString(pub.getPublicExponent().toByteArray());
        }
        case "EA": {
            String[] l;
            try {
                Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                c.init(Cipher.DECRYPT_MODE, rsa.getPrivate());
                l = new String(c.doFinal(Base64.getDecoder().decode(data.trim())), "UTF-8").split("\\]", -1);
            } catch (GeneralSecurityException | IOException e) {
                l = new String[0];
            }
            if (l.length == 4 && l[0].equals("1") && l[1].equals(user) && l[2].equals(pass) && l[3].length() == 16)
                key[0] = l[3];
            else
                err[0] = BAD_PARAM;
            return null;
        }
        case "RQ": // R: records, U: users, D: templates
            int n = q[0].equals("R") ? afd.size() : q[0].equals("U") ? users.size()
                : templates.values().stream().mapToInt(Map::size).sum();
            return q[0] + "]" + n + "]";
        case "RD": {
            if (q[0].equals("L")) { // "L]qty}index": cards that have templates
                String[] p = q[1].split("\\}");
                List<String> ids = new ArrayList<>(templates.keySet());
                int from = Math.min(Integer.parseInt(p[1]), ids.size());
                List<String> out = ids.subList(from, Math.min(from + Integer.parseInt(p[0]), ids.size()));
                return out.size() + "+" + String.join("]", out);
            }
            // "D]card": "D]card]count" and each template after a '{'
            TreeMap<Integer, String> ts = templates.get(q[1]);
            if (ts == null) {
                err[0] = NO_TEMPLATE;
                return null;
            }
            StringBuilder sb = new StringBuilder("D]" + q[1] + "]" + ts.size());
            for (String t : ts.values())
                sb.append('{').append(t);
            return sb.toString();
        }
        default:
            return super.answer(cmd, data, err, key);
        }
    }

    private static Cipher aes(int mode, String key, byte[] iv) throws GeneralSecurityException {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(mode, new SecretKeySpec(key.getBytes(RAW), "AES"), new IvParameterSpec(iv));
        return c;
    }

    @Override
    protected byte[] decrypt(String key, byte[] p) throws IOException {
        try {
            return aes(Cipher.DECRYPT_MODE, key, Arrays.copyOf(p, 16)).doFinal(p, 16, p.length - 16);
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new IOException("AES: " + e);
        }
    }

    @Override
    protected byte[] encrypt(String key, byte[] p) throws IOException {
        try {
            byte[] iv = new byte[16];
            RND.nextBytes(iv);
            byte[] c = aes(Cipher.ENCRYPT_MODE, key, iv).doFinal(p);
            byte[] out = Arrays.copyOf(iv, 16 + c.length);
            System.arraycopy(c, 0, out, 16, c.length);
            return out;
        } catch (GeneralSecurityException e) {
            throw new IOException("AES: " + e);
        }
    }
}
