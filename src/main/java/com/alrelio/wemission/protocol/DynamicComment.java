/*
 * Carries one comment on a dynamic. It is built either empty or from a JSON string, and it is
 * Serializable so it can be passed as one object.
 */
package com.alrelio.wemission.protocol;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class DynamicComment implements Serializable {
	/**
	 * Fixed so that serialized instances stay readable while the field layout stays compatible.
	 */
	private static final long serialVersionUID = 1746781553108204870L;
	public String DynamicID;
	public String DynamicCommentID;
	public String Content;
	public int CommenterID;
	public String CommenterName;
	public String CommenterIcon;
	public int CommenterGender;
	public int CommenterSchoolID;
	public double CreateTime;
	public int ReplyToID;
	public String ReplyToName;
	public long Serial;

	public DynamicComment() {
	}

	/**
	 * Each field uses an opt getter, so a missing key gives an empty string, 0, or NaN for
	 * CreateTime instead of throwing. If the text is not a JSON object, the exception is printed
	 * and every field keeps its Java default of null or 0.
	 */
	public DynamicComment(String json) {
		try {
			JSONObject jObj = new JSONObject(json);
			DynamicID = jObj.optString("DynamicID");
			DynamicCommentID = jObj.optString("DynamicCommentID");
			Content = jObj.optString("Content");
			CommenterID = jObj.optInt("CommenterID");
			CommenterName = jObj.optString("CommenterName");
			CommenterIcon = jObj.optString("CommenterIcon");
			CommenterGender = jObj.optInt("CommenterGender");
			CommenterSchoolID = jObj.optInt("CommenterSchoolID");
			CreateTime = jObj.optDouble("CreateTime");
			ReplyToID = jObj.optInt("ReplyToID");
			ReplyToName = jObj.optString("ReplyToName");
			Serial = jObj.optLong("Serial");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public String toString() {
		return "DynamicComment [DynamicID=" + DynamicID + ", DynamicCommentID=" + DynamicCommentID + ", Content=" + Content + ", CommenterID=" + CommenterID + ", CommenterName=" + CommenterName + ", CreateTime=" + CreateTime + ", ReplyToID=" + ReplyToID + ", ReplyToName=" + ReplyToName + ", Serial=" + Serial + ", CommenterSchoolID=" + CommenterSchoolID + ", CommenterGender=" + CommenterGender + ", CommenterIcon=" + CommenterIcon + "]";
	}

}
