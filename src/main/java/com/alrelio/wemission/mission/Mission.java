/*
 * Serializable record of one mission, with fields named as in the server data and a toString that
 * prints each of them.
 */
package com.alrelio.wemission.mission;

import java.io.Serializable;

public class Mission implements Serializable{

	/**
	 * Fixed so that serialized instances keep matching this class after it is recompiled.
	 */
	private static final long serialVersionUID = 1225983067670796351L;
	public String MissionID		;//String		任务ID
	public String MissionTitle;//	String	任务标题
	public int  MissionerID;
	public String MissionerIcon;//	string	任务发布者
	public int  MissionerGender;//	  int	   任务发布者性别
	public String MissionerName;//		 	任务发布者昵称
	public long CreateTime;//	long	任务发布时间
	public int  MissionVoteCount;//	int	任务赞数
	public int Serial;//	int	任务序号
	public int Status;//	int	任务状态
	
	@Override
	public String toString() {
		return "MyMission [Status=" + Status + ", MissionerID=" + MissionerID
				+ ", Serial=" + Serial + ", MissionVoteCount="
				+ MissionVoteCount + ", MissionerGender=" + MissionerGender
				+ ", CreateTime=" + CreateTime + ", MissionerName="
				+ MissionerName + ", MissionID=" + MissionID + ", MissionTitle="
				+ MissionTitle + ", MissionerIcon=" + MissionerIcon + "]";
	}
	
}
