/*
 * Holds one latitude and longitude pair as two public double fields.
 */
package com.alrelio.wemission.common;

public class SnowPosition {
	public double latitude;
	public double longitude;
}
