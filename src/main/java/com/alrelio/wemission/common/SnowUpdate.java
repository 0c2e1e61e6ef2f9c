/*
 * Checks the server's configuration list on a background thread and brings local reference tables
 * up to date. update starts a thread running run, which reads key/value entries, compares each
 * table's remote version with the highest version stored in SnowDatabase, and downloads newer rows
 * through the matching update method. run also stores a posting limit and detects a newer app
 * build. If a handler was given, run then posts one message whose obj is a Version describing that
 * build, or null. The static first-run helpers compare the installed version code with the one
 * saved in SnowUser.
 */
package com.alrelio.wemission.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;

import com.alrelio.wemission.protocol.Version;
import com.alrelio.wemission.protocol.school.HintTips;
import com.alrelio.wemission.protocol.school.Province;
import com.alrelio.wemission.protocol.school.RefreshTips;
import com.alrelio.wemission.protocol.school.School;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * 静默检查服务器数据的更新，包括地区信息更新。
 * 如果有更新，请求更新过程
 * </p>
 * <p>
 * 系统级别服务，非功能服务，负责数据的更新和检测
 * </p>
 */
public class SnowUpdate implements Runnable {
	/**
	 * 更新，保持缓存数据 
	 * @param handler 传回的是一个Version 对象，因为软件的更新一定是需要版本处理的。
	 */
	public SnowUpdate(Handler handler) {
		super();
		this.handler = handler;
	}

	/**
	 * Receives the result message from run; when null, run finishes without posting anything.
	 */
	private Handler handler = null;
	private final static String VERSION = "version"; //用于设置软件是否第一次运行。

	/**
	 * Returns true when the installed version code is greater than the one last saved in SnowUser,
	 * for example installed 12 against saved 11; an equal or lower code, or any exception while
	 * reading package info, gives false. It records nothing, so it keeps returning true until
	 * setSoftwareFirstRun is called.
	 */
	public static boolean softwareFirstRun() {
		boolean firstRun = false;
		Context context = ContextUtil.getInstance();
	    context.getSharedPreferences(VERSION, 0);
	    int versionCode = 0;
	    try {
			versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
			if (versionCode > SnowUser.getInstance().getSoftware()) {
				firstRun =  true;
			} else {
				firstRun = false;
			}
		} catch (Exception e) { e.printStackTrace();  }
		return firstRun;
	}
	
	/**
	 * Stores the installed version code in SnowUser and saves it, so a following softwareFirstRun
	 * call returns false for this build; if the package lookup fails, nothing is saved.
	 */
	public static void setSoftwareFirstRun()
	{
	    Context context = ContextUtil.getInstance();
	    int versionCode = 0;
	    try {
			versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
			SnowUser.getInstance().setSoftware(versionCode);
			SnowUser.getInstance().saveUserData();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
	
   /**
   *.............................静态接口............................
   */
	public static void update(Handler handler) {
		SnowUpdate snow = new SnowUpdate(handler);
		Thread thread = new Thread(snow);
		thread.start();
	}

	@Override
	public void run() {
		Version version = null;
		try {
			SnowNet net = new SnowNet("ResourceService.svc/getConfig", "GET", (byte[]) null, null,
					false, false, false, false);
			// Only a message whose what is 200 is processed; its obj is then cast to a JSONArray
			// of objects that each carry key and value strings.
			Message message = net.send();
			
			if(message.what == 200)
			{
				Context context = ContextUtil.getInstance();
				JSONArray jsona = (JSONArray) message.obj;
				for (int i = 0; i < jsona.length(); i++) {
					JSONObject object = null;
					// A JSONException skips only this entry, but a non-numeric value makes
					// parseInt throw NumberFormatException, which reaches the outer catch and ends
					// the whole loop.
					try {
						object = (JSONObject) jsona.get(i);
						String key = object.getString("key");
						String value = object.getString("value");
						
						if( key.equals("school") ) {
							int localVersion = SnowDatabase.maxSchoolVersion();
							int remote = Integer.parseInt(value);
							// a full page of 200 leaves more schools to fetch from the new version
							while(localVersion < remote && !updateSchool(localVersion) && SnowDatabase.maxSchoolVersion() > localVersion) {
								localVersion = SnowDatabase.maxSchoolVersion();
							}
						} else if (key.equals("province")) {
							int localVersion = SnowDatabase.maxProvinceVersion();
							int remote = Integer.parseInt(value);
							// Unlike schools, provinces, refresh tips and hint tips are fetched in
							// a single request, and the returned flag is ignored.
							if(localVersion < remote) {
								updateProvince(localVersion);
							}
						} else if (key.equals("refreshTips")) {
							int localVersion = SnowDatabase.maxRefreshTipsVersion();
							int remote = Integer.parseInt(value);
							if(localVersion < remote) {
								updateRefreshTips(localVersion);
							}
						} else if (key.equals("hintTips")) {
							int localVersion = SnowDatabase.maxHitTipsVersion();
							int remote = Integer.parseInt(value);
							if(localVersion < remote) {
								updateHintTips(localVersion);
							}
						} else if (key.equals("android")) {
							int remote = Integer.parseInt(value);
							// A newer build is reported only when the remote code exceeds the
							// installed version code; url, versionName, size, forceVersion and
							// desc are read from the same entry, and a missing one throws
							// JSONException, which skips the rest of this entry.
							if(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode < remote) {
								version = new Version();
								version.versionCode = remote;
								version.url = object.getString("url");
								version.versionName = object.getString("versionName");
								version.size = object.getInt("size");
								version.forceVersion = object.getInt("forceVersion");
								version.whatsNews = object.getString("desc");
							}
						} else if(key.equals("DailyPostMaxCount")) {
							int remote = Integer.parseInt(value);
							// Set only on SnowUser's in-memory profile; it reaches storage when
							// saveUserData runs later.
							SnowUser.getInstance().setDailyPostMaxCount(remote);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e)  { e.printStackTrace();  }
		
		// version stays null when no newer build was found or a step failed, so a null obj means
		// no update was reported.
		if (handler != null) {
			Message message = Message.obtain();
			message.obj = version;
			handler.sendMessage(message);
		}
	}
	
	/**
	 * Requests school rows newer than maxVersion and saves them, returning true only for a 200
	 * reply with fewer than 200 rows, which is the last page. A full page, any other result or any
	 * exception returns false, and run tells these apart by checking whether the stored maximum
	 * version advanced.
	 */
	private boolean updateSchool(int maxVersion) {
		boolean ok = false;
		try {
			SnowNet post = new SnowNet("resourceservice.svc/getSchoolListByVersion/" + maxVersion, "POST", new JSONObject(),
					null, false, false, false, false);
			Message message = post.send();
			if (message.what == 200) {
				JSONArray jsonarray = (JSONArray) message.obj;
				ArrayList< School > lists = (ArrayList) SimpleJsonUtil.jsonArrayToList(jsonarray, School.class);
				SnowDatabase.saveSchool(lists);
				if(jsonarray.length() < 200) {
					ok = true;
				}
			}
		}  catch (Exception e)  { e.printStackTrace(); }
		return ok;
	}
	
	/**
	 * Same request-and-save pattern as updateSchool but without paging: any 200 reply is saved and
	 * returns true.
	 */
	private boolean updateProvince(int maxVersion) {
		boolean ok = false;
		try {  
			SnowNet post = new SnowNet("resourceservice.svc/getProvinceByVersion/" + maxVersion, "POST", new JSONObject(),
					null, false, false, false, false);
			Message message = post.send();
			if (message.what == 200) {
				JSONArray jsonarray = (JSONArray) message.obj;
				ArrayList<Province> lists = (ArrayList) SimpleJsonUtil.jsonArrayToList(jsonarray, Province.class);
				SnowDatabase.saveProvince(lists);
				ok = true;
			}
		}  catch (Exception e)  { e.printStackTrace(); }
		return ok;
	}
	
	private boolean updateRefreshTips(int maxVersion) {
		boolean ok = false;
		try {
			SnowNet post = new SnowNet("resourceservice.svc/getRefreshTipsByVersion/" + maxVersion, "POST", new JSONObject(),
					null, false, false, false, false);
			Message message = post.send();
			if (message.what == 200) {
				JSONArray jsonarray = (JSONArray) message.obj;
				ArrayList<RefreshTips> lists = (ArrayList) SimpleJsonUtil.jsonArrayToList(jsonarray, RefreshTips.class);
				SnowDatabase.saveRefreshTips(lists);
				ok = true;
			}
		}  catch (Exception e)  { e.printStackTrace(); }
		return ok;
	}
	
	private boolean updateHintTips(int maxVersion) {
		boolean ok = false;
		try {
			SnowNet post = new SnowNet("ResourceService.svc/getHintTipsListByVersion/" + maxVersion, "POST", new JSONObject(),
					null, false, false, false, false);
			Message message = post.send();
			if (message.what == 200) {
				JSONArray jsonarray = (JSONArray) message.obj;
				ArrayList<HintTips> lists = (ArrayList) SimpleJsonUtil.jsonArrayToList(jsonarray, HintTips.class);
				SnowDatabase.saveHintTips(lists);
				ok = true;
			}
		}  catch (Exception e)  { e.printStackTrace(); }
		return ok;
	}
}
