package com.melletor.karttaselaincore.backend.json;

/**
 * Holds one group member's name and status behind read-only getters.
 */
public class GroupMemberInfo
{
	String name;
	String status;
	
	public String getName()
	{
		return name;
	}
	
	public String getStatus()
	{
		return status;
	}
}
