/*
 * Holds a group's id, its join code with the time remaining, and its members.
 */
package com.melletor.karttaselaincore.backend.json;

import java.util.List;

public class GroupInfoResponse
{
	public String id;
	public String join_code;
	public long join_code_time_remaining;
	public List<GroupMemberInfo> members;
}
