/*
 * Supplies the vision MultiProcessor with one tracker per detected barcode. create casts the item
 * to Barcode and hands it to createTracker, which builds a fresh TrackerGraphic on the shared
 * overlay and wraps it, with the overlay and context, in a BarcodeTracker.
 */
package com.melletor.karttaselaincore.trackers;

import android.content.Context;

import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

/**
 * Barcode tracker factory
 * This class factory creates barcode trackers
 */
class BarcodeTrackerFactory implements MultiProcessor.Factory {

    private GraphicOverlay mGraphicOverlay;

    private Context context;

    /**
     * Constructs the barcode tracker factory
     * @param barcodeGraphicOverlay - Graphic overlay
     */
    public BarcodeTrackerFactory(GraphicOverlay barcodeGraphicOverlay, Context context) {

        mGraphicOverlay = barcodeGraphicOverlay;

        this.context = context;
    }

    public Tracker createTracker(Barcode barcode) {

        TrackerGraphic graphic = new TrackerGraphic(mGraphicOverlay);

        return new BarcodeTracker(mGraphicOverlay, graphic, context);
    }

    @Override
    public Tracker create(Object item) {

        // The cast throws ClassCastException if the processor passes any item that is not a
        // Barcode.
        return createTracker((Barcode) item);
    }
}
