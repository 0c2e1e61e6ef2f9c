package standin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The discover tab's counts and lists: userservice.svc getDiscoverStatus and getNearUser (people by
 * their distance from the fix they last logged in with), missionservice.svc getRecentlyFinishedMission.
 */
public class DiscoverService {

	DiscoverService(final Backend backend) {
		backend.route("userservice.svc", "getDiscoverStatus", true, new Backend.Handler() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				int completed = 0, pending = 0, students = 0;
				for (Mission mission : backend.missions) {
					completed += mission.status == Mission.FINISHED ? 1 : 0;
					pending += mission.status == Mission.UNDERWAY && !mission.expired() ? 1 : 0;
				}
				for (User user : backend.users.values()) {
					students += user.schoolID == call.user.schoolID && user != call.user ? 1 : 0;
				}
				return new JSONObject().put("CompletedMissionCount", completed).put("PendingMissionCount", pending)
						.put("TopicCount", backend.forum.topicCount()).put("StudentCount", students);
			}
		});
		// Nearest first, 10 a page; a page goes on after lastDistance, leaving out lastUserIDs (the rows at that distance already shown).
		backend.route("userservice.svc", "getNearUser", true, new Backend.Handler() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				JSONObject args = call.json();
				double longitude = args.getDouble("longitude"), latitude = args.getDouble("latitude");
				long after = Long.parseLong(args.optString("lastDistance", "0"));
				Set<Integer> shown = new HashSet<Integer>();
				JSONArray lastUserIDs = args.optJSONArray("lastUserIDs");
				for (int i = 0; lastUserIDs != null && i < lastUserIDs.length(); i++) {
					shown.add(lastUserIDs.getInt(i));
				}
				List<long[]> found = new ArrayList<long[]>();
				for (User user : backend.users.values()) {
					if (user != call.user && user.lastLoginTime > 0 && !Double.isNaN(user.longitude) && !Double.isNaN(user.latitude)
							&& !shown.contains(user.id)) {
						long metres = Math.round(distance(longitude, latitude, user.longitude, user.latitude));
						if (metres >= after) {
							found.add(new long[] { metres, user.id });
						}
					}
				}
				found.sort((a, b) -> a[0] != b[0] ? Long.compare(a[0], b[0]) : Long.compare(a[1], b[1]));
				JSONArray list = new JSONArray();
				for (int i = 0; i < found.size() && i < 10; i++) {
					User user = backend.users.get((int) found.get(i)[1]);
					list.put(new JSONObject().put("UserID", user.id).put("UserName", user.name).put("UserIcon", user.icon)
							.put("UserGender", user.gender).put("LastLoginTime", user.lastLoginTime).put("Longitude", user.longitude)
							.put("Latitude", user.latitude).put("Distance", found.get(i)[0]).put("RealDistance", String.valueOf(found.get(i)[0]))
							.put("PersonalWords", user.personalWords).put("UserSchoolID", user.schoolID));
				}
				return list;
			}
		});
		// getRecentlyFinishedMission/{finishedSerial}: newest finished first, 10 a page after that serial.
		backend.route("missionservice.svc", "getRecentlyFinishedMission", true, new Backend.Handler() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				long serial = Long.parseLong(call.param);
				List<Mission> found = new ArrayList<Mission>();
				for (Mission mission : backend.missions) {
					if (mission.status == Mission.FINISHED && (serial == 0 || mission.finishedSerial < serial)) {
						found.add(mission);
					}
				}
				found.sort((a, b) -> Long.compare(b.finishedSerial, a.finishedSerial));
				JSONArray list = new JSONArray();
				for (int i = 0; i < found.size() && i < 10; i++) {
					Mission mission = found.get(i);
					JSONArray missionees = new JSONArray();
					for (int userID : mission.selectedVoters) {
						missionees.put(backend.users.get(userID).name);
					}
					list.put(new JSONObject().put("MissionID", mission.id).put("MissionTitle", mission.title)
							.put("RewardType", mission.rewardType).put("Reward", mission.reward).put("SchoolID", mission.missioner.schoolID)
							.put("MissionVoteCount", mission.votes.size()).put("FinishedTime", mission.finishedTime)
							.put("CreateTime", mission.createTime).put("Serial", mission.finishedSerial).put("MissoineeName", missionees));
				}
				return list;
			}
		});
	}

	/** Metres between two fixes on the earth's surface. */
	static double distance(double longitude1, double latitude1, double longitude2, double latitude2) {
		double phi1 = Math.toRadians(latitude1), phi2 = Math.toRadians(latitude2);
		double a = Math.pow(Math.sin((phi2 - phi1) / 2), 2)
				+ Math.cos(phi1) * Math.cos(phi2) * Math.pow(Math.sin(Math.toRadians(longitude2 - longitude1) / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(a));
	}
}
