/*
 * Publishes a forum topic to the group named by an intent extra. On send it uploads the chosen
 * images one after another, collects the ids the server returns, and then posts the title, content
 * and ids. The upload chain calls itself: each success starts the next index, and the last one
 * signals the continuation handler. When an upload fails, the continuation waits in the handler
 * field while a dialog offers to retry from the first image or to go on without images. On success
 * the created topic goes back to the caller through setResult, and a PublishingView hide with code
 * 1 closes the screen.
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
import com.alrelio.wemission.common.SimpleJsonUtil;
import com.alrelio.wemission.common.SnowMediaUtil;
import com.alrelio.wemission.common.SnowNet;
import com.alrelio.wemission.common.SnowUtil;
import com.alrelio.wemission.protocol.SimpleTopic;
import com.alrelio.wemission.view.PublishBaseActivity;
import com.alrelio.wemission.view.PublishingView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PublishTopicActivity extends PublishBaseActivity implements IOS7Dialog.DialogListener,PublishingView.OnHideListener{

    /**
     * checkIntent closes the screen when this extra is missing or empty.
     */
    public static final String TOPIC_GROUP_ID = "topicGroupID";
    private String topicGroupID;
    private PublishingView publishingView;	
    private IOS7Dialog dialog;
    /**
     * Holds the upload chain's continuation after a failed upload, until a dialog button uses it
     * and clears it.
     */
    private Handler handler;
    /**
     * Result intent key under which the created SimpleTopic is returned.
     */
    public static final String RESULT_OBJECT = "resultObject";
    /**
     * The ids are in image order, since each upload starts only after the one before it succeeds.
     */
    private List<String> imageIds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	imageIds = new ArrayList<>();
	dialog = new IOS7Dialog(this);
	dialog.setDialogListener(this).setTitle(getString(R.string.upload_image_failed)).setContent(getString(R.string.upload_image_failed_hint));
	// The dialog cannot be dismissed, so a failed upload always ends in either retry or skip.
	dialog.setCancelable(false);
	publishingView = new PublishingView(this);
	publishingView.setOnHideListener(this);
    }

    @SuppressLint("HandlerLeak")
    @Override
    protected void onRightViewClicked(View view) {
	super.onRightViewClicked(view);
	final String content = contentEdit.getText().toString();
	// Only an exactly empty string is refused, so content made only of spaces is still sent.
	if("".equals(content)) {
	    SnowUtil.showTips(this, R.string.content_edit_hint_);
	}else {
	    publishingView.show();
	    // A send after a failed post uploads the images anew, so the ids of the earlier try go.
	    imageIds.clear();
	    // This continuation runs after the last image is uploaded, right away when there are no
	    // images, or when the user skips the images.
	    uploadImages(0, new Handler() {
		@Override
		public void handleMessage(Message msg) {
		    try {
			JSONArray imagesArray = new JSONArray();
			for(String imageid:imageIds)imagesArray.put(imageid);

			JSONObject params = new JSONObject(); 
			params.put("topicGroupID", topicGroupID);
			params.put("title", title);
			params.put("content", content);
			params.put("images",imagesArray);
			SnowNet.postHttp("forumservice.svc/postTopic", params, new Handler() {
			    @Override
			    public void handleMessage(Message msg) {
				if(msg.what==200) {
				    // The result code passed is msg.what, which is 200 in this branch.
				    setResult(msg.what, new Intent().putExtra(RESULT_OBJECT, SimpleJsonUtil.jsonObjectToObject((JSONObject)msg.obj, SimpleTopic.class)));
				    publishingView.publishSuccess();
				}else publishingView.publishFailed();
			    }
			},false,true);
		    }catch(Exception e) {
			e.printStackTrace();
		    }
		}
	    });
	}
    }

    @SuppressLint("HandlerLeak")
    private void uploadImages(final int index,final Handler handler) {
	// With no images the continuation is signalled at once, so a text-only topic is posted without
	// any upload.
	if(images==null||images.size()==0) {
	    handler.sendEmptyMessage(200);
	    return;
	}
	byte[] bytes = SnowMediaUtil.cropSourceImage(images.get(index));
	try {
	    SnowNet.postHttp("streamservice.svc/uploadImage/3", bytes, new Handler() {
		@Override
		public void handleMessage(Message msg) {
		    if(msg.what==200) {
			// On success the message object holds the new image's id string.
			imageIds.add((String)msg.obj);
			// The last index ends the chain. Otherwise the next image is uploaded with the same
			// continuation.
			if(index==images.size()-1) {
			    if(handler!=null)handler.sendEmptyMessage(200);
			}else{
			    uploadImages(index+1,handler);
			}
		    }else {
			// The chain stops here and keeps its continuation, so the dialog buttons can resume or
			// skip.
			PublishTopicActivity.this.handler = handler;
			dialog.show();
		    }
		}
	    },false,false);
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    @Override
    protected void checkIntent() {
	super.checkIntent();
	Intent intent = getIntent();
	// Without an intent or a group id the screen leaves through the back action.
	if(intent==null) onBackViewClicked(null);
	else{
	    topicGroupID = intent.getStringExtra(TOPIC_GROUP_ID);
	    if(topicGroupID==null||"".equals(topicGroupID)) onBackViewClicked(null);
	}
    }

    @Override
    protected void loadOutTransition() {
	overridePendingTransition(R.anim.input_comment_out, R.anim.no_animation);
    }

    @Override
    public void OnHide(int hideCode) {
	// Only hide code 1 closes the screen; any other code keeps it open.
	if(hideCode==1) {
	    onBackViewClicked(null);
	}
    }

    @Override
    public void onInputKeyBoaredShow() {
    }

    @Override
    public void onCancelable() {
    }

    @Override
    public void onNegativeButtonClick() {
	// Skipping drops the ids already uploaded and runs the continuation, so the topic is posted
	// with no images. The field is cleared so that a second press does nothing.
	imageIds.clear();
	if(handler!=null) {
	    handler.sendEmptyMessage(200);
	    handler = null;
	}
    }

    @Override
    public void onPositiveButtonClick() {	
	// A retry clears the collected ids and starts again from the first image. The chain keeps the
	// continuation through its own parameter, so the field can be cleared here.
	imageIds.clear();
	uploadImages(0,handler);
	handler = null;
    }
}
