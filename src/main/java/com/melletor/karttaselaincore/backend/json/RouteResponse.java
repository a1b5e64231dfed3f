package com.melletor.karttaselaincore.backend.json;

/**
 * Route created for a tracker recording. geometry and location are GeoJSON text, and both
 * timestamps are the raw strings the backend sends.
 */
public class RouteResponse
{
	public String id;
	public String type;
	public String user_id;
	public String name;
	public String created_timestamp;
	public String modified_timestamp;
	public String geometry;
	public String geometry_point_properties;
	public String keywords;
	public String location;
}
