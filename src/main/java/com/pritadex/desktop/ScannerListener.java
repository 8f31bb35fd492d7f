package com.pritadex.desktop;

/**
 * Receives what a scanner produces: a template, each captured image (one gray byte per pixel,
 * row-major) and its messages. userData is whatever the caller passed to the scanner call.
 */
public interface ScannerListener<T> {
    int onTemplate(Scanner<T> scan, String vendor, String id, byte[] templ, byte quality, T userData);

    /**
     * imageBuf holds width * height bytes, for example 250000 for 500 x 500.
     */
    int onImage(Scanner<T> scan, byte[] imageBuf, int width, int height, T userData);

    int onMessage(Scanner<T> scan, String msg, T userData);
}
