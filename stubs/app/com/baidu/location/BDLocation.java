/*
 * Stand-in for the Baidu location SDK's BDLocation (com.baidu.location): a small replacement
 * written from the app's calls. One position fix with its city and street.
 */
package com.baidu.location;

public class BDLocation {

	/** Location types: a GPS fix, a network fix, or no fix. */
	public static final int TypeGpsLocation = 61, TypeNetWorkLocation = 161, TypeNone = 0;

	private int locType = TypeNone;
	private double latitude, longitude;
	private String city, street;

	public int getLocType() {
		return locType;
	}

	void setLocType(int locType) {
		this.locType = locType;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public String getCity() {
		return city;
	}

	public String getStreet() {
		return street;
	}

	void setAddress(String city, String street) {
		this.city = city;
		this.street = street;
	}
}
