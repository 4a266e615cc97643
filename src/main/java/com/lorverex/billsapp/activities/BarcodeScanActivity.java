/*
 * Runs a camera scan for a barcode and returns the first value it decodes to the activity that
 * started it. onCreate checks the camera permission. If it is granted, onCreate builds the camera
 * source and its barcode processor at once; if not, it asks for the permission, and the callback
 * either builds the source or closes the screen. onResume starts the preview only once that source
 * exists and onPause stops it. onDestroy releases the source and the tone generator that a
 * successful scan creates.
 */
package com.lorverex.billsapp.activities;

import base.BaseActivity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import androidx.core.app.ActivityCompat;

import com.lorverex.billsapp.R;
import com.lorverex.billsapp.barcode.BarcodeProcessor;
import com.lorverex.billsapp.barcode.CameraSource;
import com.lorverex.billsapp.barcode.CameraSourcePreview;
import com.lorverex.billsapp.barcode.GraphicOverlay;

import com.lorverex.billsapp.barcode.BarcodeResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class BarcodeScanActivity extends BaseActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

	private static final String TAG = "BarcodeScanActivity";

	private CameraSource cameraSource = null;
	private CameraSourcePreview cameraPreview;
	private GraphicOverlay graphOverlay;

	/**
	 * This is the only model name startDetection handles; any other string just logs an error and
	 * leaves the camera source without a processor.
	 */
	private String detectionModel = "Barcode Detection";

	/**
	 * Only a successful scan creates this, so it stays null unless a value was read; onDestroy
	 * releases it.
	 */
	private ToneGenerator toneGen = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_barcode);

		androidx.appcompat.app.ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setDisplayHomeAsUpEnabled(true);
		}

		this.cameraPreview = findViewById(R.id.cameraPreview);
		this.graphOverlay = findViewById(R.id.graphOverlay);

		if (allPermissionsGranted()) {
			startDetection(detectionModel);
		} else {
			requestPermissions();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (cameraSource != null) {
			cameraSource.release();
		}
		if (toneGen != null) {
			toneGen.release();
			toneGen = null;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int i = item.getItemId();
		if (i == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		cameraPreview.stop();
	}

	@Override
	public void onRequestPermissionsResult(
			int requestCode, String[] permissions, int[] grantResults) {
		Log.i(TAG, "Permission granted!");
		// Decides from the current permission state rather than from grantResults; without the
		// camera permission there is nothing to scan with, so the screen closes.
		if (allPermissionsGranted()) {
			startDetection(detectionModel);
		} else {
			finish();
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	protected void onResume() {
		// Does nothing until startDetection has made the camera source, so a resume while the
		// permission request is still open starts no preview.
		startCameraPreview();
		super.onResume();
	}

	private boolean allPermissionsGranted() {
		for (String permission : requiredPermissions()) {
			if (!isPermissionGranted(this, permission)) {
				return false;
			}
		}
		return true;
	}

	private void startDetection(String model) {

		// Reusing an existing source keeps a second call from opening another camera; only the
		// processor is replaced.
		if (cameraSource == null) {
			cameraSource = new CameraSource(this, graphOverlay);
		}

		switch (model) {
			case "Barcode Detection":
				cameraSource.setProcessor(new BarcodeProcessor(new BarcodeProcessor.ResultListener() {

					// interlock to allow only one result
					boolean handled = false;

					@Override
					public void onResult(BarcodeResult barcode) {

						// disallow multiple entries of barcode scan
						if(handled){
							return;
						}

						// The processor can report codes on many frames, and this per-listener
						// flag lets only the first callback through. It is set before the value is
						// read, so any later callback returns at once.
						handled = true;

						String detected = barcode.getRawValue();

						if(detected != null){
							// play scanning sound upon completion
							toneGen = new ToneGenerator(AudioManager.STREAM_MUSIC, 100);
							toneGen.startTone(27,150);

							Intent resultIntent = new Intent();
							resultIntent.putExtra("barcode", detected);

							// Hands the text back under the "barcode" extra with result code 1
							// rather than RESULT_OK.
							setResult(1, resultIntent);
							finish();
						}
					}
				}));
				break;
			default:
				Log.e(TAG, "Unknown model: " + model);
		}
	}

	private String[] requiredPermissions() {
		return new String[]{Manifest.permission.CAMERA};
	}

	private void requestPermissions() {
		List<String> notGranted = new ArrayList<>();
		for (String permission : requiredPermissions()) {
			if (!isPermissionGranted(this, permission)) {
				notGranted.add(permission);
			}
		}
		// Asks only for the permissions still missing, with request code 1; the answer arrives in
		// onRequestPermissionsResult.
		if (!notGranted.isEmpty()) {
			ActivityCompat.requestPermissions(
					this, notGranted.toArray(new String[0]), 1);
		}
	}

	private static boolean isPermissionGranted(Context context, String permission) {
		if (androidx.core.content.ContextCompat.checkSelfPermission(context, permission)
				== PackageManager.PERMISSION_GRANTED) {
			Log.i(TAG, "Permission granted: " + permission);
			return true;
		}
		Log.i(TAG, "Permission NOT granted: " + permission);
		return false;
	}

	private void startCameraPreview() {
		if (cameraSource == null) {
			return;
		}
		try {
			if (cameraPreview == null) {
				Log.d(TAG, "resume: Preview is null");
			}
			if (graphOverlay == null) {
				Log.d(TAG, "resume: graphOverlay is null");
			}
			cameraPreview.start(cameraSource, graphOverlay);
		} catch (IOException e) {
			Log.e(TAG, "Unable to start camera source.", e);
			// After a failed start the source is released and dropped, so later resumes skip the
			// preview instead of retrying it.
			cameraSource.release();
			cameraSource = null;
		}
	}
}
