/*
 * Collects either a new topic (title, content and up to three picked photos) or a comment on a
 * topic, and posts it to the forum service. checkIntent reads the mode and the objects it needs
 * from the launching intent before the layout is set. onCreate then shows the matching editor, and
 * init points the face/input bar at it. On the send (right) button, a post first uploads its
 * photos one at a time through uploadImage, collecting their ids, and only then posts the topic; a
 * comment is posted directly. Either way the server status is handed back to the caller through
 * setResult.
 */
package com.alrelio.wemission.discover;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alrelio.wemission.R;
import com.alrelio.wemission.common.SimpleJsonUtil;
import com.alrelio.wemission.common.SnowMediaUtil;
import com.alrelio.wemission.common.SnowNet;
import com.alrelio.wemission.common.SnowUtil;
import com.alrelio.wemission.message.chat.ChatInputView;
import com.alrelio.wemission.protocol.SimpleTopic;
import com.alrelio.wemission.protocol.SnowIcon;
import com.alrelio.wemission.protocol.TopicComment;
import com.alrelio.wemission.protocol.TopicDetail;
import com.alrelio.wemission.protocol.TopicGroup;
import com.alrelio.wemission.view.BaseActivity;
import com.alrelio.wemission.view.SnowLine;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TopicInputActivity extends BaseActivity implements View.OnTouchListener, View.OnClickListener,
		ChatInputView.OnSendListener {

	public static final int TYPE_POST = 1;

	public static final int TYPE_COMMENT = 2;

	public static final String INPUT_TYPE = "inputType";

	public static final String TOPIC_COMMENT = "topicComment";

	public static final String TOPIC_DETAIL = "topicDetail";

	public static final String TOPIC_GROUP = "topicGroup";

	public static final String RESULT_OBJECT = "resultObject";

	private static final int PICKER_PHOTO_REQUEST_CODE = 868;

	private EditText titleView ;
	
	private EditText commentView;
	
	private EditText contentView;

	private int inputType;

	private TopicComment topicComment;

	private TopicDetail topicDetail;

	private TopicGroup topicGroup;

	private InputMethodManager inputManager;
	
	/**
	 * Local paths of the picked photos, in upload order; onActivityResult caps the list at three
	 * entries.
	 */
	private List<String> paths;

	/**
	 * Server ids of the photos uploaded in the current send, filled only by uploads that answered
	 * 200.
	 */
	private List<String> imageIds;
	
	/**
	 * Side length in pixels of the square thumbnails built by addPictureForInputBar.
	 */
	private int preViewPhoteSize;

	private LinearLayout pickerPhotos;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before the switch below, which reads inputType and topicComment set here.
		checkIntent();
		inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		setRightViewIcon(SnowIcon.SnowIconEnum.SnowIconDelete.ordinal());
		setBackViewIcon(SnowIcon.SnowIconEnum.SnowIconCloudy.ordinal());
		setContentView(R.layout.activity_topic_input);
		
		// An inputType of 0 or any unknown value hits the default case, so neither editor is made
		// visible.
		switch (inputType) {
		case TYPE_POST:
			setTitle(R.string.post_topic);
			findViewById(R.id.potst_layout).setVisibility(View.VISIBLE);
			break;
		case TYPE_COMMENT:
			if (topicComment != null) {
				setTitle( getString(R.string.huifu) + topicComment.CommenterName);
			}else{
				setTitle(R.string.comment_topic);
			}
			// Assigned here already because focus and the soft keyboard are requested before init
			// runs; init looks up the same view again.
			commentView = (EditText) findViewById(R.id.comment_edit);
			commentView.setVisibility(View.VISIBLE);
			commentView.requestFocus();
			inputManager.showSoftInput(commentView, 0);
			break;
		default:
			break;
		}
		
		// init needs the inflated layout, so it must come after setContentView.
		init();
	}

	@SuppressLint("ClickableViewAccessibility")
	private void init() {
		titleView = (EditText) findViewById(R.id.title);
		contentView = (EditText) findViewById(R.id.content_edit);
		
		DiscoverFaceView discoverFaceView = (DiscoverFaceView) findViewById(R.id.input_bar);
		discoverFaceView.setOnSendListener(this);
		commentView = (EditText) findViewById(R.id.comment_edit);
		
		// The face bar inserts into the content editor for posts and into the comment editor for
		// comments.
		if(inputType == TYPE_POST){
			discoverFaceView.setContentView(contentView);
		}else{
			discoverFaceView.setContentView(commentView);
		}
		
		pickerPhotos = (LinearLayout) findViewById(R.id.picker_photos);
		preViewPhoteSize = getResources().getDimensionPixelSize(R.dimen.k_preview_size);
		
		paths = new ArrayList<String>();
		
		imageIds = new ArrayList<String>();
	}

	/**
	 * Reads the extras. A missing intent, a zero type, or a missing TopicDetail (comment) or
	 * TopicGroup (post) leads to onBackViewClicked. topicComment is optional: when present, the
	 * comment is a reply to it and the title names its author.
	 */
	private void checkIntent() {
		Intent intent = getIntent();
		if (intent == null) {
			onBackViewClicked(null);
		} else {
			inputType = intent.getIntExtra(INPUT_TYPE, 0);
			if (inputType == 0) {
				onBackViewClicked(null);
			}else if(inputType == TYPE_COMMENT){
				topicDetail = (TopicDetail) intent
						.getSerializableExtra(TOPIC_DETAIL);
				if (topicDetail == null) {
					onBackViewClicked(null);
				}
				topicComment = (TopicComment) intent
						.getSerializableExtra(TOPIC_COMMENT);
			}else if(inputType == TYPE_POST){
				topicGroup =  (TopicGroup) intent
						.getSerializableExtra(TOPIC_GROUP);
				if (topicGroup == null) {
					onBackViewClicked(null);
				}
			}
		}
	}

	@Override
	protected void loadOutTransition() {
		overridePendingTransition(R.anim.no_animation,
				R.anim.input_comment_out);
	}

	@SuppressLint("HandlerLeak")
	private void uploadImage(final int  index, final Handler handler) {
		if(paths == null || paths.size() == 0){
			handler.sendEmptyMessage(200);
			return;
		}
		// The photo is read and cropped to bytes before sending; the request body is these bytes.
		byte[] imageData = SnowMediaUtil.cropSourceImage(paths.get(index));
		try {
			SnowNet.postHttp("streamservice.svc/uploadImage/3", imageData, new Handler(){
				public void handleMessage(android.os.Message msg) {
					if(msg.what == 200){
						imageIds .add((String)msg.obj);
					}
					if(index == paths.size() - 1){
						if(handler != null){
							handler.sendEmptyMessage(200);
						}
					}else{
						uploadImage(index + 1, handler);
					}
				};
			}, false, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@SuppressLint("HandlerLeak")
	@Override
	protected void onRightViewClicked(View view) {
		if (inputType == TYPE_POST) {
			
			// Only an exactly empty title is rejected; whitespace-only text passes.
			final String title = titleView.getText().toString();
			if("".equals(title)){
				SnowUtil.showTips(this, R.string.title_edit_hint);
				
			}else{
				final String content = contentView.getText().toString();
				
				
				if ("".equals(content)) {
					SnowUtil.showTips(this, R.string.content_edit_hint_);
				} else {
					// Images go first so their server ids can be put in the post's "images" array;
					// the post request is only sent from the upload callback. A send after a failed
					// post uploads them anew, so the ids of the earlier try are dropped.
					imageIds.clear();
					uploadImage(0, new Handler(){
						@Override
						public void handleMessage(Message msg) {
							try {
								// Ids keep upload order, which follows the order of paths minus
								// any failed uploads.
								JSONArray jsonArray = new JSONArray();
								for(String imageid : imageIds){
									jsonArray.put(imageid);
								}
								SnowNet.postHttp("forumservice.svc/postTopic", new JSONObject()
								.put("topicGroupID", topicGroup.TopicGroupID)
								.put("title", title)
								.put("content", content)
								.put("images", jsonArray)
								, new Handler(){
									@Override
									public void handleMessage(Message msg) {
										// The server status doubles as the result code, and the
										// reply is handed back to the caller as a SimpleTopic (none
										// on a failure, whose reply is no topic).
										setResult(msg.what, new Intent().putExtra(RESULT_OBJECT, SimpleJsonUtil.jsonObjectToObject(msg.what == 200 ? (JSONObject)msg.obj : null, SimpleTopic.class)));
										if (msg.what == 200) {
											SnowUtil.showTips(TopicInputActivity.this, R.string.publish_success);
											onBackViewClicked(null);
										}else {
											SnowUtil.showTips(TopicInputActivity.this, R.string.publish_failed);
										}
									}
								}, false,false);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
				}
			}

		} else if (inputType == TYPE_COMMENT) {
			final String content = commentView.getText().toString();
			if ("".equals(content)) {
				SnowUtil.showTips(this, R.string.comment_edit_hint);
			} else {
				
				String topicID = topicDetail.TopicID;
				// Stays null for a comment on the topic itself. org.json's put with a null value
				// leaves the key out of the request.
				String topicCommentID = null;
				if(topicComment != null){
					topicCommentID = topicComment.TopicCommentID;
				}

				try {
					SnowNet.postHttp("forumservice.svc/commentTopic", new JSONObject()
					.put("topicID", topicID)
					.put("content", content)
					.put("topicCommentID", topicCommentID)
					, new Handler(){
						@Override
						public void handleMessage(Message msg) {
							// The server status becomes the result code. On failure the screen
							// stays open and no tip is shown.
							setResult(msg.what);
							if (msg.what == 200) {
								SnowUtil.showTips(TopicInputActivity.this, R.string.publish_success);
								onBackViewClicked(null);
							}
						}
					}, false,true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case PICKER_PHOTO_REQUEST_CODE:
			if(data != null){
				// If paths already holds 2 entries and 4 are picked, only the first new one is
				// kept, reaching the cap of 3.
				String[] all_path = data.getStringArrayExtra("all_path");
				if(all_path != null){
					for (int i = 0; i < all_path.length; i++) {
						if(paths.size() < 3){
							paths.add(all_path[i]);
						}
					}
					addPictureForInputBar();
				}
			}
			break;

		default:
			break;
		}
	}

	@SuppressLint("InflateParams")
	private void addPictureForInputBar() {
		
		// The strip is rebuilt from paths each time, so removals and additions both show up.
		pickerPhotos.removeAllViews();
		
		for (String path : paths) { 
			
			View preView = LayoutInflater.from(this).inflate(R.layout.perview_photo_item, null);
			ImageView imageView = (ImageView) preView.findViewById(R.id.preview);
			imageView.setImageBitmap(SnowMediaUtil.cropBitmap(path,preViewPhoteSize,preViewPhoteSize));
			
			SnowLine removeView = (SnowLine) preView.findViewById(R.id.remove);
			// The path is stored as the tag so onClick can remove it by value. For duplicate
			// paths, List.remove drops only the first match.
			removeView.setTag(path);
			removeView.setOnClickListener(this);
			
			pickerPhotos.addView(preView);
		}
	}
	
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning false lets the event go on to click listeners after the pressed colour is
		// applied.
		drawView(v,event);
		handleEvent(v, event);
		return false;
	}

	private void handleEvent(View v, MotionEvent event) {
		
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			break;
		case MotionEvent.ACTION_MOVE:
			break;
		case MotionEvent.ACTION_UP:
			break;
		case MotionEvent.ACTION_CANCEL:
			break;
		}
	}

	/**
	 * Darkens a SnowLine's icon while it is pressed and restores gray on release or cancel; other
	 * views are ignored.
	 */
	private void drawView(View view ,MotionEvent event) {
		if (view instanceof SnowLine) {
			SnowLine snowLine = (SnowLine) view;
			
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				snowLine.setSnowLineIconColor(getResources().getColor(R.color.drak_gray_color));
				break;
			case MotionEvent.ACTION_MOVE:
				break;
			case MotionEvent.ACTION_UP:
				snowLine.setSnowLineIconColor(getResources().getColor(R.color.gray_color));
				break;
			case MotionEvent.ACTION_CANCEL:
				snowLine.setSnowLineIconColor(getResources().getColor(R.color.gray_color));
				break;
			}
			
		}
	}

	@Override
	public void onSend(String content, int type) {
	}

	@Override
	public void onGallerySelected() {
		// The picker allows 6 photos for posts and 1 for comments, though onActivityResult keeps
		// at most 3.
		if(inputType == TYPE_POST){
			Intent i = new Intent("com.alrelio.weMission.ACTION_MULTIPLE_PICK");
			i.putExtra("max_count", 6);
			startActivityForResult(i, PICKER_PHOTO_REQUEST_CODE);
		}else{
			Intent i = new Intent("com.alrelio.weMission.ACTION_MULTIPLE_PICK");
			i.putExtra("max_count", 1);
			startActivityForResult(i, PICKER_PHOTO_REQUEST_CODE);
		}
	}

	@Override
	public void onCameraSelected() {
		
	}

	@Override
	public void onInputKeyBoaredShow() {
		
	}

	@Override
	public void onClick(View v) {
		// v is a thumbnail's remove icon, whose tag holds the photo path.
		paths.remove(v.getTag());
		addPictureForInputBar();
	}
}
