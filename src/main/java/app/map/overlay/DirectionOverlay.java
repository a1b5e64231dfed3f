/*
 * Draws a direction arrow at the view centre for each of up to two targets, the navigated location
 * and the selected marker, each labelled with its distance from the map centre. It also draws a
 * centre icon that fades according to the mode. draw rebuilds the targets from settings on every
 * frame, places each arrow on a ring around the centre and stores its tap bounds.
 * onSingleTapConfirmed tests taps against those bounds and moves the map to the hit target. While
 * the centre icon has any alpha, a Handler reposts an invalidate every 50 ms so the fade keeps
 * running.
 */
package app.map.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;

import androidx.core.content.ContextCompat;

import com.melletor.karttaselaincore.map.MapSessionManager;
import com.mapboxlegacy.mapboxsdk.geometry.LatLng;
import com.mapboxlegacy.mapboxsdk.overlay.Overlay;
import com.mapboxlegacy.mapboxsdk.util.CanvasUtils;
import com.mapboxlegacy.mapboxsdk.views.MapView;

import app.resources.ids.AppColors;
import app.resources.ids.AppDimens;
import app.resources.ids.DefaultValues;
import app.resources.ids.StringIds;

import app.core.MapSelection;
import app.core.SettingsStore;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class DirectionOverlay extends Overlay {
    private Handler handler;
    private Bitmap arrowBitmap;
    private Bitmap targetBitmap;
    private Bitmap driveBitmap;
    private Bitmap walkBitmap;
    private Bitmap navigationBitmap;
    /**
     * forceVisible keeps the centre icon fully opaque whatever the mode.
     */
    private boolean forceVisible = false;
    private boolean arrowsVisible = true;
    /**
     * Centre icon alpha, 0 to 255; it starts at 0 until resetAlpha or a visible state sets it to
     * 255.
     */
    private int alpha;
    private Paint textPaint;
    private Paint bitmapPaint;
    private Matrix matrix;
    /**
     * Maps key to Target and is rebuilt on each draw in insertion order, navigation first and then
     * marker; onSingleTapConfirmed reads the set from the last draw.
     */
    private Map targets;
    private Context context;

    private final int markerColor;
    private final int navigationColor;

    public DirectionOverlay(Context context, Bitmap arrowBitmap) {
        super(context);

        this.targets = new LinkedHashMap();
        this.textPaint = new Paint();
        this.bitmapPaint = new Paint();
        this.matrix = new Matrix();
        this.handler = new Handler();

        this.arrowBitmap = arrowBitmap;
        this.setOverlayIndex(9);
        this.targetBitmap = BitmapFactory.decodeResource(context.getResources(), DefaultValues.directionArrowIcon);
        this.navigationBitmap = BitmapFactory.decodeResource(context.getResources(), DefaultValues.navigationIcon);
        this.driveBitmap = BitmapFactory.decodeResource(context.getResources(), DefaultValues.driveIcon);
        this.walkBitmap = BitmapFactory.decodeResource(context.getResources(), DefaultValues.walkIcon);

        this.markerColor = context.getResources().getColor(AppColors.markerDirectionColor);
        this.navigationColor = SettingsStore.getCustomColor(context, SettingsStore.ThemeColorKey.DirectionArrowSelectedColor, ContextCompat.getColor(context, AppColors.directionArrowSelectedColor));

        this.context = context;
        this.textPaint.setTextSize(context.getResources().getDimension(AppDimens.directionTextSize));
        // The value -1 is opaque white in ARGB, used as the label colour.
        this.textPaint.setColor(-1);
    }

    private void rebuildTargets() {
        // A fresh map on each call, so Target state such as visible and bounds does not carry over
        // between frames.
        Map map = new LinkedHashMap();
        MapSelection selection = SettingsStore.getNavigatedMarker(context);
        if (selection != null && selection.location != null) {
            Target target = new Target();
            target.type = TargetType.Navigation;
            target.key = "quick_navigtion_location";
            target.location = selection.location;
            map.put("quick_navigtion_location", target);
        } else {
            map.remove("quick_navigtion_location");
        }

        MapSelection selected = SettingsStore.getSelectedMarker(context);
        if (selected != null && selected.location != null) {
            Target target = new Target();
            target.type = TargetType.Marker;
            target.key = selected.id;
            target.location = selected.location;
            // Stored under a fixed map key, while the Target's own key is the marker id.
            map.put("marker_direction", target);
        } else {
            map.remove("marker_direction");
        }

        this.targets = map;
    }

    public void resetAlpha() {
        this.alpha = 255;
    }

    public void setForceVisible(boolean value) {
        this.forceVisible = value;
    }

    @Override
    protected void draw(Canvas canvas, final MapView mapView, boolean shadow) {
        if (shadow) {
            return;
        }

        final float scale = mapView.getScale();
        if (scale != 1.0F) return; //dont draw at zoom actions

        Bitmap icon;
        // Centre icon: drive while creating an annotation, walk while creating map feedback,
        // otherwise the arrow bitmap given to the constructor.
        if (SettingsStore.isCreatingAnnotation(context)) {
            icon = this.driveBitmap;
        } else if (SettingsStore.isMapFeedbackCreating(context)) {
            icon = this.walkBitmap;
        } else {
            icon = this.arrowBitmap;
        }

        // Centre of the visible area in canvas coordinates, used as the pivot for the scale and
        // rotation below.
        Point screenCenter = new Point(canvas.getClipBounds().left + canvas.getWidth() / 2, canvas.getClipBounds().bottom - canvas.getHeight() / 2);
        Point arrowOffset = new Point(-icon.getWidth() / 2, -icon.getHeight() / 2);

        canvas.save();

        float zoomFrictor = 1.0f / mapView.getScale();
        canvas.scale(zoomFrictor, zoomFrictor, screenCenter.x, screenCenter.y);
        canvas.rotate(-mapView.getMapOrientation(), screenCenter.x, screenCenter.y);

        Point mScreenRect = new Point(canvas.getClipBounds().left + canvas.getWidth() / 2, canvas.getClipBounds().bottom - canvas.getHeight() / 2);
        // Moves the origin to the centre, so target arrows are placed relative to it.
        canvas.translate(mScreenRect.x, mScreenRect.y);

        rebuildTargets();

        //draw targets
        if (arrowsVisible) {
            for (Target target : (Collection<Target>) this.targets.values()) {
                // Arrows sit at most 1.5 bitmap heights from the centre.
                float zoomTriggerOffset = targetBitmap.getHeight() * 1.5f;

                float distance = target.location.distanceTo(mapView.getCenter());
                String distnaceText = "";
                // Distances over 1000 (metres) switch to the kilometre format, so 2500 is
                // formatted as 2.5.
                if (distance > 1000) {
                    distnaceText = String.format(context.getString(StringIds.distanceKilometersFormat), distance / 1000f); //km
                } else {
                    distnaceText = String.format(context.getString(StringIds.distanceMetersFormat), distance); //m
                }

                float textWidth = this.textPaint.measureText(distnaceText);

                PointF screenPoint = mapView.getProjection().toPixels(target.location, null);
                float x = (screenPoint.x - mapView.getWidth() / 2f);
                float y = (screenPoint.y - mapView.getHeight() / 2f);

                // Pixel distance of the target from the view centre.
                double tapDistance = Math.sqrt(x * x + y * y);
                // atan2(x, -y) measures clockwise from straight up: a target 100 px to the right
                // gives 90, and one 100 px above gives 0.
                float angle = (float) java.lang.Math.toDegrees((float) java.lang.Math.atan2(x, -y));

                // Targets farther than 1/30 of the bitmap width from the centre get an arrow at
                // their angle and are flagged not visible. A navigation target at the centre still
                // gets an arrow pointing up; a marker there is skipped and keeps null bounds.
                if (tapDistance > targetBitmap.getWidth() / 30f) {
                    target.visible = false;
                } else if (target.type == TargetType.Navigation) {
                    angle = 0;
                } else {
                    continue;
                }

                // Centres the bitmap horizontally and lifts it by the target's distance, capped at
                // zoomTriggerOffset, then rotates it around the centre; a target 20 px away sits
                // 20 px out, and a far one sits at 1.5 heights.
                matrix.setTranslate(-targetBitmap.getWidth() / 2f, -(float) Math.min(tapDistance, zoomTriggerOffset));
                if (angle != 0) {
                    matrix.postRotate(angle, 0, 0);
                }

                if (target.type == TargetType.Navigation) {
                    // The paint's lighting filter multiplies the bitmap's colours by the target
                    // colour; it is cleared before drawText so the label stays white.
                    this.textPaint.setColorFilter(new LightingColorFilter(this.navigationColor, 1));
                } else {
                    this.textPaint.setColorFilter(new LightingColorFilter(this.markerColor, 1));
                }

                canvas.drawBitmap(this.targetBitmap, matrix, this.textPaint);

                this.textPaint.setColorFilter(null);

                float[] m = new float[9];
                matrix.getValues(m);
                float[] ptA = new float[2];
                ptA[0] = targetBitmap.getWidth() / 2f;
                ptA[1] = targetBitmap.getHeight() / 2f;
                // The bitmap's centre, mapped through the same transform, gives the label's
                // anchor.
                matrix.mapPoints(ptA);
                canvas.drawText(distnaceText, ptA[0] - textWidth / 2f, ptA[1] + textPaint.getTextSize() / 2f, textPaint);

                //bounds
                matrix.setRotate(-mapView.getMapOrientation());
                // Rotates the label point by minus the map orientation before it is turned into
                // screen bounds.
                matrix.mapPoints(ptA);

                // Shifting by half the view size gives screen coordinates; the box is half the
                // bitmap size, centred on the point, and taps are tested against it.
                target.bounds = new RectF(ptA[0] - targetBitmap.getWidth() / 4f + mapView.getWidth() / 2f, ptA[1] - targetBitmap.getHeight() / 4f + mapView.getHeight() / 2f, ptA[0] + targetBitmap.getWidth() / 4f + mapView.getWidth() / 2f, ptA[1] + targetBitmap.getHeight() / 4f + mapView.getHeight() / 2f);
            }
        }

        //draw center
        String mode = SettingsStore.getMapCenterMode(context);

        // The centre icon is forced on by forceVisible, mode "1", a planned route or a long-press
        // selection.
        boolean showIcon =
            forceVisible
                || mode.equals("1")
                || SettingsStore.hasPlannedRoute(context)
                || (SettingsStore.getSelectedMarkerId(context, MapSelection.SelectionType.LongPress) != null);

        if (this.alpha > 0 || !this.targets.isEmpty() || showIcon) {
            // A visible state sets alpha to 255. Mode "2" or any target fades it by a step of
            // max(1, (255-alpha)/5), so 255 goes to 254 and 240 goes to 237, and the fade speeds
            // up as it goes. Mode "0" hides the icon at once, and other modes keep the current
            // alpha.
            if (showIcon) {
                this.alpha = 255;
            } else if (mode.equals("2") || !this.targets.isEmpty()) {
                int step = Math.max(1, (255 - this.alpha) / 5);
                this.alpha = Math.max(0, this.alpha - step);
            } else if (mode.equals("0")) {
                this.alpha = 0;
            }

            bitmapPaint.setAlpha(alpha);
            if (alpha > 0) {
                canvas.drawBitmap(icon, arrowOffset.x, arrowOffset.y, bitmapPaint);
            }
        }

        if (alpha > 0) {
            // Clears any pending redraw so that only one is queued, then redraws in 50 ms to
            // advance the fade.
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mapView.invalidate();
                }
            }, 50);
        }

        // Pairs with the save above.
        CanvasUtils.SafeRestoreCanvas(canvas);
    }

    public void setArrowsVisible(boolean visible) {
        this.arrowsVisible = visible;
    }

    /**
     * The first target, in map order, whose bounds from the last draw contain the tap consumes it;
     * an off-centre target also moves the map to itself.
     */
    @Override
    public boolean onSingleTapConfirmed(MotionEvent e, MapView mapView) {
        //find hitted targets
        final float x = e.getX();
        final float y = e.getY();

        for (Target target : (Collection<Target>) this.targets.values()) {
            if (target.bounds != null && target.bounds.contains(x, y)) {
                if (!target.visible) {
                    MapSessionManager.getCurrentMap().tryMoveTo(target.location, null);
                    target.visible = true;
                }

                mapView.invalidate();

                return true;
            }
        }

        return super.onSingleTapConfirmed(e, mapView);
    }

    private enum TargetType {
        Marker,
        Navigation
    }

    private class Target {
        LatLng location;
        TargetType type;
        String key;
        RectF bounds;
        boolean visible;

        /**
         * Equality by key only; TextUtils.equals treats two null keys as equal.
         */
        @Override
        public boolean equals(Object other) {
            if (other instanceof Target) {
                return TextUtils.equals(this.key, ((Target) other).key);
            }

            return false;
        }
    }
}
