package standin;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** missionservice.svc: the lists of underway missions (newest, by reward, by distance) and publishing a mission. */
public class MissionService {

	static final int PAGE = 10;
	/** orderBy: newest, reward, distance. range: all, the caller's province, the caller's school. */
	static final int NEWEST = 1, REWARD = 2, DISTANCE = 3, PROVINCE = 1, SCHOOL = 2;
	/** Expiry menu index of postMission to days. */
	static final int[] EXPIRE_DAYS = { 1, 3, 7 };
	/** Failure when the daily number of missions is used up (HintTips 14). */
	static final int DAILY_LIMIT = 14;

	MissionService(final Backend backend) {
		backend.route("missionservice.svc", "getMissionList", true, new Backend.Handler() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				JSONObject args = call.json();
				int category = args.optInt("category"), range = args.optInt("range"), orderBy = args.optInt("orderBy", NEWEST);
				Object[] home = ResourceService.schoolByID(call.user.schoolID);
				final double longitude = args.optDouble("longitude", home == null ? 0 : (Double) home[5]);
				final double latitude = args.optDouble("latitude", home == null ? 0 : (Double) home[6]);
				List<Mission> list = new ArrayList<Mission>();
				for (Mission mission : backend.missions) {
					if (mission.status == Mission.UNDERWAY && !mission.expired() && (category == 0 || mission.category == category)
							&& (range != SCHOOL || mission.schoolID == call.user.schoolID)
							&& (range != PROVINCE || province(mission.schoolID) == province(call.user.schoolID))) {
						list.add(mission);
					}
				}
				final boolean byReward = orderBy == REWARD, byDistance = orderBy == DISTANCE;
				Collections.sort(list, new Comparator<Mission>() {
					@Override
					public int compare(Mission a, Mission b) {
						int c = byDistance ? Long.compare(metres(a, longitude, latitude), metres(b, longitude, latitude))
								: byReward ? Integer.compare(b.reward, a.reward) : 0;
						return c != 0 ? c : Long.compare(b.serial, a.serial);
					}
				});
				// Cursors: for distance the last RealDistance and the ids of the missions at it the app holds;
				// else the Serial of the last mission it holds (0 for the first page), the page going on after it.
				String lastDistance = args.optString("lastDistance", "");
				long last = lastDistance.isEmpty() ? -1 : Long.parseLong(lastDistance);
				JSONArray lastMissionIDs = args.optJSONArray("lastMissionIDs");
				List<String> seen = new ArrayList<String>();
				for (int i = 0; lastMissionIDs != null && i < lastMissionIDs.length(); i++) {
					seen.add(lastMissionIDs.getString(i));
				}
				long serial = args.optLong("serial");
				Mission cursor = null;
				for (Mission mission : backend.missions) {
					if (mission.serial == serial) {
						cursor = mission;
					}
				}
				JSONArray page = new JSONArray();
				for (Mission mission : list) {
					long metres = metres(mission, longitude, latitude);
					boolean after = byDistance ? metres > last || (metres == last && !seen.contains(mission.id))
							: serial == 0 || (byReward && cursor != null ? mission.reward < cursor.reward
									|| (mission.reward == cursor.reward && mission.serial < serial) : mission.serial < serial);
					if (after && page.length() < PAGE) {
						page.put(mission.item().put("Distance", metres).put("RealDistance", String.valueOf(metres)));
					}
				}
				return page;
			}
		});
		backend.route("missionservice.svc", "postMission", true, new Backend.Handler() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				JSONObject args = call.json();
				long today = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
				int postedToday = 0;
				for (Mission mission : backend.missions) {
					if (mission.missioner == call.user && mission.createTime >= today) {
						postedToday++;
					}
				}
				if (postedToday >= ResourceService.DAILY_POST_MAX_COUNT) {
					throw new Backend.Failure(DAILY_LIMIT);
				}
				Mission mission = new Mission(backend.nextSerial(), call.user);
				mission.title = args.getString("title");
				mission.content = args.getString("content");
				mission.category = args.getInt("category");
				mission.rewardType = args.getInt("rewardType");
				mission.reward = args.optInt("rewardValue");
				mission.voteObject = args.optInt("voteObject");
				mission.createTime = Backend.now();
				mission.expireTime = mission.createTime + EXPIRE_DAYS[args.getInt("expireTime")] * 24 * 3600L;
				JSONArray images = args.optJSONArray("images");
				for (int i = 0; images != null && i < images.length(); i++) {
					mission.images.add(images.getString(i));
				}
				backend.missions.add(mission);
				call.user.publishedMissionCount++;
				return new JSONObject().put("RemainPostMissionCount", ResourceService.DAILY_POST_MAX_COUNT - postedToday - 1)
						.put("LastPostMissionTime", mission.createTime);
			}
		});
	}

	static int province(int schoolID) {
		Object[] school = ResourceService.schoolByID(schoolID);
		return school == null ? 0 : (Integer) school[4];
	}

	/** Metres from the point to the mission's school. */
	static long metres(Mission mission, double longitude, double latitude) {
		Object[] school = ResourceService.schoolByID(mission.schoolID);
		if (school == null) {
			return 0;
		}
		double lat1 = Math.toRadians(latitude), lat2 = Math.toRadians((Double) school[6]);
		double dLat = lat2 - lat1, dLon = Math.toRadians((Double) school[5] - longitude);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return Math.round(6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)));
	}
}
