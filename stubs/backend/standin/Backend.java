package standin;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the app's backend: one small in-memory server on this machine that answers the app's
 * "/service/<service>.svc/<method>/<params>" calls over HTTP and HTTPS on one port (a TLS hello is told
 * apart by its first byte), with the JSON envelope {Success, Data, Message{ErrorCode, Arguments}}
 * and the ASP.NET_SessionId cookie. Each service registers its methods from its own class.
 * Start: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=standin.Backend
 */
public class Backend {

	/** Thrown by a handler to answer Success:false with an error code the app knows. */
	public static class Failure extends Exception {
		final int code;
		final String[] arguments;

		public Failure(int code, String... arguments) {
			super("error " + code);
			this.code = code;
			this.arguments = arguments;
		}
	}

	/** What a handler returns for a raw (non-JSON) answer. */
	public static class Raw {
		final int status;
		final byte[] body;
		final String type;

		public Raw(int status, byte[] body, String type) {
			this.status = status;
			this.body = body;
			this.type = type;
		}
	}

	/** One request, as a handler sees it. */
	public static class Call {
		public final String method;
		/** What follows the method in the path, e.g. "12-0" for getMissionCommentList/12-0; "" if none. */
		public final String param;
		public final byte[] body;
		public final User user;
		public final String sessionID;

		Call(String method, String param, byte[] body, User user, String sessionID) {
			this.method = method;
			this.param = param;
			this.body = body;
			this.user = user;
			this.sessionID = sessionID;
		}

		public JSONObject json() throws Exception {
			return body.length == 0 ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8));
		}

		/** The path parameters split on '-'. */
		public String[] params() {
			return param.split("-");
		}
	}

	public interface Handler {
		Object handle(Call call) throws Exception;
	}

	private static class Route {
		final Handler handler;
		final boolean needsSession;

		Route(Handler handler, boolean needsSession) {
			this.handler = handler;
			this.needsSession = needsSession;
		}
	}

	private static Backend running;

	public final int port;
	private final Map<String, Route> routes = new HashMap<String, Route>();
	private final Map<String, Integer> sessions = new ConcurrentHashMap<String, Integer>();
	public final Map<Integer, User> users = new ConcurrentHashMap<Integer, User>();
	public final Map<String, byte[]> images = new ConcurrentHashMap<String, byte[]>();
	public final List<Mission> missions = new CopyOnWriteArrayList<Mission>();
	private int nextUserID = 100;
	private long nextSerial = 1;
	private ServerSocket serverSocket;
	private SSLContext sslContext;

	public final ResourceService resources;
	public final AccountService accounts;
	public final ForumService forum;
	public final DynamicService dynamics;
	public final ChatService chat;

	Backend(int port) throws Exception {
		this.port = port;
		resources = new ResourceService(this);
		new LoginService(this);
		new UserService(this);
		new StreamService(this);
		accounts = new AccountService(this);
		forum = new ForumService(this);
		new DiscoverService(this);
		new MissionService(this);
		new MissionDetailService(this);
		dynamics = new DynamicService(this);
		chat = new ChatService(this);
		// The system users the app names: 3 sends the welcome and system notices, 1 the mission reminders.
		users.put(3, systemUser(3, "WeMission", new Color(0x2E7D32)));
		users.put(1, systemUser(1, "Mission reminder", new Color(0xEF6C00)));
	}

	/** A system user with a head icon held here like a registered user's: a plain square of its own colour. */
	private User systemUser(int id, String name, Color colour) throws IOException {
		BufferedImage square = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		Graphics graphics = square.getGraphics();
		graphics.setColor(colour);
		graphics.fillRect(0, 0, 64, 64);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(square, "jpg", jpeg);
		User user = new User(id, name, 0, 0);
		user.icon = newID();
		images.put(user.icon, jpeg.toByteArray());
		return user;
	}

	/** The running stand-in, started on first use at the port the app's R.string.address names. */
	public static synchronized Backend get() throws Exception {
		if (running == null) {
			Backend backend = new Backend(Integer.parseInt(System.getProperty("standin.port", "8080")));
			backend.start();
			running = backend;
		}
		return running;
	}

	public static void main(String[] args) throws Exception {
		System.out.println("stand-in backend listening on localhost:" + get().port);
		Thread.currentThread().join();
	}

	/** Registers "service/method" (matched without case). */
	public void route(String service, String method, boolean needsSession, Handler handler) {
		routes.put((service + "/" + method).toLowerCase(), new Route(handler, needsSession));
	}

	public synchronized User newUser(String name, int gender, int schoolID) {
		User user = new User(nextUserID++, name, gender, schoolID);
		users.put(user.id, user);
		return user;
	}

	public synchronized long nextSerial() {
		return nextSerial++;
	}

	public static String newID() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	public String openSession(User user) {
		String sessionID = newID();
		sessions.put(sessionID, user.id);
		return sessionID;
	}

	public void closeSession(String sessionID) {
		if (sessionID != null) {
			sessions.remove(sessionID);
		}
	}

	/**
	 * Pushes a system notification (the JSON of a "...Notification" the app knows) to a user: a
	 * message of content type 4 from user 3 over the chat socket. They are also kept here in order.
	 */
	public final Map<Integer, List<JSONObject>> notifications = new ConcurrentHashMap<Integer, List<JSONObject>>();

	public void notify(int userID, JSONObject notification) {
		List<JSONObject> list = notifications.get(userID);
		if (list == null) {
			notifications.put(userID, list = new ArrayList<JSONObject>());
		}
		list.add(notification);
		chat.push(userID, notification);
	}

	public static long now() {
		return System.currentTimeMillis() / 1000;
	}

	private void start() throws Exception {
		sslContext = makeSslContext();
		serverSocket = new ServerSocket(port, 50, InetAddress.getByName("localhost"));
		Thread acceptor = new Thread(new Runnable() {
			@Override
			public void run() {
				while (true) {
					try {
						final Socket socket = serverSocket.accept();
						Thread worker = new Thread(new Runnable() {
							@Override
							public void run() {
								serve(socket);
							}
						});
						worker.setDaemon(true);
						worker.start();
					} catch (IOException e) {
						return;
					}
				}
			}
		}, "standin-http");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	/** A certificate for localhost made at start with the JDK's keytool, and put in the JVM's trust store: the app checks it. */
	private static SSLContext makeSslContext() throws Exception {
		File store = File.createTempFile("standin", ".p12");
		store.delete();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore",
				store.getPath(), "-storetype", "PKCS12", "-storepass", "standin", "-keypass", "standin", "-alias", "standin",
				"-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-validity", "3650").redirectErrorStream(true).start();
		keytool.getInputStream().readAllBytes();
		if (keytool.waitFor() != 0) {
			throw new IOException("keytool failed");
		}
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(store)) {
			keyStore.load(in, "standin".toCharArray());
		}
		store.delete();
		KeyStore trusted = KeyStore.getInstance("PKCS12");
		trusted.load(null, null);
		trusted.setCertificateEntry("standin", keyStore.getCertificate("standin"));
		try (OutputStream out = new FileOutputStream(store)) {
			trusted.store(out, "standin".toCharArray());
		}
		store.deleteOnExit();
		System.setProperty("javax.net.ssl.trustStore", store.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", "standin");
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, "standin".toCharArray());
		// The JDK's own provider: Robolectric puts Conscrypt first, whose factory can't take over a socket already read from.
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}

	private void serve(Socket socket) {
		try {
			socket.setSoTimeout(30000);
			BufferedInputStream in = new BufferedInputStream(socket.getInputStream());
			in.mark(1);
			int first = in.read();
			in.reset();
			OutputStream out = socket.getOutputStream();
			if (first == 0x16) {
				byte[] hello = new byte[in.available()];
				in.read(hello);
				SSLSocket ssl = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, new ByteArrayInputStream(hello), true);
				ssl.setUseClientMode(false);
				in = new BufferedInputStream(ssl.getInputStream());
				out = ssl.getOutputStream();
			}
			answer(in, out);
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1 && c != '\n') {
			if (c != '\r') {
				line.write(c);
			}
		}
		return line.toString("UTF-8");
	}

	private void answer(InputStream in, OutputStream out) throws Exception {
		String[] requestLine = readLine(in).split(" ");
		Map<String, String> headers = new HashMap<String, String>();
		for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
			int colon = line.indexOf(':');
			headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
		}
		int length = headers.containsKey("content-length") ? Integer.parseInt(headers.get("content-length")) : 0;
		byte[] body = new byte[length];
		for (int read = 0; read < length;) {
			int n = in.read(body, read, length - read);
			if (n < 0) {
				break;
			}
			read += n;
		}
		String sessionID = null;
		String cookie = headers.get("cookie");
		if (cookie != null) {
			for (String part : cookie.split(";")) {
				String[] pair = part.trim().split("=", 2);
				if (pair.length == 2 && pair[0].equals("ASP.NET_SessionId")) {
					sessionID = pair[1];
				}
			}
		}
		Raw reply = dispatch(requestLine[0], requestLine[1].replaceAll("/+", "/"), body, sessionID);
		out.write(("HTTP/1.1 " + reply.status + " " + (reply.status == 200 ? "OK" : "Status") + "\r\nContent-Type: " + reply.type
				+ "\r\nContent-Length: " + reply.body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		out.write(reply.body);
	}

	Raw dispatch(String method, String path, byte[] body, String sessionID) throws Exception {
		if (!path.startsWith("/service/")) {
			return other(path);
		}
		String[] parts = path.substring("/service/".length()).split("/", 3);
		Route route = parts.length < 2 ? null : routes.get((parts[0] + "/" + parts[1]).toLowerCase());
		if (route == null) {
			return new Raw(404, new byte[0], "text/plain");
		}
		Integer userID = sessionID == null ? null : sessions.get(sessionID);
		User user = userID == null ? null : users.get(userID);
		if (route.needsSession && user == null) {
			return json(202, new JSONObject().put("Message", new JSONObject().put("ErrorCode", 11).put("Arguments", "[]")));
		}
		try {
			Object data = route.handler.handle(new Call(method, parts.length > 2 ? parts[2] : "", body, user, sessionID));
			if (data instanceof Raw) {
				return (Raw) data;
			}
			return json(200, new JSONObject().put("Success", true).put("Data", data == null ? JSONObject.NULL : data));
		} catch (Failure failure) {
			return json(200, new JSONObject().put("Success", false).put("Data", JSONObject.NULL).put("Message",
					new JSONObject().put("ErrorCode", failure.code).put("Arguments", new JSONArray(failure.arguments).toString())));
		} catch (Exception e) {
			e.printStackTrace();
			return new Raw(500, new byte[0], "text/plain");
		}
	}

	/** The pages the app opens outside /service/: the terms of use, e-mail activation links, the app's update. */
	private Raw other(String path) throws Exception {
		if (path.startsWith("/app/activate/")) {
			return accounts.activate(path.substring("/app/activate/".length()));
		}
		if (path.equalsIgnoreCase("/app/wemission.apk")) {
			return new Raw(200, APK, "application/vnd.android.package-archive");
		}
		if (path.equalsIgnoreCase("/app/termofuse")) {
			return new Raw(200, "<html><body><h3>Terms of use</h3><p>Be kind, keep your promises, pay what you offer.</p></body></html>"
					.getBytes(StandardCharsets.UTF_8), "text/html;charset=UTF-8");
		}
		return new Raw(404, new byte[0], "text/plain");
	}

	/** The update the app downloads: a small body standing for the announced APK. */
	static final byte[] APK = "PK stand-in for the WeMission update".getBytes(StandardCharsets.UTF_8);

	private static Raw json(int status, JSONObject object) {
		return new Raw(status, object.toString().getBytes(StandardCharsets.UTF_8), "application/json;charset=UTF-8");
	}
}
