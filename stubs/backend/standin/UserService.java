package standin;

/** userservice.svc: who a user is. */
public class UserService {

	UserService(final Backend backend) {
		backend.route("userservice.svc", "getUserNameAndIcon", true, new Backend.Handler() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				return user(backend, call.json().getString("userID")).nameAndIcon();
			}
		});
		backend.route("userservice.svc", "getUserDetail", true, new Backend.Handler() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				return user(backend, call.param).detail(backend.missions);
			}
		});
		backend.route("userservice.svc", "inviterID", true, new Backend.Handler() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				User inviter = user(backend, call.param);
				if (call.user.inviterID != 0 || inviter == call.user) {
					throw new Backend.Failure(15);
				}
				call.user.inviterID = inviter.id;
				return null;
			}
		});
	}

	/** The user with this id; an unknown one fails. */
	static User user(Backend backend, String userID) throws Backend.Failure {
		User user = null;
		try {
			user = backend.users.get(Integer.parseInt(userID.trim()));
		} catch (NumberFormatException e) {
		}
		if (user == null) {
			throw new Backend.Failure(12);
		}
		return user;
	}
}
