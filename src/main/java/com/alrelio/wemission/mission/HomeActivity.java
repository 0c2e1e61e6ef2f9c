/*
 * Shows the mission home screen as a fragment. The list is first filled from missions saved in the
 * local database, then replaced by a server fetch. A header of category and distance tabs and a
 * footer link open the filtered mission list. onActivityCreated runs init() before
 * getDataFormServer(), because the response handler writes into the list and list view that init()
 * creates. A successful fetch clears and refills the list, saves up to its first 20 entries back
 * to the database, and marks the list as ended when fewer than 10 arrive. The publish button
 * toggles a publish menu with a rotation, and picking an entry opens the publish screen for that
 * category.
 */
package com.alrelio.wemission.mission;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.TextView;

import com.selrolix.view.IOS7Dialog;
import com.alrelio.wemission.R;
import com.alrelio.wemission.common.SnowDatabase;
import com.alrelio.wemission.common.SnowNet;
import com.alrelio.wemission.common.SnowType;
import com.alrelio.wemission.common.SnowUtil;
import com.alrelio.wemission.main.MainActivity;
import com.alrelio.wemission.protocol.MissionItem;
import com.alrelio.wemission.protocol.SnowIcon;
import com.alrelio.wemission.view.SnowLine;
import com.alrelio.wemission.view.WeMissionListView;

import java.util.List;

import me.maxwin.view.XListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends Fragment implements XListView.IXListViewListener,View.OnTouchListener, MissionSearchBar.OnSearchListener,IOS7Dialog.DialogListener, View.OnClickListener, PublishMissionBar.OnSelectedListener {

	private View thisView;
	private WeMissionListView listView;
	private MissionListAdapter adapter;
	private List<MissionItem> list;

	private SnowLine publish;
	private SnowLine search;
  
	private IOS7Dialog gpsDialog;
  
	private MissionSearchBar searchBar;

	private PublishMissionBar publishMissionBar;
	private Animation publishButtonOpenAnimation,publishButtonCloseAnimation;
	
	/**
	 * Static, so the school set through onActivityResult with request code 2 is shared by every
	 * instance; it is 0 until such a result arrives, and a result without a schoolID extra also
	 * sets 0.
	 */
	public static int schoolID;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		thisView = inflater.inflate(R.layout.home, container, false);
		return thisView;
	}
	
	@SuppressLint("InflateParams")
	private void initHeader() {
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.mission_list_header_view, null);
		listView.addHeaderView(view);
		// Paging is off, matching the empty onLoadMore; each refresh replaces the whole list
		// instead of appending.
		listView.setPullLoadEnable(false);
		//填充
		TextView tv = new TextView(getActivity());
		// Footers stack in the order they are added: a padding strip, the show-all link, a thin
		// divider, then another padding strip.
		AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.k_cell_padding));
		tv.setLayoutParams(layoutParams);
		tv.setBackgroundColor(getResources().getColor(R.color.background_color));
		listView.addFooterView(tv);
		//尾部标签
		TextView textView = new TextView(getActivity());
		textView.setGravity(Gravity.CENTER);
		textView.setId(R.id.loadmore_ly);
		final int padding = getResources().getDimensionPixelSize(R.dimen.k_cell_padding);
		textView.setPadding(0, padding, 0, padding);
		textView.setBackgroundResource(R.drawable.discover_item_selector);
		textView.setClickable(true);
		textView.setTextSize(14);
		textView.setText(R.string.show_all_mission);
		textView.setTextColor(getResources().getColor(R.color.purple_color));
		textView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens the filter screen with the same values as the all tab in onClick: category
				// All, distance 0, orderBy 1.
				startActivity(new Intent(getActivity(), MissionFilterActivity.class)
				.putExtra("category", SnowType.MissionCategory.All)
				.putExtra("distance", 0)
				.putExtra("orderBy", 1));
				getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.background_slide_in_left);
			}
		});
		listView.addFooterView(textView);
		//分隔线
		tv = new TextView(getActivity());
		layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.k_line_height));
		tv.setLayoutParams(layoutParams);
		tv.setBackgroundColor(getResources().getColor(R.color.light_line_color));
		listView.addFooterView(tv);
		//填充
		tv = new TextView(getActivity());
		layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.k_cell_padding));
		tv.setLayoutParams(layoutParams);
		tv.setBackgroundColor(getResources().getColor(R.color.background_color));
		listView.addFooterView(tv);
		//监听
		view.findViewById(R.id.help_tab).setOnClickListener(this);
		view.findViewById(R.id.old_market_tab).setOnClickListener(this);
		view.findViewById(R.id.study_tab).setOnClickListener(this);
		view.findViewById(R.id.activity_tab).setOnClickListener(this);
		view.findViewById(R.id.part_time_tab).setOnClickListener(this);
		view.findViewById(R.id.school).setOnClickListener(this);
		view.findViewById(R.id.city).setOnClickListener(this);
		view.findViewById(R.id.all).setOnClickListener(this);
		view.findViewById(R.id.job).setOnClickListener(this);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.i("density", ""+getResources().getDisplayMetrics().density);
		Log.i("densityDpi", ""+getResources().getDisplayMetrics().densityDpi);
		Log.i("scaledDensity", ""+getResources().getDisplayMetrics().scaledDensity);
		// Gives the screen width in dp, e.g. 1080 pixels at density 3.0 logs 360.0.
		Log.i("dp", ""+getResources().getDisplayMetrics().widthPixels/getResources().getDisplayMetrics().density);
		// The cast requires this fragment to live in MainActivity; when that activity reports an
		// immersed status bar, the head bar is padded down by the status bar height.
		if (((MainActivity) getActivity()).isImmersedStatusBar) {
			thisView.findViewById(R.id.head_bar).setPadding(0,SnowUtil.getStatusBarHeight(getActivity()), 0, 0);
		}
		// init() must come first: it creates list, listView and adapter, which the server response
		// handler uses.
		init();
		getDataFormServer();
	}

	@SuppressLint("ClickableViewAccessibility")
	private void init() {
		listView = (WeMissionListView) thisView.findViewById(R.id.homeListView);
		listView.setXListViewListener(this);
		initHeader();
		
		publish = (SnowLine) thisView.findViewById(R.id.publish);
		publish.setOnTouchListener(this);
		search = (SnowLine) thisView.findViewById(R.id.search);
		search.setOnTouchListener(this);
		// The search button stays hidden, though onShow and onHide still change its icon.
		search.setVisibility(View.GONE);

		// The saved missions fill the list before the server answers; afterwards this same list
		// object is cleared and refilled by the fetch handler, never replaced.
		list = SnowDatabase.queryMission();
		adapter = new MissionListAdapter(getActivity(), list);
		listView.setAdapter(adapter);
		
		listView.stopLoadMore();
		listView.stopRefresh();

		searchBar = new MissionSearchBar(getActivity());
		searchBar.setOnSearchListener(this);

		gpsDialog = new IOS7Dialog(getActivity());
		gpsDialog.setTitle("GPS未打开");
		gpsDialog.setContent("打开GPS可以更精确的定位到你附近的人, 确定要打开吗?");
		gpsDialog.setPositiveButtonText("打开GPS");
		gpsDialog.setNegativeButtonText("不用了");
		gpsDialog.setDialogListener(this);
		
		publishMissionBar = new PublishMissionBar(thisView.findViewById(R.id.head_bar));
		
		// Rotate 0 to 45 degrees about the center when the publish menu opens; fillAfter keeps the
		// button turned. publishButtonCloseAnimation turns it back. Both run for 150 ms.
		publishButtonOpenAnimation = new RotateAnimation(0, 45, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		publishButtonOpenAnimation.setFillAfter(true);
		publishButtonOpenAnimation.setDuration(150);
		publishButtonCloseAnimation = new RotateAnimation(45, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		publishButtonCloseAnimation.setFillAfter(true);
		publishButtonCloseAnimation.setDuration(150);
		
		publishMissionBar.setOnSelectedListener(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}



	/**
	 * Replaces the whole saved set with the first 20 missions, e.g. 35 fetched saves 20 and 5
	 * fetched saves 5; an empty list leaves nothing saved.
	 */
	private void saveMissions() {
		SnowDatabase.deleteAllMission();
		for (int i = 0; i < list.size() && i < 20; i++) {
			SnowDatabase.insertMission(list.get(i));
		}
	}

	private void getDataFormServer() {
		try {
			// Asks for the list with orderBy 1, the same value the tabs and footer link send.
			JSONObject jsonObject = new JSONObject().put("orderBy", 1);
			SnowNet.postHttp("missionservice.svc/getMissionList", jsonObject,
					new Handler() {
						@Override
						public void handleMessage(Message msg) {
							// Only what 200 changes the list; any other value keeps the old data
							// and only ends the refresh below.
							if (msg.what == 200) {
								// Clearing comes before the null check, so a 200 reply with no
								// array empties both the list and the saved missions.
								list.clear();
								JSONArray array = (JSONArray) msg.obj;
								if (array != null) {
									for (int i = 0; i < array.length(); i++) {
										// A malformed entry is skipped and the remaining entries
										// still load.
										try {
											list.add(new MissionItem(array.getJSONObject(i)));
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								}
								saveMissions();
								listView.notifyDataSetChanged();
								// Fewer than 10 items counts as the end of the data, e.g. 7 items
								// sets no-more while 10 does not; an empty or missing array also
								// shows the no-data state.
								if (array == null || array.length() < 10) {
									listView.setNoMore();
								}
								if (array == null || array.length() == 0) {
									//数据为空
									listView.setStatusNoData();
								}
							}
							// Runs for every message this handler receives, whatever its code, so
							// the pull-to-refresh state ends.
							listView.stopRefresh();
						}
					}, false, true);
		} catch (Exception e) {
			// An exception while building the body or starting the post is printed, and the list
			// keeps its current data.
			e.printStackTrace();
		}
	}

	@Override
	public void onRefresh() {
		getDataFormServer();
	}

	@Override
	public void onLoadMore() {

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Code 1 resets the search bar's static filters to orderBy 1 and gender 0; code 2 stores
		// the chosen school.
		if (requestCode == 1) {//条件筛选
			MissionSearchBar.orderBy = 1;
			MissionSearchBar.genderType = 0;
		} else if (requestCode == 2) {//选择学校
			if (data != null) {
				schoolID = data.getIntExtra("schoolID", 0);
			}
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		drawView(v, event);
		handleEvent(v, event);
		// Returning false lets the view go on handling the event after the color change and
		// action.
		return false;
	}

	private void publish() {
		// Chooses by whether the menu is showing now: closing turns the button back from 45 to 0
		// degrees, opening turns it to 45.
		if (publishMissionBar.isShowing()) {
			publish.startAnimation(publishButtonCloseAnimation);
			publishMissionBar.dismiss();
		} else {
			publish.startAnimation(publishButtonOpenAnimation);
			publishMissionBar.show();
		}
	}
	
	private void handleEvent(View v, MotionEvent event) {
		// Acts only on release, so a cancelled press never toggles the menu.
		if (event.getAction() == MotionEvent.ACTION_UP) {// 抬起
			switch (v.getId()) {
			case R.id.publish: {
				publish();
				break;
			}
			default:
				break;
			}
		}
	}

	private void drawView(View v, MotionEvent event) {

		switch (event.getAction()) {
		// Pressing grays the icon; release or cancel turns it white again.
		case MotionEvent.ACTION_DOWN:

			if (v instanceof SnowLine) {
				SnowLine textView = (SnowLine) v;
				textView.setSnowLineIconColor(getResources().getColor(
						R.color.gray_color));
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:

			SnowLine textView = (SnowLine) v;
			textView.setSnowLineIconColor(getResources().getColor(
					R.color.white_color));
			break;
		}

	}

	@Override
	public void onSearch(int orderBy, int genderType) {
	}

	@Override
	public void onShow() {
		// While the search bar shows, the search button's icon becomes a cross; onHide restores
		// the sort icon.
		search.setSnowLineIcon(SnowIcon.SnowIconCode[SnowIcon.SnowIconEnum.SnowIconCross.ordinal()]);
	}

	@Override
	public void onHide() {
		search.setSnowLineIcon(SnowIcon.SnowIconCode[SnowIcon.SnowIconEnum.SnowIconSort.ordinal()]);
	}

	public void loadData() {
	}

	@Override
	public void onNegativeButtonClick() {
		
	}
	@Override
	public void onPositiveButtonClick() {
		// Opens the system location settings from the GPS dialog built in init().
		startActivity(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"));
	}

	@Override
	public void onCancelable() {
		
	}

	@Override
	public void onClick(View v) {
		// Each view changes one value from these defaults: a category tab sets the category, city
		// sets distance 1, school sets distance 2, and all keeps every default; part_time_tab and
		// job both map to Job.
		int category, distance, orderBy;
		category = SnowType.MissionCategory.All;
		distance = 0;
		orderBy = 1;
		switch (v.getId()) {
			case R.id.help_tab: {
				category = SnowType.MissionCategory.Help;
				break;
			}
			case R.id.old_market_tab: {
				category = SnowType.MissionCategory.Market;
				break;
			}
			case R.id.study_tab: {
				category = SnowType.MissionCategory.Study;
				break;
			}
			case R.id.activity_tab: {
				category = SnowType.MissionCategory.Activity;
				break;
			}
			case R.id.part_time_tab: {
				category = SnowType.MissionCategory.Job;
				break;
			}
			case R.id.job: {
				category = SnowType.MissionCategory.Job;
				break;
			}
			case R.id.city: {
				distance = 1;
				break;
			}
			case R.id.school: {
				distance = 2;
				break;
			}
			case R.id.all: {
				
				break;
			}
		}
		startActivity(new Intent(getActivity(), MissionFilterActivity.class)
			.putExtra("category", category)
			.putExtra("distance", distance)
			.putExtra("orderBy", orderBy));
		getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.background_slide_in_left);
	}
	
	@Override
	public void onSelected(int index) {
		publish.startAnimation(publishButtonCloseAnimation);
		// The button turns back in every case; -1 means nothing was picked, otherwise index is
		// sent on as the mission category.
		if (index != -1) {
			startActivity(new Intent(getActivity(), PublishMissionActivity.class).putExtra("missionCategory", index));
			getActivity().overridePendingTransition(R.anim.input_comment_in, R.anim.no_animation);
		}
	}
	
}
