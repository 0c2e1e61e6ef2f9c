/*
 * Static helpers shared across the app: they read streams, turn Unix timestamps into relative or
 * calendar text, register and log in accounts, fetch user profiles through a local database cache,
 * put icons on notifications, compute distance and age, and show toasts. Register and login both
 * ask SnowLocation for a position first and post their JSON only from inside that callback. On
 * code 200 they copy the returned user ID, school ID, session ID and mission counters into
 * SnowUser, SnowDatabase, ContextUtil and HomeActivity.schoolID, start SnowNotificationService,
 * and then pass the code to the caller's Handler. Results come back as Handler messages: what
 * carries the code (200 means success) and obj carries the payload.
 */
package com.alrelio.wemission.common;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.alrelio.wemission.R;
import com.alrelio.wemission.mission.HomeActivity;
import com.alrelio.wemission.protocol.PhotoAlbum;
import com.alrelio.wemission.protocol.UserDetail;
import com.alrelio.wemission.service.SnowNotificationService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SnowUtil {

	/**
	 * Name of the private SharedPreferences file that login opens.
	 */
	private static final String userInfoSharedPreferences = "userinfo";

	/**
	 * @return 将流里面的内容变为字符串
	 */
	public static String streamToStr(InputStream is) {
		// On IOException the bytes read so far are dropped and null is returned.
		String str = null;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int len;
			byte[] buf = new byte[1024];
			// Reads in 1 KB chunks until read returns -1. Only len bytes are written because the
			// last chunk may be partly filled.
			while ((len = is.read(buf)) != -1) {
				baos.write(buf, 0, len);
			}
			is.close();
			baos.close();
			// The bytes are decoded with the platform default charset.
			str = new String(baos.toByteArray());
		} catch (IOException e) {
			e.printStackTrace();
		}
		return str;
	}

	/**
	 * Same loop as streamToStr but returns the raw bytes, or null if reading fails.
	 */
	public static byte[] streamToByteArray(InputStream is) {
		 byte[] data = null;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int len;
			byte[] buf = new byte[1024];
			while ((len = is.read(buf)) != -1) {
				baos.write(buf, 0, len);
			}
			is.close();
			baos.close();
			data = baos.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return data;
	}

	public static String converTime(long publiccontime) {
		// Both values are Unix seconds. A future time gives a negative difference and falls into
		// the first branch. For example, 150 s gives 150/60 = 2 minutes and 7300 s gives 7300/3600
		// = 2 hours. A gap of a day or more returns the empty string.
		long curTime = System.currentTimeMillis() / 1000;
		long between = curTime - publiccontime;
		String time = "";
		if (between < 60)
			time = "刚刚";
		else if (between < 60 * 60)
			time = (between / 60) + "分钟前";
		else if (between < 60 * 60 * 24)
			time = (between / 3600) + "小时";
		return time;
	}
	
	@SuppressLint("SimpleDateFormat")
	public static String getStandardTime(long publiccontime){
		// Formats in the device's default time zone as year, month, day, hour:minute.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");

		// The argument is in seconds, so it is scaled to the milliseconds that Date expects.
		Date date = new Date(publiccontime * 1000);
		String time=sdf.format(date);
		return time;
	}
	
	public static String getDate( long time) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日");

		// Unlike getStandardTime, this takes milliseconds and does no scaling.
		Date date = new Date(time);
		String showDate = sdf.format(date);
		return showDate;
	}

	public static void register(final String name, final int gender,
			final int schoolID, final String imei, final Handler handler) {
		// The location lookup is asynchronous. Nothing is sent until it reports back, whether or
		// not it got a fix.
		SnowLocation.getLocation(ContextUtil.getInstance(), new Handler() {
			public void handleMessage(android.os.Message msg) {
				// Falls back to the invalid-position coordinates when the location lookup does not
				// return SUCCESSFUL_POSITIONING, so registration still goes ahead without a fix.
				double longitude = SnowType.InvalidPosition.Longitude, latitude = SnowType.InvalidPosition.Latitude;
				if (msg.what == SnowLocation.SUCCESSFUL_POSITIONING) {
					BDLocation location = (BDLocation) msg.obj;

					longitude = location.getLongitude();
					latitude = location.getLatitude();
					// A successful fix is also cached on the application object for other code.
					ContextUtil.getInstance().location = location;
				}
				try {
                    // Device description sent to the server: model, SDK level and release string,
                    // separated by commas.
                    String device = android.os.Build.MODEL + ","+android.os.Build.VERSION.SDK+", android "+android.os.Build.VERSION.RELEASE;
					JSONObject args = new JSONObject();
					args.put("name", name);
					args.put("schoolID", schoolID);
					args.put("gender", gender);
					args.put("longitude", longitude);
					args.put("latitude", latitude);
					args.put("device", device);
					args.put("imei", imei);
					SnowNet.postHttps("loginservice.svc/registerAccount",
							args, new Handler() {
								@Override
								public void handleMessage(Message msg) {
									if (msg.what == 200) {
										try {
											JSONObject jo = (JSONObject) msg.obj;
											int userID = jo.getInt("UserID");
											int schoolID = jo.getInt("SchoolID");
											// The login account is the user ID as decimal text;
											// for example, 1024 becomes "1024".
											String account = "" + userID;
											String password = jo
													.getString("Password");
											String httpSessionID = jo.getString("HttpSessionID");
											// The remaining post count and last post time are kept
											// on the application object. Login sets the same two
											// fields.
											ContextUtil.getInstance().publishMissionCount = jo.getInt("RemainPostMissionCount");
											ContextUtil.getInstance().lastPostMissionTime = jo.getDouble("LastPostMissionTime");
											SnowUser.getInstance().setAcccount(account);
											SnowUser.getInstance().setPassword(password);
											SnowUser.getInstance().setUserID(userID);
											SnowDatabase.setUserID(userID);
											SnowUser.getInstance().setSchoolID(schoolID);
											// Persists the account, password, user ID and school
											// ID set just above.
											SnowUser.getInstance().saveUserData();
											HomeActivity.schoolID = schoolID;
											// Stores the session ID so later requests can carry
											// it.
											SnowNet.setSessionID(httpSessionID);
											// 保存一条系统欢迎消息
											getUserNameAndIcon("3", new Handler() {
												@Override
												public void handleMessage(
														Message msg) {
													// Runs only when getUserNameAndIcon for user "3"
													// replies with 200, from the cache or from a
													// successful fetch. Otherwise no welcome message is
													// saved. The reply's payload is not used; the
													// message text comes from a string resource.
													JSONObject jsonObject = new JSONObject();
													try {
														jsonObject.put(
																"content",
																ContextUtil.getInstance()
                                                                        .getString(
                                                                                R.string.welecome));
														jsonObject
																.put("NotificationType",
                                                                        "Welecome");
													} catch (JSONException e) {
														e.printStackTrace();
													}
													// The message gets a random UUID as its ID and a
													// timestamp in seconds. The account string is parsed
													// back to an int; it holds the numeric user ID set
													// above.
													SnowDatabase
															.insertChatMessage(
																	UUID.randomUUID()
																			.toString(),
                                                                    SnowType.ChatObjectType.USER,
                                                                    3,
                                                                    3,
																	Integer.parseInt(SnowUser.getInstance()
                                                                            .getAcccount()),
                                                                    SnowType.MessageType.NOTIFICATION,
																	jsonObject
																			.toString(),
																	System.currentTimeMillis() / 1000,
                                                                    1);
                                                    SnowUser.getInstance().saveUserData();
												}
											});
											// Here the notification service is started with extra
											// flag=1. Login starts it with no extra.
											ContextUtil.getInstance().startService(
													new Intent(ContextUtil.getInstance(),
															SnowNotificationService.class).putExtra("flag", 1));
										} catch (JSONException e) {
											e.printStackTrace();
											// Values read before the failing key stay stored, and
											// the welcome message and service start are skipped.
											msg.what = 0;
										}
									}
									// The caller's handler gets the server's code, or 0 when the
									// reply failed to parse.
									Message reply = Message.obtain();
									// Only the code is forwarded, and obj stays unset, so the
									// caller never sees the server reply.
									reply.what = msg.what;
									handler.sendMessage(reply);
								}
							}, false, true);
				} catch (Exception e) {
					// When an exception lands here, the caller's handler gets no message.
					e.printStackTrace();
				}
			};
		});
	}

	public static void login(final String name, final String password,
			final Handler handler, final boolean autoLogin) {
		// Built first but used only once the location callback below posts the login request.
		Handler loginHandler = new Handler() {

			@Override
			public void handleMessage(final Message msg) {
				if (msg.what == 200) {
					JSONObject jo = (JSONObject) msg.obj;
					// If a key is missing, the rest of the try block is skipped and 0, or the
					// values read so far, are still stored below.
					int userID = 0, schoolID = 0;
					try {
						userID = jo.getInt("UserID");
						SnowNet.setSessionID(jo.getString("HttpSessionID"));
						schoolID = jo.getInt("SchoolID");
						ContextUtil.getInstance().publishMissionCount = jo.getInt("RemainPostMissionCount");
						ContextUtil.getInstance().lastPostMissionTime = jo.getDouble("LastPostMissionTime");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					ContextUtil.getInstance().getSharedPreferences(
							userInfoSharedPreferences, Context.MODE_PRIVATE);
					
					SnowUser.getInstance().setAcccount(userID + "");
					// Stores the password the caller typed, whereas register stores the one the
					// server returns. saveUserData is not called here.
					SnowUser.getInstance().setPassword(password);
					SnowUser.getInstance().setUserID(userID);
					SnowUser.getInstance().setSchoolID(schoolID);
					HomeActivity.schoolID = schoolID;
					SnowDatabase.setUserID(userID);
					ContextUtil.getInstance()
							.startService(
									new Intent(ContextUtil.getInstance(),
											SnowNotificationService.class));

				}
				// Forwards both the code and the server's JSON object, unlike register, which
				// forwards only the code.
				Message message = handler.obtainMessage(msg.what, msg.obj);
				handler.sendMessage(message);
			}

		};
		SnowLocation.getLocation(ContextUtil.getInstance(), new Handler() {
			public void handleMessage(android.os.Message msg) {
				// Same fallback as in register: the invalid-position coordinates are used when no
				// fix arrives.
				double longitude = SnowType.InvalidPosition.Longitude, latitude = SnowType.InvalidPosition.Latitude;
				if (msg.what == SnowLocation.SUCCESSFUL_POSITIONING) {
					BDLocation location = (BDLocation) msg.obj;

					longitude = location.getLongitude();
					latitude = location.getLatitude();
					ContextUtil.getInstance().location = location;
				}
				JSONObject args = new JSONObject();
				try {
                    String device = android.os.Build.MODEL + ","+android.os.Build.VERSION.SDK+", android "+android.os.Build.VERSION.RELEASE;

					args.put("account", name);
					args.put("password", password);
					args.put("device", device);
					args.put("longitude", longitude);
					args.put("latitude", latitude);
					// autoLogin is sent as 1 or 0, and its negation is passed as the last
					// postHttps flag.
					if (autoLogin) {
						args.put("autoLogin", 1);
					} else {
						args.put("autoLogin", 0);
					}
					// The app's own versionCode is sent. A lookup failure here lands in the
					// generic catch.
					int versionCode = ContextUtil.getInstance()
							.getPackageManager()
							.getPackageInfo(
									ContextUtil.getInstance()
											.getPackageName(), 0).versionCode;
					args.put("version", versionCode);
					TelephonyManager tm = (TelephonyManager) ContextUtil.getInstance().getSystemService(
							Context.TELEPHONY_SERVICE);
					String imei;
					// getDeviceId can throw, for example without phone-state permission. Any such
					// failure goes to the generic catch below.
					imei = tm.getDeviceId();
					args.put("imei", imei);
					SnowNet.postHttps("loginservice.svc/login", args, loginHandler,
							false, !autoLogin);
				} catch (JSONException e) {
					// A JSONException is only logged, so the caller gets no message.
					e.printStackTrace();
				} catch (Exception e) {
					// Any other failure gives the caller code 700 with no payload, and no request
					// is sent.
					handler.sendEmptyMessage(700);
				}
			};
		});
	}

	@SuppressLint("SimpleDateFormat")
	static public String formatChatDate(double unixTime) {
		// unixTime is in seconds and its fractional part is dropped. Under 3 s it shows "just
		// now". A future time also lands there, because the difference is negative. From 3 to 59 s
		// it shows seconds, e.g. 45. Under an hour it shows minutes, e.g. 150/60 = 2.
		long curTime = System.currentTimeMillis();
		Date createDate = new Date((long) (unixTime * 1000));
		Date currentDate = new Date(curTime);
		long between = curTime / 1000 - (long) unixTime;
		if (between < 3)
			return ContextUtil.getInstance().getString(
					R.string.chat_time_just_now);
		else if (between < 60)
			return between
                    + ContextUtil.getInstance().getString(
                            R.string.chat_time_second);
		else if (between < 60 * 60)
			return between / 60
                    + ContextUtil.getInstance().getString(
                            R.string.chat_time_minute);
		else if (between < 60 * 60 * 24) {
			// getDay is the local day of the week. For a message from 23:00 read at 01:00, the gap
			// is 7200 s but the days differ, so the day string is shown instead of 2 hours.
			if (currentDate.getDay() != createDate.getDay())
				return ContextUtil.getInstance().getString(
						R.string.chat_time_day);
			else
				return "" + between / 3600
                        + ContextUtil.getInstance().getString(
                                R.string.chat_time_hour);
		} else if (createDate.getYear() == currentDate.getYear()) {
			// The date pattern comes from a string resource, so each locale can supply its own
			// layout.
			SimpleDateFormat sdf = new SimpleDateFormat(
                    ContextUtil.getInstance().getString(
							R.string.chat_time_month_day));
			return sdf.format(createDate);
		} else {
			SimpleDateFormat sdf = new SimpleDateFormat(
                    ContextUtil.getInstance().getString(
							R.string.chat_time_year_day));
			return sdf.format(createDate);
		}
	}

	@SuppressLint("SimpleDateFormat")
	static public String formatDate(double unixTime) {
		// Same algorithm as formatChatDate, but with the mission-publish string resources.
		long curTime = System.currentTimeMillis();
		Date createDate = new Date((long) (unixTime * 1000));
		Date currentDate = new Date(curTime);
		long between = curTime / 1000 - (long) unixTime;
		if (between < 3)
			return ContextUtil.getInstance().getString(
					R.string.publish_mission_time_just_now);
		else if (between < 60)
			return between
                    + ContextUtil.getInstance().getString(
                            R.string.publish_mission_time_second);
		else if (between < 60 * 60)
			return between
                    / 60
                    + ContextUtil.getInstance().getString(
                            R.string.publish_mission_time_minute);
		else if (between < 60 * 60 * 24) {
			// Same weekday comparison as in formatChatDate: it can show the day string for gaps
			// under 24 hours.
			if (currentDate.getDay() != createDate.getDay())
				return ContextUtil.getInstance().getString(
						R.string.publish_mission_time_day);
			else
				return ""
                        + between
                        / 3600
                        + ContextUtil.getInstance().getString(
                                R.string.publish_mission_time_hour);
		} else if (createDate.getYear() == currentDate.getYear()) {
			SimpleDateFormat sdf = new SimpleDateFormat(
                    ContextUtil
                            .getInstance()
                            .getString(R.string.publish_mission_time_month_day));
			return sdf.format(createDate);
		} else {
			SimpleDateFormat sdf = new SimpleDateFormat(
                    ContextUtil.getInstance().getString(
                            R.string.publish_mission_time_year_day));
			return sdf.format(createDate);
		}
	}
	
	static public String formatExpireTime(double unixTime) {
		String time="";
		long curTime = System.currentTimeMillis();
		Date createDate = new Date((long) (unixTime * 1000));
		Date currentDate = new Date(curTime);
		// Counts seconds remaining until unixTime, which is the reverse of formatDate.
		long between = (long) unixTime- curTime / 1000;
		// At or past expiry, the absolute expiry date is shown using the pattern from the
		// resource.
		if (between <= 0)
			time=new SimpleDateFormat(ContextUtil.getInstance().getString(R.string.vote_expire_time)).format(createDate);
		else if (between < 60)
			time= between
                    + ContextUtil.getInstance().getString(
                            R.string.vote_expire_time_second);
		else if (between < 60 * 60)
			time= between
                    / 60
                    + ContextUtil.getInstance().getString(
                            R.string.vote_expire_time_minute);
		else if (between < 60 * 60 * 24) {
				// Between one and 24 hours, whole hours are shown; for example, 7300 s gives 2.
				time= "" 
                        + between
                        / 3600
                        + ContextUtil.getInstance().getString(
                                R.string.vote_expire_time_hour);
		} else{
			// 距离明天零点的秒数
			int nextDayBegin=(23-currentDate.getHours())*60*60+(59-currentDate.getMinutes())*60+60-currentDate.getSeconds();
			// Counts calendar days. At 22:00:00, nextDayBegin = 3600 + 59*60 + 60 = 7200. With
			// between = 100000, (100000 - 7200) / 86400 = 1, and adding 1 gives 2 days.
			long day=(between-nextDayBegin)/(24*60*60)+1;
			time= day +ContextUtil.getInstance().getString(
                    R.string.vote_expire_time_day);
		}
		return time;
	}

	public static void getUserNameAndIcon(final String userID,
			final Handler handler) {
		// Checks the local cache first. A hit answers at once with 200 and the stored value.
		NameAndIcon nameAndIcon = SnowDatabase.queryUserIcon(userID);
		if (nameAndIcon == null) {
			try {
				// On a cache miss, the name and icon are fetched from the server.
				SnowNet.postHttp(
						"userservice.svc/getUserNameAndIcon",
						new JSONObject().put("userID", userID),
						new Handler() {

							@Override
							public void handleMessage(Message msg) {
								Log.i("SnowUtil", "" + msg.obj);
								Log.i("SnowUtil", msg.what + "");
								// Only a 200 reply reaches the caller. Any other code leaves the
								// caller's handler without a message.
								if (msg.what == 200)
								{
									JSONObject jsonObject = ((JSONObject) msg.obj);
									NameAndIcon nameAndIcon = new NameAndIcon();
									// A missing field stops parsing there. Fields after it keep
									// their defaults but are still saved and sent.
									try {
										nameAndIcon.gender = jsonObject.getInt("Gender");
										nameAndIcon.icon = jsonObject.getString("Icon");
										Log.i("SnowUtil", "icon: "+nameAndIcon.icon);
										nameAndIcon.name = jsonObject.getString("Name");
									} catch (Exception e) {
										e.printStackTrace();
									}
									nameAndIcon.ownerID = userID + "";
									// Saving the result makes the next call for this user a cache
									// hit.
									SnowDatabase.saveUserIcon(userID,
										nameAndIcon.name,
										nameAndIcon.icon,nameAndIcon.gender);
									handler.sendMessage(handler.obtainMessage(
                                            200, nameAndIcon));
								}
							}
						}, false, false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			handler.sendMessage(handler.obtainMessage(200, nameAndIcon));
		}
	}

	public static void loadNotificationImageAndShow(final String imageID,
			final Notification notification,
			final NotificationManager notificationManager) {
		Log.i("SnowUtil", "imageID:" + imageID);
		try {
			// Reads the framework's internal "icon" view ID by reflection. setImageViewBitmap uses
			// it on the content view. If the lookup fails, the outer catch logs and nothing is
			// posted.
			Field field = Class.forName("com.android.internal.R$id").getField(
					"icon");
			field.setAccessible(true);
			final int iconId = field.getInt(null);

			// A null or empty imageID shows the bundled drawable instead.
			if (imageID == null || "".equals(imageID)) {
				Bitmap bitmap = BitmapFactory.decodeResource(
                        ContextUtil.getInstance().getResources(),
                                R.drawable.ic_rmb);
				notification.contentView.setImageViewBitmap(iconId, bitmap);
				// Every call posts under notification ID 1, so each one replaces the previous one.
				notificationManager.notify(1, notification);
				return;
			}

			// Variant 1 is used for the cache check, for the save below, and as the "-1" suffix in
			// the download path.
			if (SnowMediaUtil.pictureExists(imageID, 1)) {
				byte[] buf = SnowMediaUtil.getPicture(imageID,
                        1);
				Bitmap bmp = BitmapFactory.decodeByteArray(buf, 0, buf.length);
				notification.contentView.setImageViewBitmap(iconId, bmp);
				notificationManager.notify(1, notification);
			} else {
				// On a 200 reply, the downloaded bytes are decoded, cached and shown. Any other
				// code leaves the notification unposted.
				Handler handler = new Handler() {
					public void handleMessage(android.os.Message msg) {
						Log.i("SnowUtil", "msg.what:" + msg.what);
						if (msg.what == 200) {
							try {
								byte[] buf = (byte[]) msg.obj;
								Bitmap bmp = BitmapFactory.decodeByteArray(buf,
										0, buf.length);
								SnowMediaUtil.savePicture(imageID, buf,
                                        1);
								notification.contentView.setImageViewBitmap(
										iconId, bmp);
								notificationManager.notify(1, notification);
							} catch (Exception e) {
								Log.d("SnowUtil", e.getMessage());
							}
						}
					}
				};
				try {
					// A failed download request is swallowed here, and no notification is posted.
					SnowNet.getHttp("/downloadservice.svc/downloadpicture/"
							+ imageID + "-1", handler,
							true, false);
				} catch (Exception e) {

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static double getDistatce(double lat1, double lat2, double lon1,
			double lon2) {
		final int R = 6371; // Radius of the earth
		// Haversine formula. Note the argument order: both latitudes first, then both longitudes.
		// With R = 6371 the result is in kilometres. For example, lat 0,0 and lon 0,1 gives about
		// 111.19 km.
		Double latDistance = (lat2 - lat1) * Math.PI / 180;
		Double lonDistance = (lon2 - lon1) * Math.PI / 180;
		Double a = Math.sin(latDistance / 2) * Math.sin(latDistance / 2)
				+ Math.cos((lat1 * Math.PI) / 180)
				* Math.cos((lat2 * Math.PI) / 180)
				* Math.sin(lonDistance / 2) * Math.sin(lonDistance / 2);
		Double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
		double distance = R * c;
		return distance;
	}

	/**
	 * birthDate is in milliseconds. Calendar uses the device's default time zone.
	 */
	public static int calcAge(long birthDate) {
		Calendar cal = Calendar.getInstance();
		int y, m, d, this_y, this_m, this_d;

		// 获取当前年月日
		this_y = cal.get(Calendar.YEAR);
		// MONTH is zero-based for both dates, so the comparison still holds.
		this_m = cal.get(Calendar.MONTH);
		this_d = cal.get(Calendar.DAY_OF_MONTH);

		// 获取生日年月日
		cal.setTimeInMillis(birthDate);
		y = cal.get(Calendar.YEAR);
		m = cal.get(Calendar.MONTH);
		d = cal.get(Calendar.DAY_OF_MONTH);
		// 计算年份之差
		int age = this_y - y;
		// 当前月份与生日月份进行比较，如果当前月份小于生日月份，则实际年份应减1
		if (this_m < m) {
			// Example: a year difference of 24, the same month, and today's day 19 before a
			// birthday on day 20 gives 23.
			age -= 1;
		} else if (this_m == m) {
			// 月份相等的情况下，再比较日子，如果当前日子小于生日日子，则实际年份也应减1
			if (this_d < d) {
				age -= 1;
			}
		}

		return age;
	}

	public static void getUserDetail(int userID, final Handler handler) {
		// The user ID goes in the path, and the request body is an empty JSON object.
		String url = String.format("userservice.svc/getUserDetail/%d", userID);
        try {
            // The last postHttps flag is true only when fetching another user's profile. Non-200
            // replies are ignored, and the handler gets no message.
            SnowNet.postHttp(url, new JSONObject(), new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == 200) {
                        // Simple fields map straight onto UserDetail. Images are parsed separately
                        // into PhotoAlbum objects.
                        UserDetail data = SimpleJsonUtil
                                .jsonObjectToObject(
                                        ((JSONObject) msg.obj),
                                        UserDetail.class);
                        JSONArray ja = ((JSONObject) msg.obj).optJSONArray("Images");
                        if(ja != null){
                        	List<PhotoAlbum> albums = new ArrayList<PhotoAlbum>();
                        	// Elements that fail to parse are skipped and the rest are kept.
                        	for (int i = 0; i< ja.length(); i++) {
								try {
									albums.add(new PhotoAlbum(ja.getJSONObject(i).toString()));
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
                        	data.Images = albums;
                        }
                        // The database is updated before the caller is told. A null handler makes
                        // this a cache refresh only.
                        SnowDatabase.updateUserDetail(data);
                        if (handler != null) {
                        	Message message = Message.obtain();
                        	message.what = 200;
                        	message.obj = data;
							handler.sendMessage(message);
						}
                    }
                }
            }, false, (SnowUser.getInstance().getUserID() == userID) ? false:true);
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
	
	public static void displayHintTips(int errorCode, List<String> values){
		// The template is looked up by error code. If there is none, nothing is shown.
		String resValue = SnowDatabase.getHintTips(errorCode);
		if (resValue != null) {
			String tips = null;
			// At most three values fill the template; with four or more, only the first three are
			// used.
			switch (values.size()) {
			case 0:
				tips = resValue;
				break;
			case 1:
				tips = String.format(resValue, values.get(0));
				break;
			case 2:
				tips = String.format(resValue, values.get(0), values.get(1));
				break;

			default:
				tips = String.format(resValue, values.get(0), values.get(1),values.get(2));
				break;
			}
			Toast toast = Toast.makeText(ContextUtil.getInstance(), tips, Toast.LENGTH_SHORT);
			toast.setMargin(0,0.5f);
			// 自定义一个Toast,左、上两个参数(偏移量)
			toast.show();
		}
	}
	
	public static void showTips(Context context, String tips) {
		Toast toast = Toast.makeText(context,tips,Toast.LENGTH_SHORT);
		toast.setMargin(0, 0.5f);//自定义一个Toast,左、上两个参数(偏移量)
		toast.show();
	}
	
	/**
	 * Same as the String overload, but takes a string resource ID.
	 */
	public static void showTips(Context context, int resID) {
		Toast toast = Toast.makeText(context,resID,Toast.LENGTH_SHORT);
		toast.setMargin(0, 0.5f);//自定义一个Toast,左、上两个参数(偏移量)
		toast.show();
	}
	
	public static final int getStatusBarHeight(Context c) {  
        int statusBarHeight = 0;  
        try {  
            // Reads the framework's internal status_bar_height resource ID by reflection and
            // converts it to pixels. Any failure returns 0.
            Class<?> clazz = Class.forName("com.android.internal.R$dimen");  
            // The instance exists only to pass to Field.get; a static field ignores it.
            Object object = clazz.newInstance();  
            int height = Integer.parseInt(clazz.getField("status_bar_height")  
                    .get(object).toString());  
            statusBarHeight =  c.getResources().getDimensionPixelSize(height);  
        } catch (Exception e) {  
            e.printStackTrace();  
        }   
        return statusBarHeight;  
    } 
}
