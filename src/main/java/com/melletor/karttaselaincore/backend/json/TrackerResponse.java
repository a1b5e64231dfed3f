package com.melletor.karttaselaincore.backend.json;

/**
 * Holds a tracker's ids, type, name, timestamps and a nullable reporting interval setting.
 */
public class TrackerResponse
{
	public String id;
	public String type;
	public String device_id;
	public String name;
	public String timestamp;
	public String created_timestamp;
	public Integer setting_reporting_interval;
}
