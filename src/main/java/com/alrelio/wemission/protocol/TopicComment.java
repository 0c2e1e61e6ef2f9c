/*
 * Serializable record of one comment in a topic thread, kept flat: the Commenter fields describe
 * the author of this comment and the ReplyTo fields hold a copy of the comment it answers, so both
 * can be shown from one object. It has no logic beyond two constructors and a toString, and
 * callers read and write the public fields directly. The full constructor sets every field except
 * CommenterSchoolID, which must be assigned separately afterwards.
 */
package com.alrelio.wemission.protocol;

import java.io.Serializable;

public class TopicComment implements Serializable {
	
	public int Yos;
	public String TopicCommentID;
	
	public int CommenterID;
	public String CommenterName;
	public int CommenterGender;
	public String CommenterIcon;
	public String CommenterContent;
	public String CommenterImage;
	public int CommenterFloor;
	public int CommenterSchoolID;
	public double CreateTime;

	public int ReplyToID;
	public String ReplyToName;
	public int ReplyToGender;
	public String ReplyToIcon;
	public String ReplyToContent;
	public String ReplyToImage;
	public int ReplyToFloor;

	/**
	 * Java serialization compares this value when reading a stored object, so changing it makes
	 * earlier serialized comments unreadable.
	 */
	private static final long serialVersionUID = 7322906372595039505L;

	
	/**
	 * Assigns all seventeen arguments to the matching fields in order; CommenterSchoolID has no
	 * parameter and stays 0 unless set after construction.
	 */
	public TopicComment(int yos, String topicCommentID, int commenterID, String commenterName, int commenterGender,
			String commenterIcon, String commenterContent, String commenterImage, int commenterFloor, double createTime,
			int replyToID, String replyToName, int replyToGender, String replyToIcon, String replyToContent,
			String replyToImage, int replyToFloor) {
		super();
		Yos = yos;
		TopicCommentID = topicCommentID;
		CommenterID = commenterID;
		CommenterName = commenterName;
		CommenterGender = commenterGender;
		CommenterIcon = commenterIcon;
		CommenterContent = commenterContent;
		CommenterImage = commenterImage;
		CommenterFloor = commenterFloor;
		CreateTime = createTime;
		ReplyToID = replyToID;
		ReplyToName = replyToName;
		ReplyToGender = replyToGender;
		ReplyToIcon = replyToIcon;
		ReplyToContent = replyToContent;
		ReplyToImage = replyToImage;
		ReplyToFloor = replyToFloor;
	}
	
	/**
	 * Leaves every field at its default (0, 0.0 or null), for code that fills the public fields
	 * one at a time.
	 */
	public TopicComment() {
		super();
	}

	/**
	 * Prints every instance field except CommenterSchoolID.
	 */
	@Override
	public String toString() {
		return "TopicComment [Yos=" + Yos + ", TopicCommentID=" + TopicCommentID + ", CommenterID=" + CommenterID
				+ ", CommenterName=" + CommenterName + ", CommenterGender=" + CommenterGender + ", CommenterIcon="
				+ CommenterIcon + ", CommenterContent=" + CommenterContent + ", CommenterImage=" + CommenterImage
				+ ", CommenterFloor=" + CommenterFloor + ", CreateTime=" + CreateTime + ", ReplyToID=" + ReplyToID
				+ ", ReplyToName=" + ReplyToName + ", ReplyToGender=" + ReplyToGender + ", ReplyToIcon=" + ReplyToIcon
				+ ", ReplyToContent=" + ReplyToContent + ", ReplyToImage=" + ReplyToImage + ", ReplyToFloor="
				+ ReplyToFloor + "]";
	}

}
