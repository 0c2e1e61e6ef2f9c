/*
 * Posts a text supplement for one mission. checkIntent reads the mission id and closes the screen
 * when it is missing, and a tap on the right view sends the edited text with that id while a
 * publishing view shows progress. The response handler turns status 200 into publishSuccess and
 * any other status into publishFailed, and the publishing view's hide callback with code 1 closes
 * the screen.
 */
package com.alrelio.wemission.mission.detail;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.alrelio.wemission.common.SnowNet;
import com.alrelio.wemission.common.SnowUtil;
import com.alrelio.wemission.view.PublishBaseActivity;
import com.alrelio.wemission.view.PublishingView;

import org.json.JSONObject;

public class AddMissionSupplementsActivity extends PublishBaseActivity
		implements PublishingView.OnHideListener {
	public static final String MISSION_ID = "missionID";
	private String missionID;
	private PublishingView publishingView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		publishingView = new PublishingView(this);
		publishingView.setOnHideListener(this);
	}

	@Override
	public void onInputKeyBoaredShow() {

	}

	@SuppressLint("HandlerLeak")
	@Override
	protected void onRightViewClicked(View view) {
		super.onRightViewClicked(view);
		final String content = contentEdit.getText().toString();
		// Empty text sends nothing and only shows the hint tip.
		if (content != null && !"".equals(content)) {
			publishingView.show();
			try {
				SnowNet.postHttp(
						"/missionservice.svc/addMissionSupplements",
						new JSONObject().put(MISSION_ID, missionID).put(
								"content", content), new Handler() {
							@Override
							public void handleMessage(Message msg) {
								if (msg.what == 200) {
									publishingView.publishSuccess();
								} else {
									publishingView.publishFailed();
								}
							}
						}, false, true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			SnowUtil.showTips(this, hint);
		}
	}

	@Override
	protected void checkIntent() {
		super.checkIntent();
		missionID = getIntent().getStringExtra(MISSION_ID);
		// A missing or empty id closes the screen, since the request needs it.
		if (missionID == null || "".equals(missionID)) {
			onBackViewClicked(null);
		}
	}

	@Override
	public void OnHide(int hideCode) {
		if (hideCode == 1) {
			onBackViewClicked(null);
		}
	}
}
