/*
 * One voter entry decoded from the voter-list JSON; Serial is the paging cursor.
 */
package com.alrelio.wemission.mission.vote;

public class MissionVoteItem {
	
	public String MissionID;
	public int VoterID;
	public String VoterName;
	public String VoterIcon;
	public int VoterGender;
	public long VoteTime;
	public int VoterSchool;
	public int Serial;

}
