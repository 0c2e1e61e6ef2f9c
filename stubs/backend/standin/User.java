package standin;

import org.json.JSONArray;
import org.json.JSONObject;

/** A user of the stand-in backend, with what the app reads of it. */
public class User {
	public final int id;
	public String name;
	public int gender;
	public int schoolID;
	public int provinceID;
	public String icon = "";
	public String background = "";
	public String personalWords = "";
	public String email = "";
	public int emailStatus;
	/** The token of the activation link of a pending (EmailStatus 1) address. */
	public String activationToken = "";
	/** The registration token: accepted for automatic login for good, as the app keeps it. */
	public String token = "";
	/** The SHA-1 digest of the password the user set, or "" before one was set. */
	public String password = "";
	public int inviterID;
	public String device = "";
	public double longitude;
	public double latitude;
	public long lastLoginTime;
	public int publishedMissionCount;
	public int dynamicCount;
	public int recentlyDynamicType;
	public String recentlyDynamicContent = "";
	public long recentlyDynamicTime;
	/** Photo album entries, newest first: {ID, Image, Content, Serial}. */
	public final JSONArray album = new JSONArray();
	/** Reports of this user, each the JSON the reporter posted with "ReporterID" added. */
	public final java.util.List<String> reports = new java.util.concurrent.CopyOnWriteArrayList<String>();

	User(int id, String name, int gender, int schoolID) {
		this.id = id;
		this.name = name;
		this.gender = gender;
		this.schoolID = schoolID;
	}

	public JSONObject nameAndIcon() throws Exception {
		return new JSONObject().put("Name", name).put("Icon", icon).put("Gender", gender);
	}

	/** The profile; its mission counts are counted from the missions as they stand. */
	public JSONObject detail(Iterable<Mission> missions) throws Exception {
		int accepted = 0, pending = 0, voted = 0;
		for (Mission mission : missions) {
			synchronized (mission) {
				accepted += mission.selectedVoters.contains(id) ? 1 : 0;
				pending += mission.missioner == this && mission.status == Mission.UNDERWAY ? 1 : 0;
				voted += mission.votes.containsKey(id) ? 1 : 0;
			}
		}
		JSONArray images = new JSONArray();
		for (int i = 0; i < album.length() && i < 40; i++) {
			images.put(album.get(i));
		}
		return new JSONObject().put("UserID", id).put("Name", name).put("Gender", gender).put("Icon", icon)
				.put("Background", background).put("PersonalWords", personalWords).put("Profession", "").put("Hobbies", "")
				.put("Description", "").put("Phone", "").put("Email", email).put("EmailStatus", emailStatus)
				.put("PasswordSet", password.isEmpty() ? 0 : 1).put("SchoolID", schoolID).put("ProvinceID", provinceID)
				.put("Birthday", 0).put("Level", 1).put("ImageCount", album.length()).put("Images", images)
				.put("AcceptedMissionCount", accepted).put("PendingMissionCount", pending)
				.put("PublishedMissionCount", publishedMissionCount).put("MissionVoteCount", voted)
				.put("GoodReviewRate", 100).put("DailyPostMissionCount", 0).put("DynamicCount", dynamicCount)
				.put("RecentlyDynamicType", recentlyDynamicType).put("RecentlyDynamicContent", recentlyDynamicContent)
				.put("RecentlyDynamicTime", recentlyDynamicTime);
	}
}
