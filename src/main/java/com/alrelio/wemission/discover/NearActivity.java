/*
 * Lists the users near the device's current location, page by page. Once the window is attached it
 * checks the GPS provider. If GPS is off, a dialog either sends the user to location settings or
 * asks for the location at once. A location result with code 200 stores the coordinates in both
 * this activity and the adapter, then loads the first page. Refresh and load-more do nothing but
 * stop their indicator until a location has arrived. Each next-page request sends the last
 * distance shown and the ids of the users at that distance, so the server can continue after them.
 */
package com.alrelio.wemission.discover;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;

import com.baidu.location.BDLocation;
import com.selrolix.view.IOS7Dialog;
import com.alrelio.wemission.R;
import com.alrelio.wemission.common.SimpleJsonUtil;
import com.alrelio.wemission.common.SnowLocation;
import com.alrelio.wemission.common.SnowNet;
import com.alrelio.wemission.protocol.NearUser;
import com.alrelio.wemission.view.BaseActivity;
import com.alrelio.wemission.view.WeMissionListView;

import java.util.ArrayList;
import java.util.List;

import me.maxwin.view.XListView;

import org.json.JSONArray;
import org.json.JSONObject;

public class NearActivity extends BaseActivity implements XListView.IXListViewListener, IOS7Dialog.DialogListener {
    private WeMissionListView contentView;
    private List<NearUser> datas;
    private NearUserAdapter adapter;
    private double latitude, longitude;
    /**
     * This id, read from the intent with a default of 0, is added to lastUserIDs in every page
     * request.
     */
    private int lastJoinUserID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setRightViewVisible(false);
	setTitle(R.string.near);
	setContentView(R.layout.activity_near);
	lastJoinUserID = getIntent().getIntExtra("LastJoinUserID", 0);
	// The dialog is built here because onAttachedToWindow, which runs after onCreate, may show it.
	gpsDialog = new IOS7Dialog(this);
	gpsDialog.setTitle("GPS未打开");
	gpsDialog.setContent("打开GPS可以更精确的定位到你附近的人, 确定要打开吗?");
	gpsDialog.setPositiveButtonText("打开GPS");
	gpsDialog.setNegativeButtonText("不用了");
	gpsDialog.setDialogListener(this);
	init();
    }

    @SuppressLint({"ClickableViewAccessibility", "HandlerLeak"})
    private void init() {
	contentView = (WeMissionListView)findViewById(R.id.content);
	datas = new ArrayList<>();
	// Both coordinates are still 0 here. The handler in getLocation writes the adapter's copies
	// once a fix arrives.
	adapter = new NearUserAdapter(this,datas,longitude,latitude);
	contentView.setAdapter(adapter);
	contentView.setXListViewListener(this);
    }

    IOS7Dialog gpsDialog;
    /**
     * Set when the user goes to location settings, and read once in onResume to ask for the
     * location on return.
     */
    private boolean waitingForGps;

    @Override
    public void onAttachedToWindow() {
	super.onAttachedToWindow();
	LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
	if(!locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)) {
	    gpsDialog.show();
	}else {
	    getLocation();
	}
    }

    private void getLocation() {
	SnowLocation.getLocation(NearActivity.this, new Handler() {
	    @Override
	    public void handleMessage(Message msg) {
		switch (msg.what) {
		// Only code 200 is handled. Any other code leaves both coordinates at 0, which keeps
		// onRefresh and onLoadMore from loading.
		case 200:
		    BDLocation bdLocation = (BDLocation)msg.obj;
		    latitude = bdLocation.getLatitude();
		    longitude = bdLocation.getLongitude();
		    Log.i("Location", "latitude:"+latitude+", longitude:"+longitude);
		    // The adapter keeps its own coordinate fields, which assigning the activity's fields
		    // above does not change.
		    adapter.latitude=latitude;
		    adapter.longitude=longitude;
		    loadData(false);
		    break;
		}
		super.handleMessage(msg);
	    }
	});
    }

    @Override
    @SuppressLint("HandlerLeak")
    protected void onResume() {
	super.onResume();
	// The location is requested once on return from settings, whatever GPS state the user chose,
	// because the flag is cleared right after.
	if(waitingForGps) {
	    getLocation();
	    waitingForGps = false;
	}
    }

    @SuppressLint("HandlerLeak")
    private void loadData(final boolean next) {
	contentView.setStatusLoading();
	try {
	    JSONObject jsonObject = new JSONObject();
	    jsonObject.put("longitude", longitude);
	    jsonObject.put("latitude", latitude);	
	    // A first page sends a distance of "0" and only lastJoinUserID as the id to leave out.
	    if(!next) {
		JSONArray jsonArray = new JSONArray();
		jsonArray.put(lastJoinUserID);
		jsonObject.put("lastUserIDs", jsonArray);
		jsonObject.put("lastDistance", "0");
	    }else {
		// If the list is empty, a next-page request carries only the coordinates.
		if(next&&datas.size()>0) {
		    String realDistance = datas.get(datas.size()-1).RealDistance;
		    jsonObject.put("lastDistance", realDistance);
		    JSONArray jsonArray = new JSONArray();
		    // Walks back from the end and collects the ids of the trailing users who share the
		    // last RealDistance string. For example, distances "1.2","3.4","3.4" collect the last
		    // two ids, and lastJoinUserID is added after them.
		    for(int i=datas.size()-1;i>=0;i--) {
			if(!datas.get(i).RealDistance.equals(realDistance)) break;
			jsonArray.put(datas.get(i).UserID);
		    }
		    jsonArray.put(lastJoinUserID);
		    jsonObject.put("lastUserIDs", jsonArray);
		}
	    }

	    SnowNet.postHttp("UserService.svc/getNearUser", jsonObject, new Handler() {
		@Override
		public void handleMessage(Message msg) {
		    if(msg.what==200) {
			// The old rows are cleared only when a first-page request succeeds, so a failed
			// refresh keeps them on screen.
			if(!next) datas.clear();
			List<NearUser> nearUsers = SimpleJsonUtil.jsonArrayToList((JSONArray)msg.obj, NearUser.class);
			datas.addAll(nearUsers);
			contentView.notifyDataSetChanged();
			// A page with fewer than 10 users marks the list as having no more pages.
			if(nearUsers.size()<10) contentView.setNoMore();
			if(datas.isEmpty()) contentView.setStatusNoData();
		    }else {
			contentView.setStatusReload();
		    }
		    // Both indicators are stopped on every response, whether refresh or load-more started
		    // the request.
		    contentView.stopRefresh();
		    contentView.stopLoadMore();
		}
	    }, false, true);

	} catch (Exception e) {
	    // If building the request fails, the error is only printed and no request is sent.
	    e.printStackTrace();
	}
    }
    @Override
    public void onRefresh() {
	// Both coordinates at 0 means no location has arrived yet.
	if(longitude==0&&latitude==0) {
	    contentView.stopRefresh();
	}else {
	    loadData(false);
	}
 }

    @Override
    public void onLoadMore() {
	if(longitude==0&&latitude==0) {
	    contentView.stopLoadMore();
	}else {
	    loadData(true);
	}
    }

    @Override
    public void onNegativeButtonClick() {
	// Declining the dialog asks for the location with GPS still off.
	getLocation();
    }

    @Override
    public void onPositiveButtonClick() {
	// The flag makes onResume ask for the location once the user returns from the settings screen.
	waitingForGps = true;
	startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    @Override
    public void onCancelable() {
	getLocation();
    }

}
