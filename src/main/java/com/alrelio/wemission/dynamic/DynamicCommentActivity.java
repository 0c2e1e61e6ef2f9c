/*
 * Lets the user write a comment on a dynamic, or a reply to another commenter, and posts it to the
 * server. checkIntent reads the dynamic ID and the optional reply target from the launching
 * Intent, and onCreate picks the title from that target. Tapping the right view sends the text as
 * JSON, and a PublishingView shows progress until the response handler marks it a success or
 * failure. When that view hides with code 1, the screen returns result 200 and closes. Image
 * uploads use a fixed dialog: after a failed upload it offers a retry, or giving up, which reports
 * 200 to the waiting handler.
 */
package com.alrelio.wemission.dynamic;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.selrolix.view.IOS7Dialog;
import com.alrelio.wemission.R;
import com.alrelio.wemission.common.SnowMediaUtil;
import com.alrelio.wemission.common.SnowNet;
import com.alrelio.wemission.common.SnowUtil;
import com.alrelio.wemission.view.PublishBaseActivity;
import com.alrelio.wemission.view.PublishingView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 评论动态界面
 */
public class DynamicCommentActivity extends PublishBaseActivity implements PublishingView.OnHideListener, IOS7Dialog.DialogListener {

	/**
	 * Intent extra keys; checkIntent reads the first three.
	 */
	public static final String DYNAMIC_ID     = "dynamicID";
	public static final String REPLAY_TO_ID   = "replayToID";
	public static final String REPLAY_TO_NAME = "replayToName";

	public static final String REPLY_TO_COMMENT_ID = "replyToCommentID";

	private String dynamicID; // 动态ID
	private String replayToID; // 回复对象ID
	private String replayToName; // 回复对象名
	private PublishingView publishingView;
	/**
	 * Caller's result handler, parked here while the upload-failed dialog is showing so either
	 * button can act on it; null when nothing is pending.
	 */
	private Handler handler;
	private IOS7Dialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// replayToName is only assigned in checkIntent, so the reply title appears only if that
		// ran before this line; otherwise the generic comment title is used.
		if (replayToName != null && !"".equals(replayToName)) {
			setTitle(String.format(getString(R.string.topic_comment_title), replayToName));
		} else {
			setTitle(R.string.post_comment);
		}
		publishingView = new PublishingView(this);
		publishingView.setOnHideListener(this);
		dialog = new IOS7Dialog(this);
		dialog.setTitle(getString(R.string.upload_image_failed));
		dialog.setContent(getString(R.string.upload_image_failed_hint));
		// The dialog cannot be dismissed by cancelling, so the user must choose retry or give up,
		// and each choice clears the parked handler.
		dialog.setCancelable(false);
		dialog.setDialogListener(this);
	}

	@Override
	protected void checkIntent() {
		super.checkIntent();
		Intent intent = getIntent();
		dynamicID = intent.getStringExtra(DYNAMIC_ID);
		// Without a dynamic ID the reply fields are left null, so a reply target is never read on
		// its own.
		if (dynamicID == null || "".equals(dynamicID)) {
			return;
		}
		replayToID = intent.getStringExtra(REPLAY_TO_ID);
		replayToName = intent.getStringExtra(REPLAY_TO_NAME);
	}

	@SuppressLint("HandlerLeak")
	@Override
	protected void onRightViewClicked(View v) {
		super.onRightViewClicked(v);
		String content = contentEdit.getText().toString();
		// The empty string is the real test: a blank comment only shows the hint tip and posts
		// nothing.
		if (content == null || "".equals(content)) {
			SnowUtil.showTips(DynamicCommentActivity.this, hint);
			return;
		}
		publishingView.show();
		JSONObject dataObject = new JSONObject();
		try {
			// A plain comment sends only id and content; replyToID and replyToName are added only
			// when they are non-empty.
			dataObject.put("id", dynamicID).put("content", content);
			if (replayToID != null && !"".equals(replayToID)) {
				dataObject.put("replyToID", replayToID);
			}
			if (replayToName != null && !"".equals(replayToName)) {
				dataObject.put("replyToName", replayToName);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			SnowNet.postHttp("userservice.svc/commentDynamic", dataObject, new Handler() {
				@Override
				public void handleMessage(Message msg) {
					// A msg.what of 200 counts as success; any other value is shown as a failed
					// publish.
					if (msg.what == 200) {
						publishingView.publishSuccess();
					} else {
						publishingView.publishFailed();
					}
				}
			}, false, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onInputKeyBoaredShow() {
	}

	@Override
	public void onNegativeButtonClick() {
		// Giving up sends 200 with no obj, so the caller carries on as if there were no image.
		// Nulling the field makes a second click do nothing.
		if (handler != null) {
			handler.sendEmptyMessage(200);
			handler = null;
		}
	}

	@SuppressLint("HandlerLeak")
	private void uploadImage(final Handler handler) {
		// With no images the handler gets 200 at once, like a success but with no msg.obj.
		if (images == null || images.size() == 0) {
			if (handler != null) {
				handler.sendEmptyMessage(200);
			}
			return;
		}
		// Only the first selected image is cropped and uploaded.
		byte[] data = SnowMediaUtil.cropSourceImage(images.get(0));
		try {
			SnowNet.postHttp("streamservice.svc/uploadImage/3", data, new Handler() {
				@Override
				public void handleMessage(Message msg) {
					if (msg.what == 200) {
						if (handler != null) {
							// On success, 200 is passed on with the upload response object as obj.
							handler.sendMessage(handler.obtainMessage(200, msg.obj));
						}
					} else {
						// The parameter shadows the field, so the field is set explicitly; this is
						// what the dialog buttons later read.
						DynamicCommentActivity.this.handler = handler;
						dialog.show();
					}
				}
			}, false, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCancelable() {
	}

	@Override
	public void onPositiveButtonClick() {
		// The parked handler is passed before the field is cleared; another failure parks it
		// again.
		uploadImage(handler);
		handler = null;
	}

	@Override
	public void OnHide(int hideCode) {
		// Hide code 1 means the comment was published. Any other code keeps the screen open for
		// editing.
		if (hideCode == 1) {
			setResult(200);
			onBackViewClicked(null);
		}
	}
}
