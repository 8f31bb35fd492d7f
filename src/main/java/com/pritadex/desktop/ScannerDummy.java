/*
 * Simulated scanner that needs no hardware: it renders Mandelbrot frames as 8-bit grayscale images
 * and pushes them to the listener as if they had been captured. init fixes the frame at 500x500,
 * and captureImage fills the inherited img buffer from createMandelbrotImage through getGray.
 * enroll, identify and verify all drive captureImage and then return fixed results through the
 * listener. The view center is kept in static fields, so every instance shares it.
 */
package com.pritadex.desktop;

public class ScannerDummy<T> extends Scanner<T> {

    public static final String name = "Dummy Scanner Test";
    public static final String library = "dummy";

    public ScannerDummy(long[] ctx, String[] params) {
        super(ctx, params);
    }

    public ScannerDummy(long[] ctx, String[] params, ScannerListener<T> listener){
        super(ctx, params, listener);
    }

    @Override
    public int init(int nsensor) {
        // captureImage sizes its buffer from these fields, so init must run before any capture.
        width = 500;
        height = 500;        
        return 0;
    }

    public String[] getInfo() {
        String[] info = {
            "name", name,
            "library", library,
            "vendor", this.getClass().toString(),
            "width", width+"",
            "height", height+""
        };
        return info;
    }

    @Override
    public int terminate() {
        return 0;
    }

    @Override
    public int deleteBio(String id) {
        return 0;
    }

    @Override
    public int captureImage(int qty_samples,T user_data) {

        int size = width * height;
        // One buffer is reused for every frame, so each onImage call gets the same array,
        // overwritten by the next frame.
        img = new byte[size];
        double rad = 1000.0;
        for (int i = 0; i < qty_samples; i++) {
            // rad/500 is the half-width of the view: 1000 gives 2.0, covering -2.75..1.25 around
            // the center.
            double[] space = createMandelbrotImage(width, height, rad/500.0);
            int stride = width;
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    img[y * stride + x] = getGray(space[y * width + x]);
                }
            }
            listener.onImage(this,img, width, height,user_data);            
            // Shrinks rad by 0.5% plus 0.1 per frame, so the frames zoom in: 1000 becomes 994.9,
            // then about 989.8.
            rad+=-((rad/200.0)+0.1);            
        }
        return 0;
    }

    @Override
    public int enroll(int qty_frames, String id, byte []quality,T user_data) {
        int r = captureImage(qty_frames,user_data);
        // The quality is always 10, written into the caller's one-element array.
        quality[0] = 10;
        // The last frame captured is the template handed to the listener.
        listener.onTemplate(this, library, id, img, quality[0], user_data);
        listener.onMessage(this,"Enroll id: " + id + "   Quality: "+quality[0],user_data);
        return r;
    }

    @Override
    public String identify(int[] finger, int[] score,T user_data) {
        
        captureImage(150,user_data);
        // Fixed results: score 1000, finger 1 and id "teste", whatever the frames show.
        score[0] = 1000;
        finger[0] = 1;
        listener.onMessage(this,"identify...",user_data);
        return "teste";
    }

    @Override
    public int verify(byte[] template,T user_data) {
        int r = captureImage(150,user_data);
        listener.onMessage(this,"Verify...",user_data);
        return r;
    }

    @Override
    public int deleteAll() {
        return 0;
    }

    private static double xS = -0.75, yS = 0.1, dx=0, dy=0;

    public static double[] createMandelbrotImage(int width, int height, double rad) {
        int maxIteration = 50;

        double[] buffer = new double[width * height];

        // use continous escape algorithm
        double minMu = maxIteration, 
        maxMu = 0;

        // The pan is scaled by the zoom, so it slows down as rad shrinks.
        double offy = dy*rad/1000.0,
        offx = dx*rad/1000.0;
        
        xS+=offx;
        yS+=offy;
        
        // Clamps the center to real -2..1 and imaginary -1..1.
        if (xS > 1.0) xS = 1.0;
        if (xS < -2.0) xS = -2.0;
        if (yS > 1.0) yS = 1.0;
        if (yS < -1.0) yS = -1.0;

        for (int yPos = 0; yPos < height; yPos++) {
            double yP = (yS-rad) + (2*rad/height) * yPos;
            for (int xPos = 0; xPos < width; xPos++) {
                double xP = (xS-rad) + (2*rad/width) * xPos;

                int iteration = 0;
                double x = 0;
                double y = 0;

                // Escape radius 2 (|z|² ≤ 4), capped at 50 iterations.
                while (x*x + y*y <= 4
                        && iteration < maxIteration) {
                    double tmp = x*x - y*y + xP;
                    y = 2*x*y + yP;
                    x = tmp;

                    iteration++;
                }

                if (iteration < maxIteration) {
                    double modZ = Math.sqrt(x*x + y*y);
                    // Smooth escape count: subtracting log2(ln|z|) removes the banding of whole
                    // iteration counts.
                    double mu = iteration - (Math.log(Math.log(modZ))) / Math.log(2);

                    if (mu > maxMu) {
                        maxMu = mu;
                    }

                    if (mu < minMu) {
                        minMu = mu;
                    }

                    buffer[yPos * width + xPos] = mu;
                } else {
                    // This 0 is not counted in minMu, so after scaling it can go below 0; getGray
                    // then clamps it to black.
                    buffer[yPos * width + xPos] = 0; // black
                }
            }
        }

        for (int i = width * height; i > 0; ) {
            // Java evaluates the left index first, so --i has already run and both sides use the
            // same element. The loop walks from the last index down to 0 and scales each value by
            // (mu - min)/(max - min).
            buffer[--i] = (buffer[i] - minMu) / (maxMu-minMu);
        }
        
        return buffer;
    }

    private static byte getGray(double val) {
        // Maps 0..1 onto 0..767 and splits that into three bands of 256, adding 0, 85 or 170.
        // Within each band v%85 repeats, which draws contour stripes. Example: 0.5 gives 383,
        // whose remainder is 43, in the second band, so the result is 128.
        int v = (int) (val * 767);
        if (v < 0) {
            v = 0;
        }
        if (v > 767) {
            v = 767;
        }
        byte r = 0;

        int offset = v % 85;

        if (v < 256) {
            r = (byte) offset;
        } else if (v < 512) {
            r = (byte) (offset + 85);
        } else {
            r = (byte) (offset + 170);
        }

        return r;
    }
}
