/*
 * Shows the forum's topic groups in a pull-to-refresh list that pages by offset. init binds a
 * BBSAdapter to the shared datas list and requests offset 0. onRefresh repeats that request, and
 * onLoadMore requests from datas.size(). Each reply handler appends to the same list the adapter
 * reads, and clears it first only for offset 0.
 */
package com.alrelio.wemission.discover;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.BaseAdapter;

import com.alrelio.wemission.R;
import com.alrelio.wemission.common.SimpleJsonUtil;
import com.alrelio.wemission.common.SnowNet;
import com.alrelio.wemission.protocol.TopicGroup;
import com.alrelio.wemission.view.BaseActivity;
import com.alrelio.wemission.view.WeMissionListView;

import java.util.ArrayList;
import java.util.List;

import me.maxwin.view.XListView;

import org.json.JSONArray;

public class BBSActivity  extends BaseActivity implements XListView.IXListViewListener{

	private BaseAdapter adapter;
	/**
	 * Shared by reference with the adapter, so changes made here appear after
	 * notifyDataSetChanged; its size is the next page offset.
	 */
	private List<TopicGroup> datas;
	private WeMissionListView contentView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bbs);
		setTitle(R.string.bbs);
		setRightViewVisible(false);
		init();
	}
	
	private void init(){
		contentView = (WeMissionListView) findViewById(R.id.content);
		contentView.setXListViewListener(this);
		
		
		datas = new ArrayList<TopicGroup>();
		adapter = new BBSAdapter(this, datas);
		contentView.setAdapter(adapter);
		
		
		loadData(0);
	}
	
	
	/**
	 * Offset is the count of groups already held, and 0 means a fresh load that replaces the list.
	 * The Handler is built on the thread that calls loadData, so handleMessage runs there and may
	 * touch views.
	 */
	@SuppressLint("HandlerLeak")
	private void loadData(final  int offset){
		try {
			contentView.setStatusLoading();
			SnowNet.getHttp("forumservice.svc/getTopicGroupList/" + offset, new Handler(){

				@Override
				public void handleMessage(Message msg) {
					if(msg.what == 200){
						
						if(offset == 0){
							datas.clear();
						}
						
						JSONArray arr = (JSONArray) msg.obj;
						datas.addAll(SimpleJsonUtil.jsonArrayToList(arr, TopicGroup.class));

						contentView.notifyDataSetChanged();
						// A page shorter than 10 items is taken as the last one; for example,
						// offset 20 returning 4 groups stops further load-more.
						if(arr.length() < 10){
							contentView.setNoMore();
						}
						
						
						if(datas.isEmpty()){
							contentView.setStatusNoData();
						}
							
					}else{
						contentView.setStatusReload();
					}
					
					// Ends whichever gesture started this request, on success or failure alike.
					if(offset == 0){
						contentView.stopRefresh();
					}else{
						contentView.stopLoadMore();
					}
				}
				
			}, false, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onRefresh() {
		loadData(0);
	}

	@Override
	public void onLoadMore() {
		// For example, with 20 groups held the next request is getTopicGroupList/20.
		loadData(datas.size());
	}
	
}
