package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/** userservice.svc: personal dynamics with their likes and comments, the photo album, and reports of users. */
public class DynamicService {

	/** A user's dynamic: type 3 a photo added to the album, 4 a post. */
	static class Dynamic {
		final String id = Backend.newID();
		final User owner;
		final int type;
		final String content, address;
		final double longitude, latitude;
		final List<String> images;
		final long createTime = Backend.now();
		final long serial;
		/** In the order made: likes {DynamicID, UserID, Gender, Icon, CreateTime, Serial}, comments as getDynamicComments sends them. */
		final List<JSONObject> likes = new CopyOnWriteArrayList<JSONObject>(), comments = new CopyOnWriteArrayList<JSONObject>();

		Dynamic(User owner, int type, String content, List<String> images, String address, double longitude, double latitude, long serial) {
			this.owner = owner;
			this.type = type;
			this.content = content;
			this.images = images;
			this.address = address;
			this.longitude = longitude;
			this.latitude = latitude;
			this.serial = serial;
		}

		JSONObject json() throws Exception {
			return new JSONObject().put("ID", id).put("Type", type).put("Name", owner.name).put("UserID", owner.id).put("Gender", owner.gender)
					.put("Icon", owner.icon).put("Content", content).put("CreateTime", createTime).put("Serial", serial).put("Longitude", longitude)
					.put("Latitude", latitude).put("Address", address).put("LikeCount", likes.size()).put("CommentCount", comments.size())
					.put("Images", new JSONArray(images));
		}
	}

	private final Backend backend;
	/** Newest first. */
	private final List<Dynamic> dynamics = new CopyOnWriteArrayList<Dynamic>();

	DynamicService(final Backend backend) {
		this.backend = backend;
		route("getPhotoAlbum", new Backend.Handler() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				User user = UserService.user(backend, call.params()[0]);
				long after = Long.parseLong(call.params()[1]);
				JSONArray page = new JSONArray();
				for (int i = 0; i < user.album.length() && page.length() < 40; i++) {
					if (after == 0 || user.album.getJSONObject(i).getLong("Serial") < after) {
						page.put(user.album.get(i));
					}
				}
				return page;
			}
		});
		route("removePhotoAlbum", new Backend.Handler() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				String id = call.json().getString("id");
				for (int i = 0; i < call.user.album.length(); i++) {
					if (call.user.album.getJSONObject(i).getString("ID").equals(id)) {
						call.user.album.remove(i);
						return null;
					}
				}
				throw new Backend.Failure(12);
			}
		});
		route("postPhotoAlbum", new Backend.Handler() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				JSONObject posted = call.json();
				String image = posted.getString("image");
				addPhoto(call.user, image, posted.optString("content"));
				List<String> images = new ArrayList<String>();
				images.add(image);
				post(call.user, 3, posted.optString("content"), images, posted.optString("address"), posted.optDouble("longitude", 0), posted.optDouble("latitude", 0));
				return null;
			}
		});
		route("postPersonalDynamic", new Backend.Handler() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				JSONObject posted = call.json();
				List<String> images = new ArrayList<String>();
				for (int i = 0; posted.has("images") && i < posted.getJSONArray("images").length(); i++) {
					images.add(posted.getJSONArray("images").getString(i));
				}
				post(call.user, 4, posted.optString("content"), images, posted.optString("address"), posted.optDouble("longitude", 0), posted.optDouble("latitude", 0));
				return null;
			}
		});
		route("getPersonalDynamic", new Backend.Handler() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				User user = UserService.user(backend, call.params()[0]);
				long before = Long.parseLong(call.params()[1]);
				JSONArray page = new JSONArray();
				for (Dynamic dynamic : dynamics) {
					if (dynamic.owner == user && (before == 0 || dynamic.serial < before) && page.length() < 10) {
						page.put(dynamic.json());
					}
				}
				return page;
			}
		});
		route("getDynamicDetail", new Backend.Handler() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				return dynamic(call.param).json();
			}
		});
		// Likes newest first, comments oldest first; both 10 a page after the cursor.
		route("getDynamicLikes", new Backend.Handler() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				List<JSONObject> likes = dynamic(call.params()[0]).likes;
				long before = Long.parseLong(call.params()[1]);
				JSONArray page = new JSONArray();
				for (int i = likes.size() - 1; i >= 0 && page.length() < 10; i--) {
					if (before == 0 || likes.get(i).getLong("Serial") < before) {
						page.put(likes.get(i));
					}
				}
				return page;
			}
		});
		route("getDynamicComments", new Backend.Handler() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				long after = Long.parseLong(call.params()[1]);
				JSONArray page = new JSONArray();
				for (JSONObject comment : dynamic(call.params()[0]).comments) {
					if (comment.getLong("Serial") > after && page.length() < 10) {
						page.put(comment);
					}
				}
				return page;
			}
		});
		route("likeDynamic", new Backend.Handler() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				like(call.user, call.json().getString("id"));
				return null;
			}
		});
		route("commentDynamic", new Backend.Handler() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				JSONObject posted = call.json();
				comment(call.user, posted.getString("id"), posted.getString("content"),
						posted.has("replyToID") ? Integer.parseInt(posted.getString("replyToID")) : 0, posted.optString("replyToName"));
				return null;
			}
		});
		route("reportUser", new Backend.Handler() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				JSONObject report = call.json();
				UserService.user(backend, report.getString("id")).reports.add(report.put("ReporterID", call.user.id).toString());
				return null;
			}
		});
	}

	/** Registers a method that needs a session; one request at a time reads or changes the state. */
	private void route(String method, final Backend.Handler handler) {
		backend.route("userservice.svc", method, true, new Backend.Handler() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				synchronized (DynamicService.this) {
					return handler.handle(call);
				}
			}
		});
	}

	/** Adds a photo (an uploaded image's id) in front of the user's album. */
	public synchronized void addPhoto(User user, String image, String caption) throws Exception {
		for (int i = user.album.length(); i > 0; i--) {
			user.album.put(i, user.album.get(i - 1));
		}
		user.album.put(0, new JSONObject().put("ID", Backend.newID()).put("Image", image).put("Content", caption).put("Serial", backend.nextSerial()));
	}

	/** Posts a dynamic of the user's (3 for an album photo, 4 for a post) and gives its ID. */
	public synchronized String post(User user, int type, String content, List<String> images, String address, double longitude, double latitude) {
		Dynamic dynamic = new Dynamic(user, type, content, images, address, longitude, latitude, backend.nextSerial());
		dynamics.add(0, dynamic);
		user.dynamicCount++;
		user.recentlyDynamicType = type;
		user.recentlyDynamicContent = content;
		user.recentlyDynamicTime = dynamic.createTime;
		return dynamic.id;
	}

	/** The user likes the dynamic, once; its owner is told. */
	public synchronized void like(User user, String dynamicID) throws Exception {
		Dynamic dynamic = dynamic(dynamicID);
		for (JSONObject like : dynamic.likes) {
			if (like.getInt("UserID") == user.id) {
				return;
			}
		}
		dynamic.likes.add(new JSONObject().put("DynamicID", dynamic.id).put("UserID", user.id).put("Gender", user.gender).put("Icon", user.icon)
				.put("CreateTime", Backend.now()).put("Serial", backend.nextSerial()));
		if (dynamic.owner != user) {
			backend.notify(dynamic.owner.id, notification("DynamicLikeNotification", user, dynamic));
		}
	}

	/**
	 * The user comments on the dynamic, or replies to a user there (replyToID not 0). The owner is
	 * told of a comment; of a reply, the replied user and the owner if someone else.
	 */
	public synchronized void comment(User user, String dynamicID, String content, int replyToID, String replyToName) throws Exception {
		Dynamic dynamic = dynamic(dynamicID);
		// what the replied user said last under this dynamic
		String replyToContent = "";
		for (JSONObject comment : dynamic.comments) {
			if (comment.getInt("CommenterID") == replyToID) {
				replyToContent = comment.getString("Content");
			}
		}
		dynamic.comments.add(new JSONObject().put("DynamicID", dynamic.id).put("DynamicCommentID", Backend.newID()).put("Content", content)
				.put("CommenterID", user.id).put("CommenterName", user.name).put("CommenterIcon", user.icon).put("CommenterGender", user.gender)
				.put("CommenterSchoolID", user.schoolID).put("CreateTime", Backend.now()).put("ReplyToID", replyToID).put("ReplyToName", replyToName)
				.put("Serial", backend.nextSerial()));
		if (replyToID == 0) {
			if (dynamic.owner != user) {
				backend.notify(dynamic.owner.id, notification("DynamicCommentNotification", user, dynamic).put("Content", content));
			}
			return;
		}
		if (replyToID != user.id) {
			backend.notify(replyToID, notification("ReplyDynamicCommenterNotification", user, dynamic).put("ReplyToContent", replyToContent)
					.put("Content", content));
		}
		if (dynamic.owner != user && dynamic.owner.id != replyToID) {
			backend.notify(dynamic.owner.id, notification("ReplyDynamicNotification", user, dynamic).put("ReplyToName", replyToName)
					.put("ReplyToContent", replyToContent).put("Content", content));
		}
	}

	private Dynamic dynamic(String id) throws Backend.Failure {
		for (Dynamic dynamic : dynamics) {
			if (dynamic.id.equals(id)) {
				return dynamic;
			}
		}
		throw new Backend.Failure(12);
	}

	private static JSONObject notification(String type, User from, Dynamic dynamic) throws Exception {
		return new JSONObject().put("NotificationType", type).put("UserID", from.id).put("Icon", from.icon).put("Gender", from.gender)
				.put("Name", from.name).put("DynamicID", dynamic.id);
	}
}
