/*
 * Serializable record of a nearby user with position, distance as a number and as text, login
 * time, words and school; other code sets all fields.
 */
package com.alrelio.wemission.protocol;

import java.io.Serializable;

public class NearUser implements Serializable {
	private static final long serialVersionUID = -7293256444537244949L;
	public int UserID;
	public String UserName;
	public String UserIcon;
	public double LastLoginTime;
	public int UserGender;
	public double Longitude;
	public double Latitude;
	public double Distance;
	public String RealDistance;
	public String PersonalWords;
	public int UserSchoolID;
}
