/*
 * One photo entry with ID, image, text and serial, built empty or from a JSON string.
 */
package com.alrelio.wemission.protocol;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class PhotoAlbum implements Serializable {
	private static final long serialVersionUID = 1796379897580508685L;
	public String ID;
	public String Image;
	public String Content;
	public long Serial;
	
	public PhotoAlbum() {}
	
	/**
	 * Missing keys give empty strings or 0; bad JSON is printed and leaves the fields null or 0.
	 */
	public PhotoAlbum(String json) {
		try {
			JSONObject jobj = new JSONObject(json);
			ID = jobj.optString("ID");
			Image = jobj.optString("Image");
			Serial = jobj.optLong("Serial");
			Content = jobj.optString("Content");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public String toString() {
		return "PhotoAlbum [ID=" + ID + ", Image=" + Image + ", Serial="
				+ Serial + "]";
	}
	
}
