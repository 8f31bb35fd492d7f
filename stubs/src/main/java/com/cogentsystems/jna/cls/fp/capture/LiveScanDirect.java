// Stand-in for the Cogent live-scan capture library (LiveScanDirect over the native
// CLSFPCaptureDLL, through JNA): only the static calls Elvofen makes. No sensor: each capture draws
// a fingerprint of its own (whorl ridges on an oval pad, placed and pressed a little differently each
// time) and hands it out in JNA native memory behind a 32-byte header, as the library does.
package com.cogentsystems.jna.cls.fp.capture;

import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;
import java.util.HashMap;
import java.util.Map;

public class LiveScanDirect {
    public static final int OK = 0, NOT_INITIALIZED = -1, NO_TRANSACTION = -2, NO_IMAGE = -3,
            BAD_PARAMETER = -4, HEADER = 32, WIDTH = 400, HEIGHT = 500, DPI = 500;
    private static boolean initialized;
    private static String transNo;
    private static int captures, finger = -1, impression, quality;
    private static byte[] image;
    private static final Map<Long, Memory> buffers = new HashMap<>();

    public static synchronized int CLS_Initialize() {
        initialized = true;
        return OK;
    }

    public static synchronized int CLS_SetTransNo(String no) {
        if (!initialized) return NOT_INITIALIZED;
        if (no == null || no.isEmpty()) return BAD_PARAMETER;
        transNo = no;
        return OK;
    }

    /** Drops the capture held. */
    public static synchronized int CLS_Clear() {
        image = null;
        finger = -1;
        return initialized ? OK : NOT_INITIALIZED;
    }

    public static synchronized int CLS_Terminate() {
        if (!initialized) return NOT_INITIALIZED;
        CLS_Clear();
        transNo = null;
        initialized = false;
        return OK;
    }

    /** position: 1-10 rolled fingers, 11 plain right thumb (finger 1), 12 plain left thumb (6). */
    public static synchronized int CLS_CaptureFP(int captureType, int position) {
        if (!initialized) return NOT_INITIALIZED;
        if (transNo == null) return NO_TRANSACTION;
        if (position < 1 || position > 12) return BAD_PARAMETER;
        finger = position == 11 ? 1 : position == 12 ? 6 : position;
        impression = position > 10 ? 0 : 1;
        int n = captures++;
        double cx = WIDTH / 2.0 + (n % 5 - 2) * 8, cy = HEIGHT * 0.45 + (n % 3 - 1) * 8;
        double rx = WIDTH * (0.30 + 0.02 * (n % 4)), ry = HEIGHT * (0.34 + 0.02 * (n % 4));
        image = new byte[WIDTH * HEIGHT];
        int pad = 0;
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                double dx = x - cx, dy = y - cy, e = (dx * dx) / (rx * rx) + (dy * dy) / (ry * ry);
                int g = 255;
                if (e < 1) {
                    pad++;
                    double ridge = Math.cos(Math.hypot(dx, dy * 0.8) / 9.0 * 2 * Math.PI + Math.atan2(dy, dx));
                    g = (int) (140 + 110 * ridge * (1 - e * e));
                }
                image[y * WIDTH + x] = (byte) g;
            }
        }
        quality = pad * 100 / (WIDTH * HEIGHT);
        return OK;
    }

    private static boolean held(int f, int imp) {
        return initialized && image != null && f == finger && imp == impression;
    }

    public static synchronized int CLS_GetImageSize(int f, IntByReference width, IntByReference height, int imp) {
        if (!held(f, imp)) return NO_IMAGE;
        width.setValue(WIDTH);
        height.setValue(HEIGHT);
        return OK;
    }

    /** Quality: share of the window that the pressed pad covers, in percent. */
    public static synchronized int CLS_GetImageQuality(int f, IntByReference q, int imp) {
        if (!held(f, imp)) return NO_IMAGE;
        q.setValue(quality);
        return OK;
    }

    /** imgType 0: raw 8-bit gray; header: width, height, bits, dpi, quality, finger (ints). */
    public static synchronized int CLS_GetImage(int imp, int f, int imgType, PointerByReference buffer, IntByReference size) {
        if (!held(f, imp)) return NO_IMAGE;
        if (imgType != 0) return BAD_PARAMETER;
        Memory m = new Memory(HEADER + image.length);
        m.clear();
        int[] head = {WIDTH, HEIGHT, 8, DPI, quality, f};
        for (int i = 0; i < head.length; i++)
            m.setInt(4L * i, head[i]);
        m.write(HEADER, image, 0, image.length);
        buffers.put(Pointer.nativeValue(m), m);
        buffer.setValue(m);
        size.setValue(HEADER + image.length);
        return OK;
    }

    public static synchronized int CLS_FreeBuffer(Pointer p) {
        Memory m = p == null ? null : buffers.remove(Pointer.nativeValue(p));
        if (m == null) return BAD_PARAMETER;
        m.close();
        return OK;
    }
}
