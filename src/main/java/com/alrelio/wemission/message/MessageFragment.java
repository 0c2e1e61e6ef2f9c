/*
 * Shows the stored conversations in a list view with pull-to-load and pull-to-refresh turned off,
 * and reloads the whole list from SnowDatabase.queryMessage each time the fragment resumes, is
 * shown again after being hidden, or has notifyDataSetChanged called on it. onCreateView inflates
 * the layout and builds the adapter over one shared list. That list is cleared and refilled in
 * place, so the adapter sees new contents without being rebuilt. Once the activity exists, the
 * header is pushed down by the status bar height when MainActivity reports an immersed status bar.
 */
package com.alrelio.wemission.message;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alrelio.wemission.R;
import com.alrelio.wemission.common.SnowDatabase;
import com.alrelio.wemission.common.SnowUtil;
import com.alrelio.wemission.main.MainActivity;
import com.alrelio.wemission.view.WeMissionListView;

import java.util.ArrayList;
import java.util.List;

public class MessageFragment extends Fragment {
	
	private View thisView;
	private WeMissionListView messageListView;
	/**
	 * The adapter holds this same list object, so it must be cleared and refilled, never
	 * reassigned, or the adapter keeps showing the old list.
	 */
	private List<MessageItem> datas;
	private MessageListAdapter adapter;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		thisView = inflater.inflate(R.layout.message, container, false);
		
		init();
		
		return thisView;
	}
	
	@SuppressLint("InflateParams")
	private void init() {
		messageListView = (WeMissionListView) thisView.findViewById(R.id.messageListView);
		messageListView.setPullLoadEnable(false);
		messageListView.setPullRefreshEnable(false);
		initData();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Assumes the host activity is MainActivity; any other host throws ClassCastException here
		// and in onResume.
		if (((MainActivity)getActivity()).isImmersedStatusBar) {
			thisView.findViewById(R.id.head_bar).setPadding(0, SnowUtil.getStatusBarHeight(getActivity()), 0, 0);
		}
	}
	
	private void initData() {
		datas = new ArrayList<MessageItem>();
		adapter = new MessageListAdapter(getActivity(), datas, messageListView);
		
		messageListView.setAdapter(adapter);
	}
	
	public void notifyDataSetChanged() {
		datas.clear();
		datas.addAll(SnowDatabase.queryMessage());
		messageListView.notifyDataSetChanged();
		messageListView.setStatusNoData();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		((MainActivity)getActivity()).updateNewMessageView();
		datas.clear();
		datas.addAll(SnowDatabase.queryMessage());
		messageListView.notifyDataSetChanged();
		messageListView.setStatusNoData();
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			// A fragment shown again with show/hide gets no onResume from the system, so this
			// calls it directly to refresh the new-message badge and reload the list.
			onResume();
		}
	}
	
}
