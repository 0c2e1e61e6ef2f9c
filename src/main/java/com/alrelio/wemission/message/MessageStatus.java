/*
 * Integer codes for a message's read or sending state; the private constructor blocks
 * instantiation.
 */
package com.alrelio.wemission.message;

public class MessageStatus {

	public static final int STATUS_READED = 0;
	public static final int STATUS_NOT_READ = 1;
	public static final int STATUS_PUBLISHING = 2;
	public static final int STATUS_PUBLISH_FAILED = 3;
	
	private MessageStatus(){};
	
}
