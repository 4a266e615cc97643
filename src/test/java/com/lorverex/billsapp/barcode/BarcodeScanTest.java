/*
 * Drives the barcode scan screen under Robolectric with a fake camera. setUp clears shared
 * singletons and grants the camera permission. startPreview fires the preview's surface callbacks
 * so the camera source opens its camera, and frame builds synthetic preview frames that the test
 * pushes through the shadow camera's preview callback. A blank frame must leave the activity open,
 * while a frame carrying a Code 128 code must finish it with that code as its result.
 */
package com.lorverex.billsapp.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.lorverex.billsapp.R;
import com.lorverex.billsapp.activities.BarcodeScanActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;

import testsupport.Singletons;

@RunWith(RobolectricTestRunner.class)
public class BarcodeScanTest {

    @Before
    public void setUp() {
        // Shared singletons are cleared first so stores built by an earlier test are not reused by
        // this one.
        Singletons.reset();
        Application app = RuntimeEnvironment.getApplication();
        // Granted before the activity is built, so the activity sees the camera permission as
        // already held.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    }

    /** The device gives the preview a surface: the camera of the source starts on it. */
    public static Camera startPreview(CameraSourcePreview preview, CameraSource source) throws Exception {
        SurfaceView surface = (SurfaceView) preview.getChildAt(0);
        SurfaceHolder holder = surface.getHolder();
        // The fake holder's callbacks are invoked by hand, as the device would on creating the
        // surface; this is what makes the source open its camera.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // The opened camera is read from the source's private camera field by reflection, because
        // the test needs it to feed frames.
        Field field = CameraSource.class.getDeclaredField("camera");
        field.setAccessible(true);
        return (Camera) field.get(source);
    }

    /** An NV21 frame of the camera's preview size, white, with the code drawn in its middle (or none). */
    public static byte[] frame(Camera camera, String code) throws Exception {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // NV21 holds a full-size luminance plane followed by a half-size interleaved chroma plane,
        // so the buffer is width*height*3/2 bytes; for example, 640x480 gives 460800.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // Every byte starts at 0xff, so the whole luminance plane reads as white.
        Arrays.fill(frame, (byte) 0xff);
        if (code != null) {
            // The code is encoded 40 pixels narrower than the frame, leaving a 20-pixel margin on
            // each side, and half the frame high.
            BitMatrix matrix = new Code128Writer().encode(code, BarcodeFormat.CODE_128, size.width - 40,
                    size.height / 2);
            // Starting a quarter of the way down centres the half-height code; in a 480-high frame
            // it covers rows 120 to 359.
            int top = size.height / 4;
            for (int y = 0; y < matrix.getHeight(); y++) {
                for (int x = 0; x < matrix.getWidth(); x++) {
                    if (matrix.get(x, y)) {
                        // Only the luminance plane is written: the row offset is (top + y) times
                        // the width, plus the 20-pixel left margin, and each black module sets its
                        // byte to 0.
                        frame[(top + y) * size.width + 20 + x] = 0;
                    }
                }
            }
        }
        return frame;
    }

    /**
     * Looks only in the owner's own class, so a field declared in a superclass is not found and
     * getDeclaredField throws.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void returnsTheCodeOfAFrameThatHoldsOneAndNothingForAnEmptyFrame() throws Exception {
        BarcodeScanActivity activity = Robolectric.buildActivity(BarcodeScanActivity.class).setup().get();
        Camera camera = startPreview(activity.findViewById(R.id.cameraPreview),
                (CameraSource) field(activity, "cameraSource"));

        // A blank white frame holds no code, so the activity keeps scanning.
        shadowOf(camera).invokePreviewCallback(frame(camera, null));
        assertFalse(activity.isFinishing());

        // A frame holding the code finishes the activity with result code 1 and the decoded text
        // under the barcode extra.
        shadowOf(camera).invokePreviewCallback(frame(camera, "8901234567890"));
        assertTrue(activity.isFinishing());
        assertEquals(1, shadowOf(activity).getResultCode());
        assertEquals("8901234567890", shadowOf(activity).getResultIntent().getStringExtra("barcode"));
    }
}
