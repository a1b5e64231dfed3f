/*
 * Holds a location as a list of doubles, plus a zoom level and a basemap.
 */
package com.melletor.karttaselaincore.backend.json;

import java.util.ArrayList;

public class LocationShareRequest
{
	public ArrayList<Double> location;
	public int zoom_level;
	public String basemap;
}
