/*
 * Holds four counters for missions, topics and students, with toString printing each by name for
 * logs.
 */
package com.alrelio.wemission.protocol;

public class DiscoverStatus {
	public int CompletedMissionCount;
	public int PendingMissionCount;
	public int TopicCount;
	public int StudentCount;

	@Override
	public String toString() {
		return "DiscoverStatus [CompletedMissionCount=" + CompletedMissionCount + ", PendingMissionCount=" + PendingMissionCount + ", TopicCount=" + TopicCount + ", StudentCount=" + StudentCount + "]";
	}
}
