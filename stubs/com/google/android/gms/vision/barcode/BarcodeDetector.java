// Stand-in for play-services vision's BarcodeDetector: the served one decodes through a native
// module of Google Play services, which is not on this host. This one decodes no image: each frame
// holds the barcode that the stand-in CameraSource has in view (CameraSource.barcodeInView), as a
// QR code read with its value as both raw and display value; with nothing in view it finds none.
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

public final class BarcodeDetector extends Detector<Barcode> {

    private BarcodeDetector() {
    }

    @Override
    public SparseArray<Barcode> detect(Frame frame) {
        SparseArray<Barcode> barcodes = new SparseArray<>();
        String value = CameraSource.barcodeInView();
        if (value != null) {
            Barcode barcode = new Barcode();
            barcode.format = Barcode.QR_CODE;
            barcode.valueFormat = Barcode.TEXT;
            barcode.rawValue = value;
            barcode.displayValue = value;
            // One barcode in view at a time: the same value keeps its id from frame to frame.
            barcodes.append(value.hashCode(), barcode);
        }
        return barcodes;
    }

    public static class Builder {

        public Builder(Context context) {
        }

        public BarcodeDetector build() {
            return new BarcodeDetector();
        }
    }
}
