/*
 * Builds a full-screen camera preview with a GraphicOverlay stacked on top, then starts scanning
 * only once two things both exist: a CameraSource, which needs the camera permission, and the
 * preview surface. Frames go from the detector through a MultiProcessor to the trackers that
 * BarcodeTrackerFactory supplies. Those trackers draw on the overlay and send a local broadcast,
 * and the activity finishes when it receives that broadcast. The receiver registered in onCreate
 * is unregistered in onDestroy, which also releases the camera source.
 */
package com.melletor.karttaselaincore.trackers;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.broadcast.LocalBroadcast;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;

/**
 * Camera screen that reads a tracker's code. Each barcode the detector finds gets a BarcodeTracker,
 * which reports the first one read; the screen then closes and TrackerCreateFragment takes the
 * code. Extra "AutoFocus" turns on continuous focus. CameraSource has no flash control, so
 * "UseFlash" is not read.
 */
public class BarcodeCaptureActivity extends AppCompatActivity implements SurfaceHolder.Callback {

    private static final String TAG = BarcodeCaptureActivity.class.getSimpleName();

    private static final int cameraPermissionRequestCode = 2;

    private SurfaceView preview;
    private GraphicOverlay overlay;
    private CameraSource cameraSource;
    /**
     * Set and cleared by the surface callbacks; together with a non-null cameraSource it decides
     * whether startCameraSource does anything.
     */
    private boolean surfaceAvailable;

    /**
     * Only finishes the activity and never reads the barcode extra, so the first barcode broadcast
     * from any tracker ends the scan.
     */
    private BroadcastReceiver barcodeReadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        preview = new SurfaceView(this);
        overlay = new GraphicOverlay(this);
        FrameLayout layout = new FrameLayout(this);
        layout.addView(preview, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        layout.addView(overlay, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(layout);
        // The callback is added before the camera source may exist, so surfaceCreated and
        // createCameraSource can run in either order and the later one starts the camera.
        preview.getHolder().addCallback(this);

        LocalBroadcast.getInstance(this).registerReceiver(barcodeReadReceiver, new IntentFilter("broadcast_tracker_barcode_read"));

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            createCameraSource();
        } else {
            // Until the answer arrives, cameraSource stays null and surfaceCreated starts nothing;
            // onRequestPermissionsResult then builds the source or closes the screen.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, cameraPermissionRequestCode);
        }
    }

    private void createCameraSource() {
        BarcodeDetector detector = new BarcodeDetector.Builder(getApplicationContext()).build();
        // Detector results arrive off the main thread, so the trackers change the overlay from
        // there; the overlay guards its list for that reason.
        detector.setProcessor(new MultiProcessor.Builder<Barcode>(new BarcodeTrackerFactory(overlay, this)).build());

        // Uses the back camera and requests 15 frames per second; autofocus follows the
        // "AutoFocus" extra and defaults to off.
        cameraSource = new CameraSource.Builder(getApplicationContext(), detector)
                .setFacing(CameraSource.CAMERA_FACING_BACK)
                .setRequestedFps(15.0f)
                .setAutoFocusEnabled(getIntent().getBooleanExtra("AutoFocus", false))
                .build();
        // If the surface is not ready yet, this does nothing and surfaceCreated starts the source
        // later.
        startCameraSource();
    }

    /**
     * Starts once both the camera source and the preview surface exist; whichever comes last
     * starts it. A camera that cannot be opened is released and the screen stays empty.
     */
    private void startCameraSource() {
        if (cameraSource != null && surfaceAvailable) {
            try {
                cameraSource.start(preview.getHolder());
            } catch (IOException | RuntimeException e) {
                Log.e(TAG, "Unable to start camera source.", e);
                // Nulling the source after release makes surfaceDestroyed and onDestroy skip it,
                // and a later surfaceCreated does not retry the start.
                cameraSource.release();
                cameraSource = null;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != cameraPermissionRequestCode) {
            return;
        }
        // Without the camera there is nothing to scan, so the screen closes.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // On a grant, the source is built and started at once if the surface already exists.
            createCameraSource();
        } else {
            finish();
        }
    }

    @Override
    public void surfaceCreated(@NonNull SurfaceHolder holder) {
        surfaceAvailable = true;
        startCameraSource();
    }

    @Override
    public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
        // Clearing the flag lets a later surfaceCreated restart the same source; stop() keeps it
        // reusable, and only onDestroy releases it.
        surfaceAvailable = false;
        if (cameraSource != null) {
            cameraSource.stop();
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs the onCreate registration; the source is released only if it was built and not
        // already released after a failed start.
        LocalBroadcast.getInstance(this).unregisterReceiver(barcodeReadReceiver);
        if (cameraSource != null) {
            cameraSource.release();
        }
        super.onDestroy();
    }
}
