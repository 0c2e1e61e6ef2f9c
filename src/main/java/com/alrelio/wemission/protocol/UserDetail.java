/*
 * Serializable profile of one user: account and school data, personal details, photo albums,
 * mission counters, level, and the latest dynamic entry. Callers fill the public fields directly.
 */
package com.alrelio.wemission.protocol;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class UserDetail implements Serializable {
	
	public int UserID;
	/**
	 * The string fields start as "" rather than null, so a new object can have its text read or
	 * displayed before every field has been filled.
	 */
	public String Phone = "";
	public int SchoolID;
	public int ProvinceID;
	public int EmailStatus;
	public int PasswordSet;
	public String Description = "";
	public String Hobbies = "";
	
	public int Gender;
	public long Birthday;
	public String Profession = "";
	public String Background = "";
	public String PersonalWords = "";
    
	public String Name = "";
	public String Email = "";
	public String Icon = "";
	
    public int ImageCount;
    /**
     * Starts as an empty list, so callers can iterate or add albums without a null check;
     * ImageCount is a separate field and is not kept in step with this list.
     */
    public List<PhotoAlbum> Images = new ArrayList<PhotoAlbum>();

	public int AcceptedMissionCount;
	public int PendingMissionCount;
	public int PublishedMissionCount;
	public int MissionVoteCount;
	public int GoodReviewRate;
	public int DailyPostMissionCount;
	
	public int Level;
	public int DynamicCount;
	
	public int RecentlyDynamicType;
	public String RecentlyDynamicContent = "";
	public double RecentlyDynamicTime;
	

	private static final long serialVersionUID = -3735942767856271921L;

}
