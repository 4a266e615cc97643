/*
 * Shows a camera preview on a SurfaceView that is this group's only child and fills it. The camera
 * starts only when start() has been called and the surface exists, whichever comes second. start()
 * and the surface callback both funnel into startIfReady(), which checks the shared flags. stop()
 * forwards to the camera source.
 */
package com.lorverex.billsapp.barcode;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.IOException;

/**
 * Shows a CameraSource's preview. The camera starts once both start() was asked and the surface
 * exists.
 */
public class CameraSourcePreview extends ViewGroup {
    private final SurfaceView surfaceView;
    private CameraSource cameraSource;
    /**
     * Set by start() and cleared once the camera has started, so a later surfaceCreated does not
     * start it a second time.
     */
    private boolean startRequested;
    private boolean surfaceAvailable;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // The flag is set before the check so that a start() already waiting goes ahead
                // now.
                surfaceAvailable = true;
                try {
                    startIfReady();
                } catch (IOException e) {
                    // The callback cannot throw IOException, so a failed start is only logged
                    // here.
                    Log.e("CameraSourcePreview", "Could not start camera source.", e);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                surfaceAvailable = false;
            }
        });
        addView(surfaceView);
    }

    public void start(CameraSource cameraSource, GraphicOverlay overlay) throws IOException {
        this.cameraSource = cameraSource;
        startRequested = true;
        // If the surface is not created yet, the request stays pending until surfaceCreated.
        startIfReady();
    }

    public void stop() {
        if (cameraSource != null) {
            cameraSource.stop();
        }
    }

    private void startIfReady() throws IOException {
        if (startRequested && surfaceAvailable && cameraSource != null) {
            cameraSource.start(surfaceView.getHolder());
            // Cleared only after start() returns; if start() throws, the request stays pending and
            // the next surfaceCreated retries it.
            startRequested = false;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (int i = 0; i < getChildCount(); i++) {
            // Child coordinates are relative to this view, so each child spans 0..width. For
            // example, left=10 and right=730 gives a width of 720.
            getChildAt(i).layout(0, 0, right - left, bottom - top);
        }
    }
}
