package standin;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * forumservice.svc: the topic groups the stand-in holds, their topics (latest activity first), the
 * numbered floors of comments under a topic, yos, deletes and reports. One request at a time.
 */
public class ForumService {

	/** Error codes: no such group, topic or comment; not the poster's or commenter's own. */
	static final int NOT_FOUND = 17, NOT_OWN = 18;

	/** The topic groups: {TopicGroupID, TopicGroupName}. */
	static final String[][] GROUPS = { { "campus", "Campus life" }, { "study", "Study corner" }, { "market", "Flea market" },
			{ "lost", "Lost and found" } };

	/** A topic and its floors. */
	public static class Topic {
		public final String id = Backend.newID();
		public final String groupID;
		public final User poster;
		public final String title, content;
		public final List<String> images = new ArrayList<String>();
		public final long createTime = Backend.now();
		public long accessTime = createTime;
		/** The list cursor, renewed on every comment so that active topics rise. */
		public long accessSerial;
		public int yos, views;
		public final List<Comment> floors = new ArrayList<Comment>();

		Topic(String groupID, User poster, String title, String content) {
			this.groupID = groupID;
			this.poster = poster;
			this.title = title;
			this.content = content;
		}

		/** The list entry (SimpleTopic). */
		JSONObject item() throws Exception {
			return new JSONObject().put("TopicID", id).put("PosterID", poster.id).put("PosterGender", poster.gender)
					.put("PosterName", poster.name).put("PosterSchool", poster.schoolID).put("PosterIcon", poster.icon)
					.put("Content", content).put("Yos", yos).put("Comments", floors.size()).put("Views", views)
					.put("AccessTime", accessTime).put("CreateTime", createTime).put("Serial", accessSerial).put("Status", 0)
					.put("Images", new JSONArray(images));
		}
	}

	/** One floor of a topic; a deleted one keeps its floor with empty content. */
	public static class Comment {
		public final String id = Backend.newID();
		public final User commenter;
		public String content, image;
		public final int floor;
		public final long createTime = Backend.now();
		public final Comment replyTo;
		public int yos;

		Comment(User commenter, String content, String image, int floor, Comment replyTo) {
			this.commenter = commenter;
			this.content = content;
			this.image = image;
			this.floor = floor;
			this.replyTo = replyTo;
		}

		JSONObject item() throws Exception {
			JSONObject item = new JSONObject().put("TopicCommentID", id).put("Yos", yos).put("CommenterID", commenter.id)
					.put("CommenterName", commenter.name).put("CommenterGender", commenter.gender).put("CommenterIcon", commenter.icon)
					.put("CommenterContent", content).put("CommenterImage", image).put("CommenterFloor", floor)
					.put("CommenterSchoolID", commenter.schoolID).put("CreateTime", createTime).put("ReplyToID", 0);
			if (replyTo != null) {
				item.put("ReplyToID", replyTo.commenter.id).put("ReplyToName", replyTo.commenter.name)
						.put("ReplyToGender", replyTo.commenter.gender).put("ReplyToIcon", replyTo.commenter.icon)
						.put("ReplyToContent", replyTo.content).put("ReplyToImage", replyTo.image).put("ReplyToFloor", replyTo.floor);
			}
			return item;
		}
	}

	/** Topics, newest first. */
	public final List<Topic> topics = new ArrayList<Topic>();
	/** Reports received: the request ({id, reason, description?}) with Type ("topic" or "topicComment") and ReporterID. */
	public final List<JSONObject> reports = new ArrayList<JSONObject>();

	private final Backend backend;

	ForumService(final Backend backend) {
		this.backend = backend;
		route("getTopicGroupList", new Backend.Handler() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				JSONArray list = new JSONArray();
				long today = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
				for (int i = Integer.parseInt(call.param); i < GROUPS.length && list.length() < 10; i++) {
					int count = 0, daily = 0;
					for (Topic topic : topics) {
						if (topic.groupID.equals(GROUPS[i][0])) {
							count++;
							daily += topic.createTime >= today ? 1 : 0;
						}
					}
					list.put(new JSONObject().put("TopicGroupID", GROUPS[i][0]).put("TopicGroupName", GROUPS[i][1])
							.put("TopicGroupIcon", "").put("TopicCount", count).put("DailyTopicCount", daily));
				}
				return list;
			}
		});
		// getTopicList/{groupID}-{serial}-{schoolID}: schoolID 0 is every school.
		route("getTopicList", new Backend.Handler() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				String[] params = call.params();
				long serial = Long.parseLong(params[1]);
				int schoolID = Integer.parseInt(params[2]);
				List<Topic> found = new ArrayList<Topic>();
				for (Topic topic : topics) {
					if (topic.groupID.equals(params[0]) && (schoolID == 0 || topic.poster.schoolID == schoolID)
							&& (serial == 0 || topic.accessSerial < serial)) {
						found.add(topic);
					}
				}
				found.sort((a, b) -> Long.compare(b.accessSerial, a.accessSerial));
				JSONArray list = new JSONArray();
				for (int i = 0; i < found.size() && i < 10; i++) {
					list.put(found.get(i).item());
				}
				return list;
			}
		});
		route("getTopicDetail", new Backend.Handler() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				Topic topic = topic(call.param);
				String groupName = "";
				for (String[] group : GROUPS) {
					groupName = group[0].equals(topic.groupID) ? group[1] : groupName;
				}
				topic.views++;
				return new JSONObject().put("topic", topic.item().put("TopicGroupID", topic.groupID).put("TopicGroupName", groupName)
						.put("Title", topic.title).put("AccessSerial", topic.accessSerial));
			}
		});
		// getTopicCommentList/{topicID}-{floor}: the floors after that one, in order.
		route("getTopicCommentList", new Backend.Handler() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				Topic topic = topic(call.params()[0]);
				int floor = Integer.parseInt(call.params()[1]);
				JSONArray list = new JSONArray();
				for (Comment comment : topic.floors) {
					if (comment.floor > floor && list.length() < 10) {
						list.put(comment.item());
					}
				}
				return list;
			}
		});
		route("postTopic", new Backend.Handler() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				JSONObject args = call.json();
				List<String> images = new ArrayList<String>();
				JSONArray array = args.optJSONArray("images");
				for (int i = 0; array != null && i < array.length(); i++) {
					images.add(array.getString(i));
				}
				return newTopic(args.getString("topicGroupID"), call.user, args.optString("title"), args.getString("content"), images)
						.item();
			}
		});
		route("commentTopic", new Backend.Handler() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				JSONObject args = call.json();
				newComment(topic(args.getString("topicID")), call.user, args.getString("content"), args.optString("image"),
						args.optString("topicCommentID"));
				return null;
			}
		});
		route("removeTopic", new Backend.Handler() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				Topic topic = topic(call.json().getString("topicID"));
				if (topic.poster != call.user) {
					throw new Backend.Failure(NOT_OWN);
				}
				topics.remove(topic);
				return null;
			}
		});
		route("removeComment", new Backend.Handler() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				Comment comment = comment(call.json().getString("topicCommentID"));
				if (comment.commenter != call.user) {
					throw new Backend.Failure(NOT_OWN);
				}
				comment.content = "";
				comment.image = "";
				return null;
			}
		});
		route("topicYo", new Backend.Handler() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				topic(call.json().getString("topicID")).yos++;
				return null;
			}
		});
		route("topicCommentYo", new Backend.Handler() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				comment(call.json().getString("topicCommentID")).yos++;
				return null;
			}
		});
		route("reportTopic", report("topic"));
		route("reportTopicComment", report("topicComment"));
	}

	/** Registers a method that needs a session; the forum answers one request at a time. */
	private void route(String method, final Backend.Handler handler) {
		backend.route("forumservice.svc", method, true, new Backend.Handler() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				synchronized (ForumService.this) {
					return handler.handle(call);
				}
			}
		});
	}

	private Backend.Handler report(final String type) {
		return new Backend.Handler() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				JSONObject args = call.json();
				if (type.equals("topic")) {
					topic(args.getString("id"));
				} else {
					comment(args.getString("id"));
				}
				reports.add(args.put("Type", type).put("ReporterID", call.user.id));
				return null;
			}
		};
	}

	/** Posts a topic to a group; it tops the group's list. */
	public synchronized Topic newTopic(String groupID, User poster, String title, String content, List<String> images)
			throws Backend.Failure {
		boolean known = false;
		for (String[] group : GROUPS) {
			known |= group[0].equals(groupID);
		}
		if (!known) {
			throw new Backend.Failure(NOT_FOUND);
		}
		Topic topic = new Topic(groupID, poster, title, content);
		topic.images.addAll(images);
		topic.accessSerial = backend.nextSerial();
		topics.add(0, topic);
		return topic;
	}

	/**
	 * Adds the next floor (a reply when replyToID names a floor of this topic), lifts the topic in its
	 * list and notifies the poster and the one replied to, naming the new floor.
	 */
	public synchronized Comment newComment(Topic topic, User user, String content, String image, String replyToID) throws Exception {
		Comment replyTo = find(topic, replyToID);
		Comment comment = new Comment(user, content, image, topic.floors.size() + 1, replyTo);
		topic.floors.add(comment);
		topic.accessTime = comment.createTime;
		topic.accessSerial = backend.nextSerial();
		JSONObject who = new JSONObject().put("TopicID", topic.id).put("TopicCommentID", comment.id).put("CommenterID", user.id).put("CommenterIcon", user.icon)
				.put("CommenterGender", user.gender).put("CommenterName", user.name).put("Content", content);
		if (replyTo == null) {
			if (topic.poster != user) {
				backend.notify(topic.poster.id, new JSONObject(who.toString()).put("NotificationType", "TopicCommentNotification")
						.put("TopicContent", topic.content));
			}
		} else {
			if (replyTo.commenter != user) {
				backend.notify(replyTo.commenter.id, new JSONObject(who.toString()).put("NotificationType", "TopicReplyNotification")
						.put("ReplyToContent", replyTo.content));
			}
			if (topic.poster != user && topic.poster != replyTo.commenter) {
				backend.notify(topic.poster.id, new JSONObject(who.toString())
						.put("NotificationType", "TopicReplyToCommenterNotification").put("ReplyToName", replyTo.commenter.name));
			}
		}
		return comment;
	}

	private Topic topic(String topicID) throws Backend.Failure {
		for (Topic topic : topics) {
			if (topic.id.equals(topicID)) {
				return topic;
			}
		}
		throw new Backend.Failure(NOT_FOUND);
	}

	private Comment comment(String commentID) throws Backend.Failure {
		for (Topic topic : topics) {
			Comment comment = find(topic, commentID);
			if (comment != null) {
				return comment;
			}
		}
		throw new Backend.Failure(NOT_FOUND);
	}

	private static Comment find(Topic topic, String commentID) {
		for (Comment comment : topic.floors) {
			if (comment.id.equals(commentID)) {
				return comment;
			}
		}
		return null;
	}

	/** How many topics all groups hold. */
	synchronized int topicCount() {
		return topics.size();
	}
}
