package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The chat and notification socket (server-endpoints.md §10) on this machine at the port of
 * System property standin.chatPort (8081): frames of an i32 length and a payload starting with a u16
 * packet type, all little-endian. Users log in with packet 1, get messages as packet 5, acknowledge
 * them with packet 6; a login of the same user from another device sends packet 7 to the first.
 * Also userservice getNotificationServer, streamservice SendMessage (relayed to the peer, or kept
 * until the peer logs in, until acknowledged), missionservice getRelatedMission and getPendingMissionList.
 */
public class ChatService {

	/** Packet types. */
	static final int LOGIN = 1, MESSAGE = 5, ACK = 6, KICKOUT = 7;
	/** Content types of a message: a picture, a notification JSON. */
	static final int IMAGE = 1, NOTIFICATION = 4;
	/** Sender of the system notifications. */
	static final int SYSTEM_USER = 3;

	private final Backend backend;
	public final int port;
	/** Socket session ids handed out by getNotificationServer, to their user. */
	private final Map<String, Integer> sessions = new ConcurrentHashMap<String, Integer>();
	private final Map<Integer, Connection> online = new ConcurrentHashMap<Integer, Connection>();
	/** Per user, the packets not yet acknowledged, by chat id, in order. */
	private final Map<Integer, Map<String, byte[]>> unacknowledged = new ConcurrentHashMap<Integer, Map<String, byte[]>>();

	ChatService(final Backend backend) {
		this.backend = backend;
		port = Integer.parseInt(System.getProperty("standin.chatPort", "8081"));
		backend.route("userservice.svc", "getNotificationServer", true, new Backend.Handler() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				String sessionID = Backend.newID();
				sessions.put(sessionID, call.user.id);
				return new JSONObject().put("IP", "localhost").put("Port", port).put("SessionID", sessionID);
			}
		});
		// SendMessage/{toUserID}-{messageID}: the body is [u16 contentType][content], relayed as it is.
		backend.route("streamservice.svc", "SendMessage", true, new Backend.Handler() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				int dash = call.param.indexOf('-');
				User to = UserService.user(backend, call.param.substring(0, dash));
				String messageID = call.param.substring(dash + 1);
				if (call.body.length >= 2 && (call.body[0] & 0xFF | (call.body[1] & 0xFF) << 8) == IMAGE) {
					backend.images.put(messageID, Arrays.copyOfRange(call.body, 2, call.body.length));
				}
				deliver(to.id, messageID, call.user.id, call.body);
				return null;
			}
		});
		backend.route("missionservice.svc", "getRelatedMission", true, new Backend.Handler() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				User other = UserService.user(backend, call.param);
				JSONObject related = null;
				long latest = -1;
				for (Mission mission : backend.missions) {
					User voter = mission.missioner == other ? call.user : mission.missioner == call.user ? other : null;
					long[] vote = voter == null ? null : mission.votes.get(voter.id);
					if (vote != null && vote[0] > latest) {
						latest = vote[0];
						related = new JSONObject().put("MissionID", mission.id).put("MissionTitle", mission.title)
								.put("IamVoter", voter == call.user ? 1 : 0).put("VoteTime", vote[0]);
					}
				}
				if (related == null) {
					throw new Backend.Failure(12);
				}
				return related;
			}
		});
		backend.route("missionservice.svc", "getPendingMissionList", true, new Backend.Handler() {
			@Override
			public Object handle(Backend.Call call) throws Exception {
				JSONArray list = new JSONArray();
				for (Mission mission : backend.missions) {
					if (mission.missioner == call.user && mission.status == Mission.UNDERWAY && !mission.expired()) {
						list.put(new JSONObject().put("MissionID", mission.id).put("MissionTitle", mission.title)
								.put("ExpireTime", mission.expireTime));
					}
				}
				return list;
			}
		});
		try {
			final ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("localhost"));
			Thread acceptor = new Thread(new Runnable() {
				@Override
				public void run() {
					while (true) {
						try {
							new Connection(server.accept()).start();
						} catch (IOException e) {
							return;
						}
					}
				}
			}, "standin-chat");
			acceptor.setDaemon(true);
			acceptor.start();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Sends a notification JSON to a user as a message from the system user. */
	void push(int userID, JSONObject notification) {
		byte[] text = notification.toString().getBytes(StandardCharsets.UTF_8);
		Writer content = new Writer().u16(NOTIFICATION).u16(text.length);
		content.write(text, 0, text.length);
		deliver(userID, Backend.newID(), SYSTEM_USER, content.toByteArray());
	}

	/** Keeps packet 5 for the user until acknowledged, and sends it now if the user is online. */
	/** Closes the user's socket from the server's side, as a restart of the server would. */
	public void disconnect(int userID) {
		Connection connection = online.remove(userID);
		if (connection != null) {
			connection.close();
		}
	}

	private void deliver(int userID, String chatID, int senderID, byte[] content) {
		byte[] id = chatID.getBytes(StandardCharsets.UTF_8);
		Writer packet = new Writer().u16(MESSAGE).u16(id.length);
		packet.write(id, 0, id.length);
		packet.i32(senderID).i64(Backend.now()).i32(content.length).write(content, 0, content.length);
		Map<String, byte[]> queue;
		synchronized (unacknowledged) {
			queue = unacknowledged.get(userID);
			if (queue == null) {
				unacknowledged.put(userID, queue = new LinkedHashMap<String, byte[]>());
			}
		}
		synchronized (queue) {
			queue.put(chatID, packet.toByteArray());
		}
		Connection connection = online.get(userID);
		if (connection != null) {
			connection.send(packet.toByteArray());
		}
	}

	/** Little-endian writer of a packet. */
	private static class Writer extends ByteArrayOutputStream {
		Writer u16(int v) {
			write(v);
			write(v >> 8);
			return this;
		}

		Writer i32(int v) {
			return u16(v).u16(v >> 16);
		}

		Writer i64(long v) {
			return i32((int) v).i32((int) (v >> 32));
		}
	}

	/** One client socket: reads its packets and sends it messages. */
	private class Connection extends Thread {
		private final Socket socket;
		private final DataInputStream in;
		private final OutputStream out;
		private int userID = -1;
		private String imei;

		Connection(Socket socket) throws IOException {
			super("standin-chat-client");
			setDaemon(true);
			this.socket = socket;
			in = new DataInputStream(socket.getInputStream());
			out = socket.getOutputStream();
		}

		synchronized void send(byte[] payload) {
			try {
				out.write(new Writer().i32(payload.length).toByteArray());
				out.write(payload);
				out.flush();
			} catch (IOException e) {
				close();
			}
		}

		void close() {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}

		private int u16(byte[] b, int at) {
			return b[at] & 0xFF | (b[at + 1] & 0xFF) << 8;
		}

		private int i32(byte[] b, int at) {
			return u16(b, at) | u16(b, at + 2) << 16;
		}

		private String string(byte[] b, int at) {
			return new String(b, at + 2, u16(b, at), StandardCharsets.UTF_8);
		}

		@Override
		public void run() {
			try {
				while (true) {
					byte[] length = new byte[4];
					in.readFully(length);
					byte[] payload = new byte[i32(length, 0)];
					in.readFully(payload);
					int type = u16(payload, 0);
					if (type == LOGIN) {
						login(i32(payload, 2), string(payload, 6), string(payload, 8 + u16(payload, 6)));
					} else if (type == ACK && userID != -1) {
						Map<String, byte[]> queue = unacknowledged.get(userID);
						if (queue != null) {
							synchronized (queue) {
								queue.remove(string(payload, 2));
							}
						}
					}
				}
			} catch (IOException e) {
				online.remove(userID, this);
				close();
			}
		}

		private void login(int userID, String sessionID, String imei) {
			Integer owner = sessions.get(sessionID);
			if (owner == null || owner != userID) {
				close();
				return;
			}
			this.userID = userID;
			this.imei = imei;
			Connection previous = online.put(userID, this);
			if (previous != null && previous != this) {
				if (!imei.equals(previous.imei)) {
					previous.send(new Writer().u16(KICKOUT).toByteArray());
				}
				previous.close();
			}
			Map<String, byte[]> queue = unacknowledged.get(userID);
			if (queue != null) {
				byte[][] packets;
				synchronized (queue) {
					packets = queue.values().toArray(new byte[0][]);
				}
				for (byte[] packet : packets) {
					send(packet);
				}
			}
		}
	}
}
