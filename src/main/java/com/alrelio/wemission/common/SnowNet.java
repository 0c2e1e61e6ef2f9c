/*
 * Runs one HTTP or HTTPS request against a service path under a configured base address on a new
 * worker thread, and reports the outcome as a Message to a caller's Handler. The static get and
 * post helpers build an instance and start a thread whose run() calls send(). send() turns the
 * status code and the server's JSON envelope into msg.what and msg.obj. A static session ID, when
 * set, goes out as a cookie on each request. When send() reports 800, run() hands it to a re-login
 * handler, which logs in again, stores the new session and user fields, and starts a copy of the
 * same request with re-login turned off, so a second 800 reaches the caller.
 */
package com.alrelio.wemission.common;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.alrelio.wemission.R;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * http/https连接基础类，所有网络连接都应使用该类完成
 * 
 */
public class SnowNet implements Runnable {

	/**
	 * Path appended to domain to form the request URL; send() lowercases it after a failure.
	 */
	String serviceName;
	String method;
	byte[] data;
	String contentType;
	boolean isHttps;
	boolean isReturnStreamType = false;
	Handler handler = null;
	/**
	 * Shared by all instances and threads; written through setSessionID (also by the re-login
	 * handler) and read when each connection is built.
	 */
	public static String sessionID;
	/**
	 * Stays null unless a constructor is called with initRelogin true; run() only routes an 800
	 * here when it is non-null.
	 */
	private Handler reLoginHandler = null;
	/**
	 * When true, a timeout or any other exception in send() broadcasts a TimeoutMessage intent.
	 */
	private boolean timeoutTips = false;

	public static final String baseAddr = ContextUtil.getInstance().getString(
			R.string.address);
	public static final String domain = baseAddr + "/service/";

	/**
	 * The no-argument Handler binds to the looper of the thread that runs the constructor, so
	 * instances built with initRelogin must be created on a thread that has a Looper.
	 */
	@SuppressLint("HandlerLeak")
	private void initReloginHandler() {
		reLoginHandler = new Handler() {
			@SuppressLint("HandlerLeak")
			public void handleMessage(Message msg) {
				SnowUtil.login(SnowUser.getInstance().getAcccount(),
						SnowUser.getInstance().getPassword(), new Handler() {
							public void handleMessage(Message msg) {

								// On 200 the login reply refreshes the session and user fields; a
								// JSONException skips the remaining fields, but the retry below
								// still starts.
								if (msg.what == 200) {
									JSONObject reLoginRet = (JSONObject) msg.obj;
									try {
										SnowNet.setSessionID(reLoginRet
												.getString("HttpSessionID"));
										ContextUtil.getInstance().publishMissionCount = reLoginRet
												.getInt("RemainPostMissionCount");
										ContextUtil.getInstance().lastPostMissionTime = reLoginRet
												.getDouble("LastPostMissionTime");
										SnowUser.getInstance().setUserID(
												reLoginRet.getInt("UserID"));
										SnowUser.getInstance().setSchoolID(
												reLoginRet.getInt("SchoolID"));
									} catch (JSONException e) {
										e.printStackTrace();
									}

									// The copy keeps this request's content type, body, handler
									// and flags, but passes initRelogin false, so it has no
									// re-login handler of its own.
									SnowNet net = null;
									try {
										net = new SnowNet(serviceName, method,
												contentType, data, handler,
												isHttps, isReturnStreamType,
												false, timeoutTips);
										Thread t = new Thread(net);
										t.start();
									} catch (Exception e) {
										e.printStackTrace();
									}
								} else if (handler != null) {
									handler.sendMessage(handler.obtainMessage(msg.what, msg.obj));
								}
							}
						}, true);
			}
		};
	}

	/**
	 * get connect
	 * @param serviceName
	 * @param completeHandler
	 * @param isReturnStreamType
	 * @throws Exception
	 */
	public static void getHttp(String serviceName, Handler completeHandler,
			boolean isReturnStreamType, boolean timeoutTips) throws Exception {
		// The byte[] cast selects the octet-stream constructor with a null body; the re-login
		// handler is created on the caller's thread.
		SnowNet net = new SnowNet(serviceName, "GET", (byte[]) null,
				completeHandler, false, isReturnStreamType, true, timeoutTips);
		Thread t = new Thread(net);
		t.start();
	}

	/**
	 * get connect
	 * @param serviceName
	 * @param completeHandler
	 * @param isReturnStreamType
	 * @throws Exception
	 */
	public static void getHttps(String serviceName, Handler completeHandler,
			boolean isReturnStreamType, boolean timeoutTips) throws Exception {
		SnowNet net = new SnowNet(serviceName, "GET", (byte[]) null,
				completeHandler, true, isReturnStreamType, true, timeoutTips);
		Thread t = new Thread(net);
		t.start();
	}

	/**
	 * post connect
	 * @param serviceName
	 * @param data
	 * @param completeHandler
	 * @param isReturnStreamType
	 * @throws Exception
	 */
	public static void postHttp(String serviceName, byte[] data,
			Handler completeHandler, boolean isReturnStreamType,
			boolean timeoutTips) throws Exception {
		SnowNet net = new SnowNet(serviceName, "POST", data, completeHandler,
				false, isReturnStreamType, true, timeoutTips);
		Thread t = new Thread(net);
		t.start();
	}

	/**
	 * post connect
	 * @param serviceName
	 * @param parameters
	 * @param completeHandler
	 * @param isReturnStreamType
	 * @throws Exception
	 */
	public static void postHttp(String serviceName, JSONObject parameters,
			Handler completeHandler, boolean isReturnStreamType,
			boolean timeoutTips) throws Exception {
		SnowNet net = new SnowNet(serviceName, "POST", parameters,
				completeHandler, false, isReturnStreamType, true, timeoutTips);
		Thread t = new Thread(net);
		t.start();
	}

	
	public static void postHttps(String serviceName, byte[] data,Handler completeHandler, boolean isReturnStreamType,boolean timeoutTips) throws Exception {
		SnowNet net = new SnowNet(serviceName, "POST", data, completeHandler,true, isReturnStreamType, true, timeoutTips);
		Thread t = new Thread(net);
		t.start();
	}


	public static void postHttps(String serviceName, JSONObject parameters,Handler completeHandler, boolean isReturnStreamType,boolean timeoutTips) throws Exception {
		SnowNet net = new SnowNet(serviceName, "POST", parameters,completeHandler, true, isReturnStreamType, true, timeoutTips);
		Thread t = new Thread(net);
		t.start();
	}
	
	/**
	 * Only configures the connection; nothing goes over the network until send() writes the body
	 * or asks for the response code.
	 */
	private HttpURLConnection getHttpUrlConnection() throws Exception {
		HttpURLConnection conn = null;
		if (isHttps) {
			URL url = new URL("https://" + domain + serviceName);

			conn = (HttpsURLConnection) url
					.openConnection();

		} else {
			URL url = new URL("http://" + domain + serviceName);
			conn = (HttpURLConnection) url.openConnection();
		}
		// Redirects are not followed, so a 3xx reaches send() as its own code and falls into the
		// generic error branch.
		conn.setInstanceFollowRedirects(false);
		conn.setDoInput(true);
		if ("POST".equalsIgnoreCase(this.method)) {
			conn.setDoOutput(true);
		}

		// A read over 10 s or a connect over 5 s raises SocketTimeoutException, which send()
		// reports as 600.
		conn.setReadTimeout(10000);
		conn.setConnectTimeout(5000);
		conn.setRequestMethod(this.method);
		// Set for GET as well, using the type the constructor chose.
		conn.setRequestProperty("Content-Type", contentType);

		if (sessionID != null) {
			conn.setRequestProperty("Cookie", "ASP.NET_SessionId=" + sessionID);
		}
		return conn;
	}

	/**
	 * normal network connect function, blocked method
	 * 
	 * @return
	 */
	public Message send() {
		// Blocks the calling thread; safe to call directly with no handler to get the result
		// synchronously.
		Log.d("net", "start to get data from: " + serviceName);

		HttpURLConnection connection = null;
		Message msg = new Message();
		try {
			connection = getHttpUrlConnection();

			// A POST without a body declares length 0 and writes nothing; otherwise the whole body
			// is written before the response is read.
			if (this.method.equals("POST")) {
				if (this.data == null) {
					connection.setRequestProperty("Content-length", "0");

				} else {
					connection.setRequestProperty("Content-length",
							this.data.length + "");

					OutputStream os = connection.getOutputStream();
					os.write(this.data);
					os.flush();
				}
			}
			// This is where the request is actually sent and the thread waits for the reply.
			int requestCode = connection.getResponseCode();
			msg.what = requestCode;

			// On 200 the reply is either raw bytes or a JSON envelope; e.g.
			// {"Success":true,"Data":[...]} leaves what 200 and obj set to the Data value,
			// whatever its JSON type.
			if (200 == requestCode) {
				InputStream is = connection.getInputStream();
				if (isReturnStreamType) {
					msg.obj = SnowUtil.streamToByteArray(is);
				} else {
					String result = SnowUtil.streamToStr(is);
					Log.d("net", "返回的数据是：" + result);
					JSONObject obj = new JSONObject(result);
					boolean success = obj.getBoolean("Success");
					if (success) {
						msg.obj = obj.get("Data");
					} else {
						// what 0 marks a server-reported failure; the ErrorCode and Arguments are
						// sent out as an ordered broadcast rather than through the handler.
						msg.what = 0;
						msg.obj = "errorMsg";

						Intent intent = new Intent(
								"com.alrelio.wemission.ErrorMessage");
						intent.putExtra("ErrorCode", obj.getJSONObject(
								"Message").getInt("ErrorCode"));
						intent.putExtra("Arguments", obj.getJSONObject(
								"Message").getString("Arguments"));
						ContextUtil.getInstance().sendOrderedBroadcast(intent,
								ContextUtil.BROADCAST_PERMISSION);

					}
				}
			}

			else if (202 == requestCode) {
				// A 202 reply is always parsed as JSON; codes other than 11 keep what 202 with a
				// text obj, while 800 leaves obj null.
				InputStream is = connection.getInputStream();
				String result = SnowUtil.streamToStr(is);
				Log.d("net", "返回的数据是：" + result);
				JSONObject obj = new JSONObject(result);
				// error code 11 is mapped to 800, which makes run() log in again and retry
				if (obj.getJSONObject("Message").getInt("ErrorCode") == 11) {

					msg.what = 800;
				} else {
					msg.obj = "202 error";
				}
			} else if (400 == requestCode || 403 == requestCode
					|| 404 == requestCode) {
				// 403 and 404 get this same text, but what keeps the real status code.
				msg.obj = "400 error";
			} else if (500 == requestCode) {
				msg.obj = "500 error";
			} else {
				// e.g. a 401 reply gives what 401 and obj "401 error".
				msg.obj = requestCode + " error";
			}
		}

		catch (SocketTimeoutException e) {
			// 600 is kept apart from 700 below, yet both broadcast the same TimeoutMessage intent
			// when timeoutTips is set.
			msg.what = 600;

			serviceName = serviceName.toLowerCase();

			if (timeoutTips) {
				Intent intent = new Intent(
						"com.alrelio.wemission.TimeoutMessage");
				ContextUtil.getInstance().sendBroadcast(intent, ContextUtil.BROADCAST_PERMISSION);
				Log.v("timeout", serviceName);
			}

		} catch (Exception e) {
			e.printStackTrace();
			// Covers every other failure, including a 200 whose body is not valid JSON or lacks
			// the expected keys.
			msg.what = 700;

			serviceName = serviceName.toLowerCase();

			if (timeoutTips) {
				Intent intent = new Intent(
						"com.alrelio.wemission.TimeoutMessage");
				ContextUtil.getInstance().sendBroadcast(intent, ContextUtil.BROADCAST_PERMISSION);
				Log.v("timeout", serviceName);
			}
		}

		return msg;
	}

	/**
	 * @param serviceName
	 * @param method
	 * @param data
	 */
	public SnowNet(String serviceName, String method,
			String contentType, byte[] data, Handler completeHandler,
			boolean isHttps, boolean isReturnStreamType, boolean initRelogin,
			boolean timeoutTips) throws Exception {

		// Used by the re-login retry; the caller supplies the content type instead of it being
		// derived from the body type.
		this.serviceName = serviceName;
		this.method = method;
		this.isHttps = isHttps;

		this.contentType = contentType;
		this.isReturnStreamType = isReturnStreamType;

		if (initRelogin) {
			this.initReloginHandler();
		}

		this.data = data;
		this.handler = completeHandler;

		this.timeoutTips = timeoutTips;
	}

	/**
	 * @param serviceName
	 * @param method
	 * @param parameters
	 * @param completeHandler
	 * @param isHttps
	 * @param isReturnStreamType
	 * @param initRelogin
	 * @throws Exception
	 */
	public SnowNet(String serviceName, String method, JSONObject parameters,
			Handler completeHandler, boolean isHttps,
			boolean isReturnStreamType, boolean initRelogin, boolean timeoutTips)
			throws Exception {

		// The body is the JSON text's bytes; null parameters leave data null, so a POST declares
		// length 0.
		this.serviceName = serviceName;
		this.method = method;
		this.isHttps = isHttps;

		this.contentType = "application/json;charset=UTF-8";
		this.isReturnStreamType = isReturnStreamType;

		if (initRelogin) {
			this.initReloginHandler();
		}

		if (parameters != null) {
			String params = parameters.toString();

			this.data = params.getBytes();
		}

		this.handler = completeHandler;

		this.timeoutTips = timeoutTips;

	}

	/**
	 * @param serviceName
	 * @param method
	 * @param data
	 * @param completeHandler
	 * @param isHttps
	 * @param isReturnStreamType
	 * @param initRelogin
	 * @throws Exception
	 */
	public SnowNet(String serviceName, String method, byte[] data,
			Handler completeHandler, boolean isHttps,
			boolean isReturnStreamType, boolean initRelogin, boolean timeoutTips)
			throws Exception {

		// The body is sent unchanged as application/octet-stream; a null body is allowed.
		this.serviceName = serviceName;
		this.method = method;
		this.isHttps = isHttps;

		this.contentType = "application/octet-stream";
		this.isReturnStreamType = isReturnStreamType;

		if (initRelogin) {
			this.initReloginHandler();
		}

		this.data = data;
		this.handler = completeHandler;

		this.timeoutTips = timeoutTips;
	}

	/**
	 * @param serviceName
	 * @param method
	 * @param data
	 * @param isHttps
	 * @param isReturnStreamType
	 * @throws Exception
	 */
	public SnowNet(String serviceName, String method, byte[] data,
			boolean isHttps, boolean isReturnStreamType, boolean initRelogin,
			boolean timeoutTips) throws Exception {

		// Without a completion handler run() delivers nothing except an 800 passed on for
		// re-login; call send() directly to use the result.
		this.serviceName = serviceName;
		this.method = method;
		this.isHttps = isHttps;

		this.contentType = "application/octet-stream";
		this.isReturnStreamType = isReturnStreamType;

		if (initRelogin) {
			this.initReloginHandler();
		}

		this.data = data;
		this.timeoutTips = timeoutTips;
	}

	/**
	 * @param serviceName
	 * @param method
	 * @param parameters
	 * @param isHttps
	 * @param isReturnStreamType
	 * @param initRelogin
	 * @throws Exception
	 */
	public SnowNet(String serviceName, String method, JSONObject parameters,
			boolean isHttps, boolean isReturnStreamType, boolean initRelogin,
			boolean timeoutTips) throws Exception {

		// Same JSON body rules as the handler variant, and likewise meant for a direct send()
		// call.
		this.serviceName = serviceName;
		this.method = method;
		this.isHttps = isHttps;

		this.contentType = "application/json;charset=UTF-8";
		this.isReturnStreamType = isReturnStreamType;
		this.timeoutTips = timeoutTips;

		if (initRelogin) {
			this.initReloginHandler();
		}

		if (parameters != null) {
			String params = parameters.toString();

			this.data = params.getBytes();
		}

	}

	/**
	 * send() catches its own exceptions, so this catch only sees failures while handing off the
	 * message.
	 */
	@Override
	public void run() {
		try {
			Message msg = this.send();
			// A repeated call (made without a re-login handler) hands a second 800 to its caller.
			if (msg.what == 800 && reLoginHandler != null) {
				// The 800 message itself is passed on; the original handler hears nothing until
				// the retry or the failed login reports.
				reLoginHandler.sendMessage(msg);

			} else {
				if (this.handler != null) {
					this.handler.sendMessage(msg);
				}

			}
		} catch (Exception e) {
			Log.d("net", e.getMessage());

		}
	}

	/**
	 * Changes the cookie for every request built afterwards, on any thread.
	 */
	public static void setSessionID(String sessionID) {
		SnowNet.sessionID = sessionID;
	}

}
