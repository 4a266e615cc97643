/*
 * Scans a QR code with the camera and uses it to sign in another device: the code's JSON gives a
 * token and a numeric code, which are sent through LoginWithCodeRequest. onCreate either starts
 * scanning or asks for the camera permission, and the permission result then starts scanning or
 * closes the screen. startScanning builds one shared CameraSource with a BarcodeProcessor
 * attached. onResume starts its preview, onPause stops it and onDestroy releases it. A successful
 * login shows a toast, vibrates and finishes; a failed one only shows a toast.
 */
package com.lorverex.billsapp.activities;

import base.BaseActivity;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import app.remote.LoginWithCodeRequest;

import com.lorverex.billsapp.R;
import com.lorverex.billsapp.barcode.CameraSourcePreview;
import com.lorverex.billsapp.barcode.GraphicOverlay;
import com.lorverex.billsapp.barcode.BarcodeProcessor;
import com.lorverex.billsapp.barcode.CameraSource;

import com.lorverex.billsapp.barcode.BarcodeResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.util.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ScanForWindowsLogin extends BaseActivity {

    private static final String TAG = "ScanForWindowsLogin";
    /**
     * Created lazily by startScanning and reused after that; set back to null when the preview
     * fails to start, so startCameraPreview does nothing until startScanning runs again.
     */
    private CameraSource cameraSource = null;
    private CameraSourcePreview previewView;
    private GraphicOverlay graphicOverlay;
    /**
     * Only "QR_CODE" is handled by startScanning; any other value just logs an error and attaches
     * no processor.
     */
    private String barcodeFormat = "QR_CODE";


    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_for_windows_login);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        previewView = findViewById(R.id.camera_preview);
        graphicOverlay = findViewById(R.id.graph_overlay);

        // Without the permission no CameraSource is made here, so startCameraPreview in onResume
        // skips the preview until the permission result calls startScanning.
        if (hasCameraPermission()) {
            startScanning(barcodeFormat);
        } else {
            requestMissingPermissions();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (cameraSource != null) {
            cameraSource.release();
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Stops the preview started in onResume; the CameraSource itself is kept and is released
        // only in onDestroy.
        previewView.stop();
    }

    @Override
    public void onRequestPermissionsResult(
            final int requestCode, final String[] permissions, final int[] grantResults) {
        Log.i(TAG, "Permission granted!");
        // requestCode is not checked; the decision rests only on the current permission state, and
        // a denial closes the activity.
        if (hasCameraPermission()) {
            startScanning(barcodeFormat);
        } else {
            finish();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    @Override
    protected void onResume() {
        // startCameraPreview needs cameraSource, which onCreate creates only when the camera
        // permission is already held.
        startCameraPreview();
        super.onResume();
    }


    /**
     * isPermissionGranted returns true for a missing permission, so the loop returns false at the
     * first missing one and returns true only when every entry from getRequiredPermissions is
     * granted.
     */
    private boolean hasCameraPermission() {
        final String[] requiredPermissions = getRequiredPermissions();
        for (final String permission : requiredPermissions) {
            if (isPermissionGranted(this, permission)) {
                return false;
            }
        }
        return true;
    }


    private void startScanning(String model) {
        if (cameraSource == null) {
            cameraSource = new CameraSource(this, graphicOverlay);
        }
        if ("QR_CODE".equals(model)) {
            cameraSource.setProcessor(new BarcodeProcessor(new BarcodeProcessor.ResultListener() {
                // Only the first scanned code is handled
                boolean hasReadResult=false;

                @Override
                public void onResult(BarcodeResult result) {
                    // The flag is set before parsing, so a code that is not valid JSON or lacks a
                    // key still uses up the one attempt, and later codes are ignored.
                    if(hasReadResult){
                        return;
                    }else {
                        hasReadResult = true;
                    }
                    String codeData = result.getRawValue();

                    if(codeData!=null){
                        try {
                            // Expects a JSON object with a string "fcmtoken" and an integer
                            // "code"; for example {"fcmtoken": "abc", "code": 4821} calls
                            // sendLoginRequest("abc", 4821). A missing key or wrong type throws
                            // JSONException and nothing is sent.
                            JSONObject jresult = new JSONObject(codeData);

                            String fcmtoken = jresult.getString("fcmtoken");
                            int code = jresult.getInt("code");
                            sendLoginRequest(fcmtoken, code);
                        } catch (JSONException e) {
                            if (AppUtils.debug) e.printStackTrace();
                        }
                    }

                }
            }));
        } else {
            Log.e(TAG, "Unknown model: " + model);
        }
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    private String[] getRequiredPermissions() {

        return new String[] {Manifest.permission.CAMERA};

    }

    private void requestMissingPermissions(){
        List<String> allNeededPermissions = new ArrayList<>();
        for (String permission : getRequiredPermissions()) {
            // Collects only the permissions that are missing, because isPermissionGranted returns
            // true for those. Request code 1 is used but is not checked in
            // onRequestPermissionsResult.
            if (isPermissionGranted(this, permission)) {
                allNeededPermissions.add(permission);
            }
        }
        if (!allNeededPermissions.isEmpty()) {
            androidx.core.app.ActivityCompat.requestPermissions(
                    this, allNeededPermissions.toArray(new String[0]), 1);
        }
    }


    private void sendLoginRequest(String fcmtoken, int code) {
        // When offline the activity shows an error and closes, because the single scan has already
        // been used.
        if(isNetworkAvailable()) {
            // onLoginResult is passed as the callback, so its result decides whether the activity
            // finishes.
            LoginWithCodeRequest.LoginCallback listener = this::onLoginResult;
            new LoginWithCodeRequest(this, listener).loginWithCode(fcmtoken, code);
        }else{
            showToast(getString(R.string.err_network_offline));
            finish();
        }
    }

    // Returns true when the permission is still missing
    private static boolean isPermissionGranted(Context context, String permission) {
        if (ContextCompat.checkSelfPermission(context, permission)
                == PackageManager.PERMISSION_GRANTED) {
            Log.i(TAG, "Permission granted: " + permission);
            return false;
        }
        Log.i(TAG, "Permission NOT granted: " + permission);
        return true;
    }


    /**
     * On failure the activity stays open, but hasReadResult is already true, so later scans are
     * not processed.
     */
    private void onLoginResult(boolean is_success) {

        if(is_success){
            showToast(getString(R.string.login_successful));
            vibrate();
            finish();
        }else{
            showToast(getString(R.string.login_failed));
        }

    }

    private void showToast(String message)
    {
        Toast.makeText(this,message,Toast.LENGTH_SHORT).show();
    }
    private void startCameraPreview() {
        if (cameraSource != null) {
            // The null checks on the views only log; start is still called.
            try {

                if (previewView == null) {
                    Log.d(TAG, "resume: Preview is null");
                }
                if (graphicOverlay == null) {
                    Log.d(TAG, "resume: graphOverlay is null");
                }
                previewView.start(cameraSource, graphicOverlay);
            } catch (IOException e) {
                Log.e(TAG, "Unable to start camera source.", e);
                cameraSource.release();
                cameraSource = null;
            }
        }
    }

    private void vibrate(){
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // VibrationEffect exists only from API 26; older devices use the duration-only call, and
        // both vibrate for 100 ms.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(100);
        }
    }


}
