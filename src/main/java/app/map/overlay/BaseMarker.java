/*
 * Abstract base for markers identified by a feature id that each subclass supplies. Equality and
 * hashing follow that id. The class also handles tooltip display on a MapView and keeps an alpha
 * value derived from a ratio. It reads editing-mode flags from SettingsStore and scales drawable
 * resources to a fixed pixel height while keeping their aspect ratio.
 */
package app.map.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import app.core.SettingsStore;
import app.resources.ids.AppDimens;

import com.mapboxlegacy.mapboxsdk.geometry.LatLng;
import com.mapboxlegacy.mapboxsdk.overlay.Marker;
import com.mapboxlegacy.mapboxsdk.views.InfoWindow;
import com.mapboxlegacy.mapboxsdk.views.MapView;

public abstract class BaseMarker extends Marker {

    private int alpha = 255;

    public BaseMarker(String name, String description, LatLng position, int resId) {
        super(null, name, description, position);
    }

    abstract void initialize(Context context, MapView mapView);

    protected abstract String getFeatureId();

    protected abstract long getSortOrder();

    @Override
    public boolean equals(Object object) {
        if (object == null) return false;
        // Markers of different subclasses never compare equal, even with the same id, and markers
        // whose id is null never compare equal.
        if (this.getClass() != object.getClass()) {
            return false;
        }
        BaseMarker other = (BaseMarker) object;
        return this.getFeatureId() != null && other.getFeatureId() != null && this.getFeatureId().equals(other.getFeatureId());
    }

    @Override
    public int hashCode() {
        String featureId = this.getFeatureId();
        // A null id falls back to the identity hash, which matches equals treating such markers as
        // distinct.
        return featureId != null ? featureId.hashCode() : System.identityHashCode(this);
    }

    public void closeToolTip(MapView mapView) {

        InfoWindow toolTip = null;
        toolTip = this.getToolTip(mapView);

        if (toolTip != null) {
            toolTip.close();
        }

    }

    public int getAlpha() {
        return this.alpha;
    }

    protected boolean isStandardMode(Context context) {
        // True only when none of the five SettingsStore creation or route modes is active.
        return !(SettingsStore.isCreatingAnnotation(context) || SettingsStore.isCreatingRoute(context) ||
                SettingsStore.hasPlannedRoute(context) || SettingsStore.isMapFeedbackCreating(context) ||
                SettingsStore.isCreatingOfflineMap(context));
    }

    public void setOpacity(double ratio) {
        // The ratio is not clamped and the cast truncates: 0.5 gives 127 and 1.0 gives 255.
        this.alpha = (int) (ratio *255);
    }

    public void showToolTip(MapView mapView) {
        InfoWindow toolTip = null;
        toolTip = this.getToolTip(mapView);
        // When the tooltip is already bound to this marker, nothing is done, so repeated calls do
        // not reopen it.
        if (toolTip != null && toolTip.getBoundMarker() != this) {
            this.showBubble(toolTip, mapView, false);
            this.setToolTip(toolTip);
        }
    }

    protected Drawable createScaledIcon(Context context, int resourceId) {
        return scaleIcon(context, resourceId, (int)context.getResources().getDimension(AppDimens.markerIconHeight));
    }

    protected Drawable scaleIcon(Context context, int resourceId, int height) {
        // The cast requires a bitmap drawable resource. The width keeps the aspect ratio, so a
        // 64×32 bitmap at height 48 becomes 96×48.
        Bitmap bitmap = ((BitmapDrawable) ContextCompat.getDrawable(context, resourceId)).getBitmap();
        Bitmap bitmap2 = Bitmap.createScaledBitmap(bitmap, (int) (((float) bitmap.getWidth()) / ((float) bitmap.getHeight()) * height),  height, true);
        bitmap2.setDensity(context.getResources().getDisplayMetrics().densityDpi);
        return new BitmapDrawable(context.getResources(), bitmap2);
    }

}
