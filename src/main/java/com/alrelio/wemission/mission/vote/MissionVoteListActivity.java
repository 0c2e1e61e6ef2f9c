/*
 * Shows the full voter list of one mission, whose ID must arrive in the launching Intent, in a
 * pull-to-refresh list that loads pages of 10. A serial of 0 requests the first page and replaces
 * the list; loading more sends the Serial of the last loaded item, and a page shorter than 10
 * turns off further loading. The shared datas list is filled here and read by the adapter, which
 * is told to redraw after each page arrives.
 */
package com.alrelio.wemission.mission.vote;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.BaseAdapter;

import com.alrelio.wemission.R;
import com.alrelio.wemission.common.SimpleJsonUtil;
import com.alrelio.wemission.common.SnowNet;
import com.alrelio.wemission.view.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import me.maxwin.view.XListView;

import org.json.JSONArray;

public class MissionVoteListActivity extends BaseActivity implements
		XListView.IXListViewListener {
	public static final String MISSION_ID = "missionID";
	private XListView contentView;
	/**
	 * 任务ID
	 */
	private String missionID;// 任务ID
	private List<MissionVoteItem> datas;
	private BaseAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before the layout is set so a missing or empty mission ID takes the back-button
		// path first.
		checkIntent();
		setContentView(R.layout.activity_mission_vote_list);
		setTitle(R.string.mission_vote_list);
		setRightViewVisible(false);
		init();
	}

	private void init() {
		contentView = (XListView) findViewById(R.id.content);
		contentView.setXListViewListener(this);
		datas = new ArrayList<MissionVoteItem>();
		adapter = new MissionVoteListAdapter(this, datas);
		contentView.setAdapter(adapter);
		getDataFormServer(0);
	}

	@SuppressLint("HandlerLeak")
	private void getDataFormServer(final int serial) {
		try {
			// Builds the path as missionID-serial-0, for example mission "abc" and serial 0 give
			// getMissionVoterList/abc-0-0.
			SnowNet.getHttp("MissionService.svc/getMissionVoterList/"
					+ missionID + "-" + serial + "-0", new Handler() {
				@Override
				public void handleMessage(Message msg) {
					if (msg.what == 200) {
						// A serial of 0 means a fresh first page, so old rows are dropped instead
						// of appended.
						if (serial == 0) {
							datas.clear();
						}
						JSONArray arr = (JSONArray) msg.obj;
						datas.addAll(SimpleJsonUtil.jsonArrayToList(arr,
								MissionVoteItem.class));

						adapter.notifyDataSetChanged();

						// A page of fewer than 10 items is taken as the end of the list.
						if (arr.length() < 10) {
							contentView.setNoMore();
						}

					}
					// Both spinners are stopped whatever the status, so a failed request still
					// ends the refresh or load-more animation.
					contentView.stopLoadMore();
					contentView.stopRefresh();
				}
			}, false, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void checkIntent() {
		Intent intent = getIntent();
		if (intent == null) {
			onBackViewClicked(null);
		} else {
			missionID = intent.getStringExtra(MISSION_ID);
			if (missionID == null || "".equals(missionID)) {
				onBackViewClicked(null);
			}
		}
	}

	@Override
	public void onRefresh() {
		getDataFormServer(0);
	}

	@Override
	public void onLoadMore() {
		// Asks for more only when the list holds a whole number of 10-item pages, for example 20
		// items pass and 23 or 0 do not, and uses the last item's Serial as the cursor.
		if (datas.size() != 0 && datas.size() % 10 == 0) {
			getDataFormServer(datas.get(datas.size() - 1).Serial);
		}
	}
}
