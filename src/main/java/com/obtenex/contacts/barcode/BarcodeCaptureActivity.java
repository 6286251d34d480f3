/*
 * Runs a QR-only detector over the back camera, with the preview on a SurfaceView, and finishes
 * with the first code found. Starting the camera needs two things: the camera source, created once
 * CAMERA is held, and the preview surface, set in surfaceCreated. Whichever arrives last calls
 * startCamera, which returns early until both exist. Detections arrive off the UI thread and are
 * passed to returnBarcode on it. Refusing the permission finishes the activity with no result set.
 */
package com.obtenex.contacts.barcode;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.obtenex.R;
import com.obtenex.utilities.PermissionUtils;
import com.obtenex.utilities.UILog;

/**
 * Scans a QR code with the back camera and returns it as the "Barcode" extra with
 * CommonStatusCodes.SUCCESS.
 */
public class BarcodeCaptureActivity extends AppCompatActivity implements SurfaceHolder.Callback {
    private static final String TAG = "BarcodeCaptureActivity";
    private static final int REQUEST_CAMERA = 2;

    private CameraSource cameraSource;
    private SurfaceHolder holder;
    /**
     * Set by the first returnBarcode. Frames keep being reported until the activity finishes, so
     * later detections are dropped.
     */
    private boolean returned;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_barcode_capture);
        ((SurfaceView) findViewById(R.id.barcode_preview)).getHolder().addCallback(this);
        // If the permission is already held, the source is created now, and the camera starts when
        // surfaceCreated supplies the holder.
        if (PermissionUtils.hasPermissions(this, Manifest.permission.CAMERA))
            createCameraSource();
        else
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // surfaceCreated may already have run while cameraSource was still null, so startCamera is
        // called here too. If the surface isn't there yet, startCamera returns and surfaceCreated
        // starts the camera later.
        if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
            createCameraSource();
            startCamera();
        } else {
            finish();
        }
    }

    private void createCameraSource() {
        BarcodeDetector detector = new BarcodeDetector.Builder(getApplicationContext())
                .setBarcodeFormats(Barcode.QR_CODE)
                .build();
        detector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {
            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                SparseArray<Barcode> items = detections.getDetectedItems();
                // Only the first of several codes in a frame is used.
                if (items.size() > 0) runOnUiThread(() -> returnBarcode(items.valueAt(0)));
            }
        });
        // The detector's native part comes with Play services; without it nothing is detected
        if (!detector.isOperational()) {
            UILog.i(TAG, "detector not operational");
            ((TextView) findViewById(R.id.barcode_hint)).setText(R.string.barcode_not_available);
        }
        cameraSource = new CameraSource.Builder(getApplicationContext(), detector)
                .setFacing(CameraSource.CAMERA_FACING_BACK)
                .setAutoFocusEnabled(true)
                .build();
    }

    private void returnBarcode(Barcode barcode) {
        if (returned) return;
        returned = true;
        UILog.i(TAG, "scanned");
        setResult(CommonStatusCodes.SUCCESS, new Intent().putExtra("Barcode", barcode));
        finish();
    }

    private void startCamera() {
        // Returns until both the source and the surface exist, and also after a failed start has
        // set cameraSource to null.
        if (cameraSource == null || holder == null) return;
        try {
            cameraSource.start(holder);
        } catch (Exception e) {
            UILog.i(TAG, "camera not started, " + e);
            // A failed start releases and clears the source, so the later surfaceDestroyed and
            // onDestroy skip it.
            cameraSource.release();
            cameraSource = null;
        }
    }

    @Override
    public void surfaceCreated(@NonNull SurfaceHolder holder) {
        this.holder = holder;
        startCamera();
    }

    @Override
    public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
        // Cleared so a later startCamera waits for a new surface. The camera is stopped but kept,
        // ready to start on a new surface.
        this.holder = null;
        if (cameraSource != null) cameraSource.stop();
    }

    @Override
    protected void onDestroy() {
        if (cameraSource != null) cameraSource.release();
        super.onDestroy();
    }
}
