/*
 * Shows one user's personal dynamics in a paged list fetched from the server. onCreate validates
 * the user id and name from the intent and hides the bottom bar unless the user is the signed-in
 * one. It also adds press feedback to the post button and, through init, binds a DynamicAdapter to
 * the datas list and loads the first page. Every load goes through getDataFormServer with a
 * serial. A serial of 0 means a fresh first page that replaces the list, while load-more passes
 * the last item's serial to append the next page. Pull-to-refresh and a successful post both
 * reload from serial 0.
 */
package com.alrelio.wemission.dynamic;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;

import com.alrelio.wemission.R;
import com.alrelio.wemission.common.SnowNet;
import com.alrelio.wemission.common.SnowUser;
import com.alrelio.wemission.protocol.PersonalDynamic;
import com.alrelio.wemission.view.BaseActivity;
import com.alrelio.wemission.view.SnowLine;
import com.alrelio.wemission.view.WeMissionListView;

import java.util.ArrayList;
import java.util.List;

import me.maxwin.view.XListView;

import org.json.JSONArray;
import org.json.JSONException;

public class DynamicActivity extends BaseActivity implements XListView.IXListViewListener {
	/**
	 * Intent extra keys that callers set to pick the user whose dynamics are shown; checkIntent
	 * reads both.
	 */
	public static final String USER_ID = "userID";
	public static final String USER_NAME = "userName";
	private int userID;
	private String userName;
	private WeMissionListView contentView;
	/**
	 * Shared with the adapter by reference, so the response handler edits it in place and then
	 * only notifies the list.
	 */
	private List<PersonalDynamic> datas;
	private DynamicAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before the user id comparison below, which needs userID already read from the
		// intent.
		checkIntent();
		setContentView(R.layout.activity_dynamic);
		setTitle(R.string.personal_dynamic);
		if (this.userID != SnowUser.getInstance().getUserID()) {
			findViewById(R.id.bottom_bar).setVisibility(View.GONE);
		}
		findViewById(R.id.post).setOnTouchListener(new View.OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				SnowLine snowLine = (SnowLine) v;
				// A press darkens the background and grays the text and icon; release or cancel
				// restores them.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					snowLine.setBackgroundColor(getResources().getColor(R.color.background_color));
					snowLine.setSnowLineTextColor(getResources().getColor(R.color.gray_color));
					snowLine.setSnowLineIconColor(getResources().getColor(R.color.gray_color));
				} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					snowLine.setBackgroundColor(getResources().getColor(R.color.transparent));
					snowLine.setSnowLineTextColor(getResources().getColor(R.color.drak_gray_color));
					snowLine.setSnowLineIconColor(getResources().getColor(R.color.drak_gray_color));
				}
				// Returning false leaves the event unconsumed, so the view's normal click handling
				// still runs.
				return false;
			}

		});
		init();
	}

	private void init() {
		this.contentView = (WeMissionListView) findViewById(R.id.content);
		this.datas = new ArrayList<PersonalDynamic>();
		this.adapter = new DynamicAdapter(this.datas, DynamicActivity.this);
		this.contentView.setAdapter(this.adapter);
		this.contentView.setXListViewListener(this);
		getDataFormServer(0);
	}

	/**
	 * Opens the post screen with limits of 6 images and 140 characters, under request code 789.
	 */
	public void postPersonalDynamic(View view) {
		startActivityForResult(
				new Intent(this, PostPersonalDynamicActivity.class)
						.putExtra("title", getString(R.string.post_dynamic))
						.putExtra("imageNum", 6).putExtra("maxLength", 140)
						.putExtra("hint", getString(R.string.post_dynamic_hint)), 789);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the result code is checked; 200 reloads the first page so the new post appears.
		if (resultCode == 200) {
			getDataFormServer(0);
		}
	}

	@SuppressLint("HandlerLeak")
	private void getDataFormServer(final long serial) {
		// For userID 42 and serial 0, the request path ends in "getPersonalDynamic/42-0".
		this.contentView.setStatusLoading();
		try {
			SnowNet.getHttp("userservice.svc/getPersonalDynamic/" + this.userID + "-" + serial, new Handler() {
				@Override
				public void handleMessage(Message msg) {
					if (msg.what == 200) {
						JSONArray array = (JSONArray) msg.obj;
						List<PersonalDynamic> personalDynamics = new ArrayList<PersonalDynamic>();
						// An entry that fails to parse is logged and skipped, so the page can add
						// fewer items than the array holds.
						for (int i = 0; i < array.length(); i++) {
							try {
								personalDynamics.add(new PersonalDynamic(array.getJSONObject(i).toString()));
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						// Serial 0 is a fresh load, so earlier rows are dropped before the new
						// page is added.
						if (serial == 0) {
							DynamicActivity.this.datas.clear();
						}
						DynamicActivity.this.datas.addAll(personalDynamics);
						try {
							// Fewer than 10 entries marks the end of the data; none at all also
							// shows the empty state.
							if (array.length() < 10) {
								DynamicActivity.this.contentView.setNoMore();
							}
							if (array.length() == 0) {
								DynamicActivity.this.contentView.setStatusNoData();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						DynamicActivity.this.contentView.notifyDataSetChanged();
					} else {
						DynamicActivity.this.contentView.setStatusReload();
					}
					// Both stop calls run after any reply, because the same method serves both
					// refresh and load-more.
					DynamicActivity.this.contentView.stopLoadMore();
					DynamicActivity.this.contentView.stopRefresh();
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
			this.userID = intent.getIntExtra(USER_ID, -1);
			this.userName = intent.getStringExtra(USER_NAME);
			// A missing id (the -1 default) or an empty or missing name sends the screen back.
			if (this.userID == -1 || this.userName == null || "".equals(this.userName)) {
				onBackViewClicked(null);
			}
		}
	}

	@Override
	protected void onRightViewClicked(View v) {

	}

	@Override
	public void onRefresh() {
		getDataFormServer(0);
	}

	@Override
	public void onLoadMore() {
		// Pages by the serial of the last item; with no item loaded (the first page failed or held
		// none that parsed), the first page is asked for again.
		getDataFormServer(this.datas.isEmpty() ? 0 : this.datas.get(this.datas.size() - 1).Serial);
	}
}
