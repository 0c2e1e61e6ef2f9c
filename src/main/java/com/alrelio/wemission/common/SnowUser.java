/*
 * Holds the signed-in account as one process-wide instance, combining credentials kept in a small
 * JSON file in the app's private files directory with a profile record kept in SnowDatabase.
 * getInstance creates the instance and loads both on first use, and a missing file leaves empty
 * credentials and user id 0. Most accessors read and write the profile object directly. Changes
 * persist only when saveUserData writes the file and updates the database record.
 */
package com.alrelio.wemission.common;

import android.os.Environment;

import com.alrelio.wemission.protocol.PhotoAlbum;
import com.alrelio.wemission.protocol.UserDetail;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户账号管理系统
 */
public class SnowUser {
	//账号数据
	private static final String UserData = "UserData"; 
	private static SnowUser instance = null;
	private	String account;
	private String name;
	private String password;
	private int userID;
	private int	software; //记录用户当前使用的版本号，用于测试上次软件被覆盖安装后的使用。

	//用户数据
	private UserDetail user;
	
	private SnowUser()
	{
	}
	
	/**
	 * These profile accessors act on user, which loadUserData always leaves non-null; setting a
	 * value persists nothing until saveUserData runs.
	 */
	public int getDynamicCount() {
		return user.DynamicCount;
	}
	public void setDynamicCount(int dynamicCount) {
		this.user.DynamicCount = dynamicCount;
	}
	public String getRecentlyDynamicContent() {
		return user.RecentlyDynamicContent;
	}
	public void setRecentlyDynamicContent(String recentlyDynamicContent) {
		this.user.RecentlyDynamicContent = recentlyDynamicContent;
	}
	public int getRecentlyDynamicType() {
		return user.RecentlyDynamicType;
	}
	public void setRecentlyDynamicType(int recentlyDynamicType) {
		this.user.RecentlyDynamicType = recentlyDynamicType;
	}
	public double getRecentlyDynamicTime() {
		return user.RecentlyDynamicTime;
	}
	public void setRecentlyDynamicTime(double recentlyDynamicTime) {
		this.user.RecentlyDynamicTime = recentlyDynamicTime;
	}
	public List<PhotoAlbum> getImages() {
		return user.Images;
	}
	public void setImages(List<PhotoAlbum> images) {
		this.user.Images = images;
	}
	public int getImageCount() {
		return user.ImageCount;
	}
	public void setImageCount(int imageCount) {
		this.user.ImageCount = imageCount;
	}

	/**
	 * The first call reads the file and the database on the calling thread; later calls return the
	 * same object without reloading.
	 */
	public static SnowUser getInstance() {
		if (instance == null) {
			instance = new SnowUser();
			instance.loadUserData();
		}
		return instance; 
	}
	
	/**
	 * 读取用户数据
	 */
	public void loadUserData()
	{
		// createAccountFile has to run first so that accountPath is set before the existence check
		// and the read.
		createAccountFile();
		File legacyPath = legacyAccountFile();
		// Migration happens only when the private file is absent and an old copy exists on mounted
		// external storage; legacyAccountFile returns null otherwise.
		boolean migrate = !accountPath.exists() && legacyPath != null && legacyPath.exists();
		//create FileInputStream
		FileInputStream fis = null;
		try { 
			// With no private file and no legacy copy, this open throws FileNotFoundException,
			// which is handled below by blanking the credentials.
			fis = new FileInputStream(migrate ? legacyPath : accountPath);
			// The buffer is sized to the whole file and readFully fills it, so the file content is
			// parsed as one UTF-8 JSON object.
			byte buffer[] = new byte[(int) (migrate ? legacyPath : accountPath).length()];
			new DataInputStream(fis).readFully(buffer);
			String srting = new String(buffer,"utf-8");
			JSONObject jo = new JSONObject(srting);
			fis.close();
			// optString and optInt give an empty string or 0 for absent keys, so a file with only
			// some keys still loads.
			this.account = jo.optString("1111");
			this.name = jo.optString("2222");
			this.password = jo.optString("3333");
			this.userID = jo.optInt("4444");
			this.software = jo.optInt("software");
			// The old copy is deleted only after writeAccountFile succeeds; if writing throws, the
			// catch below skips the delete.
			if (migrate) {
				writeAccountFile();
				legacyPath.delete();
			}
		} catch (FileNotFoundException e) {
			// software is not reset here, so on a fresh install it stays 0 and
			// SnowUpdate.softwareFirstRun reports a first run.
			this.name="";
			this.account="";
			this.password="";
			this.userID=0;
			e.printStackTrace();
		} catch (IOException e) {
			// Read or parse failures leave the fields as they were, which on a first load means
			// null strings and 0.
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// When the database has no record for this id, a new UserDetail with the same id is
		// created in memory only; otherwise the database is given this user's id.
		user = SnowDatabase.getUserDetail(this.userID);
		if (user == null)
		{
			user = new UserDetail();
			user.UserID = this.userID;
		}else{
			SnowDatabase.setUserID(user.UserID);
		}
	}
	
	//保存用户数据
	private File appPath;
	/**
	 * Resolved once by createAccountFile and reused by every later read and write.
	 */
	private File accountPath;
	
	private void createAccountFile(){
		//create file
		if(appPath == null){
			appPath = ContextUtil.getInstance().getFilesDir();
		}
		if(accountPath == null) {
			accountPath = new File(appPath, "wwwwww");
		}
	}
	
	private File legacyAccountFile() {
		// Returns null when external storage is not mounted, which turns off migration in
		// loadUserData.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return null;
		}
		return new File(new File(Environment.getExternalStorageDirectory(), "weMission"), "wwwwww");
	}
	
	/**
	 * Writes the five credential fields under the same keys loadUserData reads and replaces the
	 * file's whole content; the stream is closed even if the write fails, and errors go to the
	 * caller.
	 */
	private void writeAccountFile() throws JSONException, IOException {
		JSONObject object = new JSONObject();
		object.put("1111", this.account );
		object.put("2222", this.name );
		object.put("3333", this.password );
		object.put("4444", this.userID );
		object.put("software", this.software );
		byte[] buffer = object.toString().getBytes("utf-8");
		
		FileOutputStream fs = new FileOutputStream(accountPath);
		try {
			fs.write(buffer,0,buffer.length);
		} finally {
			fs.close();
		}
	}
	
	/**
	 * File errors are only printed, and the profile update in SnowDatabase runs regardless.
	 */
	public void saveUserData() {
		createAccountFile();
		try {
			writeAccountFile();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		SnowDatabase.updateUserDetail(user);
	}
	
	//Get & Set
	public int getSoftware() {
		return software;
	}

	public void setSoftware(int software) {
		this.software = software;
	}


	public  int getUserID() {
		return userID;
	}

	public  void setUserID(int userID) {
		this.userID = userID;
	}

	public  String getAcccount() {
		return account;
	}

	public  void setAcccount(String acccount) {
		this.account = acccount;
	}

	public  String getPassword() {
		return password;
	}

	public  void setPassword(String password) {
		this.password = password;
	}
	
	/**
	 * Returns the profile's name from user, not the name field read from the account file; setName
	 * likewise changes only the profile.
	 */
	public String getName() {
		return user.Name;
	}
	
	public void setName(String name) {
		this.user.Name = name;
	}

	public int getGender() {
		return user.Gender;
	}

	public void setGender(int gender) {
		this.user.Gender = gender;
	}

	public String getIcon() {
		return user.Icon;
	}

	public void setIcon(String icon) {
		this.user.Icon = icon;
	}

	public String getPersonalWords() {
		return user.PersonalWords;
	}

	public void setPersonalWords(String personalWords) {
		this.user.PersonalWords = personalWords;
	}

	public String getProfession() {
		return user.Profession;
	}

	public void setProfession(String profession) {
		this.user.Profession = profession;
	}

	public int getSchoolID() {
		return user.SchoolID;
	}

	public void setSchoolID(int schoolID) {
		this.user.SchoolID = schoolID;
	}

	public int getProvinceID() {
		return user.ProvinceID;
	}

	public void setProvinceID(int provinceID) {
		this.user.ProvinceID = provinceID;
	}

	public long getBirthday() {
		return user.Birthday;
	}

	public void setBirthday(long birthday) {
		this.user.Birthday = birthday;
	}

	public int getPasswordSet() {
		return user.PasswordSet;
	}

	public void setPasswordSet(int passwordSet) {
		this.user.PasswordSet = passwordSet;
	}

	public String getDescription() {
		return user.Description;
	}

	public void setDescription(String description) {
		this.user.Description = description;
	}

	public int getAcceptedMissionCount() {
		return user.AcceptedMissionCount;
	}

	public void setAcceptedMissionCount(int acceptedMissionCount) {
		this.user.AcceptedMissionCount = acceptedMissionCount;
	}

	public int getPublishedMissionCount() {
		return user.PublishedMissionCount;
	}

	public void setPublishedMissionCount(int publishedMissionCount) {
		this.user.PublishedMissionCount = publishedMissionCount;
	}

	public int getPendingMissionCount() {
		return user.PendingMissionCount;
	}

	public void setPendingMissionCount(int pendingMissionCount) {
		this.user.PendingMissionCount = pendingMissionCount;
	}

	public int getMissionVoteCount() {
		return user.MissionVoteCount;
	}

	public void setMissionVoteCount(int missionVoteCount) {
		this.user.MissionVoteCount = missionVoteCount;
	}

	public String getEmail() {
		return user.Email;
	}

	public void setEmail(String email) {
		this.user.Email = email;
	}

	public int getEmailStatus() {
		return user.EmailStatus;
	}

	public void setEmailStatus(int emailStatus) {
		this.user.EmailStatus = emailStatus;
	}
	
	public String getHobbies() {
		return this.user.Hobbies;
	}
	
	public void setHobbies(String hobbies) {
		this.user.Hobbies = hobbies;
	}

	/**
	 * Backed by the profile's DailyPostMissionCount field; SnowUpdate.run sets it from the
	 * server's DailyPostMaxCount entry.
	 */
	public int getDailyPostMaxCount() {
		return this.user.DailyPostMissionCount;
	}
	
	public void setDailyPostMaxCount(int dailyPostMaxCount) {
		this.user.DailyPostMissionCount = dailyPostMaxCount;
	}
}
