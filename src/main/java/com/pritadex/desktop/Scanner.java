package com.pritadex.desktop;

import com.pritadex.ifponto.IFPONTO_config;
import com.pritadex.utils.Producer;

/**
 * Base of the fingerprint scanners: built by Producer.newObject from a getScanners() row, then
 * setListener, enumerate, init and the capture calls, which report to the listener.
 */
public abstract class Scanner<T> extends Producer {
    /**
     * width and height stay 0 until a subclass init sets them. The base init resets quality.
     */
    public int width, height, quality;
    /** Last captured image, one gray byte per pixel. */
    public byte[] img;
    /**
     * Null with the two-argument constructor until setListener is called. Capture calls report to
     * it, so set it first.
     */
    protected ScannerListener<T> listener;

    public Scanner(long[] ctx, String[] params) {
        super(ctx, params);
    }

    public Scanner(long[] ctx, String[] params, ScannerListener<T> listener) {
        this(ctx, params);
        this.listener = listener;
    }

    /** Rows {label, class name, enumerate argument}. */
    public static String[][] getScanners() {
        // Each row must keep three entries in this order. The dummy row takes its enumerate
        // argument from ScannerDummy.library.
        return new String[][] {
            {"Dummy Java", ScannerDummy.class.getName(), ScannerDummy.library},
            {"Elvofen", "com.elvofen.Elvofen", "elvofen"}};
    }

    public void setListener(ScannerListener<T> listener) {
        this.listener = listener;
    }

    /** Sensors reached through the library named by arg: one, that library; null without a name. */
    public String[] enumerate(String arg) {
        if (arg == null || arg.isEmpty())
            return null;
        return new String[] {arg};
    }

    /** Starts sensor nsensor with no capture held. */
    public int init(int nsensor) {
        img = null;
        quality = 0;
        return 0;
    }

    /**
     * Uses sensor 0.
     */
    public int init() {
        return init(0);
    }

    public abstract int terminate();

    /** Key/value pairs, at least width and height. */
    public abstract String[] getInfo();

    public abstract int captureImage(int qtySamples, T userData);

    public abstract int enroll(int qtyFrames, String id, byte[] quality, T userData);

    public abstract String identify(int[] finger, int[] score, T userData);

    public abstract int verify(byte[] template, T userData);

    public abstract int deleteBio(String id);

    public abstract int deleteAll();

    /** Negative codes are the scanners' own; the others are the IFPONTO_config result codes. */
    public static String getErrorMessage(int code) {
        // Only -1 to -3 have texts here. Every other code, zero included, goes to
        // IFPONTO_config.getMsg.
        switch (code) {
            case -1: return "Operacao nao suportada pelo scanner";
            case -2: return "Falha ao iniciar o scanner";
            case -3: return "Falha na captura da digital";
            default: return IFPONTO_config.getMsg(code);
        }
    }
}
