package com.lorverex.billsapp.barcode;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

/**
 * Looks for a barcode or QR code in each camera frame (ZXing) and tells the listener the code it
 * finds; a frame without one gives nothing.
 */
public class BarcodeProcessor {
    private final ResultListener listener;
    private final MultiFormatReader reader = new MultiFormatReader();

    public interface ResultListener {
        void onResult(BarcodeResult result);
    }

    public BarcodeProcessor(ResultListener listener) {
        this.listener = listener;
    }

    /** One preview frame in the camera's NV21 layout (its first width*height bytes are the grey levels). */
    void process(byte[] frame, int width, int height) {
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(frame, width, height, 0, 0, width, height,
                false);
        Result result;
        try {
            result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            return;
        } finally {
            reader.reset();
        }
        listener.onResult(new BarcodeResult(result.getText()));
    }
}
