/*
 * Small Serializable record of one voter by ID, icon and gender.
 */
package com.alrelio.wemission.protocol;

import java.io.Serializable;

public class MissionVote implements Serializable {
	private static final long serialVersionUID = -4268808752766618363L;

	public int VoterID;
	public String VoterIcon;
	public int VoterGender;
	
	public MissionVote() {
		
	}
	
	/**
	 * Parameters shadow the fields, so each assignment needs this.; without it the fields would
	 * stay at their defaults.
	 */
	public MissionVote(int VoterID, String VoterIcon, int VoterGender) {
		this.VoterID = VoterID;
		this.VoterIcon = VoterIcon;
		this.VoterGender = VoterGender;
	}
	
	@Override
	public String toString() {
		return "MissionVote [VoterID=" + VoterID + ", VoterIcon=" + VoterIcon
				+ ", VoterGender=" + VoterGender + "]";
	}
	
	
	
}
