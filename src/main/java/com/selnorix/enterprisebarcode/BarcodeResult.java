/*
 * Holds one decoded barcode: its symbology type and its data text.
 */
package com.selnorix.enterprisebarcode;

class BarcodeResult {
    BarcodeResult(String barType, String result)  {
        BarType = barType;
        Result = result;
    }
    String BarType;
    String Result;
}
