/*
 * Collects a comment on a topic, or a reply to one of its comments, and posts it to the forum
 * service. When the send button is pressed with non-empty text, the first attached image is
 * uploaded first. Its returned ID is then passed through a Handler to the step that builds the
 * JSON body and posts it, and the publishing view shows the outcome. A failed upload parks that
 * continuation Handler in a field and shows a dialog whose buttons either retry the upload or post
 * without the image.
 */
package com.alrelio.wemission.discover;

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

public class TopicCommentActivity extends PublishBaseActivity implements PublishingView.OnHideListener,
		IOS7Dialog.DialogListener {

	/**
	 * 属于哪个帖子
	 */
	public static final String TOPIC_ID = "topicID";

	/**
	 * 回复评论的名字
	 */
	public static final String TOPIC_COMMENT_NAME = "topicCommentName";

	/**
	 * 回复评论的ID
	 */
	public static final String TOPIC_COMMENT_ID = "topicCommentID";

	/**
	 * The topic ID comes from the intent; the reply target ID and name are read only when a topic
	 * ID is present, otherwise they stay null.
	 */
	private String topicID;
	private String topicCommentID;
	private String topicCommentName;

	private PublishingView publishingView;
	private IOS7Dialog dialog;
	private Handler handler;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing or empty name means a comment on the topic itself; otherwise the name is
		// formatted into the reply title.
		if (topicCommentName == null || "".equals(topicCommentName)) {
			this.setTitle(R.string.comment_topic);
		} else {
			this.setTitle(String.format(getString(R.string.topic_comment_title), topicCommentName));
		}
		publishingView = new PublishingView(this);
		publishingView.setOnHideListener(this);
		dialog = new IOS7Dialog(this);
		dialog.setTitle(getString(R.string.upload_image_failed));
		dialog.setContent(getString(R.string.upload_image_failed_hint));
		// The dialog is not cancelable, so the user must pick retry or skip; onCancelable does
		// nothing.
		dialog.setCancelable(false);
		dialog.setDialogListener(this);
	}

	@Override
	protected void checkIntent() {
		super.checkIntent();
		Intent intent = getIntent();
		topicID = intent.getStringExtra(TOPIC_ID);
		if (null == topicID || "".equals(topicID)) {
			return;
		} else {
			topicCommentID = intent.getStringExtra(TOPIC_COMMENT_ID);
			topicCommentName = intent.getStringExtra(TOPIC_COMMENT_NAME);
		}
	}

	@SuppressLint("HandlerLeak")
	@Override
	protected void onRightViewClicked(final View view) {
		super.onRightViewClicked(view);
		final String content = contentEdit.getText().toString();
		if (null == content || "".equals(content)) {
			SnowUtil.showTips(this, hint);
		} else {
			publishingView.show();
			// This Handler is the continuation that runs once the image step ends; msg.obj carries
			// the uploaded image ID, or null when no image was sent.
			uploadImage(new Handler() {
				@Override
				public void handleMessage(final Message msg) {
					String imageID = (String) msg.obj;
					JSONObject json = new JSONObject();
					try {
						json.put("topicID", topicID).put("content", content);
						// Optional keys are added only when non-empty, so a plain topic comment
						// with no image sends just topicID and content.
						if (null != topicCommentID && !"".equals(topicCommentID))
							json.put("topicCommentID", topicCommentID);
						if (null != imageID && !"".equals(imageID))
							json.put("image", imageID);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					try {
						SnowNet.postHttp("forumservice.svc/commentTopic", json, new Handler() {
							@Override
							public void handleMessage(final Message msg) {
								// Status 200 counts as success; any other code shows the failed
								// state.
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

				}
			});

		}
	}

	@Override
	public void onNegativeButtonClick() {
		// Skip posts without an image: the empty 200 message has a null obj, so no image key is
		// added. Clearing the field stops a second press from posting twice.
		if (handler != null) {
			handler.sendEmptyMessage(200);
			handler = null;
		}
	}

	@SuppressLint("HandlerLeak")
	private void uploadImage(final Handler handler) {
		// With no images the continuation runs at once; otherwise only images.get(0) is cropped
		// and uploaded.
		if (images == null || images.size() == 0) {
			if (handler != null) {
				handler.sendEmptyMessage(200);
			}
		} else {
			byte[] data = SnowMediaUtil.cropSourceImage(images.get(0));
			try {
				SnowNet.postHttp("streamservice.svc/uploadImage/3", data, new Handler() {
					@Override
					public void handleMessage(final Message msg) {
						if (msg.what == 200) {
							if (handler != null) {
								handler.sendMessage(handler.obtainMessage(200, msg.obj));
							}
						} else {
							// The continuation is parked here so the dialog buttons can retry or
							// skip with it.
							TopicCommentActivity.this.handler = handler;
							dialog.show();
						}
					}
				}, false, false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onPositiveButtonClick() {
		// Retries with the parked continuation and then clears the field; another failure parks it
		// again from the upload callback.
		uploadImage(handler);
		handler = null;
	}

	@Override
	public void onCancelable() {
	}

	@Override
	public void OnHide(final int hideCode) {
		// Only hide code 1 returns result 200 to the caller and closes the screen; other codes
		// leave it open.
		if (hideCode == 1) {
			setResult(200);
			onBackViewClicked(null);
		}
	}

	@Override
	public void onInputKeyBoaredShow() {
		// Nothing to do
	}
}
