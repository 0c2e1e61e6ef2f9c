/*
 * Names a pending mission by ID, title and expiry time. Its equals and hashCode compare by value,
 * so duplicates are found in sets and lists.
 */
package com.alrelio.wemission.protocol;

import java.io.Serializable;

public class PendingMission implements Serializable {
	private static final long serialVersionUID = -6499497787797538112L;
	public String MissionID;
	public String MissionTitle;
	public double ExpireTime;

	@Override
	public String toString() {
		return "PendingMission [MissionID=" + MissionID + ", MissionTitle=" + MissionTitle + ", ExpireTime=" + ExpireTime + "]";
	}

	@Override
	public int hashCode() {
		// Folds ExpireTime bits, MissionID and MissionTitle with multiplier 31; for a null ID and
		// title and ExpireTime 0.0 the steps give 31, then 961, then 29791.
		final int prime = 31;
		int result = 1;
		long temp;
		temp = Double.doubleToLongBits(ExpireTime);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime * result + ((MissionID == null) ? 0 : MissionID.hashCode());
		result = prime * result + ((MissionTitle == null) ? 0 : MissionTitle.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		PendingMission other = (PendingMission) obj;
		// Doubles are compared by bit pattern, so two NaN expiry times count as equal while 0.0
		// and -0.0 do not, matching hashCode.
		if (Double.doubleToLongBits(ExpireTime) != Double.doubleToLongBits(other.ExpireTime))
			return false;
		if (MissionID == null) {
			if (other.MissionID != null)
				return false;
		} else if (!MissionID.equals(other.MissionID))
			return false;
		if (MissionTitle == null) {
			if (other.MissionTitle != null)
				return false;
		} else if (!MissionTitle.equals(other.MissionTitle))
			return false;
		return true;
	}

}
