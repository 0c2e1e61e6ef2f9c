/*
 * Plain Serializable record of one mission comment; it has no constructor or parsing of its own,
 * so other code sets its public fields.
 */
package com.alrelio.wemission.protocol;

import java.io.Serializable;

public class MissionComment implements Serializable {
	private static final long serialVersionUID = 8290386677194387820L;
	public String CommentID;
	public String MissionID;
	public int CommenterID;
	public String CommenterName;
	public String CommenterIcon;
	public int CommenterGender;
	public String Content;
	public String Image;
	public long CommentTime;
	public long Serial;
	public int CommentObjectID;
	public String CommentObjectName;
}
