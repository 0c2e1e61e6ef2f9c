/*
 * Keeps two static SQLite databases for the app. The first is a per-user store of missions, chat
 * messages, cached user icons, likes and serialized user details; the second is a config store of
 * schools, provinces, refresh tips and error hints. openSnowDatabase has to run before the query
 * and save methods, because they all read the static userDB or configDB handles it assigns. On
 * first run it copies a bundled config database out of the app assets before the config helper
 * opens it. The user set with setUserID scopes most message, mission and detail rows, and the
 * config tables are refreshed from versioned server lists saved with replace inside one
 * transaction per list.
 */
package com.alrelio.wemission.common;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.alrelio.wemission.message.MessageItem;
import com.alrelio.wemission.message.NotificationContent;
import com.alrelio.wemission.message.chat.ChatMsgItem;
import com.alrelio.wemission.protocol.MissionItem;
import com.alrelio.wemission.protocol.PhotoAlbum;
import com.alrelio.wemission.protocol.UserDetail;
import com.alrelio.wemission.protocol.school.HintTips;
import com.alrelio.wemission.protocol.school.Province;
import com.alrelio.wemission.protocol.school.RefreshTips;
import com.alrelio.wemission.protocol.school.School;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member except deleteDatGabase is static, so the shared handles and current user are
 * process-wide and are set up once for all callers.
 */
public class SnowDatabase {
	/**
	 * Shared generator used only by randomRefreshTips to pick a row offset.
	 */
	private static final Random RANDOM = new Random();
	private static final String DATABASE_NAME = "snow.db";
	private static final String SCHOOL_DATABASE = "config.db";
	/**
	 * Raising this number makes SnowHelper.onUpgrade run on existing snow.db files; a version 1
	 * file gains the user_2 table on its way to 2.
	 */
	private static final int DB_VERSION = 2;
	private static final int CONFIG_DB_VERSION = 1;
	/**
	 * Current user stamped into inserted rows and bound into most message filters; it stays 0
	 * until setUserID is called.
	 */
	private static int userID;
	private static SQLiteDatabase userDB = null;
	private static SQLiteDatabase configDB = null;
	private static SnowHelper dbHelper = null;
	private static ConfigHelper configHelper = null;
	/**
	 * Guards openSnowDatabase so the asset copy and helper opening happen once per process;
	 * nothing in this class sets it back to false.
	 */
	private static boolean opened = false;
	
	public static void setUserID(int userID){
		SnowDatabase.userID = userID;
	}
	
	/**
	 * Deletes both database files through the context and reports true whatever deleteDatabase
	 * returns; the static handles and the opened flag are left as they were.
	 */
	public boolean deleteDatGabase(Context context){
		context.deleteDatabase(DATABASE_NAME);
		context.deleteDatabase(SCHOOL_DATABASE);
		return true;
	}
	
	/**
	 * The parameter userID shadows the static field, so callers can check any user; the result is
	 * true when at least one row matches the (id, userID) pair.
	 */
	public static boolean liked(int userID, String id){
		SQLiteDatabase db = userDB;
		Cursor cursor = db.rawQuery("select * from snow_like where id = ? and userID = ?", new String[]{id,userID + ""});
		boolean flag = cursor.moveToNext();
		return flag;
	}
	
	public static void setLiked(int userID, String id){
		ContentValues cv = new ContentValues();
		cv.put("id", id);
		cv.put("userID", userID);
		// Because (id, userID) is the primary key, replace keeps a single row however many times
		// the same pair is saved; the returned row id, or -1 on failure, is only logged.
		long resault = userDB.replace("snow_like", null, cv);
		Log.i("SnowDataBase",resault+"");
	}
	
	/**
	 * Must run before any method that reads userDB or configDB, since those handles stay null
	 * until the helpers are opened here.
	 */
	@SuppressLint("SdCardPath") public static void openSnowDatabase() {
		if(opened==false){
			try {
				// on first run, copy the bundled config database out of the assets
				String path = "/data/data/"+ContextUtil.getInstance().getPackageName()+"/databases";
				File dir = new File(path);
				dir.mkdirs();
				File file = new File(dir,SCHOOL_DATABASE);
				// The copy happens only when the file is absent; an existing file is opened as it
				// is, whatever its contents.
				if(file.exists() == false){
					file.createNewFile();
					InputStream in = ContextUtil.getInstance().getAssets().open(SCHOOL_DATABASE);
					OutputStream out = new FileOutputStream(file);
					// Streams the asset in 1024-byte chunks until read returns 0 or -1, writing
					// only the len bytes actually read each time.
					byte [] buf = new byte[1024];
					int len = 0;				
					while((len = in.read(buf))>0){
						out.write(buf, 0, len);			
					}
					in.close();
					out.close();
				}
				
				
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				Log.v("TAG", "ioexeption");
				e.printStackTrace();
			}
			// getWritableDatabase creates or upgrades snow.db through SnowHelper.onCreate or
			// onUpgrade on first open.
			if(userDB == null){
				dbHelper = SnowHelper.getInstance(ContextUtil.getInstance());
				userDB = dbHelper.getWritableDatabase();
			}
			if(configDB == null){
				configHelper = ConfigHelper.getInstance(ContextUtil.getInstance());
				configDB = configHelper.getWritableDatabase();
			}
			
			// Set even when the asset copy failed, so a later call will not retry it.
			opened = true;
		}
	}

	/**
	 * Lazy singleton owning snow.db; getInstance is synchronized so concurrent first calls share
	 * one helper.
	 */
	@SuppressWarnings("unused")
	private static class SnowHelper extends SQLiteOpenHelper{
		private static SnowHelper mInstance = null;
		private SnowHelper(Context context){
			super(context,DATABASE_NAME,null,DB_VERSION);
		}
		static synchronized SnowHelper getInstance(Context context){
			if(mInstance == null){
				mInstance = new SnowHelper(context);
			}
			return mInstance;
		}
		@Override
		public void onCreate(SQLiteDatabase db) {
			try{
				String MISSION_TABLE = "create table mission(ID text primary key, userID integer, MissionerID integer, MissionerName text, MissionerIcon text, MissionerGender integer, MissionTitle text, Content text, "
					+ "Category integer, RewardType integer, Reward real, CreateTime real, ExpireTime real, Views integer, SchoolID integer, MissionCommentCount integer, MissionVoteCount integer, Serial integer)";			
				// The key is (ID, userID), so the same message ID may be stored once per user, and
				// a repeat insert for the same user is rejected.
				String MESSAGE_TABLE = "create table message(ID text, userID integer, chatObjectType integer, chatObjectID integer, senderID integer, receiverID integer, contentType integer, content text, time integer, status integer, savetime integer, primary key(id,userID))";
				String ICON_TABLE = "create table icon(id text primary key, name text, icon text, gender integer);";
				String USER_TABLE_2 = "create table user_2(id integer primary key, account text, password, text, user_info text)";
				// Composite key makes a like unique per item and user, which setLiked relies on
				// for replace.
				String LIKE_TABLE = "create table snow_like(id text, userID integer, primary key(id,userID))";
				db.execSQL(MISSION_TABLE);
				db.execSQL(MESSAGE_TABLE);
				db.execSQL(ICON_TABLE);
				db.execSQL(USER_TABLE_2);
				db.execSQL(LIKE_TABLE);
				
			}catch(Exception e){
				Log.d("db", e.getMessage());
			}
		}
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Only oldVersion 1 has a step, which adds user_2; any other old version passes
			// through unchanged.
			switch(oldVersion){
				case 1:
					String USER_TABLE_2 = "create table user_2(id integer primary key, account text, password, text, user_info text)";
					db.execSQL(USER_TABLE_2);
			}
		}
	}
	
	/**
	 * Singleton owning config.db at version 1; its onUpgrade has no steps, so schema changes here
	 * would need a new version and code there.
	 */
	private static class ConfigHelper extends SQLiteOpenHelper{
		private static ConfigHelper mInstance = null;
		private ConfigHelper(Context context){
			super(context,SCHOOL_DATABASE,null,CONFIG_DB_VERSION);
		}
		static synchronized ConfigHelper getInstance(Context context){
			if(mInstance == null){
				mInstance = new ConfigHelper(context);
			}
			return mInstance;
		}
		@Override
		public void onCreate(SQLiteDatabase db) {
			try{
				String SCHOOL_TABLE = "create table school(id integer primary key, name text, keywords text, branchSchool text, provinceCode integer, longitude real, latitude real, version integer, deleted integer)";
				String PROVINCE_TABLE = "create table province(id integer primary key, name text, version integer, deleted integer)";
				String REFRESH_TIPS_TABLE = "create table refresh_tips(id integer primary key, value text, version integer, deleted integer)";
				String HINT_TABLE = "create table hint(id integer primary key, lang text, tips text, version integer, deleted integer);";
				
				db.execSQL(SCHOOL_TABLE);
				db.execSQL(PROVINCE_TABLE);
				db.execSQL(REFRESH_TIPS_TABLE);
				db.execSQL(HINT_TABLE);
				
				// Indexes the two columns that querySchool(String) matches against.
				String SCHOOL_NAME_INDEX = "create index  if not exists school_name on school(name)";
				String SCHOOL_KEYWORDS_INDEX = "create index if not exists school_keywords on school(keywords)";
				db.execSQL(SCHOOL_NAME_INDEX);
				db.execSQL(SCHOOL_KEYWORDS_INDEX);
				
			}catch(Exception e){
				Log.d("db", e.getMessage());
			}
		}
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			
		}
	}
	
	/**
	 * Returns every stored mission, newest Serial first; the select is not filtered by userID, and
	 * the getter positions below must follow the select list order.
	 */
	public static ArrayList<MissionItem> queryMission() {
		ArrayList<MissionItem> missionList = new ArrayList<MissionItem>();
		Log.i("SnowDataBase","userDB:"+userDB);
		SQLiteDatabase db = userDB;
		Cursor cursor = db.rawQuery("select ID, MissionerID, MissionerName, MissionerIcon, MissionerGender,MissionTitle,Category,Reward,RewardType,CreateTime,Views,SchoolID,MissionCommentCount,MissionVoteCount,Serial,Content,ExpireTime from mission order by Serial desc", null);
		Log.i("SnowDataBase","cursor:"+cursor);
		while (cursor.moveToNext()) {
			MissionItem missionItem = new MissionItem();
			missionItem.MissionID = cursor.getString(0);
			missionItem.MissionerID = cursor.getInt(1);
			missionItem.MissionerName = cursor.getString(2);		
			missionItem.MissionerIcon = cursor.getString(3);			
			missionItem.MissionerGender = cursor.getInt(4);
			missionItem.MissionTitle = cursor.getString(5);
			missionItem.Category = cursor.getInt(6);
			missionItem.Reward = cursor.getFloat(7);
			missionItem.RewardType = cursor.getInt(8);
			missionItem.CreateTime = cursor.getDouble(9);
			missionItem.Views = cursor.getInt(10);
			missionItem.SchoolID = cursor.getInt(11);
			missionItem.MissionCommentCount = cursor.getInt(12);
			missionItem.MissionVoteCount = cursor.getInt(13);
			missionItem.Serial = cursor.getLong(14);
			missionItem.Content = cursor.getString(15);
			missionItem.ExpireTime = cursor.getDouble(16);
			missionList.add(missionItem);
		}
		cursor.close();
		return missionList;
	}
	
	/**
	 * Stamps the current static userID; ID is the primary key, so inserting an ID already stored
	 * makes insert return -1 and leaves the old row as it was.
	 */
	public static void insertMission(MissionItem mission) {
		SQLiteDatabase db = userDB;
		ContentValues values = new ContentValues();
		values.put("ID", mission.MissionID);
		values.put("MissionerID", mission.MissionerID);
		values.put("MissionerName", mission.MissionerName);
		values.put("MissionerIcon", mission.MissionerIcon);
		values.put("MissionerGender", mission.MissionerGender);
		values.put("MissionTitle", mission.MissionTitle);
		values.put("Content", mission.Content);
		values.put("Category", mission.Category);
		values.put("Reward", mission.Reward);
		values.put("RewardType", mission.RewardType);
		values.put("CreateTime", mission.CreateTime);
		values.put("ExpireTime", mission.ExpireTime);
		values.put("Views", mission.Views);
		values.put("SchoolID", mission.SchoolID);
		values.put("MissionCommentCount", mission.MissionCommentCount);
		values.put("MissionVoteCount", mission.MissionVoteCount);
		values.put("Serial", mission.Serial);
		values.put("userID", userID);
		db.insert("mission", null, values);
	}
	
	/**
	 * Clears missions for all users, then logs how many rows were removed.
	 */
	public static void deleteAllMission(){
		SQLiteDatabase db = userDB;
		int res = db.delete("mission", null, null);
		Log.v("mission", res + "");
	}
	

	/**
	 * Upserts a cached name, icon and gender keyed by id: a primary key clash makes insert return
	 * -1, and the same values are then written by update. Saving id "42" twice leaves one row
	 * holding the second values.
	 */
	public static void saveUserIcon(String id, String name, String icon, int gender){
		
		ContentValues values = new ContentValues();
		values.put("id", id);
		values.put("name", name);
		values.put("icon", icon);
		values.put("gender", gender);
		
		SQLiteDatabase db = userDB;
		if(db.insert("icon", null, values)==-1){
			db.update("icon", values, "id = ?", new String[]{id});
		}
	}
	
	@SuppressLint("DefaultLocale") 
	public static NameAndIcon queryUserIcon(int ownerID){
		return queryUserIcon(String.format("%d", ownerID));
	}
	
	/**
	 * Returns null when no row exists; id is the primary key, so the loop fills at most one
	 * object.
	 */
	public static NameAndIcon queryUserIcon(String id){
		SQLiteDatabase db = userDB;
		String sql = "select id,name,icon,gender from icon where id = ?";
		Cursor cursor = db.rawQuery(sql, new String[]{id});

		NameAndIcon nameAndIcon = null;
		while(cursor.moveToNext()){
			
			nameAndIcon = new NameAndIcon();
			nameAndIcon.ownerID = id;
			nameAndIcon.name = cursor.getString(1);
			nameAndIcon.icon = cursor.getString(2);
			nameAndIcon.gender = cursor.getInt(3);
			
		}
		if(cursor!=null)
			cursor.close();
		return nameAndIcon;
	}
	
	/**
	 * Picks the single newest message for the given user by savetime, the local insert clock, not
	 * by the message time; returns null when that user has none.
	 */
	public static MessageItem queryRecentlyMessage(int userID){
		SQLiteDatabase db = userDB;
		String sql = "select * from message where userID = ? order by savetime desc limit 0,1";		
		Cursor cursor = db.rawQuery(sql,new String[]{userID + ""});
		MessageItem messageItem = null;
		int index;
		while(cursor.moveToNext()){
			messageItem = new MessageItem();
			index = cursor.getColumnIndex("chatObjectType");
			messageItem.chatObjectType = cursor.getInt(index);
			index = cursor.getColumnIndex("chatObjectID");
			messageItem.chatObjectID = cursor.getInt(index);
			index = cursor.getColumnIndex("time");
			messageItem.time = cursor.getDouble(index);
			index = cursor.getColumnIndex("contentType");
			messageItem.contentType = cursor.getInt(index);
			// Image and voice messages get fixed placeholder text; text and any other type keep
			// the raw stored content.
			switch(messageItem.contentType){
			case SnowType.MessageType.TEXT:
				index = cursor.getColumnIndex("content");
				messageItem.content = cursor.getString(index);
				break;
			case SnowType.MessageType.IMAGE:
				messageItem.content = "[图片]";
				break;
			case SnowType.MessageType.VOICE:
				messageItem.content = "[声音]";
				break;
			
			default:
				index = cursor.getColumnIndex("content");
				messageItem.content = cursor.getString(index);
			}
			
			// Name, icon and gender come from the icon cache keyed by chatObjectID, so they stay
			// unset when that contact was never saved.
			NameAndIcon nameAndIcon = queryUserIcon(messageItem.chatObjectID);
			if(nameAndIcon!=null){
				messageItem.icon = nameAndIcon.icon;
				messageItem.user = nameAndIcon.name;
				messageItem.gender = nameAndIcon.gender;
			}
			
			
		}
		cursor.close();
		return messageItem;
	}
	
	/**
	 * Builds the conversation list: one entry per chat object with its latest message, unread
	 * count and contact details, newest conversation first.
	 */
	public static ArrayList<MessageItem> queryMessage() {
		ArrayList<MessageItem> chatList = new ArrayList<MessageItem>();
		SQLiteDatabase db = userDB;
		int index;		
		// t2 groups the current user's messages by (chatObjectType, chatObjectID), taking the
		// latest savetime and counting status 1 rows as unread; joining back on savetime picks
		// that latest row. A conversation of three messages, two with status 1, yields one row
		// with unreadCount 2; two rows sharing the top savetime would both appear. Both ? take
		// userID.
		Cursor cursor = db.rawQuery("select * from message t1, (select chatObjectType, chatObjectID, max(savetime) savetime, sum(case when status = 1 then 1 else 0 end) unreadCount from message where userID = ? group by chatObjectType, chatObjectID ) t2 where t1.chatObjectType = t2.chatObjectType and t1.chatObjectID = t2.chatObjectID and t1.savetime = t2.savetime and t1.userID = ? order by t1.savetime desc", new String[]{userID + "",userID + ""});
		while (cursor.moveToNext()) {
			MessageItem messageItem = new MessageItem();
			index = cursor.getColumnIndex("chatObjectType");
			messageItem.chatObjectType = cursor.getInt(index);
			index = cursor.getColumnIndex("chatObjectID");
			messageItem.chatObjectID = cursor.getInt(index);
			// The join returns chatObjectType, chatObjectID and savetime from both t1 and t2;
			// whichever column getColumnIndex finds holds the same value because of the join
			// condition.
			index = cursor.getColumnIndex("time");
			messageItem.time = cursor.getDouble(index);
			index = cursor.getColumnIndex("contentType");
			messageItem.contentType = cursor.getInt(index);
			
			index = cursor.getColumnIndex("unreadCount");
			messageItem.unreadCount = cursor.getInt(index);
			
			index = cursor.getColumnIndex("savetime");
			messageItem.savetime = cursor.getLong(index);
			
			switch(messageItem.contentType){
			case SnowType.MessageType.TEXT:
				index = cursor.getColumnIndex("content");
				messageItem.content = cursor.getString(index);
				break;
			case SnowType.MessageType.IMAGE:
				messageItem.content = "[图片]";
				break;
			case SnowType.MessageType.VOICE:
				messageItem.content = "[声音]";
				break;
			
			// Types other than text, image and voice are turned into display text through
			// NotificationContent.notificationTips.
			default:
				index = cursor.getColumnIndex("content");
				messageItem.content = NotificationContent.notificationTips(cursor.getString(index));
			}
			
			NameAndIcon nameAndIcon = queryUserIcon(messageItem.chatObjectID);
			if(nameAndIcon!=null){
				messageItem.icon = nameAndIcon.icon;
				messageItem.user = nameAndIcon.name;
				messageItem.gender = nameAndIcon.gender;
			}
			
			chatList.add(messageItem);
		}
		cursor.close();
		return chatList;
	}
	
	/**
	 * Counts status 1 messages for the current user; count(*) always yields a row, and res stays 0
	 * only if the cursor has none.
	 */
	public static int getUnreadCountMessage(){
		SQLiteDatabase db = userDB;
		Cursor cursor = db.rawQuery("select count(*) from message where userID = ? and status = 1", new String[]{userID + ""});
		int res = 0;
		if(cursor.moveToNext()){
			res = cursor.getInt(0);
		}
		return res;
	}
	
	/**
	 * Pages through one conversation 20 rows at a time, newest savetime first from offset; add(0,
	 * ...) reverses each page, so offset 20 gives rows 21 to 40 returned oldest to newest.
	 */
	public static ArrayList<ChatMsgItem> queryChatMsg(int chatObjectType, int chatObjectID, int offset) {
		ArrayList<ChatMsgItem> chatList = new ArrayList<ChatMsgItem>();
		SQLiteDatabase db = userDB;
		Cursor cursor = db.rawQuery("select ID, receiverID, contentType, content,time, status from message where userID = ? and chatObjectType = ? and chatObjectID = ? order by savetime desc limit ?,20", new String[]{userID  + "",chatObjectType + "", chatObjectID + "", offset + ""});
		while (cursor.moveToNext()) {
			ChatMsgItem chatMsgItem = new ChatMsgItem();
			chatMsgItem.messageID = cursor.getString(0);
			int receiverID = cursor.getInt(1);
			// A message counts as incoming when the current user is its receiver.
			if (receiverID==userID) {
				chatMsgItem.isComMeg = true;
			} else {
				chatMsgItem.isComMeg = false;
			}
			chatMsgItem.type = cursor.getInt(2);
			chatMsgItem.content = cursor.getString(3);
			// Only notification messages have their content parsed as JSON into the data field.
			if(chatMsgItem.type==SnowType.MessageType.NOTIFICATION){
				chatMsgItem.data = NotificationContent.initFromJson(chatMsgItem.content);
			}
			// The stored time is kept raw in publishTime and also formatted for display.
			long time = cursor.getLong(4);
			chatMsgItem.time = SnowUtil.formatDate(time);
			chatMsgItem.publishTime = time;
			chatMsgItem.status = cursor.getInt(5);
			chatList.add(0,chatMsgItem);
		}
		cursor.close();
		return chatList;
	}
	
	/**
	 * Stores one message for the current user with savetime taken from the local clock, and that
	 * value drives ordering in the queries above. A duplicate (ID, userID) or a thrown exception
	 * both return false.
	 */
	public static boolean insertChatMessage(String messageID, int chatObjectType, int chatObjectID, int sendID, int receiverID,int contentType, String content, long time, int status){
		SQLiteDatabase db = userDB;
		ContentValues values = new ContentValues();
		values.put("ID", messageID);
		values.put("userID", userID);
		values.put("chatObjectType",chatObjectType);
		values.put("chatObjectID",chatObjectID);
		values.put("senderID", sendID);
		values.put("receiverID", receiverID);
		values.put("contentType", contentType);
		values.put("content", content);
		values.put("time", time);
		values.put("status", status);
		values.put("savetime", System.currentTimeMillis());
		boolean success = false;
		try{
			long res = db.insert("message", null, values);
			success = res!=-1;
		}catch(Exception e){
			Log.d("insertChatMessage", e.getMessage());
		}
		return success;
	}
	/**
	 * Reports only whether the user database handle exists; configDB is not checked.
	 */
	public static boolean isOpenDataBase(){
		return userDB!=null;
	}
	/**
	 * Serializes the whole UserDetail, its photo list included, into one JSON string kept in
	 * user_2.user_info; userDetail.Images must be non-null because its size is read.
	 */
	public static void updateUserDetail(UserDetail userDetail){
		if(userDetail==null)
			return;
		
		JSONObject jsonObject = new JSONObject();		
		try {
			jsonObject.put("UserID", userDetail.UserID);
			jsonObject.put("Name", userDetail.Name);
			jsonObject.put("PersonalWords", userDetail.PersonalWords);
			jsonObject.put("Email", userDetail.Email);
			jsonObject.put("EmailStatus", userDetail.EmailStatus);
			jsonObject.put("Gender", userDetail.Gender);
			jsonObject.put("Icon", userDetail.Icon);
			jsonObject.put("Background", userDetail.Background);
			jsonObject.put("Level", userDetail.Level);
			jsonObject.put("SchoolID", userDetail.SchoolID);
			jsonObject.put("ProvinceID", userDetail.ProvinceID);
			jsonObject.put("Profession", userDetail.Profession);
			jsonObject.put("Hobbies", userDetail.Hobbies);
			jsonObject.put("Description", userDetail.Description);
			jsonObject.put("Birthday", userDetail.Birthday);
			jsonObject.put("AcceptedMissionCount", userDetail.AcceptedMissionCount);
			jsonObject.put("PublishedMissionCount", userDetail.PublishedMissionCount);
			jsonObject.put("PendingMissionCount", userDetail.PendingMissionCount);
			jsonObject.put("MissionVoteCount", userDetail.MissionVoteCount);
			jsonObject.put("GoodReviewRate", userDetail.GoodReviewRate);
			jsonObject.put("PasswordSet", userDetail.PasswordSet);
			jsonObject.put("ImageCount", userDetail.ImageCount);
			jsonObject.put("DynamicCount", userDetail.DynamicCount);
			jsonObject.put("RecentlyDynamicContent", userDetail.RecentlyDynamicContent);
			jsonObject.put("RecentlyDynamicType", userDetail.RecentlyDynamicType);
			jsonObject.put("RecentlyDynamicTime", userDetail.RecentlyDynamicTime);
			jsonObject.put("DailyPostMissionCount", userDetail.DailyPostMissionCount);
			JSONArray images = new JSONArray();
			for(int i=0;i<userDetail.Images.size();++i){
				JSONObject photo = new JSONObject();
				photo.put("ID", userDetail.Images.get(i).ID);
				photo.put("Image", userDetail.Images.get(i).Image);
				photo.put("Serial", userDetail.Images.get(i).Serial);
				images.put(photo);
			}
			jsonObject.put("Images", images);
			String user_info = jsonObject.toString();
			
			
			ContentValues values = new ContentValues();
			values.put("ID", userDetail.UserID);
			values.put("user_info", user_info);
			SQLiteDatabase db = userDB;
			// replace removes any row with the same id and inserts a new one holding just id and
			// user_info.
			db.replace("user_2", null, values);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		
	}
	/**
	 * Returns null when no row exists. Missing scalar keys fall back to 0 or an empty string
	 * through opt*, but getJSONArray throws when Images is absent; the catch then returns a partly
	 * filled object with an empty Images list.
	 */
	public static UserDetail getUserDetail(int userID){
		String sql = "select user_info from user_2 where id = ?";
		SQLiteDatabase db = userDB;
		Cursor cursor = db.rawQuery(sql,new String[]{userID+""});
		UserDetail userDetail = null;
		if(cursor.moveToNext()){
			String user_info = cursor.getString(0);
			try {
				userDetail = new UserDetail();
				JSONObject jsonObject = new JSONObject(user_info);
				userDetail.UserID = jsonObject.optInt("UserID");
				userDetail.Name = jsonObject.optString("Name");
				userDetail.PersonalWords = jsonObject.optString("PersonalWords");
				userDetail.Email = jsonObject.optString("Email");
				userDetail.EmailStatus = jsonObject.optInt("EmailStatus");
				userDetail.Gender = jsonObject.optInt("Gender");
				userDetail.Icon = jsonObject.optString("Icon");
				userDetail.Background = jsonObject.optString("Background");
				userDetail.Level = jsonObject.optInt("Level");
				userDetail.SchoolID = jsonObject.optInt("SchoolID");
				userDetail.ProvinceID = jsonObject.optInt("ProvinceID");
				userDetail.Profession = jsonObject.optString("Profession");
				userDetail.Hobbies = jsonObject.optString("Hobbies");
				userDetail.Description = jsonObject.optString("Description");
				userDetail.Birthday = jsonObject.optLong("Birthday");
				userDetail.AcceptedMissionCount = jsonObject.optInt("AcceptedMissionCount");
				userDetail.PublishedMissionCount = jsonObject.optInt("PublishedMissionCount");
				userDetail.PendingMissionCount = jsonObject.optInt("PendingMissionCount");
				userDetail.MissionVoteCount = jsonObject.optInt("MissionVoteCount");
				userDetail.GoodReviewRate = jsonObject.optInt("GoodReviewRate");
				userDetail.PasswordSet = jsonObject.optInt("PasswordSet");
				userDetail.ImageCount = jsonObject.optInt("ImageCount");
				userDetail.DynamicCount = jsonObject.optInt("DynamicCount");
				userDetail.RecentlyDynamicContent = jsonObject.optString("RecentlyDynamicContent");
				userDetail.RecentlyDynamicType = jsonObject.optInt("RecentlyDynamicType");
				userDetail.RecentlyDynamicTime = jsonObject.optDouble("RecentlyDynamicTime");
				userDetail.DailyPostMissionCount = jsonObject.optInt("DailyPostMissionCount");
				userDetail.Images = new ArrayList<PhotoAlbum>();
				JSONArray images = jsonObject.getJSONArray("Images");
				for(int i=0;i<images.length();++i){
					PhotoAlbum photo = new PhotoAlbum();
					JSONObject obj = images.getJSONObject(i);
					photo.ID = obj.optString("ID");
					photo.Image = obj.optString("Image");
					photo.Serial = obj.optLong("Serial");
					userDetail.Images.add(photo);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		cursor.close();
		return userDetail;
	}
	
	/**
	 * Changes one message of the current user, matched by its ID and the userID part of the key.
	 */
	public static void updateChatMessageStatus(String messageID, int status){
		SQLiteDatabase db = userDB;
		ContentValues values = new ContentValues();
		values.put("status", status);
		db.update("message", values, "ID = ? and userID = ?", new String[]{messageID, userID + ""});
	}
	
	/**
	 * Changes only rows currently at status 1 in the conversation, so calling it with another
	 * status moves all unread messages there at once.
	 */
	public static void updateChatMessageStatus(int chatObjectType, int chatObjectID, int status){
		SQLiteDatabase db = userDB;
		ContentValues values = new ContentValues();
		values.put("status", status);
		db.update("message", values, "userID = ? and chatObjectType = ? and chatObjectID = ? and status = 1", new String[]{userID + "", chatObjectType + "", chatObjectID + ""});
	}
	
	public static void deleteMessage(String ID){
		SQLiteDatabase db = userDB;
		db.delete("message", "ID = ? and userID = ?", new String[]{ID, userID + ""});
	}
	
	/**
	 * Removes a whole conversation for the current user; other users' rows for the same chat
	 * object remain.
	 */
	public static void deleteMessage(int chatObjectType, int chatObjectID){
		SQLiteDatabase db = userDB;
		db.delete("message", "userID = ? and chatObjectType = ? and chatObjectID = ?", new String[]{userID + "", chatObjectType + "", chatObjectID + ""});
		Log.i("cfdsf","fdsfds");
	}
	
	
	private static final String USER_TABLE = "create table user(id integer primary key, name text, gender integer, icon text, personalWords text, "
			+ "schoolID integer, hobbies text, description text, profession text, birthday integer, publishedMissionCount integer, acceptedMissionCount integer)";
	
	private static final String USER_TABLE_2 = "create table user_2(id integer primary key, account text, password, text, user_info text)";

	private static final String SCHOOL_TABLE = "create table school(id integer primary key, name text, keywords text, branchSchool text, provinceCode integer, longitude real, latitude real, version integer, deleted integer)";

	/**
	 * The nine ? follow the column list written here, which puts branchSchool before keywords
	 * unlike the table definition.
	 */
	private static final String SAVE_SCHOOL = "replace into school(id,name,branchSchool,keywords,provinceCode,longitude,latitude,version,deleted) values(?,?,?,?,?,?,?,?,?)";

	private static final String PROVINCE_TABLE = "create table province(id integer primary key, name text, version integer, deleted integer)";

	private static final String SCHOOL_NAME_INDEX = "create index  if not exists school_name on school(name)";
	
	private static final String SCHOOL_KEYWORDS_INDEX = "create index if not exists school_keywords on school(keywords)";

	private static final String REFRESH_TIPS_TABLE = "create table refresh_tips(id integer primary key, value text, version integer, deleted integer)";

	private static final String SAVE_REFRESH_TIPS = "replace into refresh_tips(id,value,version,deleted) values(?,?,?,?)";
	
	private static final String HINT_TABLE = "create table hint(id integer primary key, lang text, tips text, version integer, deleted integer);";
	
	private static final String LIKE_TABLE = "create table snow_like(id text, userID integer, primary key(id,userID))";

	private static final String ICON_TABLE = "create table icon(id text primary key, name text, icon text, gender integer);";

	private static final String MESSAGE_TABLE = "create table message(ID text, userID integer, chatObjectType integer, chatObjectID integer, senderID integer, receiverID integer, contentType integer, content text, time integer, status integer, savetime integer, primary key(id,userID))";

	private static final String MISSION_TABLE = "create table mission(ID text primary key, userID integer, MissionerID integer, MissionerName text, MissionerIcon text, MissionerGender integer, MissionTitle text, Content text, "
			+ "Category integer, RewardType integer, Reward real, CreateTime real, ExpireTime real, Views integer, SchoolID integer, MissionCommentCount integer, MissionVoteCount integer, Serial integer)";
	
	/**
	 * Writes the whole list in one transaction; replace keyed by id overwrites older versions, and
	 * server deletions arrive as a deleted flag rather than removing rows.
	 */
	public static void saveSchool(ArrayList<School> list){
		SQLiteDatabase db = configDB;
		db.beginTransaction();
		for(int i=0;i<list.size();++i){
			School school = list.get(i);
			ContentValues values = new ContentValues();
			values.put("id", school.SchoolID);
			values.put("name", school.SchoolName);
			values.put("branchSchool", school.BranchSchool);
			values.put("keywords", school.Keywords);
			values.put("provinceCode", school.ProvinceCode);
			values.put("longitude", school.Longitude);
			values.put("latitude", school.Latitude);
			values.put("version", school.Version);
			values.put("deleted", school.Deleted);
			long res = db.replace("school", null, values);
			Log.d("db", res + "");
		}
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	/**
	 * Lists non-deleted schools whose provinceCode equals the given id.
	 */
	public static ArrayList<School> querySchool(int provinceID){
		SQLiteDatabase db = configDB;
		Cursor cursor = db.rawQuery("select id,name,branchSchool from school where deleted = 0 and provinceCode = ?", new String[]{provinceID + ""});
		ArrayList<School> list = new ArrayList<School>();
		while(cursor.moveToNext()){
			School school = new School();
			school.SchoolID = cursor.getInt(0);
			school.SchoolName = cursor.getString(1);
			school.BranchSchool = cursor.getString(2);
			list.add(school);
		}
		cursor.close();
		return list;
	}
	
	/**
	 * Splits an input like "Foo(East)" into name "Foo" and branch "East"; without "(" the name is
	 * the whole input and branch stays empty, and a ")" placed before "(" also leaves branch
	 * empty.
	 */
	public static ArrayList<School> querySchool(String schoolName){
		SQLiteDatabase db = configDB;
		String branch = "";
		String name = schoolName;
		int openParen = schoolName.indexOf("(");
		int closeParen = schoolName.indexOf(")");
		if(openParen!=-1){
			name = schoolName.substring(0, openParen);
			if(closeParen>openParen){
				branch = schoolName.substring(openParen+1,closeParen);
			}
		}
		// Matches schools whose name or keywords start with the input, whose name contains it
		// elsewhere, or whose exact name and branch equal the parsed parts; these results come
		// first in the list.
		Cursor cursor = db.rawQuery("select id,name,branchSchool from school where deleted = 0 and (name like ? or keywords like ? or (name not like ? and name like ?) or (name = ? and branchSchool = ?))", new String[]{schoolName + "%",schoolName + "%",schoolName + "%","%"+schoolName+"%",name, branch});
		
		ArrayList<School> list = new ArrayList<School>();
		while(cursor.moveToNext()){
			School school = new School();
			school.SchoolID = cursor.getInt(0);
			school.SchoolName = cursor.getString(1);
			school.BranchSchool = cursor.getString(2);
			list.add(school);
		}
		cursor.close();
		
		// The not(...) clause binds the same values as the first query, then the keyword
		// substring. Each ? takes the next value in order.
		cursor = db.rawQuery("select id,name,branchSchool from school where deleted = 0 and  (not (name like ? or keywords like ? or (name not like ? and name like ?) or (name = ? and branchSchool = ?))) and keywords like ?", new String[]{schoolName + "%",schoolName + "%",schoolName + "%","%"+schoolName+"%",name, branch,"%"+schoolName+"%"});
		
		while(cursor.moveToNext()){
			School school = new School();
			school.SchoolID = cursor.getInt(0);
			school.SchoolName = cursor.getString(1);
			school.BranchSchool = cursor.getString(2);
			list.add(school);
		}
		cursor.close();
		
		return list;
	}
	
	/**
	 * Falls back to a fixed name when the id is unknown or marked deleted.
	 */
	public static String QuerySchoolName(int schoolID){
		SQLiteDatabase db = configDB;
		Cursor cursor = db.rawQuery("select name from school where deleted = 0 and id = ?", new String[]{schoolID + ""});
		String schoolName = "其他";
		if(cursor.moveToNext()){
			schoolName = cursor.getString(0);
		}
		return schoolName;
	}
	
	/**
	 * Appends the branch in parentheses when it is not the empty string, so "Foo" with branch
	 * "East" becomes "Foo(East)".
	 */
	public static String QuerySchoolNameWithBranch(int schoolID){
		SQLiteDatabase db = configDB;
		Cursor cursor = db.rawQuery("select name,branchSchool from school where deleted = 0 and id = ?", new String[]{schoolID + ""});
		String schoolName = "其他";
		if(cursor.moveToNext()){
			schoolName = cursor.getString(0);
			String branch = cursor.getString(1);
			cursor.close();
			if(!"".equals(branch)){
				schoolName += "(" + branch + ")";
			}
		}
		return schoolName;
	}
	
	/**
	 * Returns a position left at its defaults when the id is unknown or deleted; with several rows
	 * the last one would win.
	 */
	public static SnowPosition QuerySchoolPosition(int schoolID){
		SQLiteDatabase db = configDB;
		Cursor cursor = db.rawQuery("select longitude,latitude from school where deleted = 0 and id = ?", new String[]{schoolID + ""});
		SnowPosition pos = new SnowPosition();
		while(cursor.moveToNext()){
			pos.longitude = cursor.getDouble(0);
			pos.latitude = cursor.getDouble(1);
		}
		return pos;
	}
	
	/**
	 * Highest version stored, deleted rows included, or 1 when the table is empty.
	 */
	public static int maxSchoolVersion(){
		SQLiteDatabase db = configDB;
		Cursor cursor = db.rawQuery("select version from school order by version desc limit 0,1", null);
		int version = 1;
		while(cursor.moveToNext()){
			version = cursor.getInt(0);
		}
		return version;
	}
	
	/**
	 * Same transactional replace-by-id pattern as saveSchool, applied to provinces.
	 */
	public static void saveProvince(ArrayList<Province> provinceList){
		SQLiteDatabase db = configDB;
		db.beginTransaction();
		for(int i=0;i<provinceList.size();++i){
			Province data = provinceList.get(i);
			
			ContentValues values = new ContentValues();
			values.put("id", data.ProvinceID);
			values.put("name", data.ProvinceName);
			values.put("version", data.Version);
			values.put("deleted", data.Deleted);
			long res = db.replace("province", null, values);
			Log.d("db", res + "");
			
		}
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	
	/**
	 * Empty string when the province is unknown or deleted.
	 */
	public static String queryProvinceName(int id){
		SQLiteDatabase db = configDB;
		Cursor cursor = db.rawQuery("select name from province where deleted = 0 and id = ?", new String[]{id + ""});
		String name = "";
		while(cursor.moveToNext()){
			name = cursor.getString(0);
		}
		cursor.close();
		return name;
	}
	
	public static ArrayList<Province> queryProvince(){
		SQLiteDatabase db = configDB;
		Cursor cursor = db.rawQuery("select id,name from province where deleted = 0", null);
		ArrayList<Province> list = new ArrayList<Province>();
		while(cursor.moveToNext()){
			Province province = new Province();
			province.ProvinceID = cursor.getInt(0);
			province.ProvinceName = cursor.getString(1);
			list.add(province);
		}
		cursor.close();
		return list;
	}
	
	/**
	 * Highest stored province version, or 1 on an empty table.
	 */
	public static int maxProvinceVersion(){
		SQLiteDatabase db = configDB;
		Cursor cursor = db.rawQuery("select version from province order by version desc limit 0,1", null);
		int version = 1;
		while(cursor.moveToNext()){
			version = cursor.getInt(0);
		}
		return version;
	}
	
	/**
	 * Transactional replace of refresh tips keyed by their id.
	 */
	public static void saveRefreshTips(ArrayList<RefreshTips> refreshTipsList){
		SQLiteDatabase db = configDB;
		db.beginTransaction();
		for(int i=0;i<refreshTipsList.size();++i){
			RefreshTips data = refreshTipsList.get(i);
			
			ContentValues values = new ContentValues();
			values.put("id", data.RefreshTipsID);
			values.put("value", data.Text);
			values.put("version", data.Version);
			values.put("deleted", data.Deleted);
			long res = db.replace("refresh_tips", null, values);
			Log.d("db", res + "");
			
		}
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	
	/**
	 * Counts live tips, then reads the row at a random offset in [0, count); with count 5 the
	 * offset is 0 to 4. Returns the empty string when none exist.
	 */
	public static String randomRefreshTips(){
		SQLiteDatabase db = configDB;
		Cursor cursor = db.rawQuery("select count(*) from refresh_tips where deleted = 0", null);
		int count = 0;
		while(cursor.moveToNext()){
			count = cursor.getInt(0);
		}
		cursor.close();
		String value = "";
		if(count > 0){
			int randomIndex = RANDOM.nextInt(count);
			// The offset query has no order by, so which row sits at a given offset follows
			// SQLite's scan order.
			cursor = db.rawQuery("select value from refresh_tips where deleted = 0 limit ?, 1", new String[]{randomIndex + ""});
			while(cursor.moveToNext()){
				value = cursor.getString(0);
			}
			cursor.close();
		}
		return value;
	}
	
	public static int maxRefreshTipsVersion(){
		SQLiteDatabase db = configDB;
		Cursor cursor = db.rawQuery("select version from refresh_tips order by version desc limit 0,1", null);
		int version = 1;
		while(cursor.moveToNext()){
			version = cursor.getInt(0);
		}
		cursor.close();
		return version;
	}
	
	/**
	 * Stores each hint under its error code, rewriting "%@" placeholders to "%s" so the text works
	 * with String.format; "x %@" is saved as "x %s".
	 */
	public static void saveHintTips(ArrayList<HintTips> hintTips){
		SQLiteDatabase db = configDB;
		db.beginTransaction();
		for(int i=0;i<hintTips.size();++i){
			HintTips data = hintTips.get(i);
			
			ContentValues values = new ContentValues();
			values.put("id", data.ErrorCode);
			values.put("lang", data.Lang);
			values.put("tips", data.FormatTips.replace("%@", "%s"));
			values.put("version", data.Version);
			values.put("deleted", data.Deleted);
			long res = db.replace("hint", null, values);
			Log.d("db", res + "");
			
		}
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	
	/**
	 * Returns null when no hint exists for the code; the lang column is not used in the filter.
	 */
	public static String getHintTips(int errorCode){
		SQLiteDatabase db = configDB;
		Cursor cursor = db.rawQuery("select tips from hint where id = ?", new String[]{errorCode + ""});
		String value = null;
		while(cursor.moveToNext()){
			value = cursor.getString(0);
		}
		cursor.close();
		return value;
	}
	
	/**
	 * Highest stored hint version, or 1 on an empty table.
	 */
	public static int maxHitTipsVersion(){
		SQLiteDatabase db = configDB;
		Cursor cursor = db.rawQuery("select version from hint order by version desc limit 0,1", null);
		int version = 1;
		while(cursor.moveToNext()){
			version = cursor.getInt(0);
		}
		cursor.close();
		return version;
	}
	
	
	/**
	 * Requests schools newer than the highest local version and saves them asynchronously, then
	 * sends what = 200 to the caller's handler. Here an empty table asks from version 0, unlike
	 * maxSchoolVersion's default of 1.
	 */
	public static void updateSchoolFromServer(final Handler handler){
		SQLiteDatabase db = configDB;
		Cursor cursor = db.rawQuery("select version from school order by version desc limit 0,1", null);
		int version = 0;
		while(cursor.moveToNext()){
			version = cursor.getInt(0);
		}
		cursor.close();
		
		try {
			JSONObject body = new JSONObject();
			
			// new Handler() binds to the calling thread's Looper and throws without one, which the
			// catch below absorbs; replies other than 200 are dropped without notifying the
			// caller.
			SnowNet.postHttp("/resourceservice.svc/getSchoolListByVersion/" + version , body, new Handler(){
				@Override
				public void handleMessage(Message msg) {
				if(msg.what == 200){
										
					JSONArray array = (JSONArray) msg.obj;
					ArrayList<School> list = (ArrayList<School>) SimpleJsonUtil.jsonArrayToList(array, School.class);
					SnowDatabase.saveSchool(list);
					
					if(handler!=null){
						Message reply = new Message();
						reply.what = 200;
						handler.sendMessage(reply);
					}
					
				}
			}},false,false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

}
