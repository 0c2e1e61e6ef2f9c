/*
 * Fragment for the discover tab: three entries open the forum, nearby and mission-news screens,
 * and three hint texts show counts fetched from the server. The counts are requested in onResume,
 * and again whenever the fragment is shown after being hidden. Each successful, non-null reply
 * replaces the stored DiscoverStatus and rewrites the hints. The mission-news entry passes on the
 * stored pending and completed counts, so it shows whatever the last reply held, or the fields of
 * a fresh DiscoverStatus before any reply.
 */
package com.alrelio.wemission.discover;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alrelio.wemission.R;
import com.alrelio.wemission.common.SimpleJsonUtil;
import com.alrelio.wemission.common.SnowNet;
import com.alrelio.wemission.common.SnowUtil;
import com.alrelio.wemission.main.MainActivity;
import com.alrelio.wemission.protocol.DiscoverStatus;

import org.json.JSONObject;

public class DiscoverActivity extends Fragment  implements View.OnClickListener{

	private View thisView;
	
	private TextView topicCountView;
	private TextView studentCountView;
	private TextView completedMissionCountView;
	private View nearItem;
	private View bbsItem;
	private View newsItem;
	/**
	 * Set to a new DiscoverStatus in onCreateView and replaced only by a non-null parsed reply, so
	 * it stays non-null once the view exists.
	 */
	private DiscoverStatus data = null;
	
	/**
	 * Passed to NearActivity as LastJoinUserID; nothing in this class changes it from 0.
	 */
	private int lastJoinUserID = 0;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		thisView = inflater.inflate(R.layout.discover, container, false);
		
		data = new DiscoverStatus();
		
		init();
		return thisView;
	}
	
	private void init(){
		
		bbsItem = thisView.findViewById(R.id.bbs);
		bbsItem.setOnClickListener(this);
		
		newsItem = thisView.findViewById(R.id.mission_news);
		newsItem.setOnClickListener(this);
		
		nearItem = thisView.findViewById(R.id.near);
		nearItem.setOnClickListener(this);
		
		topicCountView = (TextView) thisView.findViewById(R.id.hint);
		studentCountView = (TextView) thisView.findViewById(R.id.hint2);
		completedMissionCountView = (TextView) thisView.findViewById(R.id.hint3);
	}

	@Override
	public void onClick(View v) {
		// Compares against the stored entry views; each branch slides the next screen in with the
		// same pair of animations.
		if(bbsItem.equals(v)){
			startActivity(new Intent(getActivity(), BBSActivity.class));
			getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.background_slide_in_left);
		}else if(nearItem.equals(v)){
			startActivity(new Intent(getActivity(), NearActivity.class).putExtra("LastJoinUserID", lastJoinUserID));
			getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.background_slide_in_left);
		}else if(newsItem.equals(v)){
			
			if(data != null){
				startActivity(new Intent(getActivity(), MissionNewsActivity.class).putExtra("PendingMissionCount", data.PendingMissionCount).putExtra("CompletedMissionCount", data.CompletedMissionCount));
				getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.background_slide_in_left);
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The cast assumes the host is MainActivity. With an immersive status bar, the header is
		// padded down by the status bar height so its content is not drawn under the bar.
		if(((MainActivity)getActivity()).isImmersedStatusBar){
			thisView.findViewById(R.id.head_bar).setPadding(0, SnowUtil.getStatusBarHeight(getActivity()), 0, 0);
		}
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		
		// onResume does not run when a hidden fragment is shown again, so this call covers
		// switching back to the tab.
		if(hidden == false){
			getDataFormServer();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		getDataFormServer();
	}
	
	@SuppressLint("HandlerLeak")
	private void getDataFormServer(){
		
		try {
			SnowNet.getHttp("userservice.svc/getDiscoverStatus", new Handler(){

				@Override
				public void handleMessage(Message msg) {
					// Failures are ignored, leaving the last counts on screen; so is a reply that
					// comes after the fragment left its activity.
					if(msg.what == 200 && isAdded()){
						bindData(SimpleJsonUtil.jsonObjectToObject((JSONObject)msg.obj, DiscoverStatus.class));
					}
				}
				
			}, false, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	private void bindData(DiscoverStatus data){
		
		// A null parse result leaves both the old counts on screen and the stored status
		// unchanged.
		if(data != null){
			this.data = data;
			
			// Each hint is a resource format string filled with one count; for example, TopicCount
			// 5 is substituted into topic_count.
			topicCountView.setText(String.format(getString(R.string.topic_count), data.TopicCount));
			studentCountView.setText(String.format(getString(R.string.same_school_student), data.StudentCount));
			completedMissionCountView.setText(String.format(getString(R.string.compleate_mission_count), data.CompletedMissionCount));
		}
	}
	
}
