/*
 * Holds one row of search output: a display name, an optional subtitle, distance text, a map
 * position and a priority. Five constructors build it from a plain name, a coordinate-system
 * label, a list of strings or a Feature2 item. The constructors that get a user position derive
 * the distance text through formatDistance. Each constructor sets priority: the Feature2
 * constructor takes the item's own priority, and the others use DefaultValues.defaultPriority.
 */
package com.melletor.karttaselaincore.search;

import android.content.Context;

import com.mapboxlegacy.mapboxsdk.geometry.LatLng;

import app.features.Feature2;
import app.resources.ids.DefaultValues;
import app.resources.ids.StringIds;

import java.util.List;

public class SearchResult {

    public String name;
    public String subtitle; // optional
    public String distanceText;
    /**
     * Zero means the row shows no icon; none of the constructors here set it, so it stays 0 unless
     * code in this package assigns it.
     */
    int iconResId; // 0 = no icon
    LatLng position;
    Feature2 item;
    boolean historical;
    CoordinateSystem coordinateSystem;
    int priority;

    /**
     * Only the name-and-position constructor sets this flag, so rows from any other constructor
     * report false from isEnabled.
     */
    private boolean enabled = false;

    public SearchResult(String name, LatLng position, Boolean enabled) {
        this.name = name;
        this.position = position;
        this.priority = DefaultValues.defaultPriority;
        this.enabled = enabled;
    }

    /**
     * Picks which label string the coordinate-system constructor uses as the row's name.
     */
    protected enum CoordinateSystem {
        WGS84,
        WGS84MINUTES,
        ETRSTM35FIN,
        MERCATOR,
        KKJ,
    }

    /**
     * Returns null when either position is null, so distanceText stays null for rows without a
     * known location. Above 1000 m the kilometre format gets the value divided by 1000 (2500 m
     * gives 2.5). Exactly 1000 m or less uses the metre format with the raw value.
     */
    private String formatDistance(Context context, LatLng position, LatLng userPosition) {
        String result = null;
        if (position != null && userPosition != null) {
            LatLng marker = new LatLng(userPosition.getLatitude(), userPosition.getLongitude());
            double distanceInMeters = position.distanceTo(marker);
            if (distanceInMeters > 1000) {
                double distance = distanceInMeters / 1000;
                result = String.format(context.getString(StringIds.distanceKilometersFormat), distance);
            } else {
                result = String.format(context.getString(StringIds.distanceMetersFormat), distanceInMeters);
            }
        }
        return result;
    }

    public LatLng getPosition() {
        return position;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * The name comes from the label matching the coordinate system, and the caller supplies the
     * subtitle, such as formatted coordinates.
     */
    public SearchResult(Context context, CoordinateSystem coordinateSystem, String subtitle, LatLng position, LatLng userPosition) {
        this.coordinateSystem = coordinateSystem;

        switch (coordinateSystem) {
            case MERCATOR:
                name = context.getString(StringIds.mercatorLabel);
                break;
            case WGS84:
                name = context.getString(StringIds.wgs84Label);
                break;
            case KKJ:
                name = context.getString(StringIds.kkjLabel);
                break;
            case ETRSTM35FIN:
                name = context.getString(StringIds.etrsTm35FinLabel);
                break;
            case WGS84MINUTES:
                name = context.getString(StringIds.wgs84MinutesLabel);
                break;
        }
        this.subtitle = subtitle;
        this.distanceText = formatDistance(context, position, userPosition);
        this.position = position;
        this.priority = DefaultValues.defaultPriority;
    }

    public SearchResult(Context context, List<String> strings, LatLng position, LatLng userPosition) {
        // An empty list leaves both name and subtitle null, and a one-element list leaves subtitle
        // null.
        this.name = strings.size() > 0 ? strings.get(0) : null;
        this.subtitle = strings.size() > 1 ? strings.get(1) : null;
        this.distanceText = formatDistance(context, position, userPosition);
        this.position = position;
        this.priority = DefaultValues.defaultPriority;
    }

    /**
     * No position or distance is set here, so getPosition returns null for these rows.
     */
    public SearchResult(Context context, List<String> strings, boolean historical) {
        this.name = strings.size() > 0 ? strings.get(0) : null;
        this.subtitle = strings.size() > 1 ? strings.get(1) : null;
        this.priority = DefaultValues.defaultPriority;
        this.historical = historical;
    }

    public SearchResult(Context context, Feature2 item, LatLng userPosition) {
        this.item = item;
        this.name = item.name;
        // Distance is computed only when both item coordinates are strictly positive, so an item
        // at zero or a negative latitude or longitude gets no distance text.
        if (userPosition != null && this.item.latitude > 0 && this.item.longitude > 0) {
            this.distanceText = formatDistance(context, new LatLng(this.item.latitude, this.item.longitude), userPosition);
        }
        this.priority = this.item.getPriority();
        this.position = item.getLatLng();
    }
}
