/*
 * Links a mission by ID, title, voter flag and vote time, and can be built from values, empty, or
 * from a JSON string. equals and hashCode use all four fields, so two entries match only when
 * every field does.
 */
package com.alrelio.wemission.protocol;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class RelatedMission implements Serializable {
	private static final long serialVersionUID = 7681540588045043566L;

	public String MissionID;
	public String MissionTitle;
	public int IamVoter;
	public double VoteTime;

	public RelatedMission(String missionID, String missionTitle, int iamVoter, double voteTime) {
		MissionID = missionID;
		MissionTitle = missionTitle;
		IamVoter = iamVoter;
		VoteTime = voteTime;
	}

	public RelatedMission() {
	}

	/**
	 * A parse failure is printed and leaves jsonObject null, so the assignments are skipped and
	 * the strings stay null and the numbers 0.
	 */
	public RelatedMission(String data) {
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (jsonObject != null) {
			MissionID = jsonObject.optString("MissionID");
			MissionTitle = jsonObject.optString("MissionTitle");
			IamVoter = jsonObject.optInt("IamVoter");
			VoteTime = jsonObject.optDouble("VoteTime");
		}
	}

	@Override
	public int hashCode() {
		// Fields fold in with 31 in the order IamVoter, MissionID, MissionTitle, VoteTime bits;
		// for IamVoter 1, null strings and VoteTime 0.0 the steps give 32, 992, 30752 and 953312.
		final int prime = 31;
		int result = 1;
		result = prime * result + IamVoter;
		result = prime * result + ((MissionID == null) ? 0 : MissionID.hashCode());
		result = prime * result + ((MissionTitle == null) ? 0 : MissionTitle.hashCode());
		long temp;
		temp = Double.doubleToLongBits(VoteTime);
		result = prime * result + (int) (temp ^ (temp >>> 32));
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
		RelatedMission other = (RelatedMission) obj;
		if (IamVoter != other.IamVoter)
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
		// VoteTime is compared by bit pattern, the same bits that feed hashCode, so NaN equals NaN
		// and 0.0 differs from -0.0.
		if (Double.doubleToLongBits(VoteTime) != Double.doubleToLongBits(other.VoteTime))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "RelatedMission [MissionID=" + MissionID + ", MissionTitle=" + MissionTitle + ", IamVoter=" + IamVoter + ", VoteTime=" + VoteTime + "]";
	}

}
