/*
 * Operations a map screen exposes to MapSessionManager, which holds one instance as the current
 * map.
 */
package com.melletor.karttaselaincore.map;

import com.mapboxlegacy.mapboxsdk.geometry.BoundingBox;
import com.mapboxlegacy.mapboxsdk.geometry.LatLng;

import app.offlinemap.OfflineMap;

public interface MapSession {
	void recenter();

	Float getZoom();

	LatLng getPosition();

	/**
	 * MapSessionManager.setCurrentMap saves a non-null title as the main activity package name.
	 */
	String getTitle();

	/**
	 * MapSessionManager.onLongPress saves this point as the navigated marker.
	 */
	LatLng getTarget();

	void setCallback(OfflineMap callback);

	void stop();

	void start();

	boolean tryMoveTo(LatLng location, Float angle);

	boolean moveToPosition(LatLng location, Float angle, boolean stop);

	void clear();

	float getBearing();

	void setBounds(BoundingBox bounds);

	void runWhenReady(Runnable toRun);

	boolean isOpen();

	/**
	 * Rebuilds the map data (markers, routes, features) for the current view.
	 */
	void refresh();
}
