/*
 * Stand-in for the Baidu location SDK's LocationClient (com.baidu.location): a small replacement
 * written from the app's calls. start() reports the device's last known fix (GPS, else network)
 * from Android's LocationManager, with city and street from android.location.Geocoder when the
 * option asks for an address. Without a fix the report has getLocType() == TypeNone.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LocationClient {

	private final Context context;
	private final List<BDLocationListener> listeners = new ArrayList<>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocationClientOption option = new LocationClientOption();
	private volatile boolean started;

	public LocationClient(Context context) {
		this.context = context;
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void unRegisterLocationListener(BDLocationListener listener) {
		listeners.remove(listener);
	}

	public boolean isStarted() {
		return started;
	}

	public void start() {
		if (!started) {
			started = true;
			requestLocation();
		}
	}

	public void stop() {
		started = false;
	}

	/** Looks the fix up off the UI thread and reports it on the UI thread. */
	private void requestLocation() {
		new Thread() {
			@Override
			public void run() {
				final BDLocation location = locate();
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (!started) {
							return;
						}
						for (BDLocationListener listener : new ArrayList<>(listeners)) {
							listener.onReceiveLocation(location);
						}
						if (started && option.scanSpan >= 1000) {
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (started) {
										requestLocation();
									}
								}
							}, option.scanSpan);
						}
					}
				});
			}
		}.start();
	}

	private BDLocation locate() {
		BDLocation result = new BDLocation();
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location fix = null;
		try {
			fix = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			result.setLocType(BDLocation.TypeGpsLocation);
			if (fix == null) {
				fix = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				result.setLocType(BDLocation.TypeNetWorkLocation);
			}
		} catch (SecurityException | IllegalArgumentException e) {
			// No location permission or no such provider: no fix.
		}
		if (fix == null) {
			result.setLocType(BDLocation.TypeNone);
			return result;
		}
		result.setLatitude(fix.getLatitude());
		result.setLongitude(fix.getLongitude());
		if (option.isNeedAddress && Geocoder.isPresent()) {
			try {
				List<Address> addresses = new Geocoder(context, Locale.getDefault())
						.getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
				if (addresses != null && !addresses.isEmpty()) {
					Address address = addresses.get(0);
					result.setAddress(address.getLocality(), address.getThoroughfare());
				}
			} catch (Exception e) {
				// No address service or no network: the fix stays without an address.
			}
		}
		return result;
	}
}
