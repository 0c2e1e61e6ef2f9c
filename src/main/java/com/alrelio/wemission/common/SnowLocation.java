/*
 * Asks the Baidu location SDK for one position and hands it to a Handler. getLocation configures a
 * LocationClient, then registers a listener and a ten-second Timer. Whichever fires first while
 * the client is still started posts a message with what SUCCESSFUL_POSITIONING and a BDLocation as
 * obj. It then unregisters and stops the client, so the other one finds the client stopped and
 * posts nothing. On timeout the location carries the InvalidPosition coordinates from SnowType.
 */
package com.alrelio.wemission.common;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

import java.util.Timer;
import java.util.TimerTask;

public class SnowLocation {

	private SnowLocation() {

	}


	public static final int SUCCESSFUL_POSITIONING = 200, POSITIONING_FAILURE = -1;

	/**
	 * Static and shared by every call, so a later call resets the start time used in the success
	 * log.
	 */
	static long startTime;

	public static void getLocation(Context ctx, final Handler handler) {
		final LocationClient locationClient = new LocationClient(ctx);
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
		option.setCoorType("bd09ll"); // 百度gps坐标系
		option.setScanSpan(5000);
		option.setIsNeedAddress(true); // 返回的定位结果包含地址信息
		option.setNeedDeviceDirect(true); // 返回的定位结果包含手机机头的方向
		locationClient.setLocOption(option);
		// Without a handler the client is configured but never started.
		if (null != handler) {
			final BDLocationListener listener = new BDLocationListener() {
				@Override
				public void onReceiveLocation(BDLocation location) {
					if (locationClient.isStarted()) {
						handler.sendMessage(handler.obtainMessage(SUCCESSFUL_POSITIONING, location));
						locationClient.unRegisterLocationListener(this);
						locationClient.stop();
						Log.i("SnowLocation", "定位成功, 耗时:"+(System.currentTimeMillis()-startTime)+"ms");
					}
				}
			};
			locationClient.registerLocationListener(listener);
			locationClient.start();
			startTime = System.currentTimeMillis();
			new Timer().schedule(new TimerTask() {// 定位超时10秒
						@Override
						public void run() {
							if (locationClient.isStarted()) {
								BDLocation bdLocation = new BDLocation();
								bdLocation.setLatitude(SnowType.InvalidPosition.Latitude);
								bdLocation.setLongitude(SnowType.InvalidPosition.Longitude);
								// The timeout uses the same what code as a real fix, so receivers
								// can tell the two apart only by the coordinates.
								handler.sendMessage(handler.obtainMessage(SUCCESSFUL_POSITIONING, bdLocation));
								locationClient.unRegisterLocationListener(listener);
								locationClient.stop();
							}
						}
					}, 1000 * 10);
		}
	}

}
