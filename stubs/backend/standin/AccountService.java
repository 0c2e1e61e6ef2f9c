package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * accountservice.svc (binding an e-mail address, activated by a link this stand-in prints instead of
 * mailing it) and reportservice.svc (feedback).
 */
public class AccountService {

	private final Backend backend;
	/** Feedback received, as posted with the sender's UserID added. */
	public final List<String> feedback = new ArrayList<String>();

	AccountService(final Backend backend) {
		this.backend = backend;
		backend.route("accountservice.svc", "bindEmail", true, new Backend.Handler() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				String email = call.json().getString("email");
				User owner = LoginService.find(backend, email);
				if (owner != null && owner != call.user) {
					throw new Backend.Failure(13, "This email is used by another account");
				}
				call.user.email = email;
				call.user.emailStatus = 1;
				call.user.activationToken = Backend.newID();
				System.out.println("stand-in: activation link for " + email + ": " + activationLink(call.user));
				return null;
			}
		});
		backend.route("reportservice.svc", "feedback", true, new Backend.Handler() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				synchronized (feedback) {
					feedback.add(call.json().put("UserID", call.user.id).toString());
				}
				return null;
			}
		});
	}

	public String activationLink(User user) {
		return "http://localhost:" + backend.port + "/app/activate/" + user.activationToken;
	}

	/** GET /app/activate/<token>: the address becomes the user's (EmailStatus 2) and the app is told. */
	Backend.Raw activate(String token) throws Exception {
		for (User user : backend.users.values()) {
			if (user.emailStatus == 1 && token.equals(user.activationToken)) {
				user.emailStatus = 2;
				user.activationToken = "";
				backend.notify(user.id, new JSONObject().put("NotificationType", "AccountBindNotification").put("Account", user.email));
				return new Backend.Raw(200, ("<html><body><p>" + user.email + " is now bound to your WeMission account.</p></body></html>")
						.getBytes(StandardCharsets.UTF_8), "text/html;charset=UTF-8");
			}
		}
		return new Backend.Raw(404, new byte[0], "text/plain");
	}
}
