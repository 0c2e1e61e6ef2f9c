/*
 * Stand-in for the Baidu location SDK's LocationClientOption (com.baidu.location): a small
 * replacement written from the app's calls. Coordinates are reported as the device gives them
 * (WGS84); the coordinate type and the direction flag are kept but change nothing.
 */
package com.baidu.location;

public class LocationClientOption {

	public enum LocationMode {
		/** GPS first, then the network. */
		Hight_Accuracy
	}

	LocationMode locationMode = LocationMode.Hight_Accuracy;
	String coorType;
	int scanSpan;
	boolean isNeedAddress, needDeviceDirect;

	public void setLocationMode(LocationMode locationMode) {
		this.locationMode = locationMode;
	}

	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}

	/** Milliseconds between reports while started; below 1000 means a single report. */
	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}

	public void setIsNeedAddress(boolean isNeedAddress) {
		this.isNeedAddress = isNeedAddress;
	}

	public void setNeedDeviceDirect(boolean needDeviceDirect) {
		this.needDeviceDirect = needDeviceDirect;
	}
}
