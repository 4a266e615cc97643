package com.lorverex.billsapp.barcode;

import android.app.Activity;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * The device's back camera (android.hardware.Camera): shows its preview on a surface and hands
 * every preview frame to the processor. Once released it cannot be started again.
 */
public class CameraSource {
    private Camera camera;
    private BarcodeProcessor processor;
    private boolean released;

    /** The overlay takes no drawing here: the preview alone shows what the camera sees. */
    public CameraSource(Activity activity, GraphicOverlay overlay) {
    }

    public synchronized void setProcessor(BarcodeProcessor processor) {
        this.processor = processor;
    }

    /** Opens the camera and starts its preview on the holder's surface. */
    synchronized void start(SurfaceHolder holder) throws IOException {
        if (released) {
            throw new IOException("Camera source is released");
        }
        if (camera != null) {
            return;
        }
        try {
            camera = Camera.open();
        } catch (RuntimeException e) {
            throw new IOException("Camera cannot be opened", e);
        }
        if (camera == null) {
            throw new IOException("No back camera");
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        final int width = size.width;
        final int height = size.height;
        camera.setPreviewDisplay(holder);
        camera.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera cam) {
                BarcodeProcessor current;
                synchronized (CameraSource.this) {
                    current = processor;
                }
                if (current != null && data != null) {
                    current.process(data, width, height);
                }
            }
        });
        camera.startPreview();
    }

    /** Stops the preview and frees the camera; start opens it again. */
    synchronized void stop() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    public synchronized void release() {
        stop();
        processor = null;
        released = true;
    }
}
