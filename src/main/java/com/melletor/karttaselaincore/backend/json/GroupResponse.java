package com.melletor.karttaselaincore.backend.json;

/**
 * Holds a group's id, name, description, status and two timestamp strings.
 */
public class GroupResponse
{
	public String id;
	public String name;
	public String description;
	public String status;
	public String timestamp;
	public String created_timestamp;
}
