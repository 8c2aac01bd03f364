/*
 * Maps fourteen JSON boolean keys to scanner symbology switches. getJSON reads the enable state of
 * each symbology from the proxy into an object keyed like code39Enabled. setNewConfig applies only
 * the keys present in its input, in the same fixed order. Only the given proxy is held, so each
 * read goes to the device at call time rather than to a cache.
 */
package com.selnorix.enterprisebarcode;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

class ScannerConfiguration {

    public static final String LOG_TAG = "PM80ScannerConfig";
    private ScannerProxy scanner = null;

    ScannerConfiguration(ScannerProxy s) {

        scanner = s;

    }

    /**
     * Every key is written on each call, as true when the device reports a positive enable value.
     * A put failure is only logged, and the keys written so far are kept.
     */
    public JSONObject getJSON()  {

        JSONObject obj = new JSONObject();
        try {
            obj.put("code11Enabled", scanner.symbologyGetEnabled(ScannerProxy.SYM_CODE11));
            obj.put("code128Enabled", scanner.symbologyGetEnabled(ScannerProxy.SYM_CODE128));
            obj.put("code39Enabled", scanner.symbologyGetEnabled(ScannerProxy.SYM_CODE39));
            obj.put("code93Enabled", scanner.symbologyGetEnabled(ScannerProxy.SYM_CODE93));
            obj.put("dataMatrixEnabled", scanner.symbologyGetEnabled(ScannerProxy.SYM_DATAMATRIX));
            obj.put("ean8Enabled", scanner.symbologyGetEnabled(ScannerProxy.SYM_EAN8));
            obj.put("ean13Enabled", scanner.symbologyGetEnabled(ScannerProxy.SYM_EAN13));
            obj.put("ean128Enabled", scanner.symbologyGetEnabled(ScannerProxy.SYM_EAN128));
            obj.put("upcaEnabled", scanner.symbologyGetEnabled(ScannerProxy.SYM_UPCA));
            obj.put("upceEnabled", scanner.symbologyGetEnabled(ScannerProxy.SYM_UPCE));
            obj.put("upce1Enabled", scanner.symbologyGetEnabled(ScannerProxy.SYM_UPCE1));
            obj.put("pdf417Enabled", scanner.symbologyGetEnabled(ScannerProxy.SYM_PDF417));
            obj.put("i2of5Enabled", scanner.symbologyGetEnabled(ScannerProxy.SYM_I2OF5));
            obj.put("qrCodeEnabled", scanner.symbologyGetEnabled(ScannerProxy.SYM_QR));
        } catch (final JSONException e) {
            Log.d(LOG_TAG, e.getMessage());
        }

        return obj;
    }

    /**
     * Returns false only for null input and true otherwise, even when no key matches. Keys are
     * applied one by one, so a bad value stops the run part way. With ean8Enabled true and
     * qrCodeEnabled "yes", ean8 is set first, then getBoolean throws on "yes" and QR stays
     * unchanged. getBoolean accepts booleans, or the strings true and false in any case.
     */
    boolean setNewConfig(JSONObject newProperties) throws JSONException
    {
        if(newProperties == null)
            return false;

        // An absent key leaves its symbology unchanged, and unknown keys are ignored.
        if(newProperties.has("code11Enabled"))
            scanner.symbologySetEnabled(ScannerProxy.SYM_CODE11,newProperties.getBoolean("code11Enabled"));
        if(newProperties.has("code128Enabled"))
            scanner.symbologySetEnabled(ScannerProxy.SYM_CODE128,newProperties.getBoolean("code128Enabled"));
        if(newProperties.has("code39Enabled"))
            scanner.symbologySetEnabled(ScannerProxy.SYM_CODE39,newProperties.getBoolean("code39Enabled"));
        if(newProperties.has("code93Enabled"))
            scanner.symbologySetEnabled(ScannerProxy.SYM_CODE93,newProperties.getBoolean("code93Enabled"));
        if(newProperties.has("dataMatrixEnabled"))
            scanner.symbologySetEnabled(ScannerProxy.SYM_DATAMATRIX,newProperties.getBoolean("dataMatrixEnabled"));
        if(newProperties.has("ean8Enabled"))
            scanner.symbologySetEnabled(ScannerProxy.SYM_EAN8,newProperties.getBoolean("ean8Enabled"));
        if(newProperties.has("ean13Enabled"))
            scanner.symbologySetEnabled(ScannerProxy.SYM_EAN13,newProperties.getBoolean("ean13Enabled"));
        if(newProperties.has("ean128Enabled"))
            scanner.symbologySetEnabled(ScannerProxy.SYM_EAN128,newProperties.getBoolean("ean128Enabled"));
        if(newProperties.has("upcaEnabled"))
            scanner.symbologySetEnabled(ScannerProxy.SYM_UPCA,newProperties.getBoolean("upcaEnabled"));
        if(newProperties.has("upceEnabled"))
            scanner.symbologySetEnabled(ScannerProxy.SYM_UPCE,newProperties.getBoolean("upceEnabled"));
        if(newProperties.has("upce1Enabled"))
            scanner.symbologySetEnabled(ScannerProxy.SYM_UPCE1,newProperties.getBoolean("upce1Enabled"));
        if(newProperties.has("pdf417Enabled"))
            scanner.symbologySetEnabled(ScannerProxy.SYM_PDF417,newProperties.getBoolean("pdf417Enabled"));
        if(newProperties.has("i2of5Enabled"))
            scanner.symbologySetEnabled(ScannerProxy.SYM_I2OF5,newProperties.getBoolean("i2of5Enabled"));
        if(newProperties.has("qrCodeEnabled"))
            scanner.symbologySetEnabled(ScannerProxy.SYM_QR,newProperties.getBoolean("qrCodeEnabled"));

        return true;
    }
}
