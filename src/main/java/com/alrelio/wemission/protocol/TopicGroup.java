/*
 * Serializable holder for one topic group's icon, id, name and its two topic counts.
 */
package com.alrelio.wemission.protocol;

import java.io.Serializable;

public class TopicGroup implements Serializable {
	
	public String TopicGroupIcon;
	public String TopicGroupID;
	public String TopicGroupName;
	public int TopicCount;
	public int DailyTopicCount;

	private static final long serialVersionUID = -6952261655086518935L;
	

	/**
	 * Copies each argument into its field in order; the no-argument constructor below leaves the
	 * strings null and the counts 0.
	 */
	public TopicGroup(String topicGroupIcon, String topicGroupID, String topicGroupName, int topicCount,
			int dailyTopicCount) {
		super();
		TopicGroupIcon = topicGroupIcon;
		TopicGroupID = topicGroupID;
		TopicGroupName = topicGroupName;
		TopicCount = topicCount;
		DailyTopicCount = dailyTopicCount;
	}

	public TopicGroup() {
		super();
	}
}
