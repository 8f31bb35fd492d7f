package com.elvofen;

import com.cogentsystems.jna.cls.fp.capture.LiveScanDirect;
import com.pritadex.desktop.Scanner;
import com.pritadex.desktop.ScannerListener;
import com.pritadex.ifponto.IFPONTO_config;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.nio.ByteBuffer;

/**
 * Scanner backed by the native Elvofen live-scan library, reached through JNA; this class captures
 * only a flat right thumb and reports its image size and quality.
 */
public class Elvofen<T> extends Scanner<T> {

    double dpi = 500;
    protected static int CAPTURE_TYPE_FLAT = 5,
            PLAIN_RIGHT_THUMB = 11,
            RIGHT_THUMB = 1,
            IMPRESSION_TYPE_PLAIN = 0,
            IMG_TYPE_IMG = 0;

    public Elvofen(long[] ctx, String[] params, ScannerListener<T> listener) {
        super(ctx,params,listener);
    }

    public int init(int nsensor) {
        int ret = super.init(nsensor);

        // Any nonzero status from library initialization is collapsed into the single code
        // ERRO_COMUNICACAO, so the native error value is not passed on.
        ret = LiveScanDirect.CLS_Initialize();
        if (ret != 0) {
            return IFPONTO_config.ERRO_COMUNICACAO;
        }
        // Returns the status of setting the transaction number, so a failure here also fails init.
        ret = LiveScanDirect.CLS_SetTransNo("Registro01");
        return ret;
    }

    @Override
    public int terminate(){
        LiveScanDirect.CLS_Clear();
        LiveScanDirect.CLS_Terminate();
        return 0;
    }

    /**
     * Loads the native capture DLL into the JVM; returns ERRO_INTERNO and reports through the
     * listener when it cannot be found or linked.
     */
    public long init(String[] params) {
        try {
            System.loadLibrary("CLSFPCaptureDLL");
        } catch (UnsatisfiedLinkError e) {
            sendMessage(2,
                    "Load Library Error: Native code library failed to load. See the chapter on Dynamic Linking Problems in the SWIG Java documentation for help.\nError: " + e.getMessage());
            return IFPONTO_config.ERRO_INTERNO;
        }
        return 0;
    }

    public long finalize(String[] params) {
        return 0;
    }

    public String []getInfo(){
        int width = 500,height = 750;

        String [] info = {
            "width",""+width,
            "height",""+height,
            "vendor","elvofen"
        };
        return info;
    }

    public int deleteBio(String id){
        return 0;
    }

    public int deleteAll(){
        return 0;
    }

    public int captureImage(int qty_samples,T user_data) {
        int ret = 0;
        IntByReference iw = new IntByReference();
        IntByReference ih = new IntByReference();
        IntByReference iquality = new IntByReference();
        PointerByReference imgb = new PointerByReference();
        IntByReference nsize = new IntByReference();
        // Every capture opens the library and each exit path after this calls terminate, so
        // nothing stays open between captures. An init failure returns -2.
        ret = init();
        if (ret != 0) return -2;

        // A flat capture of the plain right thumb; the size, quality and image calls below must
        // use the same finger and impression type.
        ret = LiveScanDirect.CLS_CaptureFP(CAPTURE_TYPE_FLAT, PLAIN_RIGHT_THUMB);
        if (ret != 0) {
            ret = terminate();
            return -3;
        }
        ret = LiveScanDirect.CLS_GetImageSize(RIGHT_THUMB, iw, ih, IMPRESSION_TYPE_PLAIN);
        if (ret != 0) {
            ret = terminate();
            return -3;
        }
        
        width = iw.getValue();
        height = ih.getValue();

        // The quality call writes into iquality. A failed call is not fatal: quality falls back
        // to 10 and the capture continues.
        ret = LiveScanDirect.CLS_GetImageQuality(RIGHT_THUMB, iquality, IMPRESSION_TYPE_PLAIN);

        quality = iquality.getValue();

        if (ret != 0) quality = 10; 

        ret = LiveScanDirect.CLS_GetImage(IMPRESSION_TYPE_PLAIN, RIGHT_THUMB, IMG_TYPE_IMG, imgb, nsize);

        if (ret != 0) {
            ret = terminate();
            return -2;
        }

        // skip the 32-byte header in front of the image data
        Pointer p = imgb.getValue();
        // nsize counts the 32 skipped header bytes, so a buffer of 32 bytes or fewer gives an
        // empty or negative length here.
        byte[] bytes = p.getByteArray(32, nsize.getValue() - 32);
        ByteBuffer nio = ByteBuffer.wrap(bytes);
        nio.limit(nsize.getValue() - 32);
        nio.rewind();
        byte[] arr = nio.array();
        // img receives its own copy, so it stays valid after the native buffer is freed below.
        img = new byte[arr.length];
        System.arraycopy(arr, 0, img, 0, arr.length);
        listener.onImage(this, img, width, height, user_data);

        // The native buffer is freed only after its bytes have been copied out.
        LiveScanDirect.CLS_FreeBuffer(p);
        ret = terminate();
        return 0;
    }

    public long getWidth(String[] params){
        return width;
    }
    public long getHeight(String[] params){
        return height;
    }
    public long getQuality(String[] params){
        return quality;
    }

    public int enroll(int qty_samples,String id,byte []quality,T user_data){
        return -1;
    }
    public String identify(int []finger,int []score,T user_data){
        return null;
    }
    public int verify(byte []template,T user_data){
        return 0;
    }
}
