/*
 * Serializable holder that pairs a list of missions with a total count and a pending count.
 */
package com.alrelio.wemission.mission;

import java.io.Serializable;
import java.util.List;

public class MissionList implements Serializable {
	private static final long serialVersionUID = -4019399359142714104L;
	public List<Mission> MyMissions;
	public int Count;
	public int PendingCount;
}
