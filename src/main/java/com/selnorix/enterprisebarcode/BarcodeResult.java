package com.selnorix.enterprisebarcode;

/**
 * One decode result: the symbology name and the decoded text.
 */
class BarcodeResult {
    BarcodeResult(String barType, String barcodeResult)  {
        BarType = barType;
        Result = barcodeResult;
    }
    String BarType;
    String Result;
}
