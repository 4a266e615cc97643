package com.lorverex.billsapp.barcode;

/**
 * A code read from a camera frame.
 */
public class BarcodeResult {
    private final String rawValue;

    public BarcodeResult(String rawValue) {
        this.rawValue = rawValue;
    }

    /** The text the code holds. */
    public String getRawValue() {
        return rawValue;
    }
}
