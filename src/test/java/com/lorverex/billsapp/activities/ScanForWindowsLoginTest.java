/*
 * Checks that scanning a QR code on the Windows-login screen sends its login code to the server.
 * The test grants the camera permission and signs in to the test backend. It opens the scan
 * screen, starts its camera preview through the private cameraSource and feeds one synthetic NV21
 * frame with a JSON payload to the preview callback. It then polls until the screen finishes and
 * expects the success toast and a login record keyed by the payload's code, carrying its fcmtoken
 * and "windows" as the login method.
 */
package com.lorverex.billsapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.Camera;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.lorverex.billsapp.R;
import com.lorverex.billsapp.barcode.BarcodeScanTest;
import com.lorverex.billsapp.barcode.CameraSource;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;

import stubs.backend.Store;
import testsupport.Backend;
import testsupport.Singletons;

/** Windows login: the login code of a scanned QR code goes to the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ScanForWindowsLoginTest {

    @Before
    public void setUp() {
        Singletons.reset();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    /** An NV21 frame of the camera's preview size, white, with a QR code of the text in it. */
    static byte[] qrFrame(Camera camera, String text) throws Exception {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // NV21 holds a full-size luma plane plus half as many chroma bytes, 1.5 bytes per pixel: a
        // 640×480 preview needs 460,800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // All bytes set to 0xff make the luma plane white, the background the code is drawn on.
        Arrays.fill(frame, (byte) 0xff);
        // The code is drawn 20 pixels smaller than the shorter side, leaving a 10-pixel margin
        // that matches the offset used below.
        int side = Math.min(size.width, size.height) - 20;
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                if (matrix.get(x, y)) {
                    // Only the luma plane is written: for each dark module, row 10 + y and column
                    // 10 + x are set to 0, black.
                    frame[(10 + y) * size.width + 10 + x] = 0;
                }
            }
        }
        return frame;
    }

    @Test
    public void theScannedLoginCodeIsSentToTheServer() throws Exception {
        Store.Company company = Backend.signIn(RuntimeEnvironment.getApplication());
        ScanForWindowsLogin activity = Robolectric.buildActivity(ScanForWindowsLogin.class).setup().get();
        // cameraSource is private, so reflection reads it for BarcodeScanTest.startPreview, which
        // returns the Camera the frame is fed to.
        Field source = ScanForWindowsLogin.class.getDeclaredField("cameraSource");
        source.setAccessible(true);
        Camera camera = BarcodeScanTest.startPreview(activity.findViewById(R.id.camera_preview),
                (CameraSource) source.get(activity));

        // The payload's code 482913 becomes the key of the login record checked below.
        shadowOf(camera).invokePreviewCallback(qrFrame(camera, "{\"fcmtoken\":\"desk-7\",\"code\":482913}"));
        // Polls up to 500 times with 10 ms sleeps, about five seconds, idling the main looper each
        // time so work posted to it runs. The loop ends early once the activity finishes.
        for (int i = 0; i < 500 && !activity.isFinishing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.login_successful), ShadowToast.getTextOfLatestToast());
        // The login is read from the company's data under "logins", keyed by the code as a string.
        JSONObject login = Backend.server().data().get(company.token, "logins", "482913");
        assertEquals("desk-7", login.getString("fcmtoken"));
        assertEquals("windows", login.getString("loginmethod"));
    }
}
