package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** A mission held by the stand-in backend, with its sign-ups and comments. */
public class Mission {
	public static final int UNDERWAY = 2, CLOSED = 4, FINISHED = 6;
	/** Per viewer: not signed up, signed up, cancelled (may not sign up again). */
	public static final int NOT_VOTED = 0, VOTED = 1, VOTE_CANCELLED = 2;

	public final String id = Backend.newID();
	public final long serial;
	public final User missioner;
	public String title;
	public String content;
	public int category;
	public int rewardType;
	public int reward;
	public int voteObject;
	/** The poster's school when the mission was posted. */
	public int schoolID;
	public long createTime;
	public long expireTime;
	public long finishedTime;
	public long finishedSerial;
	public int views;
	public int status = UNDERWAY;
	public final List<String> supplements = new ArrayList<String>();
	public final List<String> images = new ArrayList<String>();
	/** Sign-ups in order: user id to the time and serial of the sign-up. */
	public final Map<Integer, long[]> votes = new LinkedHashMap<Integer, long[]>();
	public final List<Integer> cancelledVoters = new ArrayList<Integer>();
	public final List<Integer> selectedVoters = new ArrayList<Integer>();
	/** Comments in order: {CommentID, MissionID, CommenterID, CommenterName, CommenterIcon, CommenterGender, Content, Image, CommentTime, Serial, CommentObjectID, CommentObjectName}. */
	public final List<JSONObject> comments = new ArrayList<JSONObject>();
	/** Reports of the mission or of one of its comments, as received: {id, reason, description?}. */
	public final List<JSONObject> reports = new ArrayList<JSONObject>();

	public Mission(long serial, User missioner) {
		this.serial = serial;
		this.missioner = missioner;
		this.schoolID = missioner.schoolID;
	}

	public int voteStatus(User viewer) {
		return votes.containsKey(viewer.id) ? VOTED : cancelledVoters.contains(viewer.id) ? VOTE_CANCELLED : NOT_VOTED;
	}

	/** The comment with this id, or null. */
	JSONObject comment(String commentID) throws Exception {
		for (JSONObject comment : comments) {
			if (comment.getString("CommentID").equals(commentID)) {
				return comment;
			}
		}
		return null;
	}

	/** Adds a comment of this user (a reply when repliedToID names a comment) and returns its id. */
	public String comment(User commenter, String content, String image, String repliedToID, long serial) throws Exception {
		JSONObject repliedTo = repliedToID == null ? null : comment(repliedToID);
		String commentID = Backend.newID();
		comments.add(new JSONObject().put("CommentID", commentID).put("MissionID", id).put("CommenterID", commenter.id)
				.put("CommenterName", commenter.name).put("CommenterIcon", commenter.icon).put("CommenterGender", commenter.gender)
				.put("Content", content).put("Image", image).put("CommentTime", Backend.now()).put("Serial", serial)
				.put("CommentObjectID", repliedTo == null ? 0 : repliedTo.getInt("CommenterID"))
				.put("CommentObjectName", repliedTo == null ? "" : repliedTo.getString("CommenterName")));
		return commentID;
	}

	public boolean expired() {
		return expireTime <= Backend.now();
	}

	/** The list entry (MissionItem). */
	public JSONObject item() throws Exception {
		return new JSONObject().put("MissionID", id).put("MissionerID", missioner.id).put("MissionerName", missioner.name)
				.put("MissionerIcon", missioner.icon).put("MissionerGender", missioner.gender).put("MissionTitle", title)
				.put("Content", content).put("Category", category).put("RewardType", rewardType).put("Reward", reward)
				.put("CreateTime", createTime).put("ExpireTime", expireTime).put("Views", views).put("SchoolID", schoolID)
				.put("MissionCommentCount", comments.size()).put("MissionVoteCount", votes.size()).put("Serial", serial)
				.put("Supplements", new JSONArray(supplements)).put("Images", new JSONArray(images)).put("Status", status);
	}
}
