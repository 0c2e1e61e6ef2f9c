/*
 * Records one like on a dynamic; it is built empty or from a JSON string and is Serializable so it
 * can be passed as one object.
 */
package com.alrelio.wemission.protocol;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class DynamicLike implements Serializable {
	private static final long serialVersionUID = -9246493320718619L;
	public String DynamicID;
	public int UserID;
	public int Gender;
	public String Icon;
	public double CreateTime;
	public long Serial;

	public DynamicLike() {
	}

	/**
	 * Missing keys give empty strings, 0 or NaN through the opt getters; unparseable text leaves
	 * every field at its Java default after the exception is printed.
	 */
	public DynamicLike(String json) {
		try {
			JSONObject jObj = new JSONObject(json);
			DynamicID = jObj.optString("DynamicID");
			UserID = jObj.optInt("UserID");
			Icon = jObj.optString("Icon");
			CreateTime = jObj.optDouble("CreateTime");
			Serial = jObj.optLong("Serial");
			Gender = jObj.optInt("Gender");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public String toString() {
		return "DynamicLike [DynamicID=" + DynamicID + ", UserID=" + UserID + ", Icon=" + Icon + ", CreateTime=" + CreateTime + ", Serial=" + Serial + "]";
	}

}
