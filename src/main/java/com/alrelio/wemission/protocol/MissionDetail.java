/*
 * Serializable holder for the full view of one mission, with no logic of its own: scalar fields
 * plus lists of strings, MissionVote and MissionComment objects. Every field is public and set by
 * other code. The lists start null, so readers must check them before iterating.
 */
package com.alrelio.wemission.protocol;

import java.io.Serializable;
import java.util.List;

public class MissionDetail implements Serializable {
	private static final long serialVersionUID = 16488141924935042L;

	public String MissionID;
	public int MissionerID;
	public String MissionerName;
	public String MissionerIcon;
	public String SchoolName;
	public int MissionerGender;
	public int SchoolID;
	public int Category;
	public String MissionTitle;
	public int RewardType;
	public int Reward;
	public int Score;
	public List<String> Supplements;
	public List<String> Images;
	public List<MissionVote> MissionVotes;
	public List<MissionVote> MissionSelectedVoters;
	public boolean MissionerReadStatus;
	public int MissioneeCount;
	public int VoteObject;
	public int FlagID;
	public boolean Disable;
	public long LimitTime;
	public int MissionerScore;
	public int AttachmentID;
	public String Message;
	public int Status;
	public int Views;
	
	public List<String> Photos;
	public int VoteStatus;
	public int MissionCommentCount;
	public int MissionVoteCount;
	public String Content;
	public double CreateTime;
	public List<MissionComment> MissionComments;
	public boolean Success;
	public double ExpireTime;
	
}
