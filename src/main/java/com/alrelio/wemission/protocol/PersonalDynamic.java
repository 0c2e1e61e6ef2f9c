/*
 * Parses one dynamic post from a JSON string into public fields, including location, like and
 * comment counts and an image list.
 */
package com.alrelio.wemission.protocol;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonalDynamic implements Serializable {
	private static final long serialVersionUID = 2937660338120655705L;
	public String ID;
	public int Type;
	public String Name;
	public int UserID;
	public int Gender;
	public String Icon;
	public String Content;
	public double CreateTime;
	public long Serial;
	public double Longitude;
	public double Latitude;
	public String Address;
	public int LikeCount;
	public int CommentCount;
	public List<String> Images;

	/**
	 * There is no empty constructor, so each instance comes from JSON. If the text is not a JSON
	 * object, the exception is printed and all fields stay at their defaults.
	 */
	public PersonalDynamic(String json) {
		try {
			JSONObject jobj = new JSONObject(json);
			ID = jobj.optString("ID");
			Type = jobj.optInt("Type");
			Name = jobj.optString("Name");
			UserID = jobj.optInt("UserID");
			Gender = jobj.optInt("Gender");
			Icon = jobj.optString("Icon");
			Content = jobj.optString("Content");
			CreateTime = jobj.optDouble("CreateTime");
			Serial = jobj.optLong("Serial");
			Longitude = jobj.optDouble("Longitude");
			Latitude = jobj.optDouble("Latitude");
			Address = jobj.optString("Address");
			LikeCount = jobj.optInt("LikeCount");
			CommentCount = jobj.optInt("CommentCount");
			// Images is read as a string and parsed again as an array. A missing value or text
			// that is not an array throws, the catch leaves Images null, and the fields above stay
			// set. An empty array also leaves Images null.
			JSONArray imgArr = new JSONArray(jobj.optString("Images"));
			if (imgArr != null && imgArr.length() != 0) {
				Images = new ArrayList<String>();
				for (int i = 0; i < imgArr.length(); i++) {
					Images.add(imgArr.optString(i));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

}
