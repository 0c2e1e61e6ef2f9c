package standin;

import org.json.JSONObject;

/** loginservice.svc (HTTPS): register, log in, change the password, log out. */
public class LoginService {

	LoginService(final Backend backend) {
		backend.route("loginservice.svc", "registerAccount", false, new Backend.Handler() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				JSONObject args = call.json();
				User user = backend.newUser(args.getString("name"), args.getInt("gender"), args.getInt("schoolID"));
				Object[] school = ResourceService.schoolByID(user.schoolID);
				user.provinceID = school == null ? 0 : (Integer) school[4];
				user.token = Backend.newID();
				return loggedIn(backend, user, args).put("Password", user.token);
			}
		});
		backend.route("loginservice.svc", "login", false, new Backend.Handler() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				JSONObject args = call.json();
				User user = find(backend, args.getString("account"));
				String password = args.getString("password");
				if (user == null || !(password.equals(user.password) || password.equals(user.token))) {
					throw new Backend.Failure(13, "Wrong account or password");
				}
				return loggedIn(backend, user, args);
			}
		});
		backend.route("loginservice.svc", "modifyPassword", false, new Backend.Handler() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				JSONObject args = call.json();
				User user = find(backend, args.getString("account"));
				String old = args.getString("password");
				if (user == null || !(old.equals(user.password) || (user.password.isEmpty() && old.equals(user.token)))) {
					throw new Backend.Failure(13, "Wrong password");
				}
				user.password = args.getString("newPassword");
				return null;
			}
		});
		backend.route("loginservice.svc", "logout", true, new Backend.Handler() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				backend.closeSession(call.sessionID);
				return null;
			}
		});
	}

	/** The account is the user id, or an activated e-mail address. */
	static User find(Backend backend, String account) {
		for (User user : backend.users.values()) {
			if (account.equals(String.valueOf(user.id)) || (user.emailStatus == 2 && account.equalsIgnoreCase(user.email))) {
				return user;
			}
		}
		return null;
	}

	private static JSONObject loggedIn(Backend backend, User user, JSONObject args) throws Exception {
		user.longitude = args.optDouble("longitude");
		user.latitude = args.optDouble("latitude");
		user.device = args.optString("device");
		user.lastLoginTime = Backend.now();
		return new JSONObject().put("UserID", user.id).put("SchoolID", user.schoolID).put("HttpSessionID", backend.openSession(user))
				.put("RemainPostMissionCount", ResourceService.DAILY_POST_MAX_COUNT).put("LastPostMissionTime", 0);
	}
}
