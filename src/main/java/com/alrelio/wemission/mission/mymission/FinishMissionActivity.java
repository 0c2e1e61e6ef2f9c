/*
 * Lists the users who voted on a mission, loading them from the server in pages. The user ticks
 * some voters and finishes the mission with them, or closes the mission after confirming in a
 * menu. The mission id comes from the intent and is required for every request. datas is shared by
 * reference with MissionVoteListAdapter, which flips isChecked on its items, and finishMission
 * reads those flags. Touches on the two buttons recolour them and trigger their action on release.
 */
package com.alrelio.wemission.mission.mymission;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;

import com.selrolix.view.IOS7Menu;
import com.alrelio.wemission.R;
import com.alrelio.wemission.common.SimpleJsonUtil;
import com.alrelio.wemission.common.SnowNet;
import com.alrelio.wemission.common.SnowUtil;
import com.alrelio.wemission.protocol.MissionVoteItem;
import com.alrelio.wemission.view.BaseActivity;
import com.alrelio.wemission.view.SnowLine;

import java.util.ArrayList;
import java.util.List;

import me.maxwin.view.XListView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 完成任务
 * 
 */
public class FinishMissionActivity extends BaseActivity implements
		View.OnTouchListener, XListView.IXListViewListener, IOS7Menu.OnMenuItemClickListener {

	/**
	 * Intent extra key under which the caller passes the mission id.
	 */
	public static final String MISSION_ID = "missionId";
	public static final int FINISH_MISSION_RESULT_CODE = 598;
	public static final int CLOSE_MISSION_RESULT_CODE = 598;
	private XListView contentView;
	private List<MissionVoteItem> datas;
	private String missionId;
	private SnowLine closeBtton, finishCloseButton;
	private MissionVoteListAdapter adapter;
	private IOS7Menu closeMissionMenu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The mission id is read before init because init sends the first request with it.
		checkIntent();
		setTitle(R.string.finish_mission_title);
		setContentView(R.layout.activity_finish_mission);
		init();
	}

	@SuppressLint("ClickableViewAccessibility")
	private void init() {
		finishCloseButton = (SnowLine) findViewById(R.id.finish_close);
		finishCloseButton.setOnTouchListener(this);
		closeBtton = (SnowLine) findViewById(R.id.close);
		closeBtton.setOnTouchListener(this);
		contentView = (XListView) findViewById(R.id.content);
		contentView.setXListViewListener(this);
		// The adapter keeps this same list, so clearing or adding to it and then calling
		// notifyDataSetChanged is what updates the screen.
		datas = new ArrayList<MissionVoteItem>();
		adapter = new MissionVoteListAdapter(this, datas);
		contentView.setAdapter(adapter);
		// close mission menu
		closeMissionMenu = new IOS7Menu(this);
		closeMissionMenu.setTitle(getString(R.string.close_mission_menu_title));
		closeMissionMenu
				.addMenuItem(new IOS7Menu.MenuItem(1, getString(R.string.ok)));
		closeMissionMenu.setOnMenuItemClickListener(this);
		getDataFormServer(0);
	}

	@SuppressLint("HandlerLeak")
	private void getDataFormServer(final int serial) {
		try {
			SnowNet.getHttp("missionservice.svc/getMissionVoterList/"
					+ missionId + "-" + serial + "-0", new Handler() {

				@Override
				public void handleMessage(Message msg) {
					if (msg.what == 200) {
						// On the first page the old rows are dropped, so a refresh replaces the
						// list instead of appending to it.
						if (serial == 0) {
							datas.clear();
						}
						JSONArray arr = (JSONArray) msg.obj;
						datas.addAll(SimpleJsonUtil.jsonArrayToList(arr,
								MissionVoteItem.class));
						adapter.notifyDataSetChanged();
						// Pages are treated as holding 10 items: a reply with, say, 7 items is
						// taken as the last page and turns off load-more.
						if (arr.length() < 10) {
							contentView.setNoMore();
						}
					}
					// Both indicators are stopped whatever the status, so a failed request does
					// not leave a spinner running.
					contentView.stopRefresh();
					contentView.stopLoadMore();
				}
			}, false, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A missing intent, or a null or empty id, sends the user back.
	 */
	private void checkIntent() {
		Intent intent = getIntent();
		if (intent == null) {
			onBackViewClicked(null);
		} else {
			missionId = intent.getStringExtra(MISSION_ID);
			if (missionId == null || "".equals(missionId)) {
				onBackViewClicked(null);
			}
		}
	}

	/**
	 * Acts only on ACTION_UP: the close button opens the confirmation menu, and the finish button
	 * submits the checked voters.
	 */
	private void handleEvent(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
			if (v.equals(closeBtton)) {
				closeMissionMenu.show();
			} else if (v.equals(finishCloseButton)) {
				finishMission();
			}
			break;
		default:
			break;
		}
	}

	@SuppressLint("HandlerLeak")
	private void finishMission() {
		List<MissionVoteItem> checkedMissionVotes = new ArrayList<MissionVoteItem>();
		for (MissionVoteItem missionVote : datas) {
			if (missionVote.isChecked) {
				checkedMissionVotes.add(missionVote);
			}
		}
		// With no voter checked, nothing is sent.
		if (checkedMissionVotes.size() == 0) {
			return;
		}
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("missionID", missionId);
			JSONArray jsonArray = new JSONArray();
			// selectedUsers is a JSON array of the checked voters' ids, in list order.
			for (MissionVoteItem missionVoteItem : checkedMissionVotes) {
				jsonArray.put(missionVoteItem.VoterID);
			}
			jsonObject.put("selectedUsers", jsonArray);
			SnowNet.postHttp("missionservice.svc/finishMission", jsonObject,
					new Handler() {

						@Override
						public void handleMessage(Message msg) {
							// Only a 200 reply shows the "finished" tip and leaves the screen; on
							// other statuses the user stays here.
							if (msg.what == 200) {
								SnowUtil.showTips(FinishMissionActivity.this,
										R.string.mission_has_finished);
								onBackViewClicked(null);
							}
						}
					}, false, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void drawView(View v, MotionEvent event) {
		// On press the button turns blue with white text and icon. Release and cancel both restore
		// transparent and dark gray, so dragging off the button also clears the highlight.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (v instanceof SnowLine) {
				SnowLine snowLine = (SnowLine) v;
				snowLine.setBackgroundColor(getResources().getColor(
						R.color.blueBg_color));
				snowLine.setSnowLineTextColor(getResources().getColor(
						R.color.white_color));
				snowLine.setSnowLineIconColor(getResources().getColor(
						R.color.white_color));
			}
			break;
		case MotionEvent.ACTION_UP:
			//$FALL-THROUGH$
		case MotionEvent.ACTION_CANCEL:
			if (v instanceof SnowLine) {
				SnowLine snowLine = (SnowLine) v;
				snowLine.setBackgroundColor(getResources().getColor(
						R.color.transparent));
				snowLine.setSnowLineTextColor(getResources().getColor(
						R.color.drak_gray_color));
				snowLine.setSnowLineIconColor(getResources().getColor(
						R.color.drak_gray_color));
			}
			break;
		default:
			break;
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouch(View v, MotionEvent event) {
		drawView(v, event);
		handleEvent(v, event);
		return false;
	}

	@Override
	public void onRefresh() {
		getDataFormServer(0);
	}

	@Override
	public void onLoadMore() {
		// Loads more only when the count is a nonzero multiple of 10, meaning the last page was
		// full. With 20 rows, the 20th item's Serial is the cursor; with 15 rows, nothing is
		// requested.
		if (datas.size() != 0
				&& datas.size() % 10 == 0) {
			getDataFormServer(datas.get(datas.size() - 1).Serial);
		}
	}

	@SuppressLint("HandlerLeak")
	public void onMenuItemClick(IOS7Menu.MenuItem menuItem) {
		try {
			SnowNet.postHttp("missionservice.svc/closeMission", new JSONObject()
					.put("missionID", missionId), new Handler() {

				@Override
				public void handleMessage(Message msg) {
					if (msg.what == 200) {
						SnowUtil.showTips(FinishMissionActivity.this,
								R.string.mission_has_closed);
						onBackViewClicked(null);
					}
				}
			}, false, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
