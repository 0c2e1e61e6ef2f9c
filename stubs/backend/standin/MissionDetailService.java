package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * missionservice.svc around one mission: its detail and comments, signing up and cancelling, what its
 * owner does (supplements, close, finish), who signed up, the lists of a user's missions, reports.
 */
public class MissionDetailService {

	static final int PAGE = 10;
	/** Failures: no such mission or comment; not allowed to this user or in this status. */
	static final int NOT_FOUND = 20, NOT_ALLOWED = 21;
	/** getMyMissionList types (SnowType.MissionType); any other is all: published or accepted. */
	static final int VOTED = 1, PUBLISHED = 2, ACCEPTED = 3;

	private final Backend backend;

	MissionDetailService(final Backend backend) {
		this.backend = backend;
		route("getMissionDetail", new Backend.Handler() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				Mission mission = mission(call.param);
				synchronized (mission) {
					mission.views++;
					// The newest sign-up first, as the app adds its own.
					List<Integer> voterIDs = new ArrayList<Integer>(mission.votes.keySet());
					Collections.reverse(voterIDs);
					JSONArray votes = new JSONArray();
					for (Integer voterID : voterIDs) {
						votes.put(voter(backend.users.get(voterID)));
					}
					JSONArray selected = new JSONArray();
					for (Integer voterID : mission.selectedVoters) {
						selected.put(voter(backend.users.get(voterID)));
					}
					return mission.item().put("VoteStatus", mission.voteStatus(call.user)).put("VoteObject", mission.voteObject)
							.put("MissioneeCount", mission.selectedVoters.size()).put("MissionVotes", votes)
							.put("MissionSelectedVoters", selected).put("MissionComments", comments(mission, 0));
				}
			}
		});
		route("getMissionCommentList", new Backend.Handler() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				Mission mission = mission(call.params()[0]);
				synchronized (mission) {
					return comments(mission, Long.parseLong(call.params()[1]));
				}
			}
		});
		route("voteMission", new Backend.Handler() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				JSONObject body = call.json();
				Mission mission = mission(body.getString("missionID"));
				User user = call.user;
				int vote = body.getInt("vote");
				synchronized (mission) {
					if (vote == 1) {
						if (mission.voteStatus(user) != Mission.NOT_VOTED || mission.status != Mission.UNDERWAY
								|| mission.missioner.id == user.id || mission.voteObject != 0 && mission.voteObject != user.gender) {
							throw new Backend.Failure(NOT_ALLOWED);
						}
						mission.votes.put(user.id, new long[] { Backend.now(), backend.nextSerial() });
					} else {
						if (mission.votes.remove(user.id) == null) {
							throw new Backend.Failure(NOT_ALLOWED);
						}
						mission.cancelledVoters.add(user.id);
					}
				}
				backend.notify(mission.missioner.id, new JSONObject().put("NotificationType", "VoteMissionNotification")
						.put("MissionID", mission.id).put("VoterID", user.id).put("VoterIcon", user.icon).put("VoterGender", user.gender)
						.put("IsVote", vote).put("VoterName", user.name).put("MissionTitle", mission.title));
				return vote == 1 ? voter(user) : null;
			}
		});
		route("getMissionVoterList", new Backend.Handler() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				Mission mission = mission(call.params()[0]);
				long after = Long.parseLong(call.params()[1]);
				JSONArray page = new JSONArray();
				synchronized (mission) {
					List<Integer> voterIDs = new ArrayList<Integer>(mission.votes.keySet());
					Collections.reverse(voterIDs);
					for (Integer voterID : voterIDs) {
						long[] vote = mission.votes.get(voterID);
						if ((after == 0 || vote[1] < after) && page.length() < PAGE) {
							User voter = backend.users.get(voterID);
							page.put(new JSONObject().put("MissionID", mission.id).put("VoterID", voter.id).put("VoterName", voter.name)
									.put("VoterIcon", voter.icon).put("VoterGender", voter.gender).put("VoterSchool", voter.schoolID)
									.put("VoteTime", vote[0]).put("Serial", vote[1]));
						}
					}
				}
				return page;
			}
		});
		route("closeMission", new Backend.Handler() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				Mission mission = ownUnderway(call);
				synchronized (mission) {
					mission.status = Mission.CLOSED;
				}
				return null;
			}
		});
		route("finishMission", new Backend.Handler() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				Mission mission = ownUnderway(call);
				JSONArray selected = call.json().getJSONArray("selectedUsers");
				synchronized (mission) {
					for (int i = 0; i < selected.length(); i++) {
						if (!mission.votes.containsKey(selected.getInt(i))) {
							throw new Backend.Failure(NOT_ALLOWED);
						}
					}
					for (int i = 0; i < selected.length(); i++) {
						mission.selectedVoters.add(selected.getInt(i));
					}
					mission.status = Mission.FINISHED;
					mission.finishedTime = Backend.now();
					mission.finishedSerial = backend.nextSerial();
				}
				User missioner = mission.missioner;
				for (int i = 0; i < selected.length(); i++) {
					backend.notify(selected.getInt(i), new JSONObject().put("NotificationType", "FinishMissionNotification")
							.put("MissionID", mission.id).put("MissionerID", missioner.id).put("MissionerIcon", missioner.icon)
							.put("MissionerGender", missioner.gender).put("MissionerName", missioner.name).put("MissionTitle", mission.title));
				}
				return null;
			}
		});
		route("addMissionSupplements", new Backend.Handler() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				Mission mission = ownUnderway(call);
				synchronized (mission) {
					mission.supplements.add(call.json().getString("content"));
				}
				return null;
			}
		});
		route("commentMission2", new Backend.Handler() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				JSONObject body = call.json();
				Mission mission = mission(body.getString("missionID"));
				User user = call.user;
				String replyTo = body.optString("replyToCommentID", null);
				JSONObject comment, repliedTo = null;
				synchronized (mission) {
					if (replyTo != null) {
						repliedTo = comment(mission, replyTo);
					}
					comment = mission.comment(mission.comment(user, body.getString("content"), body.optString("image", ""), replyTo,
							backend.nextSerial()));
				}
				int repliedID = repliedTo == null ? 0 : repliedTo.getInt("CommenterID");
				if (repliedTo != null && repliedID != user.id) {
					backend.notify(repliedID, notification("MissionReplyNotification", mission, comment, user)
							.put("ReplyToContent", repliedTo.getString("Content")));
				}
				if (mission.missioner.id != user.id && mission.missioner.id != repliedID) {
					backend.notify(mission.missioner.id, notification("MissionCommentNotification", mission, comment, user)
							.put("MissionTitle", mission.title));
				}
				return null;
			}
		});
		route("removeMissionComment", new Backend.Handler() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				JSONObject body = call.json();
				Mission mission = mission(body.getString("missionID"));
				synchronized (mission) {
					JSONObject comment = comment(mission, body.getString("commentID"));
					if (comment.getInt("CommenterID") != call.user.id) {
						throw new Backend.Failure(NOT_ALLOWED);
					}
					mission.comments.remove(comment);
				}
				return null;
			}
		});
		route("getMyMissionList", new Backend.Handler() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				return missionsOf(call.user, Integer.parseInt(call.params()[0]), Long.parseLong(call.params()[1]));
			}
		});
		route("getUserMissionList", new Backend.Handler() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				String[] params = call.params();
				return missionsOf(UserService.user(backend, params[0]), Integer.parseInt(params[1]), Long.parseLong(params[2]));
			}
		});
		route("reportMission", new Backend.Handler() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				JSONObject report = call.json();
				Mission mission = mission(report.getString("id"));
				synchronized (mission) {
					mission.reports.add(report);
				}
				return null;
			}
		});
		route("reportMissionComment", new Backend.Handler() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				JSONObject report = call.json();
				for (Mission mission : backend.missions) {
					synchronized (mission) {
						if (mission.comment(report.getString("id")) != null) {
							mission.reports.add(report);
							return null;
						}
					}
				}
				throw new Backend.Failure(NOT_FOUND);
			}
		});
	}

	private void route(String method, Backend.Handler handler) {
		backend.route("missionservice.svc", method, true, handler);
	}

	private Mission mission(String missionID) throws Backend.Failure {
		for (Mission mission : backend.missions) {
			if (mission.id.equals(missionID)) {
				return mission;
			}
		}
		throw new Backend.Failure(NOT_FOUND);
	}

	/** The mission named in the body, if the caller owns it and it is underway. */
	private Mission ownUnderway(Backend.Call call) throws Exception {
		Mission mission = mission(call.json().getString("missionID"));
		if (mission.missioner.id != call.user.id || mission.status != Mission.UNDERWAY) {
			throw new Backend.Failure(NOT_ALLOWED);
		}
		return mission;
	}

	private static JSONObject comment(Mission mission, String commentID) throws Exception {
		JSONObject comment = mission.comment(commentID);
		if (comment == null) {
			throw new Backend.Failure(NOT_FOUND);
		}
		return comment;
	}

	/** One page of comments, oldest first, after the one with this serial (0: from the first). */
	private static JSONArray comments(Mission mission, long after) throws Exception {
		JSONArray page = new JSONArray();
		for (JSONObject comment : mission.comments) {
			if (comment.getLong("Serial") > after && page.length() < PAGE) {
				page.put(comment);
			}
		}
		return page;
	}

	private static JSONObject voter(User user) throws Exception {
		return new JSONObject().put("VoterID", user.id).put("VoterIcon", user.icon).put("VoterGender", user.gender);
	}

	private static JSONObject notification(String type, Mission mission, JSONObject comment, User user) throws Exception {
		return new JSONObject().put("NotificationType", type).put("MissionID", mission.id).put("CommentID", comment.getString("CommentID"))
				.put("CommenterID", user.id).put("CommenterIcon", user.icon).put("CommenterGender", user.gender)
				.put("CommenterName", user.name).put("Content", comment.getString("Content"));
	}

	/** A user's missions of one type, newest first, a page after the one with this serial (0: from the first). */
	private JSONObject missionsOf(User user, int type, long after) throws Exception {
		List<Mission> missions = new ArrayList<Mission>();
		int pending = 0;
		for (Mission mission : backend.missions) {
			synchronized (mission) {
				boolean published = mission.missioner.id == user.id;
				boolean voted = mission.votes.containsKey(user.id);
				boolean accepted = mission.selectedVoters.contains(user.id);
				if (published && mission.status == Mission.UNDERWAY) {
					pending++;
				}
				if (type == VOTED ? voted : type == PUBLISHED ? published : type == ACCEPTED ? accepted : published || accepted) {
					missions.add(mission);
				}
			}
		}
		Collections.sort(missions, new Comparator<Mission>() {
			@Override
			public int compare(Mission a, Mission b) {
				return Long.compare(b.serial, a.serial);
			}
		});
		JSONArray page = new JSONArray();
		for (Mission mission : missions) {
			if ((after == 0 || mission.serial < after) && page.length() < PAGE) {
				page.put(mission.item());
			}
		}
		return new JSONObject().put("Count", missions.size()).put("PendingCount", pending).put("MyMissions", page);
	}
}
