// Stand-in for play-services vision's CameraSource: the camera is a device, and the served source
// opens android.hardware.Camera. This plain frame source has no camera: while started, it hands its
// detector one frame each time a test shows it something (show), on the caller's thread. What it
// is shown is the barcode value in view, which the stand-in BarcodeDetector reads, since no image
// is decoded here; only a test sets it.
package com.google.android.gms.vision;

import android.content.Context;
import android.graphics.ImageFormat;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class CameraSource {

    public static final int CAMERA_FACING_BACK = 0;
    public static final int CAMERA_FACING_FRONT = 1;

    private static final List<CameraSource> started = new ArrayList<>();
    private static String inView;

    private final Detector<?> detector;
    private int frameId;

    private CameraSource(Detector<?> detector) {
        this.detector = detector;
    }

    /** Shows the started sources a barcode of that value (null: nothing); each hands its detector a frame. */
    public static void show(String barcodeValue) {
        List<CameraSource> sources;
        synchronized (CameraSource.class) {
            inView = barcodeValue;
            sources = new ArrayList<>(started);
        }
        for (CameraSource source : sources) {
            source.detector.receiveFrame(new Frame.Builder()
                    .setImageData(ByteBuffer.allocate(16 * 16 * 3 / 2), 16, 16, ImageFormat.NV21)
                    .setId(source.frameId++)
                    .setTimestampMillis(System.currentTimeMillis())
                    .build());
        }
    }

    /** The barcode value in view of the camera, or null. */
    public static synchronized String barcodeInView() {
        return inView;
    }

    public CameraSource start(SurfaceHolder surfaceHolder) throws IOException {
        synchronized (CameraSource.class) {
            if (!started.contains(this)) {
                started.add(this);
            }
        }
        return this;
    }

    public void stop() {
        synchronized (CameraSource.class) {
            started.remove(this);
        }
    }

    public void release() {
        stop();
        detector.release();
    }

    public static class Builder {

        private final Detector<?> detector;

        public Builder(Context context, Detector<?> detector) {
            this.detector = detector;
        }

        public Builder setFacing(int facing) {
            return this;
        }

        public Builder setRequestedFps(float fps) {
            return this;
        }

        public Builder setAutoFocusEnabled(boolean autoFocusEnabled) {
            return this;
        }

        public CameraSource build() {
            return new CameraSource(detector);
        }
    }
}
