/*
 * Serializable holder for one forum topic: its group, poster, title, text, images, and counters
 * such as comments and views. It has no methods, so callers read and write the public fields
 * directly.
 */
package com.alrelio.wemission.protocol;

import java.io.Serializable;

public class TopicDetail implements Serializable {

	public int Yos;
	public String TopicID;
	public String TopicGroupID;
	public String TopicGroupName;
	
	public int PosterID;
	public int PosterSchool;
	public String PosterName;
	public String PosterIcon;
	public int PosterGender;
	public double CreateTime;
	
	public String Title;
	public String Content;
	public String Images;
	
	public int Comments;
	
	public int Status;
	public double AccessTime;
	public int AccessSerial;
	public int Views;

	private static final long serialVersionUID = 4038342237716687407L;
	
	
}
