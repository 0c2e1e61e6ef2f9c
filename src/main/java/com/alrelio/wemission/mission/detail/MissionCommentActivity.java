/*
 * Posts a comment, or a reply when a comment id is passed, on one mission after uploading the
 * picked images. A tap on the right view starts uploadImages at index 0. Each image is uploaded in
 * turn and its returned id collected, and only after the last one succeeds does the final handler
 * build and post the comment JSON. A failed upload parks the final handler in a field and shows a
 * dialog whose buttons either restart the uploads or go on without images.
 */
package com.alrelio.wemission.mission.detail;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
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

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MissionCommentActivity extends PublishBaseActivity implements
		IOS7Dialog.DialogListener, PublishingView.OnHideListener {
	public static final String MISSION_ID = "missionID";
	public static final String REPLY_TO_COMMENT_ID = "replyToCommentID";
	private String missionID, replyToCommentID;
	private PublishingView publishingView;
	private List<String> imageIds;
	private Handler handler;
	private IOS7Dialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		imageIds = new ArrayList<String>();
		dialog = new IOS7Dialog(this);
		dialog.setDialogListener(this)
				.setTitle(getString(R.string.upload_image_failed))
				.setContent(getString(R.string.upload_image_failed_hint));
		dialog.setCancelable(false);
		publishingView = new PublishingView(this);
		publishingView.setOnHideListener(this);
	}

	@Override
	public void onInputKeyBoaredShow() {
	}

	@Override
	protected void checkIntent() {
		super.checkIntent();
		Intent intent = getIntent();
		missionID = intent.getStringExtra(MISSION_ID);
		if (missionID == null || "".equals(missionID)) {
			onBackViewClicked(null);
		} else {
			replyToCommentID = intent.getStringExtra(REPLY_TO_COMMENT_ID);
		}
	}

	@SuppressLint("HandlerLeak")
	@Override
	protected void onRightViewClicked(View view) {
		super.onRightViewClicked(view);
		final String content = contentEdit.getText().toString();
		if (content != null && !"".equals(content)) {
			publishingView.show();
			uploadImages(0, new Handler() {
				@Override
				public void handleMessage(Message msg) {
					try {
						// Only the first collected image id goes into the request; with no images
						// the image key is left out.
						String imageId = "";
						if (imageIds.size() != 0) {
							imageId = imageIds.get(0);
						}
						JSONObject jsonObject = new JSONObject();
						if (!"".equals(imageId)) {
							jsonObject.put("image", imageId);
						}
						jsonObject.put("content", content).put(MISSION_ID,
								missionID);
						String address = "/missionservice.svc/commentMission2";
						// The reply id key is added only when a non-empty reply id came with the
						// intent; the address stays the same.
						if (replyToCommentID != null
								&& !"".equals(replyToCommentID)) {
							jsonObject.put(REPLY_TO_COMMENT_ID, replyToCommentID);
						}
						SnowNet.postHttp(address, jsonObject, new Handler() {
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
				}

			});
		} else {
			SnowUtil.showTips(this, R.string.content_null);
		}
	}

	/**
	 * Uploads the image at index and, on status 200, recurses with index + 1 until the last index,
	 * then sends 200 to the given handler. With three images, ids for 0, 1 and 2 are added in that
	 * order before the handler fires; with no images it signals the handler at once.
	 */
	@SuppressLint("HandlerLeak")
	private void uploadImages(final int index, final Handler handler) {
		if (images == null || images.size() == 0) {
			handler.sendEmptyMessage(200);
			return;
		}
		byte[] data = SnowMediaUtil.cropSourceImage(images.get(index));
		try {
			SnowNet.postHttp("streamservice.svc/uploadImage/3", data,
					new Handler() {
						@Override
						public void handleMessage(Message msg) {
							if (msg.what == 200) {
								imageIds.add((String) msg.obj);
								if (index == images.size() - 1) {
									if (handler != null) {
										handler.sendEmptyMessage(200);
									}
								} else {
									uploadImages(index + 1, handler);
								}

							} else {
								// keep the callback so the dialog buttons can retry or skip
								MissionCommentActivity.this.handler = handler;
								dialog.show();
							}
						}
					}, false, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Scales a bitmap whose longer side exceeds 1024 so that side becomes 1024, keeping the aspect
	 * ratio: 2048 x 1536 gives scale 0.5 and 1024 x 768. Smaller bitmaps are returned as they are.
	 */
	private Bitmap cropBitmap(Bitmap bitmap) {
		if (bitmap.getWidth() > 1024 || bitmap.getHeight() > 1024) {
			int w = bitmap.getWidth();
			int h = bitmap.getHeight();
			float px = w >= h ? w : h;
			float scale = 1024 / px;
			Matrix matrix = new Matrix();
			matrix.postScale(scale, scale);
			return Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
		} else {
			return bitmap;
		}
	}

	@Override
	public void onNegativeButtonClick() {
		// Drops the partial ids and lets the final handler post the comment without an image, then
		// clears the parked handler.
		imageIds.clear();
		if (handler != null) {
			handler.sendEmptyMessage(200);
			handler = null;
		}
	}

	@Override
	public void onPositiveButtonClick() {
		// Restarts from index 0 with an empty id list; the handler is passed before the field is
		// cleared, and a new failure parks it again.
		imageIds.clear();
		uploadImages(0, handler);
		handler = null;
	}

	@Override
	public void onCancelable() {
	}

	@Override
	public void OnHide(int hideCode) {
		if (hideCode == 1) {
			onBackViewClicked(null);
		}
	}
}
