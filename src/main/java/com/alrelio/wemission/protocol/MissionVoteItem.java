/*
 * Holds one vote on a mission with voter details, time, serial and an isChecked flag. It has no
 * parsing of its own, and toString prints every field under the label MissionVote.
 */
package com.alrelio.wemission.protocol;

import java.io.Serializable;

public class MissionVoteItem implements Serializable {
	private static final long serialVersionUID = -2340770765886243343L;
	public String MissionID;
	public String VoterName;
	public String VoterIcon;
	public int VoterID;
	public int VoterGender;
	public int VoterSchool;
	public long VoteTime;
	public int Serial;
	public boolean isChecked;
	
	@Override
	public String toString() {
		return "MissionVote [MissionID=" + MissionID + ", VoterName=" + VoterName + ", VoterIcon=" + VoterIcon + ", VoterID=" + VoterID + ", VoterGender=" + VoterGender + ", VoterSchool=" + VoterSchool + ", VoteTime=" + VoteTime + ", Serial=" + Serial + ", isChecked=" + isChecked + "]";
	}
	
}
