/*
 * Shows one forum topic as a header above a pull-to-refresh list of its comments. The launching
 * intent supplies a topic ID, a serialized SimpleTopic, or both. When a topic object is passed,
 * the header is filled from it at once. A detail request then replaces the topicDetail field,
 * refills the header and adds a delete or report menu item. Comments load in pages keyed by floor
 * number: floor 0 reloads from the start and later floors append to the shared list. Posting a
 * comment opens TopicCommentActivity for a result, and result code 200 reloads the list from floor
 * 0.
 */
package com.alrelio.wemission.discover;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrolix.view.IOS7Menu;
import com.alrelio.wemission.R;
import com.alrelio.wemission.common.SimpleJsonUtil;
import com.alrelio.wemission.common.SnowDatabase;
import com.alrelio.wemission.common.SnowMediaUtil;
import com.alrelio.wemission.common.SnowNet;
import com.alrelio.wemission.common.SnowType;
import com.alrelio.wemission.common.SnowUser;
import com.alrelio.wemission.common.SnowUtil;
import com.alrelio.wemission.message.chat.FaceConversionUtil;
import com.alrelio.wemission.personal.UserDetailActivity;
import com.alrelio.wemission.protocol.SimpleTopic;
import com.alrelio.wemission.protocol.SnowIcon;
import com.alrelio.wemission.protocol.TopicComment;
import com.alrelio.wemission.report.Report;
import com.alrelio.wemission.view.BaseActivity;
import com.alrelio.wemission.view.SnowGridView;
import com.alrelio.wemission.view.SnowLine;

import java.util.ArrayList;
import java.util.List;

import me.maxwin.view.XListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopicDetailActivity extends BaseActivity implements XListView.IXListViewListener, IOS7Menu.OnMenuItemClickListener{
	
	/**
	 * Intent extra key for a serialized SimpleTopic, so the header can be drawn before the detail
	 * request returns.
	 */
	public static final String TOPIC_DETAIL ="topicDetail";

	private XListView contentView;
	
	private View headView;
	
	private String topicID;
	
	/**
	 * Comes from the intent extra, if any, and is replaced by the object parsed from the detail
	 * reply.
	 */
	private SimpleTopic topicDetail;
	
	private BaseAdapter adapter;
	
	/**
	 * The same list instance is handed to the adapter, so loadData mutates it in place and then
	 * only needs notifyDataSetChanged.
	 */
	private List<TopicComment> datas;

	private IOS7Menu menu;
	
	private Report report;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_topic_detail);
		// Must run before init, which reads topicID and topicDetail when building the adapter and
		// header.
		checkIntent();
		init();
	}
	
	@SuppressLint("InflateParams")
	private void init(){
		headView = LayoutInflater.from(this).inflate(R.layout.topic_datail_head, null);
		contentView = (XListView)findViewById(R.id.content);
		contentView.addHeaderView(headView);
		contentView.setPullLoadEnable(true);
		contentView.setXListViewListener(this);
		datas = new ArrayList<TopicComment>();
		// With no topic object passed, the adapter gets a placeholder SimpleTopic that carries
		// only the ID.
		if(topicDetail == null){
			SimpleTopic newTopic = new SimpleTopic();
			newTopic.TopicID = topicID;
			adapter = new TopicCommentAdapter(newTopic, this, datas);
		}
		else
			adapter = new TopicCommentAdapter(topicDetail, this, datas);
		contentView.setAdapter(adapter);
		menu = new IOS7Menu(this);
		menu.setOnMenuItemClickListener(this);
		report = new Report(this);
		initPostCommentView();
		// The menu must exist before this call, because the detail reply adds a menu item to it.
		initHead();
		loadData(0);
	}
	
	@SuppressLint("HandlerLeak")
	private void loadData(final int floor){
		try {
			
			SnowNet.getHttp("forumservice.svc/getTopicCommentList/"+topicID+"-"+floor, new Handler(){
				 
				@Override
				public void handleMessage(Message msg) {
					Log.i("TopicDetailActivity", "msg.what:"+msg.what);
					Log.i("TopicDetailActivity", "msg.obj:"+msg.obj);
					if(msg.what == 200){
						// The list is cleared only after a successful reply, so a failed refresh
						// keeps the old comments on screen.
						if(floor == 0)
							datas.clear();
						JSONArray arr = (JSONArray)msg.obj;
						List<TopicComment> lists = SimpleJsonUtil.jsonArrayToList(arr, TopicComment.class);
						datas.addAll(lists);
						adapter.notifyDataSetChanged();
						// a page with fewer than 10 comments is the last one
						if(arr.length()< 10)
							contentView.setNoMore();
					}
					// Runs for every reply status, so the refresh or load-more indicator stops
					// even when the request failed.
					if(floor == 0)
						contentView.stopRefresh();
					else
						contentView.stopLoadMore();
				}
				
				
			},false,true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@SuppressLint({ "HandlerLeak", "InflateParams" })
	private void initHead(){
		final ImageView headIconView = (ImageView)headView.findViewById(R.id.poster_icon);
		final TextView posterNameView =(TextView)headView.findViewById(R.id.poster_name);
		final SnowLine posterGenderView=(SnowLine)headView.findViewById(R.id.poster_gender);
		final TextView accessTimeView = (TextView)headView.findViewById(R.id.access_time);
		final TextView contentTextView = (TextView)headView.findViewById(R.id.content_text);
		final SnowLine commentCountView =(SnowLine)headView.findViewById(R.id.comment_count);
		final SnowLine schoolView = (SnowLine)headView.findViewById(R.id.school);
		final SnowGridView imageViews = (SnowGridView)headView.findViewById(R.id.image_views);
		final SnowLine yoView = (SnowLine)headView.findViewById(R.id.yo);
		// A successful yo bumps the local count and redraws the label instead of refetching the
		// topic. A count of zero shows an empty label.
		yoView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					SnowNet.postHttp("forumservice.svc/topicYo", new JSONObject().put("topicID", topicID).put("yo", 1), new Handler(){
						@Override
						public void handleMessage(Message msg) {
							if(msg.what == 200 ){
								// topicDetail here is the field, filled by the detail reply.
								topicDetail.Yos++;
								if(topicDetail.Yos>0)
									yoView.setSnowLineText(""+topicDetail.Yos);
								else
									yoView.setSnowLineText("");
							}
						}
					}, false, true);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
		});
		// Instant fill from the intent's object, so the header is not blank while the detail
		// request is in flight.
		if(topicDetail != null){
			SnowMediaUtil.loadIcon(topicDetail.PosterIcon, 1, topicDetail.PosterGender, headIconView, true);
			headIconView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(TopicDetailActivity.this, UserDetailActivity.class).putExtra("userID", topicDetail.PosterID));
				}
			});
			posterNameView.setText(topicDetail.PosterName);
			accessTimeView.setText(SnowUtil.formatChatDate((long)topicDetail.CreateTime));
			contentTextView.setText(FaceConversionUtil.getInstace().getExpressionString(this, topicDetail.Content));
			if(topicDetail.Comments > 0)
				commentCountView.setSnowLineText(topicDetail.Comments+getString(R.string.tiaopinglun));
			else
				commentCountView.setSnowLineText(getString(R.string.no_comment));
			
			// Uses the plain school-name lookup. The detail reply below uses
			// QuerySchoolNameWithBranch, so this label can change once the reply arrives.
			schoolView.setSnowLineText(SnowDatabase.QuerySchoolName(topicDetail.PosterSchool));
			if(topicDetail.PosterGender == SnowType.GenderType.Male){
				posterGenderView.setSnowLineIconBackgroundDrawable(getResources().getDrawable(R.drawable.gender_male_shape));
				posterGenderView.setSnowLineIcon(SnowIcon.SnowIconCode[SnowIcon.SnowIconEnum.SnowIconMale.ordinal()]);
			}
			else{
				posterGenderView.setSnowLineIconBackgroundDrawable(getResources().getDrawable(R.drawable.gender_female_shape));
				posterGenderView.setSnowLineIcon(SnowIcon.SnowIconCode[SnowIcon.SnowIconEnum.SnowIconFemale.ordinal()]);
			}
			if(topicDetail.Yos>0)
				yoView.setSnowLineText(topicDetail.Yos+"");
			else
				yoView.setSnowLineText("");
		}
		try {
			// Fetches the full topic. Image URLs come only from this reply, since the intent-based
			// fill above never sets the grid.
			SnowNet.getHttp("forumservice.svc/getTopicDetail/"+topicID, new Handler(){
				@Override
				public void handleMessage(Message msg) {
					if(msg.what == 200){
						final JSONObject jsonObject = (JSONObject)msg.obj;
						Log.i("TopicDetaicActivity", ""+jsonObject);
						try {
							// Throws JSONException if "topic" or "Images" is missing, which skips
							// the whole header update below.
							final JSONArray array = jsonObject.getJSONObject("topic").getJSONArray("Images");
							final List<String> images = new ArrayList<String>();
							for(int i=0;i<array.length();i++)
								images.add(array.getString(i));
							// With no images, the grid keeps the visibility given by the layout.
							if(images.size() != 0){
								imageViews.setVisibility(View.VISIBLE);
								imageViews.setAdapter(new TopicImageAdapter(TopicDetailActivity.this, images));
							}
							// Kept in the field, so yo counts on from the reply, also when the
							// screen was opened with only a topicID.
							topicDetail = SimpleJsonUtil.jsonObjectToObject(jsonObject.getJSONObject("topic"), SimpleTopic.class);
							// The poster gets menu id 1 (delete) and anyone else gets id 2
							// (report). These ids are matched in onMenuItemClick.
							if(topicDetail.PosterID == SnowUser.getInstance().getUserID())
								menu.addMenuItem(new IOS7Menu.MenuItem(1, getString(R.string.delete_topic)));
							else
								menu.addMenuItem(new IOS7Menu.MenuItem(2, getString(R.string.report_topic)));
							Log.i("TopicDatailActivity", topicDetail.toString());
							SnowMediaUtil.loadIcon(topicDetail.PosterIcon, 1, topicDetail.PosterGender, headIconView, true);
							SnowMediaUtil.updateIcon(topicDetail.PosterIcon, topicDetail.PosterGender, 2);
							headIconView.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									startActivity(new Intent(TopicDetailActivity.this, UserDetailActivity.class).putExtra("userID", topicDetail.PosterID));
								}
							});
							posterNameView.setText(topicDetail.PosterName);
							accessTimeView.setText(SnowUtil.formatChatDate((long)topicDetail.CreateTime));
							contentTextView.setText(FaceConversionUtil.getInstace().getExpressionString(TopicDetailActivity.this, topicDetail.Content));
							if(topicDetail.Comments > 0)
								commentCountView.setSnowLineText(topicDetail.Comments+getString(R.string.tiaopinglun));
							else
								commentCountView.setSnowLineText(getString(R.string.no_comment));
							
							schoolView.setSnowLineText(SnowDatabase.QuerySchoolNameWithBranch(topicDetail.PosterSchool));
							if(topicDetail.PosterGender == SnowType.GenderType.Male){
								posterGenderView.setSnowLineIconBackgroundDrawable(getResources().getDrawable(R.drawable.gender_male_shape));
								posterGenderView.setSnowLineIcon(SnowIcon.SnowIconCode[SnowIcon.SnowIconEnum.SnowIconMale.ordinal()]);
							}
							else{
								posterGenderView.setSnowLineIconBackgroundDrawable(getResources().getDrawable(R.drawable.gender_female_shape));
								posterGenderView.setSnowLineIcon(SnowIcon.SnowIconCode[SnowIcon.SnowIconEnum.SnowIconFemale.ordinal()]);
							}
							if(topicDetail.Yos>0)
								yoView.setSnowLineText(topicDetail.Yos+"");
							else
								yoView.setSnowLineText("");
							
						} catch (JSONException e) {
							e.printStackTrace();
						}	
					}
				}
			},false,false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	private void initPostCommentView(){
		SnowLine postCommentView = (SnowLine)findViewById(R.id.comment);
		// Only recolors the row while it is pressed. Returning false leaves the event unconsumed,
		// so the view's own click handling still runs.
		postCommentView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				final SnowLine snowLine = (SnowLine)v;
		        if (event.getAction() == MotionEvent.ACTION_DOWN) {
		        	snowLine.setBackgroundColor(getResources().getColor(R.color.background_color));
		        	snowLine.setSnowLineTextColor(getResources().getColor(R.color.gray_color));
		        	snowLine.setSnowLineIconColor(getResources().getColor(R.color.gray_color));
		        }
		        else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
		        	snowLine.setBackgroundColor(getResources().getColor(R.color.transparent));
		        	snowLine.setSnowLineTextColor(getResources().getColor(R.color.drak_gray_color));
		        	snowLine.setSnowLineIconColor(getResources().getColor(R.color.drak_gray_color));
		        }
				return false;
			}
		});
	}
	
	private void checkIntent(){
		Intent intent = getIntent();
		if(intent == null)
			onBackViewClicked(null);
		topicID = intent.getStringExtra("topicID");
		topicDetail = (SimpleTopic)intent.getSerializableExtra(TOPIC_DETAIL);
		// A missing or empty topicID falls back to the passed topic's ID. With neither present,
		// the screen backs out.
		if(topicID == null || "".equals(topicID))
			if(topicDetail != null)
				topicID = topicDetail.TopicID;
			else
				onBackViewClicked(null);
		setTitle(getString(R.string.topic));
	}

	/**
	 * Opens the comment editor with request code 789, a 140-character limit and one image allowed.
	 */
	public void comment(View view){
		startActivityForResult(new Intent(this,TopicCommentActivity.class).putExtra("topicID", topicID).putExtra("title", "dfsfds")
				.putExtra("hint", getString(R.string.comment_edit_hint)).putExtra("imageNum", 1)
				.putExtra("maxLength", 140), 789);
		overridePendingTransition(R.anim.input_comment_in, R.anim.no_animation);
	}
	
	/**
	 * Same as comment(View), but also passes the comment ID and commenter name so the new comment
	 * is a reply to that comment.
	 */
	public void commentTopic(String topicCommentID, String commenterName){
		startActivityForResult(new Intent(this,TopicCommentActivity.class).putExtra("topicID", topicID).putExtra("title", "dfsfds")
				.putExtra("hint", getString(R.string.comment_edit_hint))
				.putExtra("maxLength", 140)
				.putExtra("topicCommentID", topicCommentID).putExtra("imageNum", 1).putExtra("topicCommentName", commenterName), 789);
		overridePendingTransition(R.anim.input_comment_in, R.anim.no_animation);
	}
	
	@Override
	@SuppressLint("HandlerLeak")
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result code 200 triggers a reload, whatever the request code; reloading from floor
		// 0 shows the new comment in place.
		if(resultCode == 200 ){
			loadData(0);
		}
	}
	@Override
	protected void onRightViewClicked(View view) {
		menu.show();
	}
	
	@SuppressLint("HandlerLeak")
	public void yo(final TopicComment topicComment){
		try {
			SnowNet.postHttp("forumservice.svc/topicCommentYo", new JSONObject().put("topicCommentID", topicComment.TopicCommentID).put("yo", 1), new Handler(){

				@Override
				public void handleMessage(Message msg) {
					if(msg.what == 200){
						topicComment.Yos++;
						adapter.notifyDataSetChanged();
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
		// Pages by the last loaded comment's floor. With an empty list no request is sent.
		if(datas.size() != 0)
			loadData(datas.get(datas.size()-1).CommenterFloor);
	}

	@Override
	@SuppressLint("HandlerLeak")
	public void onMenuItemClick(IOS7Menu.MenuItem menuItem) {
		// Ids match the items added after the detail reply: 1 deletes the topic and leaves the
		// screen on success, 2 files a report.
		switch (menuItem.menuId) {
		case 1:
			try {
				SnowNet.postHttp("forumservice.svc/removeTopic", new JSONObject().put("topicID",  topicID), new Handler(){
					@Override
					public void handleMessage(Message msg) {
						if(msg.what == 200){
							SnowUtil.showTips(TopicDetailActivity.this, R.string.delete_success);
							onBackViewClicked(null);
						}
					}
				}, false, true);
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 2:
			report.report(Report.ReportType.TYPE_REPORT_TOPIC, topicID);
			break;
		default:
			break;
		}
	}
}
