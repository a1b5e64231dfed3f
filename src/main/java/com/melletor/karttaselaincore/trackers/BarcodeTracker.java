/*
 * Each instance follows one barcode id for the detector's MultiProcessor. onNewItem attaches the
 * graphic and broadcasts the raw value under "tracker_barcode", onUpdate refreshes the graphic,
 * onMissing takes it off the overlay, and onDone removes it for good. With two codes in view, each
 * new id sends its own broadcast.
 */
package com.melletor.karttaselaincore.trackers;

import android.content.Context;
import android.content.Intent;

import app.broadcast.LocalBroadcast;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

/**
 * Follows one detected barcode: shows its graphic while it is in view, and reports its value once,
 * when it is first seen, as "broadcast_tracker_barcode_read" for TrackerCreateFragment.
 */
class BarcodeTracker extends Tracker<Barcode> {

    private GraphicOverlay overlay;
    private TrackerGraphic graphic;
    private Context context;
    /**
     * Set by onMissing, so that onUpdate re-adds the graphic only once after a gap instead of
     * adding it to the overlay list twice.
     */
    private boolean hidden;

    BarcodeTracker(GraphicOverlay overlay, TrackerGraphic graphic, Context context) {
        this.overlay = overlay;
        this.graphic = graphic;
        this.context = context;
    }

    @Override
    public void onNewItem(int id, Barcode item) {
        graphic.setTrackerId(id);
        overlay.add(graphic);
        graphic.setBarcode(item);

        Intent intent = new Intent("broadcast_tracker_barcode_read");
        intent.putExtra("tracker_barcode", item.rawValue);
        LocalBroadcast.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void onUpdate(Detector.Detections<Barcode> detections, Barcode item) {
        if (hidden) {
            overlay.add(graphic);
            hidden = false;
        }
        graphic.setBarcode(item);
    }

    @Override
    public void onMissing(Detector.Detections<Barcode> detections) {
        overlay.remove(graphic);
        hidden = true;
    }

    @Override
    public void onDone() {
        // onDone may follow onMissing, and removing a graphic that is no longer in the list leaves
        // the list unchanged.
        overlay.remove(graphic);
    }
}
