/*
 * Manages the floating buttons over the map. The constructor looks each button up in the
 * activity's layout, sends taps to the listener or opens dialogs, and tints the buttons from the
 * stored theme color. setState records the current MapState and shows or hides buttons to match
 * it. updateCompassIcon and setBearing pick the locate button's icon and tint from the tracking
 * and auto-rotation settings, and draw a rotated copy of the location icon when a bearing is
 * known. The marker fields are shared by setMarkerPosition, the annotation state and the dialog
 * opened from the extra button.
 */
package com.melletor.karttaselain.ui.main;

import ui.themed.ImageTintUtils;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;

import app.core.SettingsStore;
import annotation.ui.AnnotationColorPickerDialog;

import com.melletor.karttaselain.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class MapControls {

    /**
     * Supplied by the host; button taps call onZoomIn, onLayers, onMoreSettings and onLocate.
     */
    public interface MapControlsListener {
        void onZoomIn();
        void onLayers();
        void onMoreSettings();
        boolean isAnnotationMode();
        boolean isRouteMode();
        void onLocate();
        boolean isBottomSheetShown();
    }

    /**
     * Modes passed to setState; ROUTE_PLANNING and CREATE_OFFLINE_MAP produce the same button
     * layout.
     */
    public enum MapState {
        DEFAULT_STATE,
        ROUTE_PLANNING,
        CREATE_OFFLINE_MAP,
        BOTTOM_FRAGMENT_SHOWN,
        CREATING_ANNOTATION
    }

    /**
     * Last rotated location icon built by setBearing. It is kept when a null bearing arrives, so
     * DEFAULT_STATE can put it back on the locate button.
     */
    private Bitmap compassBitmap;
    /**
     * Bearing in degrees from the last setBearing call, or null. updateCompassIcon reads it to
     * pick the icon when tracking is off.
     */
    private Double bearing;
    private MapControlsListener listener;
    private AppCompatActivity activity;
    /**
     * Null until setState is first called; the locate button applies it again after each tap.
     */
    private MapState state;

    private FloatingActionButton layersButton;
    private FloatingActionButton locateButton;
    private FloatingActionButton zoomInButton;
    private FloatingActionButton moreSettingsButton;
    private FloatingActionButton fabInfo;
    private FloatingActionButton offlineMapButton;

    /**
     * Values for the extra button's icon, set through setMarkerPosition and handed to the color
     * picker dialog; an x of 0 selects the stock add-location icon.
     */
    private int markerX = 0;
    private int markerY = 0;

    /**
     * Needs the activity's layout already inflated, because every button is looked up by id here
     * and used without a null check. The locate button is left out of the initial tint and gets
     * its tint from updateCompassIcon instead.
     */
    MapControls(final AppCompatActivity activity,
                MapControlsListener listener)
    {
        this.listener = listener;
        this.activity = activity;

        fabInfo = activity.findViewById(R.id.fabInfoButton);
        fabInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OptionsBottomSheet bottomDialog = new OptionsBottomSheet();
                bottomDialog.show(activity.getSupportFragmentManager(), bottomDialog.getTag());
            }
        });

        offlineMapButton = activity.findViewById(R.id.fab_customInput);
        offlineMapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The fields are read inside the handler, so the dialog gets the marker values as
                // they are at tap time.
                AnnotationColorPickerDialog.show(
                        activity.getSupportFragmentManager(),
                        markerX,
                        markerY
                );
            }
        });

        locateButton = activity.findViewById(R.id.fab_location);
        locateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onLocate();
                // Applies the current mode again after onLocate, so visibility and the locate icon
                // are worked out from the settings as they now stand.
                setState(state);
            }
        });

        zoomInButton = activity.findViewById(R.id.fab_zoom_in);
        zoomInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onZoomIn();
            }
        });

        layersButton = activity.findViewById(R.id.fab_map_layers);
        layersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onLayers();
            }
        });

        moreSettingsButton = activity.findViewById(R.id.fab_more);
        moreSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onMoreSettings();
            }
        });

        tintFloatingButtons(
                zoomInButton, fabInfo, layersButton, moreSettingsButton, offlineMapButton
        );
    }

    private Resources getResources() {
        return activity.getResources();
    }

    /**
     * Sets each FloatingActionButton's background tint to the stored custom FAB color, falling
     * back to white; other view types are skipped.
     */
    private void tintFloatingButtons(View... views) {
        for (View view : views) {
            if (view instanceof FloatingActionButton) {
                ViewCompat.setBackgroundTintList(view, ColorStateList.valueOf(
                        SettingsStore.getCustomColor(activity,
                                SettingsStore.ThemeColorKey.ButtonFab,
                                ContextCompat.getColor(activity, R.color.white))
                ));
            }
        }
    }

    /**
     * Uses GONE rather than INVISIBLE, so hidden buttons give up their layout space; null entries
     * are skipped.
     */
    private void setViewsVisible(boolean visible, View... views) {
        for (View view : views) {
            if (view != null) {
                view.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Most cases set all six buttons. CREATING_ANNOTATION leaves the extra button as it was unless
     * the custom name matches.
     */
    void setState(MapState state) {
        this.state = state;
        switch (state) {
            case DEFAULT_STATE:
                setViewsVisible(true, layersButton, moreSettingsButton, zoomInButton, fabInfo, locateButton);
                setViewsVisible(false, offlineMapButton);
                // Resets the marker values to 0 so the extra button shows its stock icon; this
                // only takes effect when the custom name matches.
                setMarkerPosition(0, 0);
                if (compassBitmap != null) {
                    locateButton.setImageBitmap(compassBitmap);
                } else {
                    locateButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_my_location_black_24dp));
                }
                // Runs after the image set above and may replace it with an icon chosen from the
                // settings.
                updateCompassIcon();
                break;
            case ROUTE_PLANNING:
            case CREATE_OFFLINE_MAP:
                setViewsVisible(true, layersButton);
                setViewsVisible(false, zoomInButton, fabInfo, locateButton, offlineMapButton, moreSettingsButton);
                break;
            case BOTTOM_FRAGMENT_SHOWN:
                setViewsVisible(true, locateButton);
                setViewsVisible(false, layersButton, zoomInButton, fabInfo, offlineMapButton, moreSettingsButton);
                updateCompassIcon();
                break;
            case CREATING_ANNOTATION:
                setViewsVisible(true, locateButton);
                setViewsVisible(false, layersButton, zoomInButton, fabInfo, moreSettingsButton);
                // Compares the stored custom name with a fixed literal. Only on a match does the
                // extra button appear, with its icon rebuilt from the stored marker values.
                if ("examplepartner".equals(SettingsStore.getCustomName(activity))) {
                    setViewsVisible(true, offlineMapButton);
                    setMarkerPosition(markerX, markerY);
                }
                updateCompassIcon();
                break;
        }
    }

    /**
     * Rotates a fresh decode of the location icon by minus the bearing around its center, cast to
     * whole degrees: a bearing of 45.7 gives a rotation of -45. A null bearing leaves the icon and
     * compassBitmap unchanged and only clears the stored bearing.
     */
    void setBearing(Double bearing) {

        if (bearing != null) {
            Bitmap oldBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_my_location_black_24dp);
            Bitmap newBitmap = Bitmap.createBitmap(oldBitmap.getWidth(), oldBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(newBitmap);
            int pivotX = oldBitmap.getWidth() / 2;
            int pivotY = oldBitmap.getHeight() / 2;

            canvas.rotate((int) -bearing.doubleValue(), pivotX, pivotY);
            canvas.drawBitmap(oldBitmap, 0, 0, null);

            this.compassBitmap = newBitmap;
            locateButton.setImageBitmap(newBitmap);
        }
        this.bearing = bearing;
    }

    /**
     * With tracking on, auto-rotation chooses between the plain and compass icons, and the tint is
     * primary when a custom name exists, accent otherwise. With tracking off, the button takes the
     * FAB tint, and if a bearing is stored the compass icon is replaced by the rotated bitmap via
     * setBearing.
     */
    void updateCompassIcon() {
        if (SettingsStore.isTrackLocationEnabled(activity)) {
            if (!SettingsStore.isMapAutoRotationEnabled(activity)) {
                // Clears the stored bearing, so a later pass with tracking off shows the
                // no-compass icon.
                setBearing(null);
                locateButton.setImageDrawable(
                        ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_my_location_black_24dp_no_compass, null)
                );
            } else {
                locateButton.setImageDrawable(
                        ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_my_location_black_24dp, null)
                );
            }
            if (SettingsStore.hasCustomName(activity)) {
                ViewCompat.setBackgroundTintList(locateButton, ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary)));
            } else {
                ViewCompat.setBackgroundTintList(locateButton, ColorStateList.valueOf(getResources().getColor(R.color.colorAccent)));
            }
        } else {
            tintFloatingButtons(locateButton);
            if (bearing == null) {
                locateButton.setImageDrawable(
                        ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_my_location_black_24dp_no_compass, null)
                );
            } else {
                locateButton.setImageDrawable(
                        ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_my_location_black_24dp, null)
                );
                // Redraws the rotated bitmap from the stored bearing, replacing the drawable set
                // just above.
                setBearing(bearing);
            }
            tintFloatingButtons(locateButton);
        }
    }

    /**
     * Has no effect unless the custom name matches the literal. An x of 0 selects the stock
     * add-location icon. Any other x builds an icon with ImageTintUtils, sized from the
     * custom_input_icon_size dimension.
     */
    public void setMarkerPosition(int x, int y) {
        if ("examplepartner".equals(SettingsStore.getCustomName(activity))) {
            markerX = x;
            markerY = y;
            Drawable drawable;
            if (x == 0) {
                drawable = ContextCompat.getDrawable(activity, R.drawable.ic_add_location_white_24dp);
            } else {
                drawable = ImageTintUtils.createIconDrawable(activity, x, markerY, (int) activity.getResources().getDimension(R.dimen.custom_input_icon_size));
            }
            offlineMapButton.setImageDrawable(drawable);
        }
    }
}
