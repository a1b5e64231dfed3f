/*
 * Icon overlay that holds FeatureMarkers built either from a drawable resource with optional text
 * or from a ready drawable. Hit testing uses each marker's enlarged hit bounds, so small icons
 * accept taps around them.
 */
package app.map.overlay;

import android.content.Context;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.mapboxlegacy.mapboxsdk.geometry.LatLng;
import com.mapboxlegacy.mapboxsdk.overlay.ItemizedIconOverlay;
import com.mapboxlegacy.mapboxsdk.overlay.Marker;
import com.mapboxlegacy.mapboxsdk.views.util.Projection;

import java.util.List;

public class FeatureItemizedOverlay extends ItemizedIconOverlay {

    public FeatureItemizedOverlay(final Context context, final List<Marker> aList, final OnItemGestureListener itemGestureListener, int overlayIndex) {
        super(context, aList, itemGestureListener);
        setOverlayIndex(overlayIndex);
    }

    public void addLabeledItem(Context context, LatLng center, int id, String label, int color, Object data, int markerSize) {
        // id is passed on as the drawable resource id, and label as the text drawn over the icon.
        super.addItem(new FeatureMarker(context, null, center, id, label, color, data, markerSize));
    }

    public void addDrawableItem(Context context, LatLng center, Drawable drawable, Object data, int markerSize) {
        super.addItem(new FeatureMarker(context, null, center, drawable, data, markerSize));
    }

    @Override
    /**
     * Hit test against the marker's enlarged hit bounds
     */
    protected boolean markerHitTest(Marker marker, Projection projection, float x, float y) {
        // The cast requires every marker in the overlay, including those in the constructor's
        // list, to be a FeatureMarker.
        RectF hitTest = ((FeatureMarker) marker).getHitBounds(projection, null);
        return hitTest.contains(x, y);
    }
}
