/*
 * Represents one mission in a list, either built empty with two empty lists or parsed from a
 * JSONObject. Both constructors leave Supplements and Images non-null, so callers can iterate them
 * without a null check.
 */
package com.alrelio.wemission.protocol;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MissionItem implements Serializable {
	private static final long serialVersionUID = 1L;

	public String MissionID;
	public int MissionerID;
	public String MissionerName;
	public String MissionerIcon;
	public int MissionerGender;
	public String MissionTitle;
	public int Category;
	public int RewardType;
	public float Reward;
	public String Content;
	public double CreateTime;
	public double ExpireTime;
	public int Views;
	public int SchoolID;
	public String SchoolName;
	public int MissionCommentCount;
	public int MissionVoteCount;
	public long Serial;
	public double Distance;
	public String RealDistance;
	public List<String> Supplements;
	public List<String> Images;
	public int Status;
	
	public MissionItem() {
		Supplements = new ArrayList<String>();
		Images = new ArrayList<String>();
	}
	
	/**
	 * Keys are read with opt getters, so a missing int becomes 0, a missing double becomes NaN and
	 * a missing string becomes empty; no key here throws when absent.
	 */
	public MissionItem(JSONObject jobj) {
		MissionID = jobj.optString("MissionID");
		MissionerID = jobj.optInt("MissionerID");
		MissionerName = jobj.optString("MissionerName");
		MissionerIcon = jobj.optString("MissionerIcon");
		MissionerGender = jobj.optInt("MissionerGender");
		MissionTitle = jobj.optString("MissionTitle");
		Category = jobj.optInt("Category");
		RewardType = jobj.optInt("RewardType");
		// Reward arrives as a double and is narrowed to float, so a value such as 0.1 is stored as
		// the nearest float.
		Reward = (float)jobj.optDouble("Reward");
		CreateTime = jobj.optDouble("CreateTime");
		Views = jobj.optInt("Views");
		SchoolID = jobj.optInt("SchoolID");
		MissionCommentCount = jobj.optInt("MissionCommentCount");
		MissionVoteCount = jobj.optInt("MissionVoteCount");
		Serial = jobj.optLong("Serial");
		Distance = jobj.optDouble("Distance");
		RealDistance =jobj.optString("RealDistance");
		ExpireTime = jobj.optDouble("ExpireTime");
		Content = jobj.optString("Content");
		// The list is created before the array is read, so a missing or non-array Supplements key
		// leaves it empty rather than null; optString turns non-string items into their string
		// form.
		Supplements = new ArrayList<String>();
		JSONArray tempJArr = jobj.optJSONArray("Supplements");
		if(tempJArr!=null){
			for(int i=0 ; i<tempJArr.length() ; i++ ){
				Supplements.add(tempJArr.optString(i));
			}
		}
		// Same rule as Supplements: always non-null, and empty when the key is missing.
		Images = new ArrayList<String>();
		tempJArr = jobj.optJSONArray("Images");
		if(tempJArr!=null){
			for(int i=0 ; i<tempJArr.length() ; i++ ){
				Images.add(tempJArr.optString(i));
			}
		}
		Status = jobj.optInt("Status");
	}
}
