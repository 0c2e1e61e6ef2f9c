package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** resourceservice.svc: the config the app syncs into config.db, nearby schools, password recovery, crash reports. */
public class ResourceService {

	/** Version of the data below; the app's empty config.db counts as version 1, so it fetches everything newer. */
	static final int DATA_VERSION = 2;
	static final int DAILY_POST_MAX_COUNT = 5;

	/** {SchoolID, SchoolName, BranchSchool, Keywords, ProvinceCode, Longitude, Latitude} */
	static final Object[][] SCHOOLS = {
			{ 1, "Riverside University", "", "riverside ru", 1, 116.310, 39.990 },
			{ 2, "Riverside University", "East Campus", "riverside east", 1, 116.360, 39.960 },
			{ 3, "Hillview Normal College", "", "hillview normal", 1, 116.350, 40.000 },
			{ 4, "Harbour Institute of Technology", "", "harbour hit tech", 2, 121.500, 31.300 },
			{ 5, "Lakeside Medical School", "", "lakeside medical", 2, 121.430, 31.200 } };
	static final Object[][] PROVINCES = { { 1, "North Province" }, { 2, "Coast Province" } };
	static final String[] REFRESH_TIPS = { "Pull harder, the missions are coming", "Someone nearby needs a hand" };
	/**
	 * {ErrorCode, FormatTips}: 13 is the message the login screen shows with the server's own text, its
	 * placeholder in the server's "%@" form, which the app rewrites to "%s" when it stores it.
	 */
	static final Object[][] HINT_TIPS = { { 13, "%@" }, { 14, "You can publish no more missions today" } };

	/** When set, getConfig announces this newer version of the app. */
	public volatile int announcedVersionCode;
	public volatile String announcedVersionName = "";
	/** Crash reports received by uploadException, as posted. */
	public final List<String> exceptions = new ArrayList<String>();

	ResourceService(final Backend backend) throws Exception {
		backend.route("resourceservice.svc", "getConfig", false, new Backend.Handler() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				JSONArray config = new JSONArray();
				for (String key : new String[] { "school", "province", "refreshTips", "hintTips" }) {
					config.put(new JSONObject().put("key", key).put("value", DATA_VERSION));
				}
				config.put(new JSONObject().put("key", "DailyPostMaxCount").put("value", DAILY_POST_MAX_COUNT));
				if (announcedVersionCode > 0) {
					config.put(new JSONObject().put("key", "android").put("value", announcedVersionCode)
							.put("url", "http://localhost:" + backend.port + "/app/wemission.apk").put("versionName", announcedVersionName)
							.put("size", 1024).put("forceVersion", 0).put("desc", "Faster mission lists"));
				}
				return config;
			}
		});
		List<JSONObject> schools = new ArrayList<JSONObject>(), provinces = new ArrayList<JSONObject>();
		List<JSONObject> refreshTips = new ArrayList<JSONObject>(), hintTips = new ArrayList<JSONObject>();
		for (Object[] school : SCHOOLS) {
			schools.add(school(school));
		}
		for (Object[] province : PROVINCES) {
			provinces.add(new JSONObject().put("ProvinceID", province[0]).put("ProvinceName", province[1]));
		}
		for (int i = 0; i < REFRESH_TIPS.length; i++) {
			refreshTips.add(new JSONObject().put("RefreshTipsID", i + 1).put("Text", REFRESH_TIPS[i]));
		}
		for (Object[] tip : HINT_TIPS) {
			hintTips.add(new JSONObject().put("ErrorCode", tip[0]).put("Lang", "en").put("FormatTips", tip[1]));
		}
		byVersion(backend, "getSchoolListByVersion", schools);
		byVersion(backend, "getProvinceByVersion", provinces);
		byVersion(backend, "getRefreshTipsByVersion", refreshTips);
		byVersion(backend, "getHintTipsListByVersion", hintTips);
		backend.route("resourceservice.svc", "getNearSchool", false, new Backend.Handler() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				final JSONObject at = call.json();
				List<Object[]> schools = new ArrayList<Object[]>(Arrays.asList(SCHOOLS));
				Collections.sort(schools, new Comparator<Object[]>() {
					@Override
					public int compare(Object[] a, Object[] b) {
						return Double.compare(distance(a, at), distance(b, at));
					}
				});
				JSONArray list = new JSONArray();
				for (Object[] school : schools) {
					list.put(school(school));
				}
				return list;
			}
		});
		backend.route("resourceservice.svc", "getPassword", false, new Backend.Handler() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				String email = call.json().getString("email");
				for (User user : backend.users.values()) {
					if (user.emailStatus != 0 && email.equalsIgnoreCase(user.email)) {
						// No mail leaves the stand-in: the reset link is printed instead.
						System.out.println("stand-in: password reset link for user " + user.id + " <" + email + ">: http://localhost:"
								+ backend.port + "/app/resetpassword/" + Backend.newID());
						return null;
					}
				}
				throw new Backend.Failure(13, "No account uses " + email);
			}
		});
		backend.route("resourceservice.svc", "uploadException", false, new Backend.Handler() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				synchronized (exceptions) {
					exceptions.add(call.json().toString());
				}
				return null;
			}
		});
	}

	/** Registers method/{version}: all the rows, with their Version, for an app whose data is older. */
	private static void byVersion(Backend backend, String method, final List<JSONObject> rows) {
		backend.route("resourceservice.svc", method, false, new Backend.Handler() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				JSONArray list = new JSONArray();
				if (Integer.parseInt(call.param) < DATA_VERSION) {
					for (JSONObject row : rows) {
						list.put(new JSONObject(row.toString()).put("Version", DATA_VERSION).put("Deleted", 0));
					}
				}
				return list;
			}
		});
	}

	static JSONObject school(Object[] school) throws Exception {
		return new JSONObject().put("SchoolID", school[0]).put("SchoolName", school[1]).put("BranchSchool", school[2])
				.put("Keywords", school[3]).put("ProvinceCode", school[4]).put("Longitude", school[5]).put("Latitude", school[6]);
	}

	/** Squared distance in degrees from a school to the posted point: enough to order them. */
	static double distance(Object[] school, JSONObject at) {
		double dx = (Double) school[5] - at.optDouble("longitude"), dy = (Double) school[6] - at.optDouble("latitude");
		return dx * dx + dy * dy;
	}

	static Object[] schoolByID(int schoolID) {
		for (Object[] school : SCHOOLS) {
			if ((Integer) school[0] == schoolID) {
				return school;
			}
		}
		return null;
	}
}
