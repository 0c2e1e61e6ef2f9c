package com.alrelio.wemission.common;

/**
 * Name and icon data of a user.
 */
public class NameAndIcon {
	public String ownerID;
	public String name;
	public int gender;
	public String icon;
	public byte[] icondata;
}
