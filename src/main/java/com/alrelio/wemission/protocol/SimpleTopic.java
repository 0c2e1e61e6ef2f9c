/*
 * Short form of a topic with poster details, content, counters, times and status, whose fields are
 * set elsewhere. Images starts as a fresh empty list in each instance, so readers can iterate it
 * before anything is added; toString prints every field for logs.
 */
package com.alrelio.wemission.protocol;

import java.io.Serializable;
import java.util.ArrayList;

public class SimpleTopic implements Serializable {
	private static final long serialVersionUID = -949336275047935596L;
	public String TopicID;
	public int PosterID;
	public int PosterGender;
	public String PosterName;
	public int PosterSchool;
	public String PosterIcon;
	public String Content;
	public ArrayList<String> Images = new ArrayList<String>();
	public int Yos;
	public int Comments;
	public int Views;
	public double AccessTime;
	public double CreateTime;
	public long Serial;
	public int Status;

	@Override
	public String toString() {
		return "SimpleTopic [TopicID=" + TopicID + ", PosterID=" + PosterID + ", PosterGender=" + PosterGender + ", PosterName=" + PosterName + ", PosterSchool=" + PosterSchool + ", PosterIcon=" + PosterIcon + ", Content=" + Content + ", Images=" + Images + ", Yos=" + Yos + ", Comments=" + Comments + ", Views=" + Views + ", AccessTime=" + AccessTime + ", CreateTime=" + CreateTime + ", Serial=" + Serial + ", Status=" + Status + "]";
	}

}
