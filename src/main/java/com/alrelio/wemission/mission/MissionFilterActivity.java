/*
 * Shows a paged list of missions filtered by category, sort order and distance range. It also
 * offers a filter bar with three toggle panels and a menu for publishing a new mission. The three
 * filter values start from the launching Intent and change through the SelectBar callback. Each
 * change builds a request with the current coordinates and posts it to the mission list service.
 * The response handler clears or appends to the shared list that the adapter displays.
 * Pull-to-refresh reloads from the start, and load-more sends paging keys taken from the last
 * loaded item.
 */
package com.alrelio.wemission.mission;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.alrelio.wemission.R;
import com.alrelio.wemission.common.ContextUtil;
import com.alrelio.wemission.common.SnowLocation;
import com.alrelio.wemission.common.SnowNet;
import com.alrelio.wemission.common.SnowType;
import com.alrelio.wemission.protocol.MissionItem;
import com.alrelio.wemission.protocol.SnowIcon;
import com.alrelio.wemission.view.BaseActivity;
import com.alrelio.wemission.view.SnowIconView;
import com.alrelio.wemission.view.WeMissionListView;

import java.util.ArrayList;
import java.util.List;

import me.maxwin.view.XListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements two different onSelected callbacks: one with a panel id and index for the filter
 * SelectBar, and one with a single position for the publish bar.
 */
public class MissionFilterActivity extends BaseActivity implements
		View.OnClickListener, SelectBar.OnSelectedListener, XListView.IXListViewListener,
		PublishMissionBar.OnSelectedListener {

	private SelectBar selectBar;
	private TextView selectTypeView;
	private TextView selectSortView;
	private TextView selectDistanceView;
	private SnowIconView showTypeListView;
	private SnowIconView showSortListView;
	private SnowIconView showDistanceListView;
	private WeMissionListView listView;
	private MissionListAdapter adapter;
	/**
	 * Backing list owned by this activity and shared with the adapter. Handlers mutate it in place
	 * and then notify the view, so it must not be reassigned after initContentView.
	 */
	private List<MissionItem> list;
	/**
	 * Filter category, compared against the SnowType.MissionCategory constants and sent as
	 * "category"; 0 when the Intent has no extra.
	 */
	private int category;
	/**
	 * Sort order, 1-based (1, 2 and 3 pick the time, reward and distance labels), while SelectBar
	 * indices are 0-based. That is why it is shown with orderBy - 1 and stored as index + 1.
	 */
	private int orderBy;
	/**
	 * Distance range sent as "range"; 0, 1 and 2 pick the all, city and school labels, and the
	 * SelectBar index is stored unchanged.
	 */
	private int distance;
	private static final String TAG = "MissionFilterActivity";

	public static final String CATEGORY = "category";
	public static final String ORDER_BY = "orderBy";
	public static final String DISTANCE = "distance";
	private PublishMissionBar publishMissionBar;
	private View publishButton;
	private Animation publishButtonOpenAnimation;
	private Animation publishButtonCloseAnimation;
	/**
	 * Stays null until the asynchronous location lookup reports code 200. Requests built before
	 * then use the coordinates held by ContextUtil instead.
	 */
	private BDLocation location;

	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must run before initContentView and init, because the first request and the filter bar
		// labels both read category, orderBy and distance.
		checkIntent();

		setContentView(R.layout.activity_mission_filter);
		setTitle(R.string.mission);

		// The lookup answers later through this Handler. Any message other than 200 leaves
		// location null, so the fallback coordinates keep being used.
		SnowLocation.getLocation(this, new Handler(){
			public void handleMessage(Message msg) {
				if (200 == msg.what){
					location = (BDLocation)msg.obj;
				}
			};
		});

		setRightViewIcon(SnowIcon.SnowIconEnum.SnowIconPlus.ordinal());

		// initContentView already fires the first page request here. init only wires views and
		// does not depend on that response.
		initContentView();
		init();
	}

	private void initContentView() {
		listView = (WeMissionListView) findViewById(R.id.homeListView);
		listView.setXListViewListener(this);
		list = new ArrayList<MissionItem>();

		adapter = new MissionListAdapter(this, list);
		listView.setAdapter(adapter);
		listView.stopLoadMore();
		listView.stopRefresh();
		// First load, with append false, so no paging keys are sent.
		refreshMission(false);
	}

	
	/**
	 * Requests a page by serial alone: serial 0 replaces the list, and any other serial appends to
	 * it. Fewer than ten results marks the end, and zero results shows the no-data state.
	 */
	@SuppressLint("HandlerLeak")
	private void getDataFormServer(final long serial) {
		JSONObject parameters = new JSONObject();
		try {
			parameters.put("serial", serial).put("orderBy", orderBy)
					.put("category", category).put("range", distance);
			
			// If the shared location is also missing, the exception is swallowed and the request
			// goes out without longitude and latitude.
			if (location == null){
				try{
					parameters.put("longitude", ContextUtil.getInstance().location.getLongitude()).put(
							"latitude", ContextUtil.getInstance().location.getLatitude());
				}
				catch(Exception exp){
					
				}
			}
			else{
				parameters.put("longitude", location.getLongitude()).put(
						"latitude", location.getLatitude());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			SnowNet.postHttp(
					"missionservice.svc/getMissionList",
					parameters,
					new Handler() {
						public void handleMessage(Message msg) {
							if (200 == msg.what) {
								JSONArray ar = (JSONArray) msg.obj;
								Log.i(TAG, "" + msg.obj);

								// A serial of 0 means the first page, so the old items are dropped
								// only when the response arrives.
								if (serial == 0) {
									list.clear();
								}

								if (ar != null) {
									for (int i = 0; i < ar.length(); i++) {
										try {
											list.add(new MissionItem(ar
													.getJSONObject(i)));
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								}
								listView.notifyDataSetChanged();

								if (ar.length() < 10) {
									listView.setNoMore();
								}

								if (ar.length() == 0) {
									listView.setStatusNoData();
								}
							} else {
								listView.setStatusReload();
							}
							listView.stopRefresh();
							listView.stopLoadMore();
						}

					}, false, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the filter and paging parameters and hands them to refresh. When append is true and
	 * the list is not empty, the paging keys come from the list's last item.
	 */
	private void refreshMission(boolean append) {
		JSONObject params = new JSONObject();
		try {
			params.put("category", category);
			params.put("range", distance);
			params.put("orderBy", orderBy);
			// Case 1 falls through to case 2, so time and reward sorting both send a serial.
			// Distance sorting (3), or any other value, sends none and relies on lastDistance and
			// lastMissionIDs.
			switch (orderBy) {
			case 1:
				// 按时间排序填serial
			case 2:
				// 按价格排序填serial
				if (append && list.size() > 0) {
					// For example, with 20 items loaded, the 20th item's Serial is sent so the
					// server can continue after it.
					params.put("serial",
							list.get(list.size() - 1).Serial); // 填写最后一条ID
				} else {
					params.put("serial", 0);
				}
				break;
			default:
				break;
			}

			// Walks back from the end while items share the last item's RealDistance, collecting
			// their MissionIDs. For distances [1.2, 3.5, 3.5] with ids a, b and c, it sends
			// lastDistance "3.5" and lastMissionIDs [c, b], and the loop stops at a.
			if (append && list.size() > 0) {
				String RealDistance = list.get(list.size() - 1).RealDistance;
				params.put("lastDistance", RealDistance); // 填写最后一条距离数据
				// lastMissionIDs为数组格式，
				JSONArray arr = new JSONArray();
				for (int i = list.size() - 1; i >= 0
						&& list.get(i).RealDistance.equals(RealDistance); i--)
					arr.put(list.get(i).MissionID);
				params.put("lastMissionIDs", arr);
			}
			if (location == null){
				try{
					params.put("longitude", ContextUtil.getInstance().location.getLongitude()).put(
							"latitude", ContextUtil.getInstance().location.getLatitude());
				}
				catch(Exception exp){
					
				}
			}
			else{
				params.put("longitude", location.getLongitude()).put(
						"latitude", location.getLatitude());
			}

			// A JSONException thrown above skips this call, so no request is sent and the list's
			// loading status is not set.
			refresh(params, append);
		} catch (JSONException e) {
		}
	}
	/**
	 * Posts the prepared parameters and merges the reply into the list: it replaces the list when
	 * append is false and adds to its end otherwise. The loading status is shown before the
	 * request is posted.
	 */
	@SuppressLint("HandlerLeak")
	private void refresh(JSONObject params, final boolean append) {
		listView.setStatusLoading();
		Handler getMissionHandler = new Handler() {
			public void handleMessage(Message myMsg) {
				if (200 == myMsg.what) {
					try {
						JSONArray ar = (JSONArray) myMsg.obj;
						Log.i("HomeActivity", "" + myMsg.obj);
						// The list is cleared only on success, so a failed refresh keeps the old
						// items on screen.
						if (!append) {
							list.clear();
						}
						if (ar != null) {
							for (int i = 0; i < ar.length(); i++) {
								// If an item fails to parse, the catch below ends the loop, and
								// the items added before it stay in the list.
								list.add(new MissionItem(ar.getJSONObject(i)));
							}
						}
						listView.notifyDataSetChanged();
						// A null reply or fewer than ten items is taken as the final page, and
						// further load-more is turned off.
						if (ar == null || ar.length() < 10)
							listView.setNoMore();
						// Checks the whole list, not the reply, so an empty appended page keeps
						// the existing items and does not show no-data.
						if (list.isEmpty())
							listView.setStatusNoData();
					} catch (Exception exp) {
						exp.printStackTrace();
					}
				} else {
					listView.setStatusReload();
				}

				// Runs on both success and failure, so the refresh header and load-more footer
				// always stop spinning.
				listView.stopRefresh();
				listView.stopLoadMore();
			}

		};
		try {
			SnowNet.postHttp("missionservice.svc/getMissionList", params,
					getMissionHandler, false, true);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Wires the three filter headers to onClick, caches their label and arrow views, and builds
	 * the SelectBar anchored on the fenge view. It also builds the publish bar on the base bar.
	 */
	@SuppressLint("HandlerLeak")
	private void init() {
		findViewById(R.id.type_bar).setOnClickListener(this);
		findViewById(R.id.sort_bar).setOnClickListener(this);
		findViewById(R.id.distance_bar).setOnClickListener(this);
		selectTypeView = (TextView) findViewById(R.id.select_type);
		showTypeListView = (SnowIconView) findViewById(R.id.show_type_list);
		selectSortView = (TextView) findViewById(R.id.select_sort);
		showSortListView = (SnowIconView) findViewById(R.id.show_sort_list);
		selectDistanceView = (TextView) findViewById(R.id.select_distance);
		showDistanceListView = (SnowIconView) findViewById(R.id.show_distance_list);

		updateFilterBarText();

		selectBar = new SelectBar(findViewById(R.id.fenge), this);

		publishMissionBar = new PublishMissionBar(getBaseBar());
		publishMissionBar.setOnSelectedListener(this);

		// Turns the right-hand button 45 degrees about its centre. setFillAfter keeps it turned
		// while the publish bar is open.
		publishButtonOpenAnimation = new RotateAnimation(0, +45,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		publishButtonOpenAnimation.setFillAfter(true);
		publishButtonOpenAnimation.setDuration(150);

		// Reverse rotation that returns the button to 0 degrees when the bar closes.
		publishButtonCloseAnimation = new RotateAnimation(45, 0,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		publishButtonCloseAnimation.setFillAfter(true);
		publishButtonCloseAnimation.setDuration(150);

		publishButton = findViewById(R.id.right_view);
	}

	/**
	 * Sets the three header labels from the current filter values. A value that matches no case,
	 * such as the default orderBy 0, leaves that label as it was.
	 */
	private void updateFilterBarText() {
		switch (category) {
		case SnowType.MissionCategory.All:
			selectTypeView.setText(R.string.all_type);
			break;
		case SnowType.MissionCategory.Help:
			selectTypeView.setText(R.string.mission_type_help_title);
			break;
		case SnowType.MissionCategory.Market:
			selectTypeView.setText(R.string.mission_type_old_market_title);
			break;
		case SnowType.MissionCategory.Study:
			selectTypeView.setText(R.string.mission_type_study_title);
			break;
		case SnowType.MissionCategory.Activity:
			selectTypeView.setText(R.string.mission_type_activity_title);
			break;
		case SnowType.MissionCategory.Job:
			selectTypeView.setText(R.string.mission_type_part_time_title);
			break;
		}

		switch (orderBy) {
		case 1:
			selectSortView.setText(R.string.sort_of_time);
			break;
		case 2:
			selectSortView.setText(R.string.sort_of_reward);
			break;
		case 3:
			selectSortView.setText(R.string.sort_of_distance);
			break;
		}

		switch (distance) {
		case 0:
			selectDistanceView.setText(R.string.distance_of_all);
			break;
		case 1:
			selectDistanceView.setText(R.string.distance_of_city);
			break;
		case 2:
			selectDistanceView.setText(R.string.distance_of_school);
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.type_bar:
			filterType();
			break;
		case R.id.sort_bar:
			filterSort();
			break;
		case R.id.distance_bar:
			filterDistance();
			break;
		default:
			break;
		}
	}

	/**
	 * Toggles the type panel. If it is already open, it closes the panel and resets the header.
	 * Otherwise it first resets the header of whichever other panel is open, then highlights the
	 * type header, flips its arrow to 180 degrees and shows the panel on the current category.
	 * filterDistance and filterSort follow the same pattern.
	 */
	private void filterType() {
		if (selectBar.isShowing() && selectBar.getSelectId() == SelectBar.SELECT_TYPE) {
			selectTypeView.setTextColor(getResources().getColor(
					R.color.drak_gray_color));
			showTypeListView.setTextColor(getResources().getColor(
					R.color.light_gray_color));

			AnimationSet set = new AnimationSet(true);
			set.setDuration(300);
			set.setFillAfter(true);
			set.addAnimation(new RotateAnimation(180f, 0f,
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f));
			showTypeListView.startAnimation(set);
			selectBar.dissmiss();
		} else {
			// Switching directly between panels does not dismiss the bar; show is called with the
			// new panel id below.
			if (selectBar.isShowing()) {
				AnimationSet set = new AnimationSet(true);
				set.setDuration(300);
				set.setFillAfter(true);
				set.addAnimation(new RotateAnimation(180f, 0f,
						Animation.RELATIVE_TO_SELF, 0.5f,
						Animation.RELATIVE_TO_SELF, 0.5f));
				if (selectBar.getSelectId() == SelectBar.SELECT_SORT) {
					selectSortView.setTextColor(getResources().getColor(
							R.color.drak_gray_color));
					showSortListView.setTextColor(getResources().getColor(
							R.color.light_gray_color));
					showSortListView.startAnimation(set);
				} else if (selectBar.getSelectId() == SelectBar.SELECT_DISTANCE) {
					selectDistanceView.setTextColor(getResources().getColor(
							R.color.drak_gray_color));
					showDistanceListView.setTextColor(getResources().getColor(
							R.color.light_gray_color));
					showDistanceListView.startAnimation(set);
				}
			}

			selectTypeView.setTextColor(getResources().getColor(
					R.color.purple_color));
			showTypeListView.setTextColor(getResources().getColor(
					R.color.purple_color));

			AnimationSet set = new AnimationSet(true);
			set.setDuration(300);
			set.setFillAfter(true);
			set.addAnimation(new RotateAnimation(0f, 180f,
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f));

			showTypeListView.startAnimation(set);
			selectBar.show(SelectBar.SELECT_TYPE, category);
		}
	}

	/**
	 * Same toggle as filterType, but for the distance panel, which opens with the current distance
	 * as its selected index.
	 */
	private void filterDistance() {
		if (selectBar.isShowing() && selectBar.getSelectId() == SelectBar.SELECT_DISTANCE) {
			selectDistanceView.setTextColor(getResources().getColor(
					R.color.drak_gray_color));
			showDistanceListView.setTextColor(getResources().getColor(
					R.color.light_gray_color));

			AnimationSet set = new AnimationSet(true);
			set.setDuration(300);
			set.setFillAfter(true);
			set.addAnimation(new RotateAnimation(180f, 0f,
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f));
			showDistanceListView.startAnimation(set);
			selectBar.dissmiss();
		} else {
			if (selectBar.isShowing()) {
				AnimationSet set = new AnimationSet(true);
				set.setDuration(300);
				set.setFillAfter(true);
				set.addAnimation(new RotateAnimation(180f, 0f,
						Animation.RELATIVE_TO_SELF, 0.5f,
						Animation.RELATIVE_TO_SELF, 0.5f));
				if (selectBar.getSelectId() == SelectBar.SELECT_TYPE) {
					selectTypeView.setTextColor(getResources().getColor(
							R.color.drak_gray_color));
					showTypeListView.setTextColor(getResources().getColor(
							R.color.light_gray_color));
					showTypeListView.startAnimation(set);
				} else if (selectBar.getSelectId() == SelectBar.SELECT_SORT) {
					selectSortView.setTextColor(getResources().getColor(
							R.color.drak_gray_color));
					showSortListView.setTextColor(getResources().getColor(
							R.color.light_gray_color));
					showSortListView.startAnimation(set);
				}
			}

			selectDistanceView.setTextColor(getResources().getColor(
					R.color.purple_color));
			showDistanceListView.setTextColor(getResources().getColor(
					R.color.purple_color));

			AnimationSet set = new AnimationSet(true);
			set.setDuration(300);
			set.setFillAfter(true);
			set.addAnimation(new RotateAnimation(0f, 180f,
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f));
			showDistanceListView.startAnimation(set);
			selectBar.show(SelectBar.SELECT_DISTANCE, distance);
		}
	}

	/**
	 * Same toggle as filterType, but for the sort panel.
	 */
	private void filterSort() {
		if (selectBar.isShowing() && selectBar.getSelectId() == SelectBar.SELECT_SORT) {
			selectSortView.setTextColor(getResources().getColor(
					R.color.drak_gray_color));
			showSortListView.setTextColor(getResources().getColor(
					R.color.light_gray_color));

			AnimationSet set = new AnimationSet(true);
			set.setDuration(300);
			set.setFillAfter(true);
			set.addAnimation(new RotateAnimation(180f, 0f,
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f));
			showSortListView.startAnimation(set);
			selectBar.dissmiss();
		} else {
			if (selectBar.isShowing()) {
				AnimationSet set = new AnimationSet(true);
				set.setDuration(300);
				set.setFillAfter(true);
				set.addAnimation(new RotateAnimation(180f, 0f,
						Animation.RELATIVE_TO_SELF, 0.5f,
						Animation.RELATIVE_TO_SELF, 0.5f));
				if (selectBar.getSelectId() == SelectBar.SELECT_TYPE) {
					selectTypeView.setTextColor(getResources().getColor(
							R.color.drak_gray_color));
					showTypeListView.setTextColor(getResources().getColor(
							R.color.light_gray_color));
					showTypeListView.startAnimation(set);
				} else if (selectBar.getSelectId() == SelectBar.SELECT_DISTANCE) {
					selectDistanceView.setTextColor(getResources().getColor(
							R.color.drak_gray_color));
					showDistanceListView.setTextColor(getResources().getColor(
							R.color.light_gray_color));
					showDistanceListView.startAnimation(set);
				}
			}

			selectSortView.setTextColor(getResources().getColor(
					R.color.purple_color));
			showSortListView.setTextColor(getResources().getColor(
					R.color.purple_color));

			AnimationSet set = new AnimationSet(true);
			set.setDuration(300);
			set.setFillAfter(true);
			set.addAnimation(new RotateAnimation(0f, 180f,
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f));
			showSortListView.startAnimation(set);
			// Converts the 1-based orderBy to the panel's 0-based index; for example, orderBy 3
			// (distance) selects index 2.
			selectBar.show(SelectBar.SELECT_SORT, orderBy - 1);
		}
	}

	/**
	 * Missing extras fall back to 0 for all three filters.
	 */
	private void checkIntent() {
		Intent intent = getIntent();
		if (intent != null) {
			category = intent.getIntExtra(CATEGORY, 0);
			orderBy = intent.getIntExtra(ORDER_BY, 0);
			distance = intent.getIntExtra(DISTANCE, 0);
		}
	}

	/**
	 * Called when a filter panel closes. It always resets that panel's header colours and arrow.
	 * An index of -1 leaves the filter unchanged and sends no request.
	 */
	@Override
	public void onSelected(int selectId, int index) {
		AnimationSet set = new AnimationSet(true);
		set.setDuration(300);
		set.setFillAfter(true);
		set.addAnimation(new RotateAnimation(180f, 0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f));

		switch (selectId) {
		case SelectBar.SELECT_TYPE:
			if (index != -1) {
				category = index;
			}
			selectTypeView.setTextColor(getResources().getColor(
					R.color.drak_gray_color));
			showTypeListView.setTextColor(getResources().getColor(
					R.color.light_gray_color));
			showTypeListView.startAnimation(set);
			break;
		case SelectBar.SELECT_SORT:
			if (index != -1) {
				// Index 0 becomes orderBy 1, the time sort.
				orderBy = index + 1;
			}
			selectSortView.setTextColor(getResources().getColor(
					R.color.drak_gray_color));
			showSortListView.setTextColor(getResources().getColor(
					R.color.light_gray_color));
			showSortListView.startAnimation(set);
			break;
		case SelectBar.SELECT_DISTANCE:
			if (index != -1) {
				distance = index;
			}
			selectDistanceView.setTextColor(getResources().getColor(
					R.color.drak_gray_color));
			showDistanceListView.setTextColor(getResources().getColor(
					R.color.light_gray_color));
			showDistanceListView.startAnimation(set);
			break;
		}

		// Only a real choice relabels the bar and reloads the first page.
		if (index != -1) {
			updateFilterBarText();
			refreshMission(false);
			// Scrolls to the top as soon as the request is posted, before the new data arrives.
			listView.setSelection(0);
		}
	}

	@Override
	public void onRefresh() {
		refreshMission(false);
	}

	@Override
	public void onLoadMore() {
		refreshMission(true);
	}

	/**
	 * Toggles the publish bar and rotates the button to match its open or closed state.
	 */
	@Override
	protected void onRightViewClicked(View view) {
		if (publishMissionBar.isShowing()) {
			publishButton.startAnimation(publishButtonCloseAnimation);
			publishMissionBar.dismiss();
		} else {
			publishButton.startAnimation(publishButtonOpenAnimation);
			publishMissionBar.show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reloads the first page after any returned activity, whatever the request or result code,
		// for example after publishing a mission.
		super.onActivityResult(requestCode, resultCode, data);

		refreshMission(false);
	}

	/**
	 * Called from the publish bar. The close rotation always plays. A position other than -1 opens
	 * PublishMissionActivity with that position as missionCategory, and its return is handled by
	 * onActivityResult.
	 */
	@Override
	public void onSelected(int position) {
		publishButton.startAnimation(publishButtonCloseAnimation);

		if (position != -1) {
			startActivityForResult(
					new Intent(this, PublishMissionActivity.class)
							.putExtra("missionCategory",
									position), 123);
			overridePendingTransition(R.anim.input_comment_in, R.anim.no_animation);
		}
	}
}
