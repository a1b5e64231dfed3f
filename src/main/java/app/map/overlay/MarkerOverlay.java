/*
 * Item overlay for the map's BaseMarker items: it draws each one with its own alpha, saves a
 * tapped marker as the selection in SettingsStore, and shows or closes tooltips on request.
 * TapListener returns true for taps and long presses, while onSingleTapUpHelper decides what a tap
 * selects. Every item is cast to BaseMarker, so only BaseMarker subclasses may be added.
 */
package app.map.overlay;

import android.content.Context;
import android.graphics.RectF;

import com.mapboxlegacy.mapboxsdk.overlay.ItemizedIconOverlay;
import com.mapboxlegacy.mapboxsdk.overlay.Marker;
import com.mapboxlegacy.mapboxsdk.views.MapView;
import com.mapboxlegacy.mapboxsdk.views.safecanvas.ISafeCanvas;
import com.mapboxlegacy.mapboxsdk.views.util.Projection;

import java.util.List;

import app.core.MapSelection;
import app.core.SettingsStore;

public class MarkerOverlay extends ItemizedIconOverlay {
    /**
     * Returns true for every tap and long press.
     */
    private static class TapListener implements OnItemGestureListener{

        @Override
        public boolean onItemSingleTapUp(int index, Object mapObject) {
            return onMarkerTap(index, (Marker) mapObject);
        }

        @Override
        public boolean onItemLongPress(int index, Object mapObject) {
            return onMarkerLongPress(index, (Marker) mapObject);
        }

        public boolean onMarkerTap(int i, Marker m) {
            return true;
        }

        public boolean onMarkerLongPress(int i, Marker m) {
            return true;
        }
    }

    public MarkerOverlay(Context context, List<Marker> listOfItems) {

        super(context,listOfItems, new TapListener(),true);
        setOverlayIndex(6);
    }
    /**
     * Matches markers by identity. Passing null shows no tooltip and closes all of them except
     * those of tracker markers, which keep theirs open.
     */
    public void selectMarker(MapView mv, Marker marker)
    {
        for(Marker m : mItemList)
        {
            BaseMarker m2 = (BaseMarker)m;
            if(m==marker)
                m2.showToolTip(mv);
            else if(!(m2 instanceof TrackerMarker))
                m2.closeToolTip(mv);
        }
    }

    @Override
    protected void onDrawItem(ISafeCanvas canvas, Marker item, Projection pj, float baseMarkerX, RectF rectF, float baseMarkerY) {
        BaseMarker item2 = (BaseMarker)item;
        // Icons are shared by the markers of a class, so alpha is reset to 255 after drawing;
        // otherwise one marker's transparency would carry over to the next marker that uses the
        // same drawable.
        item2.getDrawable().setAlpha(item2.getAlpha());
        super.onDrawItem(canvas, item, pj, baseMarkerX, rectF, baseMarkerY);
        item2.getDrawable().setAlpha(255);
    }

    @Override
    protected boolean onSingleTapUpHelper(int index, Marker item, MapView mapView) {
        BaseMarker bm = (BaseMarker) item;

        // Markers that are not in standard mode, such as planned route markers, leave the tap
        // unhandled.
        if (!bm.isStandardMode(mapView.getContext()))
            return false;

        if (item instanceof TrackerMarker) {
            SettingsStore.saveSelectedMarker(mapView.getContext(), MapSelection.SelectionType.Tracker, bm.getFeatureId(), bm.getPoint());
            return true;
        }
        else if (item instanceof ItemMarker) {
            SettingsStore.saveSelectedMarker(mapView.getContext(), MapSelection.SelectionType.Annotation, bm.getFeatureId(), bm.getPoint());
            return true;
        }
        else if (item instanceof SearchResultMarker) {
            SettingsStore.saveSelectedMarker(mapView.getContext(), MapSelection.SelectionType.SearchResult, bm.getFeatureId(), bm.getPoint());
            return true;
        }

        // Other marker kinds still consume the tap without saving a selection.
        return true;
    }
}
