/*
 * Summarises one finished mission with its title, reward, school, vote count, times and missionee
 * names. It can be built empty or from all values at once, and toString prints every field for
 * logs.
 */
package com.alrelio.wemission.protocol;

import java.io.Serializable;
import java.util.List;

public class MissionNews implements Serializable {
	private static final long serialVersionUID = -6220525205724044549L;
	public String MissionID;
	public String MissionTitle;
	public int RewardType;
	public float Reward;
	public int SchoolID;
	public int MissionVoteCount;
	public double FinishedTime;
	public double CreateTime;
	public long Serial;
	public List<String> MissioneeName;
	
	public MissionNews(){}
	
	/**
	 * Stores each argument unchanged; finishedSerial goes into Serial, and the missioneeName list
	 * is kept by reference, so later changes to the caller's list show here too.
	 */
	public MissionNews(String missionID, String missionTitle,
			int rewardType, float reward, int schoolID,
			int missionVoteCount, double finishedTime,
			double createTime, long finishedSerial,
			List<String> missioneeName) {
		MissionID = missionID;
		MissionTitle = missionTitle;
		RewardType = rewardType;
		Reward = reward;
		SchoolID = schoolID;
		MissionVoteCount = missionVoteCount;
		FinishedTime = finishedTime;
		CreateTime = createTime;
		Serial = finishedSerial;
		MissioneeName = missioneeName;
	}
	
	@Override
	public String toString() {
		return "MissionNews [MissionID=" + MissionID + ", MissionTitle="
				+ MissionTitle + ", RewardType=" + RewardType + ", Reward="
				+ Reward + ", SchoolID=" + SchoolID + ", MissionVoteCount="
				+ MissionVoteCount + ", FinishedTime=" + FinishedTime
				+ ", CreateTime=" + CreateTime + ", Serial=" + Serial
				+ ", MissioneeName=" + MissioneeName + "]";
	}
	
	
}
