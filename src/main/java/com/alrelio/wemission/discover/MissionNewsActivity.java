/*
 * Lists recently finished missions under a header showing the pending and completed counts from
 * the starting Intent, which default to 0. Pages are fetched by the Serial of the last item held,
 * not by offset. A cursor of 0 loads the first page and replaces the list, while load-more passes
 * the last item's Serial. Each reply's JSON array is parsed item by item into the list the adapter
 * reads, including the MissoineeName string array. The back key and back(View) both finish with a
 * slide-out animation.
 */
package com.alrelio.wemission.discover;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.alrelio.wemission.R;
import com.alrelio.wemission.common.SimpleJsonUtil;
import com.alrelio.wemission.common.SnowNet;
import com.alrelio.wemission.protocol.MissionNews;
import com.alrelio.wemission.view.BaseActivity;
import com.alrelio.wemission.view.WeMissionListView;

import java.util.ArrayList;
import java.util.List;

import me.maxwin.view.XListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MissionNewsActivity extends BaseActivity implements XListView.IXListViewListener {

	private WeMissionListView contentView;
	private View missionNewsHeadView;
	private MissionNewsAdapter adapter;
	/**
	 * Shared by reference with the adapter; items keep server order, and the last one's Serial is
	 * the paging cursor.
	 */
	private List<MissionNews> datas;
	private TextView completedMission;
	private TextView pendingMission;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mission_news);
		
		setTitle(R.string.mission_news);
		setRightViewVisible(false);
		init();

	}
	
	@SuppressLint({ "ClickableViewAccessibility", "InflateParams" })
	private void init(){
		contentView = (WeMissionListView) findViewById(R.id.content);
		missionNewsHeadView = LayoutInflater.from(MissionNewsActivity.this).inflate(R.layout.mission_news_head, null);

		// The keys match the extras DiscoverActivity puts when it opens this screen.
		int pendingMissionCount = getIntent().getIntExtra("PendingMissionCount", 0);
		int completedMissionCount = getIntent().getIntExtra("CompletedMissionCount", 0);

		String pending = String.format(getResources().getString(R.string.pendingMissionCount), pendingMissionCount);
		String completed = String.format(getResources().getString(R.string.completedMissionCount), completedMissionCount);

		completedMission = (TextView) missionNewsHeadView.findViewById(R.id.completed);
		pendingMission = (TextView) missionNewsHeadView.findViewById(R.id.pending);

		completedMission.setText(completed);
		pendingMission.setText(pending);
		
		// The header is added before setAdapter, which older ListView versions require.
		contentView.addHeaderView(missionNewsHeadView);
		contentView.setXListViewListener(this);
		
		datas = new ArrayList<MissionNews>();
		adapter = new MissionNewsAdapter(this, datas);
		contentView.setAdapter(adapter);
		
		initData();
	}

	
	private void initData(){
		loadData(0);
	}
	
	/**
	 * A finishedSerial of 0 means a fresh first page; any other value is sent as the load-more
	 * cursor.
	 */
	@SuppressLint("HandlerLeak")
	private void loadData(final long finishedSerial){

		contentView.setStatusLoading();

		try {
			SnowNet.getHttp("missionservice.svc/getRecentlyFinishedMission/" + finishedSerial, new Handler(){

				@Override
				public void handleMessage(Message msg) {
					if(msg.what == 200){
						
						Log.i("MissionNewsActivity", msg.obj + "");
						
						// The cursor decides which gesture to end: 0 clears the old items and ends
						// refresh, and any other value ends load-more.
						if(finishedSerial == 0){
							datas.clear();
							contentView.stopRefresh();
						}else{
							contentView.stopLoadMore();
						}
						
						JSONArray arr = (JSONArray) msg.obj;
						
						// Fewer than 10 items marks the last page, so a reply of 3 stops further
						// load-more; an empty reply also shows the no-data state.
						if(arr.length() < 10){
							contentView.setNoMore();
						}
						
						if(arr.length() == 0){
							contentView.setStatusNoData();
						}
						
						// Items are added before notifying so the list redraws with them.
						inflaterJson(arr);
						contentView.notifyDataSetChanged();

					}else{
						contentView.setStatusReload();
					}
				}
				
			}, false, true);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void inflaterJson(JSONArray array){
		for(int i = 0; i < array.length(); i++){
			try {
				// A malformed item is skipped with its stack trace printed, and the loop goes on
				// with the next item.
				JSONObject object = array.getJSONObject(i);
				MissionNews missionNews = SimpleJsonUtil.jsonObjectToObject(object, MissionNews.class);
				// MissioneeName is rebuilt from the MissoineeName array, replacing whatever the
				// generic mapper set.
				missionNews.MissioneeName = new ArrayList<String>();
				JSONArray arr = object.getJSONArray("MissoineeName");
				for(int j = 0; j < arr.length(); j++){
					missionNews.MissioneeName.add(arr.getString(j));
				}
				
				datas.add(missionNews);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		boolean isResult = false;

		switch (keyCode) {
		// super.onKeyUp is skipped for back, so the default back handling does not also run
		// alongside exit.
		case KeyEvent.KEYCODE_BACK:
			exit();
			isResult = true;
			break;
		default:
			isResult = super.onKeyUp(keyCode, event);
			break;
		}

		return isResult;
	}
	
	private void exit(){
		finish();
		// Called right after finish to replace the default closing transition.
		overridePendingTransition(R.anim.background_slide_out_right, R.anim.slide_out_right);
	}
	
	@Override
	public void onRefresh() {
		loadData(0);
	}
	
	@Override
	public void onLoadMore() {
		// Uses the last item's Serial as the cursor; with no item loaded nothing is requested.
		if (!datas.isEmpty())
			loadData(datas.get(datas.size() - 1).Serial);
	}
	
	/**
	 * Public with a single View parameter, so a layout onClick attribute can bind to it.
	 */
	public void back(View view){
		exit();
	}

}
