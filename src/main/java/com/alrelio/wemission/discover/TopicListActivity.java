/*
 * Shows a paged list of the topics in one topic group, limited to one school when launched with a
 * nonzero schoolID extra. checkIntent reads the group and school before the layout is built. init
 * then sets up the header, the adapter over datas and the first load. loadData(0) replaces the
 * list, and loadData with a topic's serial appends the page that follows it. The school entry
 * relaunches this activity for the user's school, and returning from the publish screen reloads
 * from the start.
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

import com.alrelio.wemission.R;
import com.alrelio.wemission.common.SnowDatabase;
import com.alrelio.wemission.common.SnowMediaUtil;
import com.alrelio.wemission.common.SnowNet;
import com.alrelio.wemission.common.SnowUser;
import com.alrelio.wemission.protocol.SimpleTopic;
import com.alrelio.wemission.protocol.TopicGroup;
import com.alrelio.wemission.view.BaseActivity;
import com.alrelio.wemission.view.SnowLine;

import java.util.ArrayList;
import java.util.List;

import me.maxwin.view.XListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopicListActivity extends BaseActivity implements View.OnTouchListener, XListView.IXListViewListener {

	public static final String TOPIC_GROUP = "topicGroup";

	private XListView contentView;

	private SnowLine postNewTopicView;

	private TopicGroup topicGroup;

	private View topicListHeaderView;

	/**
	 * Shared with the adapter; changed only in the load callback, which then calls
	 * notifyDataSetChanged.
	 */
	private List<SimpleTopic> datas;

	private BaseAdapter adapter;

	private View topicSchoolView;

	/**
	 * 0 means all schools. The value is also the last part of the list request path.
	 */
	private int schoolId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must precede init, because initHeader and the title read topicGroup.
		checkIntent();

		setContentView(R.layout.activity_topic_list);
		init();
	}

	@SuppressLint({ "ClickableViewAccessibility", "InflateParams" })
	private void init() {
		setRightViewVisible(false);
		postNewTopicView = (SnowLine) findViewById(R.id.post);
		postNewTopicView.setOnTouchListener(this);

		contentView = (XListView) findViewById(R.id.content);
		topicListHeaderView = LayoutInflater.from(this).inflate(R.layout.topiclist_head, null);
		initHeader();
		// The header is added before setAdapter, the order older ListView versions require.
		contentView.addHeaderView(topicListHeaderView);
		contentView.setXListViewListener(this);

		datas = new ArrayList<SimpleTopic>();

		adapter = new TopicListAdapter(this, datas);

		contentView.setAdapter(adapter);

		contentView.setPullLoadEnable(true);

		topicSchoolView = findViewById(R.id.school_topic);

		topicSchoolView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(TopicListActivity.this, TopicListActivity.class)
						.putExtra(TopicListActivity.TOPIC_GROUP, topicGroup)
						.putExtra("schoolID", SnowUser.getInstance().getSchoolID()));
			}
		});

		// For a school list, the group header is hidden. Its negative top padding also pulls the
		// header's row up out of sight.
		if (schoolId != 0) {
			topicListHeaderView.setVisibility(View.GONE);
			topicListHeaderView.setPadding(0, -1000, 0, 0);
			setTitle(topicGroup.TopicGroupName + getString(R.string.tongxiaohuati));
		}

		loadData(0);
	}

	private void initHeader() {
		ImageView iconView = (ImageView) topicListHeaderView.findViewById(R.id.icon);
		TextView allView = (TextView) topicListHeaderView.findViewById(R.id.all);
		TextView toDayView = (TextView) topicListHeaderView.findViewById(R.id.today);
		TextView schoolView = (TextView) topicListHeaderView.findViewById(R.id.school);

		SnowMediaUtil.loadImage(topicGroup.TopicGroupIcon, 1, iconView, true);
		allView.setText(getString(R.string.all) + topicGroup.TopicCount + getString(R.string.topic));
		toDayView.setText(getString(R.string.today) + topicGroup.DailyTopicCount + getString(R.string.topic));
		schoolView.setText(SnowDatabase.QuerySchoolName(SnowUser.getInstance().getSchoolID()));

	}

	@SuppressLint("HandlerLeak")
	private void loadData(final long accessSerial) {
		try {
			// The path is groupID-serial-school. For example, group "7" on a first load for all
			// schools requests getTopicList/7-0-0.
			SnowNet.getHttp("forumservice.svc/getTopicList/" + topicGroup.TopicGroupID + "-" + accessSerial + "-" + schoolId, new Handler() {
				@Override
				public void handleMessage(Message msg) {
					Log.i("TopicListActivity", "msg.obj: "+msg.obj);
					if (msg.what == 200) {
						// Cleared only once a fresh load succeeds, so a failed refresh keeps the
						// old topics.
						if (accessSerial == 0) {
							datas.clear();
						}
						JSONArray arr = (JSONArray) msg.obj;
						for (int i = 0; i < arr.length(); i++) {
							// Each entry is parsed in its own try, so a malformed topic is skipped
							// without losing the rest of the page.
							try {
								JSONObject obj = (JSONObject) arr.get(i);
								SimpleTopic simpleTopic = new SimpleTopic();

								simpleTopic.TopicID = obj.getString("TopicID");
								simpleTopic.PosterID = obj.getInt("PosterID");
								simpleTopic.PosterGender = obj.getInt("PosterGender");
								simpleTopic.PosterName = obj.getString("PosterName");
								simpleTopic.PosterSchool = obj.getInt("PosterSchool");
								simpleTopic.PosterIcon = obj.getString("PosterIcon");
								simpleTopic.Content = obj.getString("Content");
								simpleTopic.Yos = obj.getInt("Yos");
								simpleTopic.Comments = obj.getInt("Comments");
								simpleTopic.AccessTime = obj.getDouble("AccessTime");
								simpleTopic.CreateTime = obj.getDouble("CreateTime");
								simpleTopic.Serial = obj.getLong("Serial");

								JSONArray images = obj.getJSONArray("Images");
								for (int j = 0; j < images.length(); j++) {
									String image = images.get(j).toString();
									simpleTopic.Images.add(image);
								}
								datas.add(simpleTopic);
								
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						adapter.notifyDataSetChanged();
						// A page with fewer than 10 topics is taken as the last one, and load-more
						// is switched off.
						if (arr.length() < 10) {
							contentView.setNoMore();
						}
					}
					// Stops whichever indicator this load belongs to, on success or failure alike.
					if (accessSerial == 0) {
						contentView.stopRefresh();
					} else {
						contentView.stopLoadMore();
					}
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
		}
		topicGroup = (TopicGroup) intent.getSerializableExtra(TOPIC_GROUP);
		// A group with an empty id counts as missing.
		if (topicGroup == null || "".equals(topicGroup.TopicGroupID)) {
			onBackViewClicked(null);
		}
		setTitle(topicGroup.TopicGroupName);
		
		// Without the extra, schoolId is 0 and the list covers all schools.
		schoolId = intent.getIntExtra("schoolID", 0);
		
	}

	/**
	 * Opens PublishTopicActivity with request code 456 for up to 6 images and 1000 characters.
	 * onActivityResult then reloads the list.
	 */
	public void postNewTopic(View view) {
		startActivityForResult(new Intent(this, PublishTopicActivity.class)
				.putExtra("title", getString(R.string.post_topic))
				.putExtra("hint", getString(R.string.content_edit_hint_)).putExtra("maxLength", 1000)
				.putExtra("topicGroupID", topicGroup.TopicGroupID).putExtra("imageNum", 6), 456);
		overridePendingTransition(R.anim.input_comment_in, R.anim.no_animation);
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Gives the post button a pressed look on down and restores it on up or cancel. Returning
		// false lets its click still fire.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (v instanceof SnowLine) {
				SnowLine snowLine = (SnowLine) v;
				if (snowLine.equals(postNewTopicView)) {
					snowLine.setBackgroundColor(getResources().getColor(R.color.background_color));
					snowLine.setSnowLineTextColor(getResources().getColor(R.color.gray_color));
					snowLine.setSnowLineIconColor(getResources().getColor(R.color.gray_color));

				}
			}
		} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			if (v instanceof SnowLine) {
				SnowLine snowLine = (SnowLine) v;
				if (snowLine.equals(postNewTopicView)) {
					snowLine.setBackgroundColor(getResources().getColor(R.color.transparent));
					snowLine.setSnowLineTextColor(getResources().getColor(R.color.drak_gray_color));
					snowLine.setSnowLineIconColor(getResources().getColor(R.color.drak_gray_color));
				}
			}
		}
		return false;
	}

	@SuppressLint("HandlerLeak")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Reloads the first page for any request and result, including a cancelled publish.
		loadData(0);
	}

	@Override
	public void onRefresh() {
		loadData(0);
	}

	@Override
	public void onLoadMore() {
		// The last topic's Serial acts as the cursor for the next page. With an empty list nothing
		// is requested.
		if (datas.size() > 0) {
			loadData(datas.get(datas.size() - 1).Serial);
		}
	}
}
