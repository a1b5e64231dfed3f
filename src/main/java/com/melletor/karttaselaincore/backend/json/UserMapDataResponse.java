package com.melletor.karttaselaincore.backend.json;

/**
 * Holds only the id of a user map data entry.
 */
public class UserMapDataResponse
{
	public String id;
}
