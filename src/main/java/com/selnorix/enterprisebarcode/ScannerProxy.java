/*
 * Wraps the device ScanManager in the few calls the plugin needs: trigger control, decode enable,
 * symbology switches and reading the last decode result. The ScanManager and the result buffer are
 * static. Every ScannerProxy instance, including the new one built on each resume, therefore
 * drives the same device handle and shares one result object.
 */
package com.selnorix.enterprisebarcode;

import android.util.Log;

import device.common.DecodeResult;
import device.sdk.ScanManager;

class ScannerProxy {

    private static final String LOG_TAG = "ScannerProxy";

    private static ScanManager mScanner = new ScanManager();
    private static DecodeResult mDecodeResult = new DecodeResult();

    ScanManager getScanner() {
        return mScanner;
    }

    void initialize() {
        mScanner.aDecodeSetResultType(0);
        mScanner.aDecodeSetTriggerMode(0);
    }

    boolean isReady() {
        if (mScanner == null)
            Log.w(LOG_TAG,"IsReady - mScanner = null");
        if(mDecodeResult == null)
            Log.w(LOG_TAG,"IsReady - mDecodeResult = null");

        return mScanner != null && mDecodeResult != null;
    }

    /**
     * Clears the shared buffer with recycle and lets the ScanManager fill it. It then copies
     * symName as the type and toString as the data, and callers compare the type with READ_FAIL.
     */
    BarcodeResult decode() {
        mScanner.aDecodeGetResult(mDecodeResult.recycle());
        return new BarcodeResult(mDecodeResult.symName, mDecodeResult.toString());
    }

    /**
     * Does not disable decoding or release the ScanManager. It only cancels an active trigger and
     * then disables the trigger.
     */
    void destroy() {
        cancelScan();
        stopRead();
    }

    void enableScanner() {
        mScanner.aDecodeSetDecodeEnable(1);
    }
    void disableScanner() {
        mScanner.aDecodeSetDecodeEnable(0);
    }

    void startRead() { mScanner.aDecodeSetTriggerEnable(1); }
    void stopRead() { mScanner.aDecodeSetTriggerEnable(0); }

    public void scan() { mScanner.aDecodeSetTriggerOn(1); }
    void cancelScan() { mScanner.aDecodeSetTriggerOn(0); }

    /**
     * Symbology ids, passed unchanged to the ScanManager's symbology enable calls.
     */
    public static final int SYM_CODE39 = 16;
    public static final int SYM_CODE128 = 13;
    public static final int SYM_CODE93 = 18;
    public static final int SYM_CODE11 = 12;
    public static final int SYM_DATAMATRIX = 21;
    public static final int SYM_EAN8 = 26;
    public static final int SYM_EAN13 = 25;
    public static final int SYM_EAN128 = 24;
    public static final int SYM_UPCA = 56;
    public static final int SYM_UPCE = 57;
    public static final int SYM_UPCE1 = 58;
    public static final int SYM_PDF417 = 45;
    public static final int SYM_I2OF5 = 33;
    public static final int SYM_QR = 49;

    public void setBeep(int enable) { mScanner.aDecodeSetBeepEnable(enable); }

    boolean symbologyGetEnabled(int sym) {
        // Any positive value counts as enabled, and zero or a negative value as disabled.
        return mScanner.aDecodeSymGetEnable(sym) > 0;
    }
    void symbologySetEnabled(int sym, boolean enabled) {
        mScanner.aDecodeSymSetEnable(sym, enabled ? 1 : 0);
    }
}
