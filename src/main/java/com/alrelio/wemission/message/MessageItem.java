/*
 * Serializable summary of one conversation for the message list, so that it can travel as an
 * Intent extra to the chat screen.
 */
package com.alrelio.wemission.message;

import java.io.Serializable;

public class MessageItem implements Serializable{

	private static final long serialVersionUID = 8462409523514657700L;

	public String user;
	public String icon;
	public String content;
	public double time;
	public int contentType;
	public int chatObjectID;
	public int chatObjectType;
	public long savetime;
	public int unreadCount;
	public int gender;
}
